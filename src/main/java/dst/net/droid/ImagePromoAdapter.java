/*
 * Builds square promotion tiles for a grid from a list of article nodes. GetAvailablePromos groups
 * the articles by promotion number, and ApplyPromoFilter then picks one group. Only after that can
 * the adapter report a count, because getCount, getItem, getItemId and getView all read the list
 * that call creates. For each tile, getView reuses a rendered PNG from disk if one exists;
 * otherwise it renders one from the article's photo or colours, rounds its corners and saves it.
 * The price is drawn on top on every call, and a tap plays a short scale-down animation before
 * passing the node to the hosting activity.
 */
package dst.net.droid;

import android.app.Activity;
import android.content.Context;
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
import android.view.Display;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import dst.net.jsonObj.ItemDataNode;
import dst.net.jsonObj.Promotion;

import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

public class ImagePromoAdapter extends BaseAdapter {

    private final Context mContext;
    /**
     * Articles of the chosen promotion. It stays null until ApplyPromoFilter first runs, and after
     * that the same list is cleared and refilled on each call.
     */
    private ArrayList<ItemDataNode> _promoArticlesFiltered;

    /**
     * The full list as passed in. It is kept by reference, not copied, and is never changed in
     * this class.
     */
    private final List<ItemDataNode> _promoArticles;

    public ImagePromoAdapter(Context context, List<ItemDataNode> articles) {

        // Asks for a garbage collection before the adapter starts decoding bitmaps.
        System.gc();
        mContext = context;
        _promoArticles=articles;
    }


    /**
     * Returns one Promotion per distinct PromotionNumber, in order of first appearance, priced
     * from the first article with that number. For example, articles numbered 3, 5, 3 give
     * promotions 3 and 5, and promotion 3 takes the first article's price. ids records the numbers
     * already seen; contains is a linear scan.
     */
    public List<Promotion> GetAvailablePromos(){
        List<Promotion> promos = new ArrayList<>();
        List<Integer> ids = new ArrayList<>();

        for (int i = 0; i < _promoArticles.size(); i++) {
            if(!ids.contains(_promoArticles.get(i).PromotionNumber)){
                Promotion _promo = new Promotion();
                _promo.Number = _promoArticles.get(i).PromotionNumber;
                _promo.Price = _promoArticles.get(i).GetPriceTariff();
                promos.add(_promo);
                ids.add(_promo.Number);
            }


        }
        return promos;
    }

    /**
     * Keeps the articles whose PromotionNumber equals promoNumber, in their original order. A
     * number with no articles leaves the list empty and the grid blank. The method does not notify
     * observers itself.
     */
    public void ApplyPromoFilter(int promoNumber){
        if(_promoArticlesFiltered == null)
            _promoArticlesFiltered = new ArrayList<>();
        else
            _promoArticlesFiltered.clear();

        for (int i=0; i<_promoArticles.size();i++){
            if(promoNumber==_promoArticles.get(i).PromotionNumber){
                _promoArticlesFiltered.add(_promoArticles.get(i));
            }
        }
    }

    @Override
    public int getCount() {
        // Throws if ApplyPromoFilter has not run yet, because the filtered list is still null.
        return _promoArticlesFiltered.size();
    }

