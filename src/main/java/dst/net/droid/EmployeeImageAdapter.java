/*
 * Turns a list of GenericResult entries into employee tiles for a grid. Each tile looks up its
 * employee in Employee.EmployeeImageMap by the entry's Result. With a stored photo, the photo is
 * scaled and the description is written in a white band at the bottom; without one, a solid block
 * in the employee's BackColor is painted with the description centred. The selected position is
 * animated, shown at full opacity and given a green strip along the top, while other tiles are
 * drawn at alpha 180. Unless Parameters.Theme is 5 the corners are rounded, and the tile is
 * compressed to JPEG and decoded again before it goes into the ImageView.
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
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import dst.net.jsonObj.EmployeeImage;
import dst.net.jsonObj.GenericResult;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;

public class EmployeeImageAdapter extends BaseAdapter {
    /**
     * Position of the highlighted tile. As an int field it starts at 0, so position 0 counts as
     * selected until setSelectedPosition is called; -1 means none.
     */
    private int _selectedPos;

    //filelds
    private final ArrayList<GenericResult> _employees;
    private final Context mContext;

    //ctor
    public EmployeeImageAdapter(ArrayList<GenericResult> employees, Context context) {
    	System.gc();
        mContext = context;
        _employees = employees;
    }
    @Override
    public int getCount() { return _employees.size(); }
    @Override
    public Object getItem(final int position) { return _employees.get(position); }
    /**
     * Uses the entry's Result as the row id, the same key getView uses to find the employee in
     * Employee.EmployeeImageMap.
     */
    @Override
    public long getItemId(final int position) { return _employees.get(position).Result; }

    /**
     * Returns the Result of the selected entry, or -1 when the selected position is negative.
     */
    public int getSelectedID(){
        if (_selectedPos > -1){
            return _employees.get(_selectedPos).Result;
        }
        return -1;
    }
    
    public void setSelectedPosition(final int selectedPos) {
        _selectedPos = selectedPos;
        // Makes the grid redraw its tiles so the old and new selection get their alpha and green
        // strip updated.
        notifyDataSetChanged();
    }
    
    @Override
    public View getView(final int position, View convertView, final ViewGroup parent) {

    	// Result is the key into the static map, which Employee must have filled before any tile
    	// is drawn.
    	EmployeeImage emp = Employee.EmployeeImageMap.get(_employees.get(position).Result);
    	
        ImageView imageview;
        if (convertView == null) {
            // если нет готовых вьюх, то сами настраиваем ImageView
            imageview = new ImageView(mContext);
            imageview.setScaleType(ImageView.ScaleType.CENTER_CROP);
            imageview.setPadding(2, 2, 2, 2);
        } else {
            imageview = (ImageView) convertView;
        }
        
        Bitmap bitmap = null;
        
        // Four tiles per screen width minus a 15 px margin, with a 5:4 height ratio. On a 1080 px
        // wide display that is 1080/4 - 15 = 255 wide and (int)(255 * 1.25) = 318 high.
        int newWidth = (((Activity) mContext).getWindowManager().getDefaultDisplay().getWidth() / 4) - 15;
        int newHeight = (int) (newWidth * 1.25);
        

 	   Log.i("getView()", "Image Not in CACHE");
        
       byte[] imageCompressed = null;
       try {
    	   // Null when the employee's stored image has no bytes, which selects the painted
    	   // placeholder below.
    	   byte[] imageArray = Employee.GetImage(emp.Number);
    	   // on failure below, the original image bytes are shown
    	   imageCompressed = imageArray;
    	   if (imageArray == null){
		    	bitmap = Bitmap.createBitmap(newWidth, newHeight, Bitmap.Config.ARGB_8888);
		    	 Canvas c = new Canvas(bitmap);
		    	 RectF r = new RectF(0,0, newWidth, newHeight);
		    	 Paint p = new Paint();
		 		 p.setStyle(Paint.Style.FILL);
		 		 p.setAntiAlias(true);
		 		 // BackColor must be a string that Color.parseColor accepts; otherwise the
		 		 // exception ends the try block and imageCompressed, still null in this branch,
		 		 // leaves the view empty.
		 		 p.setColor(Color.parseColor(emp.BackColor));
		 		 c.drawRect(r,p); 
		 		 
		 		bitmap = drawTextToBitmapAtMiddle(
		 				mContext, bitmap, emp.Description);    
		 		
    	   }else{
    		   // Decodes the stored bytes and stretches them to exactly the tile size, ignoring
    		   // the photo's own aspect ratio.
    		   bitmap = Bitmap.createScaledBitmap(
                       BitmapFactory.decodeByteArray(imageArray,
                               0, imageArray.length), newWidth, newHeight, true);
		       bitmap = drawTextToBitmapAtBottom(
		       				mContext, bitmap, emp.Description);
    	   }
    	//------------------SELECTED EMPLOYEE ----------------------------------------//
           if (_selectedPos == position) {
               imageview.startAnimation(
                       AnimationUtils.loadAnimation(mContext,R.anim.scale_alpha));
               imageview.setAlpha(255);
               	Canvas c = new Canvas(bitmap);
    		 	Paint p = new Paint();
    		 	p.setStyle(Paint.Style.FILL);
    		 	p.setAntiAlias(true);
    		 	p.setColor(Color.GREEN);
    		 	// The strip covers the top tenth of the tile, 31 px for a 318 px high tile. It is
    		 	// drawn into the bitmap itself, since the view only receives the encoded copy made
    		 	// below.
    		 	RectF r = new RectF(0,0, bitmap.getWidth(), (int)(bitmap.getHeight() * 0.1));
    		 	c.drawRect(r,p);; 
           } else {
               imageview.setAlpha(180);
           }
    	
           
           Bitmap b = bitmap;
           // Theme 5 keeps square corners; any other theme clips them with an 8 px radius.
           if (Parameters.Theme != 5){
        	   b = getRoundedCornerBitmap(bitmap, 8);
           }
           
           // The tile is encoded as JPEG at quality 80 and decoded again at the end, so the view
           // receives the decoded copy rather than the bitmap built above.
           ByteArrayOutputStream stream = new ByteArrayOutputStream();
           b.compress(Bitmap.CompressFormat.JPEG, 80, stream);
           imageCompressed = stream.toByteArray();
       }catch (Exception ex){
    	   AndroidOperations.AppendLog("EmployeeImageAdapter:" + ex.getMessage());
       }
       
       // When both the stored bytes and the encoded tile are null, the view is given a null bitmap
       // and shows nothing.
       Bitmap btmp = null;
       if (imageCompressed != null){
    	   btmp = BitmapFactory.decodeByteArray(imageCompressed,0,imageCompressed.length);
       }
       imageview.setImageBitmap(btmp);
       return imageview;
    }
    
    /**
     * Writes text overlapped in the bottom side of Bitmap
     * @param gContext Context 
     * @param bitmap Bitmap to write over
     * @param gText Text written over Bitmap
     * @return New <code>Bitmap</code> with text over the given bitmap
     */
    public Bitmap drawTextToBitmapAtBottom(Context gContext, 
    	      Bitmap bitmap,
    	      String gText) {
    		
    	  Resources resources = gContext.getResources();
    	  // Density converts the 14 dp text size to pixels, for example 28 px at density 2.
    	  float scale = resources.getDisplayMetrics().density;

    	  // copy with true gives a mutable bitmap that a Canvas can draw on; the input bitmap is
    	  // not modified.
    	  Bitmap bitmapout =  bitmap.copy(bitmap.getConfig(), true);
    	  Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    	  paint.setColor(Color.rgb(0, 0, 0));
    	  // text size in pixels, then transform to dpi in pixels
    	  paint.setTextSize(14 * scale);

    	  // draws text to left(x) and top(y) coordinates
    	  Rect bounds = new Rect();
          paint.getTextBounds(gText, 0, gText.length(), bounds);
    	  // Centres the text horizontally: on a 255 px tile with a 100 px wide text, x = 127 - 50
    	  // = 77.
    	  int x = (bitmapout.getWidth()/2) - (bounds.width()/2);
   	      // The white band starts the text height plus 5 px above the bottom edge, while the
   	      // baseline y2 sits 2 px above it.
   	      int y = bitmapout.getHeight() - bounds.height() - 5;
 		
   	      int y2 = bitmapout.getHeight() - 2;
 		 
    	  Canvas c = new Canvas(bitmapout);
 		  Paint p = new Paint();
 		  p.setStyle(Paint.Style.FILL);
 		  p.setAntiAlias(true);
 		  p.setColor(Color.WHITE);
 		  RectF r = new RectF(0,y, bitmapout.getWidth(), bitmapout.getHeight());
 		  
 		// An empty description draws no band; drawText still runs but has nothing to show.
 		if (!gText.isEmpty()){
  		  c.drawRect(r,p);
  	   }
 		  c.drawText(gText, x, y2, paint);
    	  
    	  return bitmapout; 
    	}
    /**
     * Writes text overlapped in the middle of Bitmap
     * @param gContext Context 
     * @param bitmap Bitmap to write over
     * @param gText Text written over Bitmap
     * @return New <code>Bitmap</code> with text over the given bitmap
     */
    public Bitmap drawTextToBitmapAtMiddle(Context gContext, 
    	      Bitmap bitmap,
    	      String gText) {
    		
    	  Resources resources = gContext.getResources();
    	  float scale = resources.getDisplayMetrics().density;

    	  Bitmap bitmapout =  bitmap.copy(bitmap.getConfig(), true);
    	  Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    	  paint.setColor(Color.rgb(0, 0, 0));
    	  // text size in pixels, then transform to dpi in pixels
    	  paint.setTextSize(14 * scale);

    	  // draws text to left(x) and top(y) coordinates
    	  Rect bounds = new Rect();
          paint.getTextBounds(gText, 0, gText.length(), bounds);
    	  int x = (bitmapout.getWidth()/2) - (bounds.width()/2);
   	      // The band runs from h/2 - text height - 5 to h/2 + text height + 5, and the baseline is
   	      // at h/2 + text height/2. For h = 318 and a 20 px high text that is 134 to 184, with the
   	      // baseline at 169.
   	      int y = (bitmapout.getHeight()/2) - bounds.height() - 5;
 		
   	      int y2 = (bitmapout.getHeight()/2) + (bounds.height()/2);
 		 
    	  Canvas c = new Canvas(bitmapout);
 		  Paint p = new Paint();
 		  p.setStyle(Paint.Style.FILL);
 		  p.setAntiAlias(true);
 		  p.setColor(Color.WHITE);
 		  RectF r = new RectF(0, y ,
 				  bitmapout.getWidth(), 
 				  (float)((bitmapout.getHeight()/2.0) + bounds.height() +  5));
 		  
 		if (!gText.isEmpty()){
  		  c.drawRect(r,p);
  	   }
 		  c.drawText(gText, x, y2, paint);
    	  
    	  return bitmapout; 
    	}
    
    /**
     * Returns a new ARGB_8888 bitmap with the input's pixels and transparent corners of radius
     * pixels.
     */
    public Bitmap getRoundedCornerBitmap(Bitmap bitmap, int pixels) {
        Bitmap output = Bitmap.createBitmap(bitmap.getWidth(), bitmap.getHeight(),
                Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(output);

        final Paint paint = new Paint();
        Rect rect = new Rect(0, 0, bitmap.getWidth(), bitmap.getHeight());
        RectF rectF = new RectF(rect);
        final float roundPx = pixels;

        paint.setAntiAlias(true);
        // Clears the output to fully transparent so that only the rounded rectangle is opaque.
        canvas.drawARGB(0, 0, 0, 0);
        paint.setColor(Color.WHITE);
        canvas.drawRoundRect(rectF, roundPx, roundPx, paint);

        // SRC_IN keeps source pixels only where the destination already has alpha, inside the
        // white rounded rectangle, which cuts away the corners.
        paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
        canvas.drawBitmap(bitmap, rect, rect, paint);

        return output;
    }
}
