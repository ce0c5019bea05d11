/*
 * Supplies square picture tiles for a grid of menu articles, showing only the articles whose
 * CourseNumber matches the last filter applied. Before building a tile, getView asks
 * Item.GetRenderImage for stored bytes. When it gets none, it draws the tile from the article's
 * image, or from a plain BackColor square, adds text and rounded corners, encodes the result as
 * PNG, writes it to a file and decodes it back. The price is painted over the tile on every bind.
 * Clicks are passed to the hosting activity, and _menuHelper picks which of two activity types the
 * context is cast to. ApplyDinerFilter must run before getCount, getItem or getView, because the
 * filtered list is null until then.
 */
package dst.net.droid;

import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import dst.net.jsonObj.ItemDataNode;

import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class ImageMenuAdapter extends BaseAdapter {
    private final Context mContext;
    private final List<ItemDataNode> _menuArticles;
    /**
     * Null until the first ApplyDinerFilter call, so the adapter's count and lookup methods throw
     * NullPointerException if they run earlier.
     */
    private ArrayList<ItemDataNode> _menuArticlesFiltered;
    /**
     * Chooses whether the click handler casts mContext to MenuActionHelperAct (true) or
     * MenuActionAct (false). getView also casts mContext to Activity, so the context must be an
     * Activity.
     */
    private final boolean _menuHelper;

    /**
     * Constructor
     *
     * @param c        context
     * @param articles list of articles loaded
     */
    public ImageMenuAdapter(boolean menuHelper, Context c, List<ItemDataNode> articles) {
        System.gc();

        mContext = c;
        _menuHelper = menuHelper;
        // Only the reference is stored, not a copy, so later changes to the caller's list show up
        // at the next ApplyDinerFilter.
        _menuArticles = articles;
    }

    /**
     * Returns each distinct CourseNumber once, in the order it first appears. For example, course
     * numbers 2,1,2,3 give [2,1,3], and an empty article list gives an empty result.
     */
    public List<Integer> GetAvailableDiners() {
        List<Integer> diners = new ArrayList<>();
        for (int i = 0; i < _menuArticles.size(); i++) {
            if (!diners.contains(_menuArticles.get(i).CourseNumber)) {
                diners.add(_menuArticles.get(i).CourseNumber);
            }
        }
        return diners;
    }

    /**
     * The same list instance is cleared and refilled, and source order is kept. A course number
     * with no matching articles leaves the adapter with a count of 0.
     */
    public void ApplyDinerFilter(int courseNumber) {
        if (_menuArticlesFiltered == null)
            _menuArticlesFiltered = new ArrayList<>();
        else
            _menuArticlesFiltered.clear();

        for (int i = 0; i < _menuArticles.size(); i++) {
            if (courseNumber == _menuArticles.get(i).CourseNumber) {
                _menuArticlesFiltered.add(_menuArticles.get(i));
            }
        }
    }

    /**
     * Get number of articles in the menu
     * @return number of articles
     */
    public int getCount() {
        return _menuArticlesFiltered.size();
    }

    /**
     * Get an article from the menu
     * @param position position to get
     * @return article
     */
    public Object getItem(int position) {
        return _menuArticlesFiltered.get(position);
    }

    /**
     * Get the id of an article in the menu
     * @param position position to get
     * @return id of article
     */
    public long getItemId(int position) {
        // The article's Number serves as the row id and also goes into the render file name.
        return _menuArticlesFiltered.get(position).Number;
    }

    /**
     * Get the current image view
     * @param position row/column to get
     * @param convertView current image view
     * @param parent parent of the view
     * @return image view to fill
     */
    @SuppressWarnings("all")
    public View getView(final int position, View convertView, ViewGroup parent) {
        Log.i("getView()", "GETTING VIEW_POSITION[" + position + "]" + (convertView != null ? convertView.toString() : "null"));

        // Prepare GridView
        final ItemDataNode article = _menuArticlesFiltered.get(position);
        ImageView imageView;
        // A recycled view is cast straight to ImageView, since this adapter only ever hands out
        // ImageViews.
        if (convertView == null) {
            // if it's not recycled, initialize some attributes
            imageView = new ImageView(mContext);
            imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
            imageView.setPadding(2, 2, 2, 2);
        } else {
            imageView = (ImageView) convertView;
        }

        // Create the new image
        Bitmap bitmap;
        // Fits the chosen number of square tiles across the screen width, with 6 pixels taken off
        // each for spacing. With a width of 1080 and 4 columns, integer division gives 270 - 6 =
        // 264.
        int imageSize = (((Activity) mContext).getWindowManager().getDefaultDisplay()
                .getWidth() / Parameters.ArticleColumns) - 6;

        byte[] render_img = Item.GetRenderImage(article);
        if (render_img == null) {
            Log.i("getView()", "Image Not in CACHE");

            byte[] img = Item.GetImage(article.Number);
            // With no stored image, the tile is a solid square in the article's BackColor.
            // Color.parseColor throws IllegalArgumentException if that string is malformed.
            boolean image_not_available = (img == null);

            if (image_not_available) {
                bitmap = Bitmap.createBitmap(imageSize, imageSize, Bitmap.Config.ARGB_8888);
                Canvas canvas = new Canvas(bitmap);
                RectF rectF = new RectF(0, 0, imageSize, imageSize);
                Paint paint = new Paint();
                paint.setStyle(Paint.Style.FILL);
                paint.setAntiAlias(true);
                paint.setColor(Color.parseColor(article.BackColor));
                canvas.drawRect(rectF, paint);
            } else {
                // Convert image
                bitmap = BitmapFactory.decodeByteArray(img, 0, img.length);
                // The decoded image is stretched to a square, so its aspect ratio is not kept.
                // Bytes that cannot be decoded give a null bitmap, and the scaling call then
                // fails.
                bitmap = Bitmap.createScaledBitmap(bitmap, imageSize, imageSize, true);
            }

            // Draw text
            if (image_not_available)
                bitmap = drawTextToBitmap(mContext,
                        bitmap, article.Description1, article.Description2,
                        article.Description3, article.Description4,
                        Color.parseColor(article.TextColor));
            else
                bitmap = drawTextToBitmapAtBottom(mContext,
                        bitmap, article.Description1);

            // Generate round border
            bitmap = getRoundedCornerBitmap(bitmap, 8);

            // Save image to Cache
            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            // PNG keeps the transparent rounded corners in the cached bytes.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, bos);
            // The fresh render is decoded from the same PNG bytes that were saved, so a new tile
            // and a stored one come from the same encoding.
            img = bos.toByteArray();

            // A failed save is only logged, and the freshly built tile is still shown.
            SaveRenderImage(img, article);

            // Set image
            bitmap = BitmapFactory.decodeByteArray(img, 0, img.length);
        } else {
            Log.i("getView()", "Image FROM CACHE");

            render_img = Item.GetRenderImage(article);
            bitmap = BitmapFactory.decodeByteArray(render_img, 0, render_img.length);
            // Stored bytes are rescaled to the current imageSize before display.
            bitmap = Bitmap.createScaledBitmap(bitmap, imageSize, imageSize, true);
        }

        // The price is painted after the caching step, so saved renders never contain it and it
        // reflects GetPriceTariff at each bind.
        bitmap = drawPrice(mContext, bitmap, String.valueOf(article.GetPriceTariff()));

        imageView.setImageBitmap(bitmap);

        // Handle image clicked
        imageView.setOnClickListener(v -> {
            // Send data clicked
            if (!_menuHelper ? ((MenuActionAct) mContext).AcceptArticleClicks
                    : ((MenuActionHelperAct) mContext).AcceptArticleClicks) {
                // Animation
                // The 100 ms duration set next overrides the duration in the animation resource.
                Animation outAnimation = AnimationUtils.loadAnimation(mContext, R.anim.scaledown_alpha);
                outAnimation.setDuration(100);
                v.startAnimation(outAnimation);

                // Data click
                if (!_menuHelper) {
                    ((MenuActionAct) mContext).EventDataClick(article);
                    ((MenuActionAct) mContext).LastArticleAdded = new Date();
                } else {
                    ((MenuActionHelperAct) mContext).EventDataClick(article);
                    ((MenuActionHelperAct) mContext).LastArticleAdded = new Date();
                }
            }
        });

        return imageView;
    }

    /**
     * The file path is FileImagePathRender, then Number, "_", the four descriptions with '/'
     * removed so they cannot create subfolders, and ".jpg". For example, Number 12 with
     * "Beer","1/2","","" gives "12_Beer12.jpg". A null description throws, and the exception is
     * caught and logged.
     */
    private void SaveRenderImage(byte[] bitmapdata, ItemDataNode article) {
        OutputStream outStream = null;

        try {
            String path = Parameters.FileImagePathRender + article.Number + "_"
                            + article.Description1.replace("/", "")
                            + article.Description2.replace("/", "")
                            + article.Description3.replace("/", "")
                            + article.Description4.replace("/", "") + ".jpg";
            File file = new File(path);
            // FileOutputStream replaces any existing file with the same name.
            outStream = new BufferedOutputStream(new FileOutputStream(file));
            outStream.write(bitmapdata, 0, bitmapdata.length);
        } catch (Exception ex) {
            AndroidOperations.AppendLog("ImageMenuAdapter1:" + ex.getMessage());
        } finally {
            // Closing in finally flushes the buffered bytes even when write failed. A close
            // failure is logged under its own tag.
            if (outStream != null) {
                try {
                    outStream.close();
                } catch (IOException ex) {
                    AndroidOperations.AppendLog("ImageMenuAdapter2:" + ex.getMessage());
                }
            }
        }
    }

    /**
     * Works on a mutable copy and returns it, leaving the input bitmap unchanged.
     */
    public Bitmap drawTextToBitmapAtBottom(Context gContext, Bitmap bitmap, String gText) {
        Resources resources = gContext.getResources();
        float scale = resources.getDisplayMetrics().density;

        // resource bitmaps are imutable,
        // so we need to convert it to mutable one
        bitmap = bitmap.copy(bitmap.getConfig(), true);

        // new antialised Paint
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        // text color
        paint.setColor(Color.rgb(0, 0, 0));
        // text size in pixels
        paint.setTextSize((Parameters.SizeFont * scale));
        // typeface used to measure the text
        paint.setTypeface(Typeface.create("Helvetica", Typeface.BOLD));

        Rect bounds1 = new Rect();
        paint.getTextBounds(gText, 0, gText.length(), bounds1);
        // The paint switches typeface after measuring, so the band height comes from the Helvetica
        // bold measurement while the text is drawn in the default bold face.
        paint.setTypeface(Typeface.create(Typeface.DEFAULT_BOLD, Typeface.BOLD));

        // The band reaches from 5 pixels above the text height down to the bottom edge, and the
        // baseline sits 2 pixels above the bottom. With a height of 264 and a text height of 20,
        // the band spans y=239 to 264 and the baseline is at 262.
        int yPosy0 = (bitmap.getHeight() - bounds1.height()) - 5;
        int yPos = (bitmap.getHeight()) - 2;

        Canvas canvas = new Canvas(bitmap);

        Paint paint2 = new Paint();
        paint2.setStyle(Paint.Style.FILL);
        paint2.setAntiAlias(true);
        paint2.setColor(Color.WHITE);

        // white box behind the text at the bottom
        RectF box = new RectF(3, yPosy0, bitmap.getWidth(), bitmap.getHeight());
        // An empty description draws no band, so the picture stays fully visible.
        if (!gText.isEmpty())
            canvas.drawRect(box, paint2);

        canvas.drawText(gText, 3, yPos, paint);

        return bitmap;
    }

    /**
     * Paints the text right-aligned 2 pixels from the right edge, over a black band running from
     * one third of the width to the right edge. With a width of 264, the band spans x=88 to 264.
     */
    public Bitmap drawPrice(Context gContext, Bitmap bitmap, String gText) {
        Resources resources = gContext.getResources();
        float scale = resources.getDisplayMetrics().density;

        // resource bitmaps are imutable,
        // so we need to convert it to mutable one
        bitmap = bitmap.copy(bitmap.getConfig(), true);

        // new antialised Paint
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        // text color
        paint.setColor(Color.WHITE);
        // text size in pixels
        paint.setTextSize((Parameters.SizeFont * scale));

        Rect bounds = new Rect();
        paint.getTextBounds(gText, 0, gText.length(), bounds);
        paint.setTextAlign(Paint.Align.RIGHT);

        int xPosy0 = bitmap.getWidth() / 3;
        int xPos = (bitmap.getWidth()) - 2;
        // Putting the baseline at the text's measured height brings its top close to y=0. The band
        // is 2 pixels taller than the text.
        int yPos = (bounds.height());

        RectF box = new RectF(xPosy0, 0, bitmap.getWidth(), bounds.height() + 2); //2 is padding

        Canvas canvas = new Canvas(bitmap);

        Paint paint2 = new Paint();
        paint2.setStyle(Paint.Style.FILL);
        paint2.setAntiAlias(true);
        paint2.setColor(Color.BLACK);

        if (!gText.isEmpty()) {
            canvas.drawRect(box, paint2);
            canvas.drawText(gText, xPos, yPos, paint);
        }

        return bitmap;
    }

    /**
     * Draws four lines, each centred horizontally, stacked upward from 6 pixels above the bottom
     * edge. Each line sits the height of a "Z" plus 6 pixels above the one below it. With a height
     * of 264 and a "Z" height of 14, the baselines fall at 198, 218, 238 and 258.
     */
    public Bitmap drawTextToBitmap(Context gContext, Bitmap bitmap, String gText, String gText2, String gText3, String gText4, int color) {
        Resources resources = gContext.getResources();
        float scale = resources.getDisplayMetrics().density;
        Rect bounds = new Rect();

        // resource bitmaps are imutable,
        // so we need to convert it to mutable one
        bitmap = bitmap.copy(bitmap.getConfig(), true);

        // new antialised Paint
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        Paint paint2 = new Paint(Paint.ANTI_ALIAS_FLAG);
        Paint paint3 = new Paint(Paint.ANTI_ALIAS_FLAG);
        Paint paint4 = new Paint(Paint.ANTI_ALIAS_FLAG);
        // text color
        paint.setColor(color);
        paint2.setColor(color);
        paint3.setColor(color);
        paint4.setColor(color);
        // text size in pixels

        paint.setTextSize(Parameters.SizeFont * scale);
        paint2.setTextSize(Parameters.SizeFont * scale);
        paint3.setTextSize(Parameters.SizeFont * scale);
        paint4.setTextSize(Parameters.SizeFont * scale);

        // draw text to the Canvas center
        Rect bounds1 = new Rect();
        Rect bounds2 = new Rect();
        Rect bounds3 = new Rect();
        Rect bounds4 = new Rect();

        // height of "Z" is used as line spacing
        paint.getTextBounds("Z", 0, 1, bounds);
        // This height is measured before the bold typeface is set, so the line spacing uses the
        // default face.
        int pParagraph = bounds.height();

        Typeface bold = Typeface.create(Typeface.DEFAULT_BOLD, Typeface.BOLD);
        paint.setTypeface(bold);
        paint2.setTypeface(bold);
        paint3.setTypeface(bold);
        paint4.setTypeface(bold);
        // Widths are measured in the bold typeface that draws them.
        paint.getTextBounds(gText, 0, gText.length(), bounds1);
        paint2.getTextBounds(gText2, 0, gText2.length(), bounds2);
        paint3.getTextBounds(gText3, 0, gText3.length(), bounds3);
        paint4.getTextBounds(gText4, 0, gText4.length(), bounds4);

        // Text wider than the bitmap gets a negative x and is clipped on both sides.
        int xPos1 = (bitmap.getWidth() - bounds1.width()) / 2;
        int xPos2 = (bitmap.getWidth() - bounds2.width()) / 2;
        int xPos3 = (bitmap.getWidth() - bounds3.width()) / 2;
        int xPos4 = (bitmap.getWidth() - bounds4.width()) / 2;

        int yPos4 = (bitmap.getHeight()) - 6;
        int yPos3 = (yPos4 - pParagraph) - 6; //pParagrah para espacio interlineado
        int yPos2 = (yPos3 - pParagraph) - 6;
        int yPos1 = (yPos2 - pParagraph) - 6;

        Canvas canvas = new Canvas(bitmap);

        canvas.drawText(gText, xPos1, yPos1, paint);
        canvas.drawText(gText2, xPos2, yPos2, paint2);
        canvas.drawText(gText3, xPos3, yPos3, paint3);
        canvas.drawText(gText4, xPos4, yPos4, paint4);

        return bitmap;
    }

    /**
     * Returns a new ARGB_8888 bitmap and leaves the input unchanged. The output starts fully
     * transparent, and a white rounded rectangle is drawn as a mask. SRC_IN then copies source
     * pixels only where that mask is opaque, so the corners stay transparent.
     */
    public Bitmap getRoundedCornerBitmap(Bitmap bitmap, int pixels) {
        Bitmap output = Bitmap.createBitmap(bitmap.getWidth(), bitmap
                .getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(output);

        final Paint paint = new Paint();
        final Rect rect = new Rect(0, 0, bitmap.getWidth(), bitmap.getHeight());
        final RectF rectF = new RectF(rect);
        final float roundPx = pixels;

        paint.setAntiAlias(true);
        // Clearing to transparent makes everything outside the rounded rectangle come out fully
        // transparent after the SRC_IN pass.
        canvas.drawARGB(0, 0, 0, 0);
        paint.setColor(Color.WHITE);
        canvas.drawRoundRect(rectF, roundPx, roundPx, paint);

        paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
        canvas.drawBitmap(bitmap, rect, rect, paint);

        return output;
    }
}
