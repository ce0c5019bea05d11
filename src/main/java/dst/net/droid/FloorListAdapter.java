/*
 * Shows floors as plain TextViews, tracks one selected position and colours the selected row
 * according to the theme. A tap selects the row and calls LoadTables(true) on the hosting context,
 * which must be a SelectTableNumberAct or the cast fails.
 */
package dst.net.droid;

import android.content.Context;
import android.graphics.Color;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import dst.net.jsonObj.GenericResult;

import java.util.ArrayList;

public class FloorListAdapter extends ArrayAdapter<GenericResult> {

    private final Context _context;
    /**
     * -1 means nothing is selected; setSelectedPosition changes it and redraws every row.
     */
    private int _selectedPos = -1;
    private final ArrayList<GenericResult> items;

    public FloorListAdapter(Context context, ArrayList<GenericResult> items) {
        super(context, 0, items);
        this.items = items;
        _context = context;
    }

    public int getPosition() {
        return _selectedPos;
    }

    /**
     * Gives the selected floor's Result value, or -1 when nothing is selected.
     */
    public int getSelectedID() {

        if(_selectedPos > -1) {

            if(_selectedPos >= items.size())
                return items.size() - 1;
            else
                return items.get(_selectedPos).Result;
        }
        return -1;
    }

    public void setSelectedPosition(int pos) {

        _selectedPos = pos;
        notifyDataSetChanged();
    }

    @Override
    public View getView(int position, View convertView, final ViewGroup parent) {

        TextView textView;
        // Size and padding are set only on newly created views; text and colours are set again on
        // every call, so a recycled view does not keep another row's highlight.
        if (convertView == null) {
            textView = new TextView(_context);
            textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
            textView.setPadding(0, 5, 0, 5);
        } else
            textView = (TextView) convertView;

        final GenericResult floor = items.get(position);
        if (floor != null) {
            textView.setText(floor.Description);

            // Theme 5 shows black text on white and marks the selection with ThemeDarkColor; every
            // other theme shows white text on black, with the selected row in ThemeTextColor on
            // ThemeColor.
            if(Parameters.Theme != 5) {

                textView.setTextColor(Color.WHITE);
                if(_selectedPos == position) {
                    textView.setTextColor(_context.getResources().getColor(Parameters.ThemeTextColor));
                    textView.setBackgroundColor(_context.getResources().getColor(Parameters.ThemeColor));
                }
                else
                    textView.setBackgroundColor(Color.BLACK);
            } else {

                textView.setTextColor(Color.BLACK);
                if(_selectedPos == position) {
                    textView.setBackgroundColor(_context.getResources().getColor(Parameters.ThemeDarkColor));
                }
                else
                    textView.setBackgroundColor(Color.WHITE);
            }
        }

        // The click captures this row's position, selects it and then has the host reload its
        // tables.
        textView.setOnClickListener((view) -> {

            setSelectedPosition(position);
            ((SelectTableNumberAct) _context).LoadTables(true);
        });

        return textView;
    }
}
