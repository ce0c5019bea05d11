/*
 * Lets the user tick up to five fax printers whose names come from the server, draw freehand on a
 * white pad, and send the drawing to the ticked printers. onCreate applies the theme and wires the
 * buttons, adds the MyView pad to FaxPaintLayout and sets up the shared stroke paint. It then
 * binds the check boxes through SetChecks and only after that calls FillPrinters, whose callback
 * writes into those boxes. SendFax collects the ticked names, shrinks the pad's bitmap to 200×270
 * and sends it as Base64 PNG through WcfOperations. It finishes with RESULT_OK on success, and a
 * failed request in either call finishes with RESULT_CANCELED.
 */
package dst.net.droid;

import android.app.Activity;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.LinearLayout;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import dst.net.droid.OkHttpStuff.CallbackResult;
import net.iharder.Base64;

import java.io.ByteArrayOutputStream;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;

public class FaxPrinterAct extends Activity {

	private WcfOperations _wcf;
	private CheckBox _chk1;
	private CheckBox _chk2;
	private CheckBox _chk3;
	private CheckBox _chk4;	
	private CheckBox _chk5;	
	
	/**
	 * Stroke paint for the pad. The inner MyView reads it through the enclosing activity, both for
	 * the live path and for committed strokes.
	 */
	private Paint   mPaint;
    
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.faxprinter);
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

		LinearLayout layoutPaint = findViewById(R.id.FaxPaintLayout);
		
		Button btnAll = findViewById(R.id.btFaxAll);
		Button btnNothing = findViewById(R.id.btFaxNothing);
		Button btnClear = findViewById(R.id.btFaxClear);
		Button btnCancel = findViewById(R.id.btFaxCancel);
		Button btnAccept = findViewById(R.id.btFaxAccept);
		
		
		LinearLayout background = findViewById(R.id.background);
    	background.setBackgroundResource(Parameters.ThemeGradient);
    	 
    	btnAll.setBackgroundResource(Parameters.ThemeButton);
    	btnNothing.setBackgroundResource(Parameters.ThemeButton);
    	btnClear.setBackgroundResource(Parameters.ThemeButton);
    	btnAccept.setBackgroundResource(Parameters.ThemeButton);
    	btnCancel.setBackgroundResource(Parameters.ThemeAltButton);
    	
    	btnAccept.setTextColor(getResources().getColor(Parameters.ThemeTextColor));
    	btnCancel.setTextColor(getResources().getColor(Parameters.ThemeTextColor));
    	btnAll.setTextColor(getResources().getColor(Parameters.ThemeTextColor));
    	btnNothing.setTextColor(getResources().getColor(Parameters.ThemeTextColor));
    	btnClear.setTextColor(getResources().getColor(Parameters.ThemeTextColor));
    	
    	btnAccept.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
               		SendFax();
            }
        });
    	
    	btnCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
               setResult(RESULT_CANCELED, null);
               finish();
            }
        });
    	
    	btnClear.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
               // Relies on the pad being child 0 of FaxPaintLayout, as SendFax does too.
               MyView mv = (MyView) ((LinearLayout) findViewById(R.id.FaxPaintLayout)).getChildAt(0);
            	     // ClearDraw swaps in a fresh blank bitmap, and invalidate makes onDraw show
            	     // it.
            	     mv.ClearDraw();                                    
            	     mv.requestLayout();
            	     mv.invalidate();
            }
        });
    	
    	btnAll.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
               SetAll();
            }
        });
    	
    	btnNothing.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
               SetNothing();
            }
        });
		
		
		// The pad's size is not known yet; its bitmap is created in onSizeChanged once layout
		// measures it.
		layoutPaint.addView(new MyView(this));
		
		
		 mPaint = new Paint();
	     mPaint.setAntiAlias(true);
	     mPaint.setDither(true);
	     mPaint.setColor(Color.BLACK);
	     mPaint.setStyle(Paint.Style.STROKE);
	     mPaint.setStrokeJoin(Paint.Join.ROUND);
	     mPaint.setStrokeCap(Paint.Cap.ROUND);
	     mPaint.setStrokeWidth(3);
	     
	     _wcf = new WcfOperations();
	     // The check boxes must be bound before FillPrinters, because its callback writes to them.
	     SetChecks();
	     FillPrinters();
	}

	private void FillPrinters() {
		CallbackResult callback = new CallbackResult() {			
			@Override
			public void CallbackOk(String json, Object tag) {
				
				// The response is read as a JSON array of printer names.
				Type listType = new TypeToken<List<String>>() {}.getType();
				Gson gson = new Gson();
				List<String> list = gson.fromJson(json, listType);
			
				// Check box updates are posted with runOnUiThread because views may only be
				// changed on the UI thread.
				runOnUiThread(new Runnable() {
		            public void run() {
		            	for (int i = 0; i < list.size(); i++){
		            		String printerName = list.get(i);
		            		// List index i fills box i + 1. An empty name hides its box, which
		            		// SetAll then skips because isShown is false.
		            		CheckBox ch = GetCheckBox(i + 1);
		            		ch.setChecked(false);
		            		
		            		if (!printerName.isEmpty()){
		            			ch.setText(printerName);
			            		// The tag records the 1-based slot; SendFax reads the box text,
			            		// not the tag.
			            		ch.setTag(i + 1);
		            		}else{
		            			ch.setVisibility(View.INVISIBLE);
		            		}
		            	}            			
		            }
		        });
			}
			
			@Override
			public void CallbackFailure() {
				AndroidOperations.AppendLog("FaxPrinterAct - (FillPrinters) DISCONNECT");
				setResult(RESULT_CANCELED, null);
				finish();
			}
		};
		
		_wcf.GetFaxPrinters(callback, this);
	}

	/**
	 * Maps slots 1 to 5 to the boxes; any other index returns the first box.
	 */
	private CheckBox GetCheckBox(int index){
		 
	   switch (index)
	   {
		case 1:
			return _chk1;
		case 2:
			return _chk2;
		case 3:
			return _chk3;
		case 4:
			return _chk4;
		case 5:
			return _chk5;

		default:
			return _chk1;
		}
	}
	
	private void SetAll(){
		// Only boxes currently shown are ticked, so slots hidden for empty printer names stay
		// unchecked.
		if (_chk1.isShown()){
			_chk1.setChecked(true);
		}
		if (_chk2.isShown()){
			_chk2.setChecked(true);
		}
		if (_chk3.isShown()){
			_chk3.setChecked(true);
		}
		if (_chk4.isShown()){
			_chk4.setChecked(true);
		}
		if (_chk5.isShown()){
			_chk5.setChecked(true);
		}
	}
	
	/**
	 * Unticks all five boxes, hidden or not.
	 */
	private void SetNothing(){
		_chk1.setChecked(false);
		_chk2.setChecked(false);
		_chk3.setChecked(false);
		_chk4.setChecked(false);	
		_chk5.setChecked(false);
	}
	
	private void SetChecks(){
		 _chk1 = findViewById(R.id.chkKm1);
		 _chk2 = findViewById(R.id.chkKm2);
		 _chk3 = findViewById(R.id.chkKm3);
		 _chk4 = findViewById(R.id.chkKm4);	
		 _chk5 = findViewById(R.id.chkKm5);	
		 
		// Theme 5 forces black labels on the boxes.
		if (Parameters.Theme == 5){
			_chk1.setTextColor(Color.BLACK);
			_chk2.setTextColor(Color.BLACK);
			_chk3.setTextColor(Color.BLACK);
			_chk4.setTextColor(Color.BLACK);	
			_chk5.setTextColor(Color.BLACK);	
		}
	}
	
	private void SendFax(){
		ArrayList<String> items = new ArrayList<String>();
		
	    // Checks slots 1 to 5. The text of each ticked box, which is the printer name set by
	    // FillPrinters, becomes one entry.
	    for (int i = 1; i < 6; i++){
	    	CheckBox chk = GetCheckBox(i);
	    	if (chk != null){
	    		if (chk.isChecked()){
	    			items.add(String.valueOf(chk.getText()));
	    		}
	    	}
	    }	    
				
		 // With nothing ticked, a message asks the user to select a printer and nothing is sent.
		 if (items.isEmpty())
	        {
			 new AndroidOperations(this).ShowMessage(
					 getString(R.string.FaxPrinterTitle), getString(R.string.SelectPrinter));	        
	        }else{	        	
	        	LinearLayout layout = findViewById(R.id.FaxPaintLayout);
	        	MyView mv = (MyView) layout.getChildAt(0);
	        	Bitmap bmp = mv.ReturnBitmap();
	        	
	        	// The pad is scaled to a fixed 200×270 whatever its on-screen size, so its aspect
	        	// ratio can change.
	        	Bitmap bmpReduced = Bitmap.createScaledBitmap(bmp, 200, 270, true);
	        	
	        	ByteArrayOutputStream stream = new ByteArrayOutputStream();
	        	// PNG is lossless, so Bitmap.compress ignores the quality value 40.
	        	bmpReduced.compress(Bitmap.CompressFormat.PNG, 40, stream);
	        	byte [] byte_arr = stream.toByteArray();
	        	// The PNG bytes are sent as a Base64 string together with the list of printer
	        	// names.
	        	String image  = Base64.encodeBytes(byte_arr);
	        	
	        	CallbackResult callback = new CallbackResult() {						
					@Override
					public void CallbackOk(String json, Object tag) {
						setResult(RESULT_OK, null);
						finish();
					}
					
					@Override
					public void CallbackFailure() {
						AndroidOperations.AppendLog("FaxPrinterAct - (SendFax) DISCONNECT");
						setResult(RESULT_CANCELED, null);
						finish();
					}
				};
	        	
	        	_wcf.PrintFaxMessage(items, image, callback, this);
	        }

	}
	
