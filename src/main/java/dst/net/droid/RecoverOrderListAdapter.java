/*
 * Binds a list of pre-orders to rows and keeps one selected row index. getView fills each row with
 * an order label, a date and a formatted amount. Tapping any of those views selects that row, and
 * the selected row is painted white while the others are painted black. getSelectedOrder turns the
 * index back into the PreOrderInfo, or null when nothing is selected.
 */
package dst.net.droid;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import dst.net.jsonObj.PreOrderInfo;

import java.util.ArrayList;

public class RecoverOrderListAdapter extends ArrayAdapter<PreOrderInfo>
{

    /**
     * The same list is passed to super, so selection indexes and row positions refer to the same
     * elements.
     */
    private final ArrayList<PreOrderInfo> items;
    private final Context _context;
    /**
     * Read from the default display at construction; the cast means the context must be an
     * Activity.
     */
    int _totalWidth;

    /**
     * -1 means no row is selected.
     */
    private int _selectedPos = -1;

    public RecoverOrderListAdapter(Context context, ArrayList<PreOrderInfo> items) {
        super(context, 0, items);
        this.items = items;
        _context = context;

        // get the current width
        _totalWidth = ((Activity)_context).getWindowManager().getDefaultDisplay().getWidth();
    }

    /**
     * Takes no argument, so it overloads ArrayAdapter's getPosition(item) rather than replacing
     * it.
     */
    public int getPosition() {
        return _selectedPos;
    }

    // get the selected item
    public PreOrderInfo getSelectedOrder()	{
        if (_selectedPos > -1)
            return items.get(_selectedPos);
        return null;
    }

    /**
     * notifyDataSetChanged makes every visible row rebind, which repaints the old and new
     * selection backgrounds.
     */
    public void setSelectedPosition(int position) {
        _selectedPos = position;
        notifyDataSetChanged();
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent)
    {
        PreOrderInfo item = items.get(position);

        // Inflate only when there is no view to reuse
        if (convertView == null) {
            LayoutInflater mInflater = (LayoutInflater)
                    _context.getSystemService(Activity.LAYOUT_INFLATER_SERVICE);
            convertView = mInflater.inflate(R.layout.recoverorderitem, null);
        }

        // Check against the item
        if (item != null)
        {
            // Get layout + child + controls
            LinearLayout lineDate = convertView.findViewById(R.id.roLinDate);
            TextView txtAmount = convertView.findViewById(R.id.roTxtAmount);
            TextView txtDate = (TextView) lineDate.getChildAt(0);
            final TextView txtNumber = convertView.findViewById(R.id.roTxtNumber);

            // Set theme colors
            lineDate.setBackgroundResource(Parameters.ThemeDarkColor);
            txtAmount.setBackgroundResource(Parameters.ThemeColor);
            txtDate.setBackgroundResource(Parameters.ThemeDarkColor);
            txtNumber.setBackgroundResource(Parameters.ThemeDarkColor);

            // Check if control is valid
            if (txtNumber != null) {
                // A nonzero OrderType gets "C-" and zero gets "K-", followed by TableId2; for
                // example, type 1 with table 12 shows "C-12".
                txtNumber.setText(((item.OrderType != 0) ? "C-" : "K-") + item.TableId2);
                // The text views take the taps themselves, so each needs its own listener to
                // select the row; position is the value captured for this binding.
                txtNumber.setOnClickListener(
                        v -> {
                            setSelectedPosition(position);
                            notifyDataSetChanged();
                        });
            }

            // Check if control is valid
            if (txtDate != null) {
                txtDate.setText(item.OrderDate);
                lineDate.setOnClickListener(
                        v -> {
                            setSelectedPosition(position);
                            notifyDataSetChanged();
                        });
                txtDate.setOnClickListener(
                        v -> {
                            setSelectedPosition(position);
                            notifyDataSetChanged();
                        });
            }

            // Check if control is valid
            if (txtAmount != null) {
                txtAmount.setText(Parameters.MoneyFormat.format(item.Amount));
                txtAmount.setOnClickListener(
                        v -> {
                            setSelectedPosition(position);
                            notifyDataSetChanged();
                        });
            }

            // Only if selected
            if (_selectedPos == position)
                convertView.setBackgroundColor(Color.WHITE);
            else
                convertView.setBackgroundColor(Color.BLACK);

            convertView.requestLayout();
        }
        return convertView;
    }

}
