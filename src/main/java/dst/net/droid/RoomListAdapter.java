/*
 * Shows each room entry as a square button labelled with its Value, with a free or occupied image
 * chosen from Occupied. Tapping a button records its position and plays the scale_alpha animation.
 * When the animation ends, it calls GoShowSelectTicket on the hosting ShowSelectRoomAct with
 * getSelectedID(), which also publishes the chosen room into static AndroidOperations fields. The
 * context passed in must therefore be a ShowSelectRoomAct.
 */
package dst.net.droid;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ArrayAdapter;
import android.widget.Button;

import dst.net.jsonObj.GenericResultInt;

import java.util.ArrayList;

public class RoomListAdapter extends ArrayAdapter<GenericResultInt> {

    private final Context _context;
    private final ArrayList<GenericResultInt> items;

    private final AndroidOperations _andOP;

    /**
     * Index into items of the tapped room; -1 means nothing is selected.
     */
    private int _selectedPos = -1;

    public int getPosition() {
        return _selectedPos;
    }

    /**
     * Besides returning the selected entry's Result (or -1 when nothing is selected), copies Value
     * into CurrentTable, Result into LineNumberRoom and Description into RoomName, and sets
     * OrderType to 5.
     */
    public int getSelectedID() {
        if (_selectedPos > -1) {
            AndroidOperations.CurrentTable = items.get(_selectedPos).Value;
            AndroidOperations.LineNumberRoom = items.get(_selectedPos).Result;
            AndroidOperations.OrderType = 5;
            AndroidOperations.RoomName = items.get(_selectedPos).Description;

            return items.get(_selectedPos).Result;
        }

        return -1;
    }

    public void setSelectedPosition(int pos) {
        _selectedPos = pos;
        notifyDataSetChanged();
    }

    public RoomListAdapter(Context context, ArrayList<GenericResultInt> items) {
        super(context, 0, items);
        this.items = items;
        this._context = context;

        _andOP = new AndroidOperations(_context);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // Both sides use the same converted size, so the background bitmap is scaled to a square
        // of 60 units as converted by GetRealPixel.
        int tsize = _andOP.GetRealPixel(60);
        int tsizepx = _andOP.GetRealPixel(60);

        Button btn;
        if (convertView == null) {
            btn = new Button(_context);
            btn.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
            // setPadding takes raw pixels, so this 5 is not density-scaled, unlike the text size
            // in sp.
            int padding = 5;
            btn.setPadding(padding, padding, padding, padding);
        } else {
            btn = (Button)convertView;
        }

        GenericResultInt item = items.get(position);
        if (item != null) {
            // The tag holds Result, the same value getSelectedID returns for this row.
            btn.setTag(item.Result);
            btn.setText(String.valueOf(item.Value));
            // Occupied 0 shows the free image and 1 the occupied one; any other value leaves the
            // background as it was.
            if (item.Occupied == 0) {
                btn.setTextColor(Color.BLACK);
                Bitmap originalImage = BitmapFactory.decodeResource(_context.getResources(), R.drawable.roomfree);
                Bitmap resizedImageButton = Bitmap.createScaledBitmap(originalImage, tsize, tsizepx, true);

                Drawable bckBtn = new BitmapDrawable(resizedImageButton);
                btn.setBackgroundDrawable(bckBtn);
            }
            if (item.Occupied == 1) {
                btn.setTextColor(Color.BLACK);
                Bitmap originalImage = BitmapFactory.decodeResource(_context.getResources(), R.drawable.roomoccupied);
                Bitmap resizedImageButton = Bitmap.createScaledBitmap(originalImage, tsize, tsizepx, true);

                Drawable bckBtn = new BitmapDrawable(resizedImageButton);
                btn.setBackgroundDrawable(bckBtn);
            }
        }

        btn.setOnClickListener(v -> {
            Animation animation = AnimationUtils.loadAnimation(_context, R.anim.scale_alpha);
            animation.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {
                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    ((ShowSelectRoomAct)_context).GoShowSelectTicket(getSelectedID());
                }

                @Override
                public void onAnimationRepeat(Animation animation) {
                }
            });

            // Set before the animation starts, so getSelectedID, run at its end, reads this row;
            // notifyDataSetChanged is not called here, unlike in setSelectedPosition.
            _selectedPos = position;
            v.startAnimation(animation);
        });

        return btn;
    }

}
