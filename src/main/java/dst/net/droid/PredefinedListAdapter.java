/*
 * Shows a list of strings as full-width rows of white 24 sp text and marks one selected row with
 * the theme colour. The selection is only an index held here. The constructor casts the context to
 * Activity to read the display width, so it must be given an activity.
 */
package dst.net.droid;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.util.TypedValue;
import android.view.Display;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import java.util.ArrayList;

public class PredefinedListAdapter extends ArrayAdapter<String> {

    /**
     * The same list is handed to the ArrayAdapter superclass, so positions here match the ones the
     * list view uses.
     */
    private final ArrayList<String> items;
    private final Context _context;
    /**
     * -1 means nothing is selected. getSelectedString then returns "".
     */
    private int _selectedPos = -1;
    int _totalWidth;
    boolean _isPredefinedTexts;

    public PredefinedListAdapter(Context context, ArrayList<String> textpred,Boolean IsPredefinedTexts) {
        super(context, 0, textpred);
        items = textpred;
        _context = context;
        _isPredefinedTexts = IsPredefinedTexts;
        Activity act = (Activity) _context;
        Display display = act.getWindowManager().getDefaultDisplay();

        _totalWidth = display.getWidth();
    }
    
    /**
     * This no-argument method is separate from ArrayAdapter's getPosition(item) and returns the
     * selected index.
     */
    public int getPosition()
    {
    	return _selectedPos;
    }

    public String getSelectedString()
    {
        if (_selectedPos > -1)
            return items.get(_selectedPos);
        else
            return "";

    }

    /**
     * No bounds check is done: an index outside the list makes getSelectedString throw.
     * notifyDataSetChanged makes the visible rows redraw, so the highlight moves.
     */
    public void setSelectedPosition(int position) {
        _selectedPos = position;
        notifyDataSetChanged();
    }
    
    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        TextView tView;

        // Size, colour, padding and width are set only when a view is first created; recycled
        // views keep them.
        if (convertView == null) {
            tView = new TextView(_context);
            tView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 24);
            tView.setTextColor(Color.WHITE);
            tView.setPadding(0,5,0,5);
            tView.setWidth(_totalWidth);

        } else
            tView = (TextView) convertView;

        final String item = items.get(position);
        if (item != null) {

                tView.setText(item);

                // The background is set on both branches, so a recycled row never keeps a stale
                // highlight.
                if (_selectedPos == position) {
                    tView.setBackgroundColor(_context.getResources().getColor(Parameters.ThemeColor));
                } else {
                    tView.setBackgroundColor(Color.BLACK);
                }
        }

        return tView;
    }

}