/**
 * Drawing pad. Finished strokes are stored in an offscreen RGB_565 bitmap and the stroke in
 * progress is kept in mPath; onDraw shows both.
 */
public class MyView extends View {        

    /**
     * Moves shorter than 4 px on both axes are ignored by touch_move.
     */
    private static final float TOUCH_TOLERANCE = 4;
    private Bitmap  mBitmap;
    private Canvas  mCanvas;
    private final Path    mPath;
    private final Paint   mBitmapPaint;
    private float mX, mY;
    
    public MyView(Context c) {
        super(c);
        mPath = new Path();
        mBitmapPaint = new Paint(Paint.DITHER_FLAG);
    }
	
    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // A new white bitmap is made on every size change, so strokes drawn before a resize are
        // dropped.
        mBitmap = Bitmap.createBitmap(w, h, Bitmap.Config.RGB_565);
        Paint p = new Paint();
        Canvas c = new Canvas(mBitmap);
        p.setStyle(Paint.Style.FILL);
        RectF r = new RectF(0,0, w, h);
        p.setAntiAlias(true);
        p.setColor(Color.WHITE);
        c.drawRect(r,p);
        
        // mCanvas targets mBitmap so that touch_up can commit strokes into it.
        mCanvas = new Canvas(mBitmap);
    }
	    
    @Override
        protected void onDraw(Canvas canvas) {
	    	
    		// Order matters: first the white background, then the committed strokes, then the live
    		// path on top.
    		canvas.drawColor(Color.WHITE);

    		
            canvas.drawBitmap(mBitmap, 0, 0, mBitmapPaint);
            canvas.drawPath(mPath, mPaint);
        }
        
        private void touch_start(float x, float y) {
            // Each touch starts a new path at the finger position.
            mPath.reset();
            mPath.moveTo(x, y);
            mX = x;
            mY = y;
        }
        private void touch_move(float x, float y) {
            float dx = Math.abs(x - mX);
            float dy = Math.abs(y - mY);
            if (dx >= TOUCH_TOLERANCE || dy >= TOUCH_TOLERANCE) {
                // Curves to the midpoint between the last and the current point, with the last
                // point as control, which smooths the line. Going from (10,10) to (20,14) it
                // curves to (15,12), and the next segment starts from (20,14).
                mPath.quadTo(mX, mY, (x + mX)/2, (y + mY)/2);
                mX = x;
                mY = y;
            }
        }
        private void touch_up() {
            // Ends the path at the last accepted point, which a final move under the tolerance may
            // not have reached.
            mPath.lineTo(mX, mY);
            // commit the path to our offscreen
            mCanvas.drawPath(mPath, mPaint);
            // kill this so we don't double draw
            mPath.reset();
        }

		@Override
		public boolean onTouchEvent(MotionEvent event) {
			 float x = event.getX();
		     float y = event.getY();
		        
		     switch (event.getAction()) {
		            case MotionEvent.ACTION_DOWN:
		                touch_start(x, y);
		                invalidate();
		                break;
		            case MotionEvent.ACTION_MOVE:
		                touch_move(x, y);
		                invalidate();
		                break;
		            case MotionEvent.ACTION_UP:
		                touch_up();
		                invalidate();
		                break;
		        }
		        // Returning true for every event keeps the view receiving MOVE and UP after DOWN.
		        return true;
		}
		
		/**
		 * Replaces the bitmap with a white one of the same size and rebinds mCanvas. It reads
		 * mBitmap's size, so onSizeChanged must have run first.
		 */
		public void ClearDraw(){
			int tmpWidth = mBitmap.getWidth();
			int tmpHeight = mBitmap.getHeight();
			mBitmap = Bitmap.createBitmap(tmpWidth, tmpHeight, Bitmap.Config.RGB_565);
			
			Paint p = new Paint();
	        Canvas c = new Canvas(mBitmap);
	        p.setStyle(Paint.Style.FILL);
	        RectF r = new RectF(0,0, tmpWidth, tmpHeight);
	        p.setAntiAlias(true);
	        p.setColor(Color.WHITE);	         
	        c.drawRect(r,p);			
	        mCanvas = new Canvas(mBitmap);
		}
		
		/**
		 * Returns the live bitmap itself, not a copy.
		 */
		public Bitmap ReturnBitmap(){
			return mBitmap;
		}
    }
}