    @Override
    public Object getItem(int position) {
        return _promoArticlesFiltered.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Uses the article Number, widened to long, as the row id.
        return _promoArticlesFiltered.get(position).Number;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        Log.i("getView()", "GETTING VIEW_POSITION[" + String.valueOf(position) + "]" + (convertView!=null ? convertView.toString() : "null"));

        ImageView imageView;
        Bitmap bm;
        ItemDataNode _item= _promoArticlesFiltered.get(position);

        // A new ImageView gets its scale type and padding only when none is recycled. A recycled
        // one keeps them and just receives a new bitmap and listener.
        if (convertView == null) {
            imageView = new ImageView(mContext);
            imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
            imageView.setPadding(2, 2, 2, 2);
        } else {
            imageView = (ImageView) convertView;
        }

        // Tile side is the screen width split over Parameters.ArticleColumns, minus 6; for
        // example, 1080 px over 4 columns gives 270 - 6 = 264 px. The context must be an Activity
        // for this cast.
        Display display = ((Activity) mContext).getWindowManager().getDefaultDisplay();
        int width = display.getWidth()/Parameters.ArticleColumns-6;

        //PROVJERITI DA LI JE SPREMLJENA NOVA SLIKA
        byte[] b_img = Item.GetRenderImage(_item);
        // No rendered file exists on disk, so the tile is rendered now.
        if(b_img ==null) {
            Log.i("getView()","Image Not in CACHE");
            byte[] _b_img = Item.GetImage(_item.Number);
            byte[] img;
            Bitmap bitmap;
            boolean imageBGFilled = true;
            // Without a photo, the tile is a square filled with BackColor. imageBGFilled turns
            // false, which selects drawing all four description lines over it.
            if (_b_img == null) {
                bitmap = Bitmap.createBitmap(width, width, Bitmap.Config.ARGB_8888);

                Canvas canvas = new Canvas(bitmap);
                RectF rect = new RectF(0, 0, width, width);
                Paint paint = new Paint();
                paint.setStyle(Paint.Style.FILL);
                paint.setAntiAlias(true);
                paint.setColor(Color.parseColor(_item.BackColor));

                canvas.drawRect(rect, paint);
                imageBGFilled = false;
            } else {
                // A photo is decoded and stretched to a width-by-width square, ignoring its aspect
                // ratio, and only Description1 is drawn at its bottom.
                bitmap = BitmapFactory.decodeByteArray(_b_img, 0, _b_img.length);
                bitmap = Bitmap.createScaledBitmap(bitmap, width, width, true);
            }

            //OVDE TREBA ISPISATI TEKST NA SLiKU
            bitmap = getRoundedCornerBitmap(!imageBGFilled ? drawTextToBitmap(mContext, bitmap, _item.Description1, _item.Description2,_item.Description3,_item.Description4, Color.parseColor(_item.TextColor)) : drawTextToBitmapAtBottom(mContext,bitmap,_item.Description1), 8);
            // The rounded tile is encoded as PNG (a lossless format, so the quality value has no
            // effect) and saved, so later calls take the cache branch.
            ByteArrayOutputStream blob = new ByteArrayOutputStream();
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, blob);
            img = blob.toByteArray();

            // If saving fails, the error is only logged, and the next getView for this item
            // renders the tile again.
            SaveRenderImage(img, _item);

            // Decoding the stored PNG makes both branches show the same pixels.
            bm = BitmapFactory.decodeByteArray(img, 0, img.length);
        }else{
            Log.i("getView()","Image FROM CACHE");
            byte[] cachedImg = Item.GetRenderImage(_item);
            bm = BitmapFactory.decodeByteArray(cachedImg, 0, cachedImg.length);
            // Rescaling fits cached tiles to the current width even when they were rendered for
            // another display width or column count.
            bm=Bitmap.createScaledBitmap(bm, width, width, true);
        }

        // The price is drawn on every call and is not part of the saved file, so a changed tariff
        // price shows without re-rendering.
        bm = drawPrice(mContext, bm,String.valueOf(_item.GetPriceTariff()));
        imageView.setImageBitmap(bm);

