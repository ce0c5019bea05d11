/*
 * Lists the chosen option nodes as TextViews that show each node's TicketText, with one row
 * highlighted. setSelectedPosition stores the index and refreshes the list, so getView recolours
 * the rows. Theme 5 uses black text on white with a ThemeDarkColor highlight. Other themes use
 * ThemeTextColor on black with a ThemeColor highlight.
 */
package dst.net.droid;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Color;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import dst.net.jsonObj.ItemDataNode;

import java.util.ArrayList;

public class OptionsSelectedAdapter extends ArrayAdapter<ItemDataNode> {
	private final ArrayList<ItemDataNode> items;
	private final Context _context;
	/**
	 * -1 means no row is highlighted. The index is not checked against the list size.
	 */
	private int _selectedPos = -1;

	public OptionsSelectedAdapter(Context context, int textViewResourceId, ArrayList<ItemDataNode> objects) {
		super(context, textViewResourceId, objects);

		this.items = objects;
		this._context = context;
	}

	public int getPosition() {
		return _selectedPos;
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
			v.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
			v.setTextColor(Color.WHITE);
		} else {
			v = (TextView) convertView;
		}

		// Colours are set on every bind, because a reused view may still carry the colours of
		// another row.
		v.setText(items.get(position).TicketText);

		Resources resources = _context.getResources();

		if (Parameters.Theme != 5) {
			v.setTextColor(resources.getColor(Parameters.ThemeTextColor));

			if (_selectedPos == position)
				v.setBackgroundColor(resources.getColor(Parameters.ThemeColor));
			else
				v.setBackgroundColor(Color.BLACK);
		} else {
			v.setTextColor(Color.BLACK);

			if (_selectedPos == position)
				v.setBackgroundColor(resources.getColor(Parameters.ThemeDarkColor));
			else
				v.setBackgroundColor(Color.WHITE);
		}

		return v;
	}
}
