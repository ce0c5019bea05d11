/*
 * ArrayAdapter that draws each Customer as a plain TextView built in code and reuses the view it
 * is given. The selected index lives in the adapter. A tap calls setSelectedPosition, which stores
 * the index and calls notifyDataSetChanged so every visible row redraws with the right colours.
 * getPosition reads the index back.
 */
package dst.net.droid;

import android.content.Context;
import android.graphics.Color;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import dst.net.jsonObj.Customer;

import java.util.List;

/**
 * Lists customers by description and fiscal number. A tap on a row selects it, and the selected
 * row is drawn in the theme colour.
 */
public class CustomerAdapter extends ArrayAdapter<Customer> {

    private final List<Customer> items;
    private final Context _context;
    /**
     * -1 means nothing is selected.
     */
    private int _selectedPos = -1;

    public CustomerAdapter(Context context, List<Customer> customers) {
        super(context, 0, customers);
        items = customers;
        _context = context;
    }

    /**
     * Returns the selected row index, not the index of a given item as the inherited
     * getPosition(item) does; -1 when nothing is selected.
     */
    public int getPosition() {
        return _selectedPos;
    }

    public void setSelectedPosition(int position) {
        _selectedPos = position;
        notifyDataSetChanged();
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        TextView tView;

        if (convertView == null) {
            tView = new TextView(_context);
            tView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 22);
            tView.setPadding(8, 10, 8, 10);
            tView.setLayoutParams(new AbsListView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        } else
            tView = (TextView) convertView;

        Customer item = items.get(position);
        // String.valueOf turns a null description into the text null instead of throwing.
        String text = String.valueOf(item.Description);
        if (item.FiscalNumber != null && !item.FiscalNumber.isEmpty())
            text += "  " + item.FiscalNumber;
        tView.setText(text);

        if (_selectedPos == position) {
            tView.setBackgroundColor(_context.getResources().getColor(Parameters.ThemeColor));
            tView.setTextColor(_context.getResources().getColor(Parameters.ThemeTextColor));
        } else {
            tView.setBackgroundColor(Color.BLACK);
            tView.setTextColor(Color.WHITE);
        }

        // The listener is reset on every bind, so a reused view selects its current position, not
        // the one it showed first.
        tView.setOnClickListener(v -> setSelectedPosition(position));

        return tView;
    }
}
