/*
 * Lists payment method names as 20sp TextViews and highlights the row whose index was last given
 * to setSelectedPosition. Changing the selection refreshes the list, so every visible row is
 * recoloured. Theme 5 gives black text on white with a ThemeDarkColor highlight. Other themes give
 * white text on black with a ThemeColor highlight.
 */
package dst.net.droid;

import android.content.Context;
import android.graphics.Color;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import java.util.ArrayList;

public class PayMethodsAdapter extends ArrayAdapter<String> {
    private final ArrayList<String> items;
    private final Context _context;
    /**
     * -1 means no row is highlighted.
     */
    private int _selectedPos = -1;

    public PayMethodsAdapter(Context context, int textViewResourceId, ArrayList<String> objects) {
        super(context, textViewResourceId, objects);

        this.items = objects;
        this._context = context;
    }

    public int getPosition() {
        return _selectedPos;
    }

    @Override
    public String getItem(int position){
        // Reads from the list handed to the constructor.
        return items.get(position);
    }

    public void setSelectedPosition(int position) {
        _selectedPos = position;

        notifyDataSetChanged();
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        TextView v = null;

        if (convertView == null) {
            v = new TextView(_context);
            v.setTextSize(TypedValue.COMPLEX_UNIT_SP, 20);
        } else {
            v = (TextView) convertView;
        }

        // Padding and text are set on every bind, so reused views are reset to this row.
        v.setPadding(0,5,0,5);
        v.setText(items.get(position));

        if (Parameters.Theme != 5) {
            v.setTextColor(Color.WHITE);

            if (_selectedPos == position)
                v.setBackgroundColor(_context.getResources().getColor(Parameters.ThemeColor));
            else
                v.setBackgroundColor(Color.BLACK);
        } else {
            v.setTextColor(Color.BLACK);

            if (_selectedPos == position)
                v.setBackgroundColor(_context.getResources().getColor(Parameters.ThemeDarkColor));
            else
                v.setBackgroundColor(Color.WHITE);
        }

        return v;
    }
}
