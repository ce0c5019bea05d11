/*
 * Turns each node of one folder into a square tile for a grid. getView sizes the tile from the
 * display width and Parameters.ArticleColumns. If the folder holds no rendered bytes for the node,
 * it draws a fresh tile, writes it to disk through SaveRenderImage and decodes it; otherwise it
 * decodes and rescales the stored bytes. Tiles for items then get price, sales-limit and forbidden
 * overlays drawn on copies, so these always reflect the node's current values. The context must be
 * both an Activity and a ShowRegisterAct, because getView and the click handler cast it to each.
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
import android.view.Display;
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
import java.io.UnsupportedEncodingException;
import java.text.DecimalFormat;
import java.util.Date;

public class ImageAdapter extends BaseAdapter {
    /**
     * Set only in the constructor; if GetFolder throws, the exception is only logged and this
     * stays null, so every other method relies on that lookup having succeeded.
     */
    private ItemData _folder;
    private final Context mContext;

    public ImageAdapter(int folderNumber, Context c) throws UnsupportedEncodingException {
        System.gc();
        mContext = c;

        try {
            _folder = Parameters.ItemNormal.GetFolder(folderNumber);
        } catch (Exception e) {
            AndroidOperations.AppendLog("LoadImage: " + e.getMessage());
        }
    }

    public int getCount() {
        return _folder.Nodes.size();
    }

    public Object getItem(int position) {
        return _folder.Nodes.get(position);
    }

    public long getItemId(int position) {
        // The id is the node's Number, not its position, so it follows the node rather than its
        // slot in the list.
        return _folder.Nodes.get(position).Number;
    }

    /**
     * Builds or recycles one tile: it chooses the base bitmap from the rendered cache or a fresh
     * render, adds item overlays, then installs a click handler bound to this position's node.
     */
    public View getView(int position, View convertView, ViewGroup parent) {
        Bitmap bitmap;

        final ItemDataNode node = _folder.Nodes.get(position);

        ImageView imageView;
        // Scale type and padding are set only on new views; a recycled convertView already carries
        // them from when it was created.
        if (convertView == null) {
            imageView = new ImageView(mContext);
            imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
            imageView.setPadding(2, 2, 2, 2);
        } else {
            imageView = (ImageView) convertView;
        }

        Display display = ((Activity) mContext).getWindowManager().getDefaultDisplay();
        int width = display.getWidth();

        // Example: a 1080 px wide display with 4 columns gives 1080 / 4 - 6 = 264 px per side.
        int imageSize = (width / Parameters.ArticleColumns) - 6;

        if (_folder.GetImageRendered(node.Number) == null) {
            byte[] imageRenderedByte;
            Bitmap imageRendered;

            Resources res = mContext.getResources();

            Bitmap bitmap2 = BitmapFactory.decodeResource(res, R.drawable.folder);
            bitmap2 = Bitmap.createScaledBitmap(bitmap2, imageSize, imageSize, true);
            bitmap2 = this.drawTextToBitmap(mContext, bitmap2, node.Description1, node.Description2, node.Description3, node.Description4, Color.BLACK);

            if (node.IsFolder) {
                // Drops the first character, so a BackColor of "#030000" matches case "030000".
                // Each code picks its own folder drawable and uses TextColor. Any other value
                // falls to the plain folder with black text. Color.parseColor throws
                // IllegalArgumentException on an unparseable TextColor.
                switch (node.BackColor.substring(1)) {
                    case "010000":
                        bitmap2 = BitmapFactory.decodeResource(res, R.drawable.yellowfolder);
                        bitmap2 = Bitmap.createScaledBitmap(bitmap2, imageSize, imageSize, true);
                        imageRendered = this.drawTextToBitmap(mContext, bitmap2, node.Description1, node.Description2, node.Description3, node.Description4, Color.parseColor(node.TextColor));
                        break;
                    case "020000":
                        bitmap2 = BitmapFactory.decodeResource(res, R.drawable.bluefolder);
                        bitmap2 = Bitmap.createScaledBitmap(bitmap2, imageSize, imageSize, true);
                        imageRendered = this.drawTextToBitmap(mContext, bitmap2, node.Description1, node.Description2, node.Description3, node.Description4, Color.parseColor(node.TextColor));
                        break;
                    case "030000":
                        bitmap2 = BitmapFactory.decodeResource(res, R.drawable.blue2folder);
                        bitmap2 = Bitmap.createScaledBitmap(bitmap2, imageSize, imageSize, true);
                        imageRendered = this.drawTextToBitmap(mContext, bitmap2, node.Description1, node.Description2, node.Description3, node.Description4, Color.parseColor(node.TextColor));
                        break;
                    case "040000":
                        bitmap2 = BitmapFactory.decodeResource(res, R.drawable.greasefolder);
                        bitmap2 = Bitmap.createScaledBitmap(bitmap2, imageSize, imageSize, true);
                        imageRendered = this.drawTextToBitmap(mContext, bitmap2, node.Description1, node.Description2, node.Description3, node.Description4, Color.parseColor(node.TextColor));
                        break;
                    case "050000":
                        bitmap2 = BitmapFactory.decodeResource(res, R.drawable.redfolder);
                        bitmap2 = Bitmap.createScaledBitmap(bitmap2, imageSize, imageSize, true);
                        imageRendered = this.drawTextToBitmap(mContext, bitmap2, node.Description1, node.Description2, node.Description3, node.Description4, Color.parseColor(node.TextColor));
                        break;
                    case "060000":
                        bitmap2 = BitmapFactory.decodeResource(res, R.drawable.pinkfolder);
                        bitmap2 = Bitmap.createScaledBitmap(bitmap2, imageSize, imageSize, true);
                        imageRendered = this.drawTextToBitmap(mContext, bitmap2, node.Description1, node.Description2, node.Description3, node.Description4, Color.parseColor(node.TextColor));
                        break;
                    case "070000":
                        bitmap2 = BitmapFactory.decodeResource(res, R.drawable.greenfolder);
                        bitmap2 = Bitmap.createScaledBitmap(bitmap2, imageSize, imageSize, true);
                        imageRendered = this.drawTextToBitmap(mContext, bitmap2, node.Description1, node.Description2, node.Description3, node.Description4, Color.parseColor(node.TextColor));
                        break;
                    case "080000":
                        bitmap2 = BitmapFactory.decodeResource(res, R.drawable.red2folder);
                        bitmap2 = Bitmap.createScaledBitmap(bitmap2, imageSize, imageSize, true);
                        imageRendered = this.drawTextToBitmap(mContext, bitmap2, node.Description1, node.Description2, node.Description3, node.Description4, Color.parseColor(node.TextColor));
                        break;
                    case "090000":
                        bitmap2 = BitmapFactory.decodeResource(res, R.drawable.purplefolder);
                        bitmap2 = Bitmap.createScaledBitmap(bitmap2, imageSize, imageSize, true);
                        imageRendered = this.drawTextToBitmap(mContext, bitmap2, node.Description1, node.Description2, node.Description3, node.Description4, Color.parseColor(node.TextColor));
                        break;
                    case "0A0000":
                        bitmap2 = BitmapFactory.decodeResource(res, R.drawable.green2folder);
                        bitmap2 = Bitmap.createScaledBitmap(bitmap2, imageSize, imageSize, true);
                        imageRendered = this.drawTextToBitmap(mContext, bitmap2, node.Description1, node.Description2, node.Description3, node.Description4, Color.parseColor(node.TextColor));
                        break;
                    default:
                        bitmap2 = BitmapFactory.decodeResource(res, R.drawable.folder);
                        bitmap2 = Bitmap.createScaledBitmap(bitmap2, imageSize, imageSize, true);
                        imageRendered = this.drawTextToBitmap(mContext, bitmap2, node.Description1, node.Description2, node.Description3, node.Description4, Color.BLACK);
                        break;
                }

                // Folder tiles are stored as JPEG at quality 80. Item tiles below use lossless
                // PNG, which keeps the transparent rounded corners that JPEG cannot hold.
                ByteArrayOutputStream stream1 = new ByteArrayOutputStream();
                imageRendered.compress(Bitmap.CompressFormat.JPEG, 80, stream1);
                imageRenderedByte = stream1.toByteArray();
            } else {
                boolean realImage = false;
                // Null means the item has no picture, so a square filled with the full BackColor
                // string is drawn instead; unlike the folder switch, the whole string goes to
                // Color.parseColor here.
                imageRenderedByte = _folder.GetImageByNumber(node.Number);
                if (imageRenderedByte == null) {
                    imageRendered = Bitmap.createBitmap(imageSize, imageSize, Bitmap.Config.ARGB_8888);
                    Canvas canvas = new Canvas(imageRendered);

                    RectF rectF = new RectF(0, 0, imageSize, imageSize);

                    Paint paint = new Paint();
                    paint.setStyle(Paint.Style.FILL);
                    paint.setAntiAlias(true);
                    paint.setColor(Color.parseColor(node.BackColor));

                    // draw
                    canvas.drawRect(rectF, paint);
                } else {
                    imageRendered = BitmapFactory.decodeByteArray(imageRenderedByte, 0, imageRenderedByte.length);
                    imageRendered = Bitmap.createScaledBitmap(imageRendered, imageSize, imageSize, true);
                    realImage = true;
                }

                // A real picture gets only Description1 on a white strip at its bottom; a plain
                // coloured square gets all four lines centred in TextColor.
                if (realImage) {
                    imageRendered = this.drawTextToBitmapAtBottom(mContext, imageRendered, node.Description1);
                } else {
                    imageRendered = this.drawTextToBitmap(mContext, imageRendered, node.Description1, node.Description2, node.Description3, node.Description4, Color.parseColor(node.TextColor));
                }

                // Clips the corners to an 8 px radius in both directions.
                imageRendered = getRoundedCornerBitmap(imageRendered, 8);

                ByteArrayOutputStream stream = new ByteArrayOutputStream();
                imageRendered.compress(Bitmap.CompressFormat.PNG, 100, stream);
                imageRenderedByte = stream.toByteArray();
            }

            // Write failures are only logged, so the tile below is still shown from the in-memory
            // bytes.
            this.SaveRenderImage(imageRenderedByte, node);

            bitmap = BitmapFactory.decodeByteArray(imageRenderedByte, 0, imageRenderedByte.length);

        } else {
            // Stored bytes are rescaled so the tile matches the current imageSize, whatever size
            // they were saved at.
            byte[] imageRenderedByte = _folder.GetImageRendered(node.Number);
            bitmap = BitmapFactory.decodeByteArray(imageRenderedByte, 0, imageRenderedByte.length);
            bitmap = Bitmap.createScaledBitmap(bitmap, imageSize, imageSize, true);
        }

        // Overlays go onto fresh copies on every bind and are never saved, so price, limit and
        // forbidden state are redrawn from the node each time.
        Bitmap bitmapTemp2 = bitmap;
        if (!node.IsFolder) {
            double d_Price = node.GetPriceTariff();
            String s_Price = Parameters.MoneyFormatNoSymbol.format(d_Price);
            // A node that asks for its price shows "??" in place of the formatted tariff.
            if (node.AskPrice) {
                s_Price = "??";
            }

            bitmapTemp2 = drawPrice(mContext, bitmapTemp2, s_Price);

            //limit
            if (!Parameters.ModeOffline && Parameters.ECShowLimitInfo && node.SalesCount > 0) {
                // With a real picture, the bottom is taken by the description strip, so the limit
                // strip is raised above it.
                boolean hasImage = _folder.GetImageByNumber(node.Number) != null;
                bitmapTemp2 = drawLimitInfo(mContext, bitmapTemp2, node.SoldAmount, node.SalesCount, hasImage);
            }

            if (node.Forbidden) {
                bitmapTemp2 = drawForbiddenToBitmap(mContext, bitmapTemp2);
            }
        }

        imageView.setImageBitmap(bitmapTemp2);

        // The listener is replaced on every bind and captures this node, so a recycled view always
        // reports the node it currently shows. Clicks are ignored while AcceptArticleClicks is
        // false; otherwise a 100 ms shrink animation plays, the node and view go to
        // EventDataClick, and the time is recorded in LastArticleAdded.
        imageView.setOnClickListener(v -> {
            if (((ShowRegisterAct) mContext).AcceptArticleClicks) {
                final Animation myAnim = AnimationUtils.loadAnimation(mContext, R.anim.scaledown_alpha);
                myAnim.setDuration(100);
                v.startAnimation(myAnim);
                ((ShowRegisterAct) mContext).EventDataClick(node, imageView, false, 0, null);
                ((ShowRegisterAct) mContext).LastArticleAdded = new Date();
            }
        });

        return imageView;
    }

    /**
     * Writes the rendered bytes under FileImagePathRender. Any failure, including on close, is
     * logged rather than thrown, and the finally block closes the stream whenever it was opened.
     */
    private void SaveRenderImage(byte[] image, ItemDataNode node) {
        OutputStream out = null;
        try {
            // Slashes are removed so a description cannot add directory levels. Example: Number 12
            // with descriptions "A/B", "C", "", "" gives "12_ABC.jpg". All four descriptions must
            // be non-null.
            String imgName = Parameters.FileImagePathRender + node.Number + "_" + node.Description1.replace("/", "") + node.Description2.replace("/", "") + node.Description3.replace("/", "") + node.Description4.replace("/", "") + ".jpg";
            File file = new File(imgName);

            out = new BufferedOutputStream(new FileOutputStream(file));
            out.write(image, 0, image.length);

        } catch (Exception e) {
            AndroidOperations.AppendLog("ImageAdapter1:" + e.getMessage());
        } finally {
            if (out != null) {
                try {
                    out.close();
                } catch (IOException e) {
                    AndroidOperations.AppendLog("ImageAdapter2:" + e.getMessage());
                }
            }
        }
    }

    /**
     * Returns a mutable copy with gText in black on a white strip along the bottom, starting 3 px
     * from the left edge.
     */
    public Bitmap drawTextToBitmapAtBottom(Context gContext, Bitmap bitmap, String gText) {
        Resources resources = gContext.getResources();
        float scale = resources.getDisplayMetrics().density;

        Bitmap bm = bitmap.copy(bitmap.getConfig(), true);

        Paint paint1 = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint1.setColor(Color.rgb(0, 0, 0));
        paint1.setTextSize(Parameters.SizeFont * scale);
        paint1.setTypeface(Typeface.create("Helvetica", Typeface.BOLD));

        Rect bounds1 = new Rect();
        paint1.getTextBounds(gText, 0, gText.length(), bounds1);
        paint1.setTypeface(Typeface.create(Typeface.DEFAULT_BOLD, Typeface.BOLD));

        // Example: a 264 px tile with text 20 px tall gives a strip from y = 239 to the bottom and
        // a baseline at 262.
        int y1 = bm.getHeight() - bounds1.height() - 5;
        int y2 = bm.getHeight() - 2;

        Canvas canvas = new Canvas(bm);

        RectF rectF = new RectF(3, y1, bm.getWidth(), bm.getHeight());

        Paint p = new Paint();
        p.setStyle(Paint.Style.FILL);
        p.setAntiAlias(true);
        p.setColor(Color.WHITE);
        // Empty text skips the strip; drawing an empty string leaves no mark either, so the copy
        // comes back unchanged.
        if (!gText.isEmpty()) {
            canvas.drawRect(rectF, p);
        }

        canvas.drawText(gText, 3, y2, paint1);

        return bm;
    }

    public Bitmap drawForbiddenToBitmap(Context gContext, Bitmap bitmap) {
        Resources resources = gContext.getResources();
        Bitmap bmForbidden = BitmapFactory.decodeResource(resources, R.drawable.forbidden_small);
        // The forbidden drawable is stretched to the tile's exact size, then drawn over a new
        // bitmap with the tile's config, on top of the tile itself.
        bmForbidden = Bitmap.createScaledBitmap(bmForbidden, bitmap.getWidth(), bitmap.getHeight(), true);

        Bitmap bmOverlay = Bitmap.createBitmap(bitmap.getWidth(), bitmap.getHeight(), bitmap.getConfig());

        Canvas canvas = new Canvas(bmOverlay);
        canvas.drawBitmap(bitmap, 0, 0, null);
        canvas.drawBitmap(bmForbidden, 0, 0, null);

        return bmOverlay;
    }

    /**
     * Draws "remaining/limit" in white on a black strip over the left two thirds of a copy, near
     * the bottom.
     */
    public Bitmap drawLimitInfo(Context gContext, Bitmap bitmap, double soldAmount, int limit, boolean hasImage) {
        Resources resources = gContext.getResources();
        float scale = resources.getDisplayMetrics().density;
        DecimalFormat df = new DecimalFormat();

        df.setMaximumFractionDigits(2);
        String text;
        // A whole sold amount prints without decimals; otherwise up to two fraction digits appear.
        // Example: limit 10 with 3 sold gives "7/10", with 2.5 sold gives "7.5/10". DecimalFormat
        // follows the default locale's separators.
        if ((int) soldAmount == soldAmount) {
            text = (int) (limit - soldAmount) + "/" + limit;
        } else {
            text = df.format(limit - soldAmount) + "/" + limit;
        }

        Bitmap bitmapTemp = bitmap.copy(bitmap.getConfig(), true);

        Paint paint1 = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint1.setColor(Color.WHITE);
        paint1.setTextSize(Parameters.SizeFont * scale);

        Rect bounds1 = new Rect();
        paint1.getTextBounds(text, 0, text.length(), bounds1);

        paint1.setTextAlign(Paint.Align.RIGHT);

        // Text is right-aligned 2 px inside the strip's right edge. Example: width 264 gives width
        // / 3 = 88, so x = 174.
        int x = bitmapTemp.getWidth() - (bitmapTemp.getWidth() / 3) - 2;
        int y1;
        int y2;
        // With a 264 px tile and 20 px text, hasImage puts the strip at y = 220 with the baseline
        // at 240, above the description strip; without it the strip starts at 242 with the
        // baseline at 262.
        if (hasImage) {
            y1 = bitmapTemp.getHeight() - bounds1.height() - bounds1.height() - 4;
            y2 = bitmapTemp.getHeight() - bounds1.height() - 4;
        } else {
            y1 = bitmapTemp.getHeight() - bounds1.height() - 2;
            y2 = bitmapTemp.getHeight() - 2;
        }

        RectF rectF = new RectF(0, y1, bitmapTemp.getWidth() - (bitmapTemp.getWidth() / 3.0F), y1 + bounds1.height() + 2);

        Canvas canvas = new Canvas(bitmapTemp);

        Paint p = new Paint();
        p.setStyle(Paint.Style.FILL);
        p.setAntiAlias(true);
        p.setColor(Color.BLACK);
        canvas.drawRect(rectF, p);

        canvas.drawText(text, x, y2, paint1);

        return bitmapTemp;
    }

    /**
     * Black strip across the right two thirds at the top, one text height plus 2 px tall. The text
     * is right-aligned at width - 2 (the value held in textRight), with its baseline at the text
     * height.
     * Nothing is drawn for empty text.
     */
    public Bitmap drawPrice(Context gContext, Bitmap bitmap, String text) {
        Resources resources = gContext.getResources();
        float scale = resources.getDisplayMetrics().density;

        Bitmap bitmapTemp = bitmap.copy(bitmap.getConfig(), true);

        Paint paint1 = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint1.setColor(Color.WHITE);
        paint1.setTextSize(Parameters.SizeFont * scale);

        Rect bounds1 = new Rect();
        paint1.getTextBounds(text, 0, text.length(), bounds1);

        paint1.setTextAlign(Paint.Align.RIGHT);

        int x = bitmapTemp.getWidth() / 3;
        int textRight = bitmapTemp.getWidth() - 2;
        int baseline = bounds1.height();

        // Example: a 264 px wide tile gives a strip from x = 88 to 264, with the text ending at
        // 262.
        RectF rectF = new RectF(x, 0, bitmapTemp.getWidth(), bounds1.height() + 2);

        Canvas canvas = new Canvas(bitmapTemp);

        Paint p = new Paint();
        p.setStyle(Paint.Style.FILL);
        p.setAntiAlias(true);
        p.setColor(Color.BLACK);
        if (!text.isEmpty()) {
            canvas.drawRect(rectF, p);
            canvas.drawText(text, textRight, baseline, paint1);
        }

        return bitmapTemp;

    }

    /**
     * Returns a mutable copy with four lines in the given colour, each centred horizontally and
     * stacked upward from 12 px above the bottom. None of the four strings may be null.
     */
    public Bitmap drawTextToBitmap(Context gContext, Bitmap bitmap, String gText1, String gText2, String gText3, String gText4, int color) {
        Resources resources = gContext.getResources();
        float scale = resources.getDisplayMetrics().density;

        Bitmap bm = bitmap.copy(bitmap.getConfig(), true);

        Paint paint1 = new Paint(Paint.ANTI_ALIAS_FLAG);
        Paint paint2 = new Paint(Paint.ANTI_ALIAS_FLAG);
        Paint paint3 = new Paint(Paint.ANTI_ALIAS_FLAG);
        Paint paint4 = new Paint(Paint.ANTI_ALIAS_FLAG);

        paint1.setColor(color);
        paint2.setColor(color);
        paint3.setColor(color);
        paint4.setColor(color);

        paint1.setTextSize(Parameters.SizeFont * scale);
        paint2.setTextSize(Parameters.SizeFont * scale);
        paint3.setTextSize(Parameters.SizeFont * scale);
        paint4.setTextSize(Parameters.SizeFont * scale);

        Rect bounds1 = new Rect();
        Rect bounds2 = new Rect();
        Rect bounds3 = new Rect();
        Rect bounds4 = new Rect();

        // Line spacing comes from the height of "Z" in the default typeface, not from each line's
        // own bounds, so spacing does not change with what each line contains.
        paint1.getTextBounds("Z", 0, 1, bounds1);

        int textHeight = bounds1.height();

        Typeface font;
        font = Typeface.create(Typeface.DEFAULT_BOLD, Typeface.BOLD);
        paint1.setTypeface(font);
        paint2.setTypeface(font);
        paint3.setTypeface(font);
        paint4.setTypeface(font);

        paint1.getTextBounds(gText1, 0, gText1.length(), bounds1);
        paint2.getTextBounds(gText2, 0, gText2.length(), bounds2);
        paint3.getTextBounds(gText3, 0, gText3.length(), bounds3);
        paint4.getTextBounds(gText4, 0, gText4.length(), bounds4);

        // An empty line measures 0 wide, so its x is the centre, but nothing is drawn there.
        int x1 = (bm.getWidth() - bounds1.width()) / 2;
        int x2 = (bm.getWidth() - bounds2.width()) / 2;
        int x3 = (bm.getWidth() - bounds3.width()) / 2;
        int x4 = (bm.getWidth() - bounds4.width()) / 2;
        // Example: a 264 px tile with a 20 px line height gives baselines at 174, 200, 226 and
        // 252.
        int y4 = bm.getHeight() - 12;
        int y3 = y4 - textHeight - 6;
        int y2 = y3 - textHeight - 6;
        int y1 = y2 - textHeight - 6;

        Canvas canvas = new Canvas(bm);
        canvas.drawText(gText1, x1, y1, paint1);
        canvas.drawText(gText2, x2, y2, paint2);
        canvas.drawText(gText3, x3, y3, paint3);
        canvas.drawText(gText4, x4, y4, paint4);

        return bm;
    }

    /**
     * Returns a new ARGB_8888 bitmap whose corners, with radius pixels, are transparent.
     */
    public Bitmap getRoundedCornerBitmap(Bitmap bitmap, int pixels) {
        Bitmap output = Bitmap.createBitmap(bitmap
                .getWidth(), bitmap.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(output);

        final Paint paint = new Paint();
        final Rect rect = new Rect(0, 0, bitmap.getWidth(), bitmap.getHeight());
        final RectF rectF = new RectF(rect);

        paint.setAntiAlias(true);
        // Starts fully transparent so everything outside the rounded rectangle stays clear.
        canvas.drawARGB(0, 0, 0, 0);
        paint.setColor(Color.WHITE);
        canvas.drawRoundRect(rectF, pixels, pixels, paint);

        // SRC_IN keeps source pixels only where the white mask is already opaque, so the picture
        // is cut to the rounded shape.
        paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
        canvas.drawBitmap(bitmap, rect, rect, paint);

        return output;
    }
}
