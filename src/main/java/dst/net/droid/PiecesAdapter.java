/*
 * Backs a grid of product and folder tiles built from the ItemData that Item.GetPieces returns.
 * For each position getView draws a new square bitmap: a background in the node's colour, two
 * centred caption lines, rounded corners and, for non-folder nodes, a price band at the top right.
 * Tiles are sized from the display width, so about three fit across 65% of the screen. A tap plays
 * a short scale-down animation and passes the node to AskPiecesAct.EventDataClick, so the context
 * must be that activity.
 */
package dst.net.droid;

import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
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
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import dst.net.jsonObj.ItemDataNode;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

public class PiecesAdapter extends BaseAdapter {

    /**
     * Loaded once in the constructor; count, items and ids all read its Nodes list, so the grid
     * never sees later changes to it.
     */
    private final ItemData _folder;
    private final Context mContext;

    /**
     * Any IOException from Item.GetPieces propagates, and the adapter is then never built.
     */
    public PiecesAdapter(int startNumber, boolean fromMenu, Activity context, AndroidOperations.ResultInterface res) throws IOException {
    	System.gc();
        mContext = context;
        _folder = Item.GetPieces(startNumber, fromMenu, context, res);
    }

    public int getCount() {
        return _folder.Nodes.size();
    }

    public Object getItem(int position) {
        return _folder.Nodes.get(position);
    }

    /**
     * The id is the node's Number, not its position.
     */
    public long getItemId(int position) {
        return _folder.Nodes.get(position).Number;
    }

    /**
     * Only the ImageView is recycled; the tile bitmap is drawn again on every call.
     */
    public View getView(int position, View convertView, ViewGroup parent) {
        ImageView imageView;
        Log.i("getView()", "GETTING VIEW_POSITION[" + position + "]" + (convertView != null ? convertView.toString() : "null"));
        final ItemDataNode node = _folder.Nodes.get(position);
        if (convertView == null) {
            // if it's not recycled, initialize some attributes
            imageView = new ImageView(mContext);

            imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
            imageView.setPadding(2, 2, 2, 2);
        } else {
            imageView = (ImageView) convertView;
        }

        WindowManager wm = ((Activity) mContext).getWindowManager();
        Display display = wm.getDefaultDisplay();
		// A 1080 px wide display gives 1080 * 0.65 / 3 − 4 = 230 px per tile; the 4 px make up for
		// the 2 px padding on each side.
		double width = display.getWidth() * 0.65 / 3 - 4;
        
        int w = (int) width;
        Bitmap srcBmp = Bitmap.createBitmap(w, w, Bitmap.Config.ARGB_4444);
        Canvas canvas = new Canvas(srcBmp);
        RectF rectF = new RectF(0, 0, w, w);

        Paint fill = new Paint();
        fill.setStyle(Paint.Style.FILL);
        fill.setAntiAlias(false);

        // Color.parseColor throws IllegalArgumentException if BackColor is not a colour string it
        // understands; TextColor below is parsed the same way.
        fill.setColor(Color.parseColor(node.BackColor));

        canvas.drawRect(rectF, fill);

        ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
        srcBmp.compress(Bitmap.CompressFormat.JPEG, 80, byteArrayOutputStream);

        String caption1 = node.Description1;
        String caption2 = node.Description2;

        // The last two caption slots are empty, so the two descriptions sit in the upper two of
        // the four slots that drawTextToBitmap stacks from the bottom.
        Bitmap b = drawTextToBitmap(mContext, srcBmp, caption1, caption2, "", "", Color.parseColor(node.TextColor));
        Bitmap bf = getRoundedCornerBitmap(b, 8);

        // Folders get no price band. A node with AskPrice shows "??" instead of its tariff price.
        if (!node.IsFolder) {
            double dprice = node.GetPriceTariff();
            String price = Parameters.MoneyFormatNoSymbol.format(dprice);
            if (node.AskPrice)
                price = "??";
            bf = drawPrice(mContext, bf, price);
        }

        imageView.setImageBitmap(bf);

        final ImageView finalView = imageView;
        // A new listener is set on every bind, so a recycled view always reports the node it now
        // shows.
        imageView.setOnClickListener(v -> {
            Animation anim = AnimationUtils.loadAnimation(mContext, R.anim.scaledown_alpha);
            anim.setDuration(100);
            finalView.startAnimation(anim);
            ((AskPiecesAct) mContext).EventDataClick(node);
        });
        return imageView;
    }

