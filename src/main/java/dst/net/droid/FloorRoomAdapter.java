/*
 * Shows one centred cell per item, labelled with its 1-based position rather than with the item's
 * value. A tap stores the position and calls FilterRooms with position + 1 on the host, which must
 * be a ShowSelectRoomAct or the cast fails.
 */
package dst.net.droid;

import android.content.Context;
import android.graphics.Color;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import java.util.ArrayList;

public class FloorRoomAdapter extends ArrayAdapter<Integer> {

    /**
     * Stays -1 until a cell is tapped; getView does not colour cells by it.
     */
    private int _selectedPos = -1;
    private final Context _context;

    public FloorRoomAdapter(Context context, ArrayList<Integer> items) {
        super(context, 0, items);
        _context = context;
    }

    public void setSelectedPosition(int pos) {

        _selectedPos = pos;
        // inform the view of this change
        notifyDataSetChanged();
    }

    @Override
    public View getView(int position, View convertView, final ViewGroup parent) {

        TextView textView;

        if (convertView == null) {
            textView = new TextView(_context);
            textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
            textView.setPadding(5, 5, 5, 5);
            textView.setGravity(Gravity.CENTER);
        } else
            textView = (TextView) convertView;

        // The label is position + 1, so position 0 shows "1"; the Integer items themselves are
        // never displayed.
        textView.setText(Integer.toString(position + 1));
        textView.setTextColor(Color.WHITE);
        textView.setBackgroundColor(_context.getResources().getColor(Parameters.ThemeColor));

        textView.setOnClickListener((view) -> {

            // The host receives the same 1-based number that the tapped cell displays.
            setSelectedPosition(position);
            ((ShowSelectRoomAct) _context).FilterRooms(_selectedPos + 1);
        });

        return textView;
    }
}