        // Each bind installs a new listener that captures this position's node, so a recycled view
        // reports the node it was last bound to. mContext must be a PromotionSelectAct.
        imageView.setOnClickListener(v -> {
            Animation animation = AnimationUtils.loadAnimation(mContext, R.anim.scaledown_alpha);
            animation.setDuration(100);
            v.startAnimation(animation);

            ((PromotionSelectAct) mContext).EventDataClick(_item);
        });
       return imageView;
    }




    /**
     * Builds the file name exactly as Item.GetRenderImage does; the two must stay in step or the
     * cache is never hit. Slashes are stripped from the descriptions so they cannot add path
     * segments. Errors go to AndroidOperations.AppendLog, and the stream is closed in finally.
     */
    private void SaveRenderImage(byte[] imgArray, ItemDataNode itemDataNode){
        OutputStream outStream = null;
        try {
            String filePath = Parameters.FileImagePathRender + itemDataNode.Number + "_" + itemDataNode.Description1.replace("/","") + itemDataNode.Description2.replace("/","") + itemDataNode.Description3.replace("/","") + itemDataNode.Description4.replace("/","") + ".jpg";
            File f2 = new File(filePath);
            outStream = new BufferedOutputStream(new FileOutputStream(f2));
            // Write
            outStream.write(imgArray, 0, imgArray.length);
        }
        catch (Exception e) {
            AndroidOperations.AppendLog("ImagePromoAdapter1:" + e.getMessage());
        }
        finally {
            if (outStream != null) {
                try {
                    outStream.close();
                }
                catch (IOException e) {
                    AndroidOperations.AppendLog("ImagePromoAdapter2:" + e.getMessage());
                }
            }
        }
    }

    /**
     * Draws textOne in black near the bottom-left of a mutable copy, over a white strip running
     * from x 3 to the right edge; an empty text gets no strip. The strip height is the text height
     * plus 5, and the baseline sits 2 px above the bottom. For example, a 264 px tile with text 20
     * px tall gives a strip from y 239 to 264 with its baseline at 262.
     */
    public Bitmap drawTextToBitmapAtBottom(Context mContext, Bitmap bitmap,  String textOne) {
        float scale = mContext.getResources().getDisplayMetrics().density;

        final Bitmap bitmap2 = bitmap.copy(bitmap.getConfig(), true);

        Paint p1Text = new Paint(Paint.ANTI_ALIAS_FLAG);
        p1Text.setColor(Color.rgb(0, 0, 0));
        p1Text.setTextSize(Parameters.SizeFont*scale);
        p1Text.setTypeface(Typeface.create("Helvetica", Typeface.BOLD));

        Rect bounds1 = new Rect();
        p1Text.getTextBounds(textOne, 0, textOne.length(), bounds1);
        // The bounds were measured with the Helvetica face, but drawing uses the default bold
        // face, so the strip height comes from the first face.
        p1Text.setTypeface(Typeface.create(Typeface.DEFAULT_BOLD, Typeface.BOLD));

        int height = bounds1.height()+5;
        int y1 = bitmap2.getHeight() - height;
        int y3 = bitmap2.getHeight()-2;

        Canvas canvas = new Canvas(bitmap2);

        Paint paint = new Paint();
        paint.setStyle(Paint.Style.FILL);
        paint.setAntiAlias(true);
        paint.setColor(Color.WHITE);
        RectF rect = new RectF(3, y1, bitmap2.getWidth(), bitmap2.getHeight());
        if(!textOne.isEmpty()) {
            canvas.drawRect(rect, paint);
        }
        canvas.drawText(textOne, 3, y3, p1Text);

        return bitmap2;
    }

    /**
     * Draws the price in white, right-aligned 2 px from the right edge, on a black band across the
     * right two thirds of the top. For example, a 264 px tile gives a band from x 88 to 264, as
     * tall as the text plus 2, with the baseline at the text height. An empty price returns the
     * copy unchanged.
     */
    public Bitmap drawPrice(Context mContext, Bitmap bitmap, String textPrice){
        float scale = mContext.getResources().getDisplayMetrics().density;
        final Bitmap bitmap2 = bitmap.copy(bitmap.getConfig(), true);

        Paint price = new Paint(Paint.ANTI_ALIAS_FLAG);
        price.setColor(Color.WHITE);
        price.setTextSize(Parameters.SizeFont*scale);

        Rect bounds1 = new Rect();
        price.getTextBounds(textPrice, 0, textPrice.length(), bounds1);
        price.setTextAlign(Paint.Align.RIGHT);

        int x = bitmap2.getWidth()/3;
        int x1 = bitmap2.getWidth()-2;
        int y = bounds1.height();
        RectF rect = new RectF(x, 0, bitmap2.getWidth(), bounds1.height()+2);
        Canvas canvas = new Canvas(bitmap2);

        Paint paint = new Paint();
        paint.setStyle(Paint.Style.FILL);
        paint.setAntiAlias(true);
        paint.setColor(Color.BLACK);
        if(!textPrice.isEmpty()) {
            canvas.drawRect(rect, paint);
            canvas.drawText(textPrice,x1,y,price);
        }


        return bitmap2;
    }

    /**
     * Centres four lines horizontally, stacked upward from the bottom. Line spacing is the height
     * of Z, measured before the bold face is set, plus a 6 px border. For example, a height of 264
     * and a letter height of 20 give baselines 180, 206, 232 and 258. Empty lines still keep their
     * slot.
     */
    public  Bitmap drawTextToBitmap(Context mContext, Bitmap bitmap, String textOne, String textTwo, String textThree, String textFour, int color) {
        float scale = mContext.getResources().getDisplayMetrics().density;
        Bitmap bitmap2 = bitmap.copy(bitmap.getConfig(), true);

        Paint p1Text = new Paint(Paint.ANTI_ALIAS_FLAG);
        Paint p2Text = new Paint(Paint.ANTI_ALIAS_FLAG);
        Paint p3Text = new Paint(Paint.ANTI_ALIAS_FLAG);
        Paint p4Text = new Paint(Paint.ANTI_ALIAS_FLAG);

        p1Text.setColor(color);
        p2Text.setColor(color);
        p3Text.setColor(color);
        p4Text.setColor(color);
        p1Text.setTextSize(Parameters.SizeFont*scale);
        p2Text.setTextSize(Parameters.SizeFont*scale);
        p3Text.setTextSize(Parameters.SizeFont*scale);
        p4Text.setTextSize(Parameters.SizeFont*scale);

        Rect firstLineTextBound = new Rect();
        Rect secondLineTextBound = new Rect();
        Rect thirdLineTextBound = new Rect();
        Rect forthLineTextBound = new Rect();

        p1Text.getTextBounds("Z",0,1, firstLineTextBound);
        int oneLetterHeight = firstLineTextBound.height();

        Typeface tf = Typeface.create(Typeface.DEFAULT_BOLD, Typeface.BOLD);
        p1Text.setTypeface(tf);
        p2Text.setTypeface(tf);
        p3Text.setTypeface(tf);
        p4Text.setTypeface(tf);

        p1Text.getTextBounds(textOne, 0, textOne.length(), firstLineTextBound);
        p2Text.getTextBounds(textTwo, 0, textTwo.length(), secondLineTextBound);
        p3Text.getTextBounds(textThree, 0, textThree.length(), thirdLineTextBound);
        p4Text.getTextBounds(textFour, 0, textFour.length(), forthLineTextBound);


        int border = 6;
        int y4 = bitmap2.getHeight()-border;
        int y3 = y4 - oneLetterHeight-border;
        int y2 = y3 - oneLetterHeight-border;
        int y1 = y2 - oneLetterHeight-border;

        // Each x uses that line's bold width. A line wider than the bitmap gets a negative x and
        // is clipped on both sides.
        int x1 = (bitmap2.getWidth() - firstLineTextBound.width())/2;
        int x2 = (bitmap2.getWidth() - secondLineTextBound.width())/2;
        int x3 = (bitmap2.getWidth() - thirdLineTextBound.width())/2;
        int x4 = (bitmap2.getWidth() - forthLineTextBound.width())/2;

        Canvas canvas = new Canvas(bitmap2);

        canvas.drawText(textOne ,  x1, y1, p1Text);
        canvas.drawText(textTwo ,  x2, y2, p2Text);
        canvas.drawText(textThree ,  x3, y3, p3Text);
        canvas.drawText(textFour ,  x4, y4, p4Text);

        return bitmap2;

    }

    /**
     * Paints an opaque white rounded rectangle of radius pixels on a transparent ARGB canvas, then
     * draws the source with SRC_IN. SRC_IN keeps source pixels only where the mask is opaque, so
     * the corners come out transparent.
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
        canvas.drawARGB(0, 0, 0, 0);
        paint.setColor(Color.WHITE);
        canvas.drawRoundRect(rectF, roundPx, roundPx, paint);

        paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
        canvas.drawBitmap(bitmap, rect, rect, paint);

        return output;
    }
}