    /**
     * The band runs from a third of the width to the right edge and is as tall as the text bounds
     * plus 2 px; on a 230 px tile it spans x 76 to 230. The text is right-aligned at width − 2
     * with its baseline at the text height. An empty string draws neither band nor text.
     */
    public Bitmap drawPrice(Context context, Bitmap bitmap, String mText) {
        Resources resources = context.getResources();
        float scale = resources.getDisplayMetrics().density;
        Bitmap.Config bitmapConfig = bitmap == null ? Bitmap.Config.ARGB_8888 : bitmap.getConfig();
        // resource bitmaps are imutable,
        // so we need to convert it to mutable one
        bitmap = bitmap.copy(bitmapConfig, true);

        Canvas canvas = new Canvas(bitmap);
        // new antialised Paint
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setColor(Color.WHITE);
        // text size in pixels
        paint.setTextSize(Parameters.SizeFont * scale);
        Rect bounds = new Rect();
        paint.getTextBounds(mText, 0, mText.length(), bounds);

        paint.setTextAlign(Paint.Align.RIGHT);

        int x = bitmap.getWidth() / 3;

        int x2 = bitmap.getWidth() - 2;
        int y2 = bounds.height();

        RectF rectF = new RectF(x, 0, bitmap.getWidth(), bounds.height() + 2);

        // black band behind the right-aligned price
        Canvas canvas2 = new Canvas(bitmap);
        Paint p = new Paint();
        p.setStyle(Paint.Style.FILL);
        p.setAntiAlias(true);
        p.setColor(Color.BLACK);

        if (!mText.isEmpty()) {
            canvas2.drawRect(rectF, p);
            canvas.drawText(mText, x2, y2, paint);
        }

        return bitmap;
    }

    /**
     * Returns a mutable copy with four lines centred horizontally at x = (width − text width) / 2.
     * Baselines are stacked upward from 6 px above the bottom, with a gap of one "Z" height plus 6
     * px. On a 230 px tile where "Z" measures 20 px, the baselines are 224, 198, 172 and 146, with
     * mText at the top.
     */
    public Bitmap drawTextToBitmap(Context context,Bitmap bitmap, String mText,  String mText2,  String mText3,  String mText4, int textColor) {
        Resources resources = context.getResources();
        float scale = resources.getDisplayMetrics().density;
        Bitmap.Config bitmapConfig = bitmap.getConfig();
        // resource bitmaps are imutable,
        // so we need to convert it to mutable one
        bitmap = bitmap.copy(bitmapConfig, true);

        // new antialised Paint
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        Paint paint2 = new Paint(Paint.ANTI_ALIAS_FLAG);
        Paint paint3 = new Paint(Paint.ANTI_ALIAS_FLAG);
        Paint paint4 = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setTextSize(12 * scale);
        paint2.setTextSize(12 * scale);
        paint3.setTextSize(12 * scale);
        paint4.setTextSize(12 * scale);

        paint.setColor(textColor);
        paint2.setColor(textColor);
        paint3.setColor(textColor);
        paint4.setColor(textColor);

        Rect bounds = new Rect();
        Rect bounds2 = new Rect();
        Rect bounds3 = new Rect();
        Rect bounds4 = new Rect();
        Rect bounds5 = new Rect();

        // "Z" is measured before the bold typeface is set, so the line spacing uses the regular
        // glyph height.
        paint.getTextBounds("Z", 0, 1, bounds5);
        int minheight = bounds5.height();

        Typeface boldTypeface = Typeface.create(Typeface.DEFAULT_BOLD, Typeface.BOLD);

        paint.setTypeface(boldTypeface);
        paint2.setTypeface(boldTypeface);
        paint3.setTypeface(boldTypeface);
        paint4.setTypeface(boldTypeface);

        paint.getTextBounds(mText, 0, mText.length(), bounds);
        paint2.getTextBounds(mText2, 0, mText2.length(), bounds2);
        paint3.getTextBounds(mText3, 0, mText3.length(), bounds3);
        paint4.getTextBounds(mText4, 0, mText4.length(), bounds4);

        int x = (bitmap.getWidth() - bounds.width()) / 2;
        int x2 = (bitmap.getWidth() - bounds2.width()) / 2;
        int x3 = (bitmap.getWidth() - bounds3.width()) / 2;
        int x4 = (bitmap.getWidth() - bounds4.width()) / 2;

        // lines are stacked upwards from the bottom edge
        int dyOffset = 6;
        int y4 = bitmap.getHeight() - dyOffset;
        int y3 = y4 - minheight - dyOffset;
        int y2 = y3 - minheight - dyOffset;
        int y = y2 - minheight - dyOffset;

        Canvas canvas2 = new Canvas(bitmap);

        canvas2.drawText(mText, x, y, paint);
        canvas2.drawText(mText2, x2, y2, paint2);
        canvas2.drawText(mText3, x3, y3, paint3);
        canvas2.drawText(mText4, x4, y4, paint4);

        return bitmap;
    }

    /**
     * A white rounded rectangle is painted on a transparent ARGB_8888 canvas, and the source is
     * then drawn with SRC_IN. Source pixels survive only inside that shape, so the corners stay
     * transparent.
     */
    public Bitmap getRoundedCornerBitmap(Bitmap bitmap, int radius) {
        Bitmap output = Bitmap.createBitmap(bitmap.getWidth(), bitmap.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(output);

        Paint paint = new Paint();

        Rect rect = new Rect(0, 0, bitmap.getWidth(), bitmap.getHeight());
        RectF rectF = new RectF(rect);
        float roundPx = radius;

        paint.setAntiAlias(true);
        canvas.drawARGB(0, 0, 0, 0);
        paint.setColor(Color.WHITE);

        canvas.drawRoundRect(rectF, roundPx, roundPx, paint);

        paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
        canvas.drawBitmap(bitmap, rect, rect, paint);

        return output;
    }

}
