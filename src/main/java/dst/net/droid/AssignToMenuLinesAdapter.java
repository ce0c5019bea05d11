/*
 * Turns a list of frozen sales-order lines into list rows for the AssignToMenuActionAct screen and
 * keeps track of one selected row. getView reuses or inflates one of two row layouts, depending on
 * whether dinner-pass mode is on. It colours the row for the current theme, adds strips of
 * shortened modifier and option names, and shows the quantity, the description and a line total
 * that includes option prices. Every tap or long press on any part of a row goes through
 * setSelectedPosition. That method stores the index both here and in the hosting activity, then
 * redraws the list so the selected row gets its highlight.
 */
package dst.net.droid;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import dst.net.jsonObj.FreezeSalesOrderLine;
import dst.net.jsonObj.FreezeSalesOrderLineOption;

import java.util.ArrayList;

public class AssignToMenuLinesAdapter extends ArrayAdapter<FreezeSalesOrderLine> {

	private final Context _context;
	private final ArrayList<FreezeSalesOrderLine> items;
	/**
	 * -1 means no row is selected, because no real position equals it, so every row is drawn with
	 * the unselected background.
	 */
	private int _selectedPos = -1;
	protected long lastTouchTime;
    int _resourceID;

    public int getPosition() { return  _selectedPos;}
    public int getSize() { return items.size(); }
    /**
     * The context is cast to AssignToMenuActionAct, so the adapter must be built with that
     * activity or this throws ClassCastException. notifyDataSetChanged rebinds the visible rows so
     * the highlight moves.
     */
    public void setSelectedPosition(int position) {
        _selectedPos = position;
        ((AssignToMenuActionAct)_context).CurrentPosition = position;
        notifyDataSetChanged();
    }

	/**
	 * The same list is given to the superclass and kept as items, and getCount and getItem read
	 * items directly.
	 */
	public AssignToMenuLinesAdapter(Context context, int textViewResourceId, ArrayList<FreezeSalesOrderLine> objects) {
		super(context, textViewResourceId, objects);
		this._context = context;
		this.items = objects;
		this.lastTouchTime = 0;
        _resourceID = textViewResourceId;
	}

	public FreezeSalesOrderLine getItem(int pos) {
		return items.get(pos);
	}

	@Override
	public int getCount() {
		return items.size();
	}

	@Override
	public long getItemId(int position) {
		// The row id is the line's IdLine, not its list position.
		return items.get(position).IdLine;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {

		FreezeSalesOrderLine line = this.getItem(position);

		// The layout choice is made only when a new view is inflated. A recycled convertView keeps
		// whichever layout it was first inflated with.
		if (convertView == null) {
			LayoutInflater inflater = (LayoutInflater) _context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			if (!Parameters.ECDinnerPassActive) {
                convertView = inflater.inflate(R.layout.registeritem, null);
            } else {
                convertView = inflater.inflate(R.layout.registeritemdiner, null);
            }
		}
		if (line != null) {
			LinearLayout linDescription = convertView.findViewById(R.id.reglinDescription);
			TextView txtPprice = convertView.findViewById(R.id.regTxtPriceLine);
			// The description TextView must be child 0 of reglinDescription, because the modifier
			// and option strips are appended after it.
			TextView txtLinedescription = (TextView) linDescription.getChildAt(0);
			TextView txtLineamount = convertView.findViewById(R.id.regTxtAmount);

			txtPprice.setBackgroundResource(Parameters.ThemeColor);
            // Theme 5 puts ThemeColor behind every cell and switches the text to black. Other
            // themes put ThemeDarkColor behind the description and amount cells.
            if (Parameters.Theme != 5) {
                linDescription.setBackgroundResource(Parameters.ThemeDarkColor);
                txtLinedescription.setBackgroundResource(Parameters.ThemeDarkColor);
                txtLineamount.setBackgroundResource(Parameters.ThemeDarkColor);
            }
            else {
                linDescription.setBackgroundResource(Parameters.ThemeColor);
                txtLinedescription.setBackgroundResource(Parameters.ThemeColor);
                txtLineamount.setBackgroundResource(Parameters.ThemeColor);
                txtPprice.setTextColor(Color.BLACK);
                txtLinedescription.setTextColor(Color.BLACK);
                txtLineamount.setTextColor(Color.BLACK);
            }

			// Listeners are set again on every bind so that each one captures the position of the
			// current call, even when the view is recycled from another row.
			linDescription.setOnLongClickListener(new View.OnLongClickListener() {
				@Override
				public boolean onLongClick(View v) {
                    setSelectedPosition(position);
                    notifyDataSetChanged();
					return(true);
				}
			});

			txtPprice.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
                    setSelectedPosition(position);
                    notifyDataSetChanged();
				}
			});

			txtLinedescription.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
                    setSelectedPosition(position);
                    notifyDataSetChanged();
				}
			});

			txtLineamount.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
                    setSelectedPosition(position);
                    notifyDataSetChanged();
				}
			});

			// Removes the strips a recycled view got in an earlier bind and keeps only the
			// description at index 0. Without this, strips would pile up on each rebind.
			if (linDescription.getChildCount() > 1)
				linDescription.removeViews(1,linDescription.getChildCount() - 1);

            // Replaces the description background set above. Menu-part lines get ThemeColor and
            // other lines get ThemeDarkColor, whatever the theme.
            if (line.MenuPart)
                txtLinedescription.setBackgroundColor(this._context.getResources().getColor(Parameters.ThemeColor));
            else
                txtLinedescription.setBackgroundColor(this._context.getResources().getColor(Parameters.ThemeDarkColor));

			//Modifiers toevoegen
			AddModifiers(line,linDescription);

			//Options toevoegen
			AddOptions(line,linDescription);

			txtLineamount.setText(Parameters.QuantityFormat.format(line.Quantity));
			txtLinedescription.setText(line.Description);

            // Example: price 2.50, option prices 0.50 and 1.00, quantity 2 gives (2.50 + 1.50) × 2
            // = 8.00. Invited lines show a fixed string instead of an amount.
            if (!line.Invited){
                double optionstotal = getOptionsTotal(line.Options);
                txtPprice.setText((Parameters.MoneyFormatNoSymbol.format((line.Price + optionstotal) * line.Quantity)));
            }
            else {
                // indien uitnodiging kunnen we geen bedrag weergeven
                txtPprice.setText(R.string.ShowRegisterInviteLine);
            }

			//Als diner pas is aangzet moet gang-nummer toegevoegd worden
			if (Parameters.ECDinnerPassActive) {
				TextView txtDiner = convertView.findViewById(R.id.regTxtDiner);
				txtDiner.setBackgroundResource(Parameters.ThemeDarkColor);
                if (Parameters.Theme == 5)
				    txtDiner.setTextColor(Color.BLACK);
				// CourseNumber counts from 1, so course 1 reads index 0. A value of 0, or one past
				// the array's length, throws ArrayIndexOutOfBoundsException.
				txtDiner.setText(Parameters.ECDinnerPassNames[line.CourseNumber - 1]);
				txtDiner.setOnClickListener(new View.OnClickListener() {
					public void onClick(View v) {
                        setSelectedPosition(position);
                        notifyDataSetChanged();
                    }
				});
			}

            {
                // Theme 5 marks the selected row black on gray. Other themes mark it white on
                // black.
                if (Parameters.Theme != 5)
                {
                    if (_selectedPos == position) {
                        convertView.setBackgroundColor(Color.WHITE);
                    }
                    else {
                        convertView.setBackgroundColor(Color.BLACK);
                    }
                }
                else {
                    if (_selectedPos == position) {
                        convertView.setBackgroundColor(Color.BLACK);
                    }
                    else {
                        convertView.setBackgroundColor(Color.GRAY);
                    }

                }
            }

			convertView.requestLayout();
		}
		return convertView;
	}

	/**
	 * Adds one red chip per modifier, showing at most the first three characters. For example,
	 * "Without onion" becomes "Wit", and a null description shows as "null" through
	 * String.valueOf.
	 */
	private void AddModifiers(FreezeSalesOrderLine line, LinearLayout linDetail) {
		if ((line.Modifiers != null) && (line.Modifiers.length > 0)){

				FlowLayout fl = new FlowLayout(_context);
				FlowLayout.LayoutParams flp = new FlowLayout.LayoutParams(3, 3);
                fl.setBackgroundResource(Parameters.ThemeDarkColor);

				for (int i = 0; i < line.Modifiers.length; i++) {
					TextView tv = new TextView(_context);
					String s = line.Modifiers[i].Description;
					if (s != null && s.length() > 3)
						tv.setText(s.substring(0,3));
					else
						tv.setText(String.valueOf(s));

					tv.setBackgroundColor(Color.RED);
					tv.setTextColor(Color.BLACK);

					LinearLayout.LayoutParams llp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
					llp.setMargins(4, 0, 0, 0);
					tv.setLayoutParams(llp);

					tv.setPadding(2, 2, 2, 2);
					fl.addView(tv, flp);
				}
				if (fl.getChildCount() > 0)
					linDetail.addView(fl);
		}
	}

	/**
	 * Works like AddModifiers but with cyan chips. It runs after AddModifiers, so the options
	 * strip sits below the modifiers strip.
	 */
	private void AddOptions(FreezeSalesOrderLine line, LinearLayout linDetail) {
		if ((line.Options != null) && (line.Options.length > 0)) {
			FlowLayout fl = new FlowLayout(_context);
			FlowLayout.LayoutParams flp = new FlowLayout.LayoutParams(3, 3);
            fl.setBackgroundResource(Parameters.ThemeDarkColor);


			for (int i = 0; i < line.Options.length; i++) {
				TextView tv = new TextView(_context);
				String s = line.Options[i].Description;
				if (s != null && s.length() > 3)
					tv.setText(s.substring(0,3));
				else
					tv.setText(String.valueOf(line.Options[i].Description));

				tv.setBackgroundColor(Color.CYAN);
				tv.setTextColor(Color.BLACK);

				LinearLayout.LayoutParams llp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
				llp.setMargins(4, 0, 0, 0);
				tv.setLayoutParams(llp);

				tv.setPadding(2, 2, 2, 2);
				fl.addView(tv, flp);
			}
			if (fl.getChildCount() > 0)
				linDetail.addView(fl);
			}
	}

	/**
	 * Adds up each option's Price once, and a null array gives 0. The caller multiplies by the
	 * line quantity.
	 */
	private double getOptionsTotal(FreezeSalesOrderLineOption[] options) {
		double output = 0;
		if(options!=null)
			for (FreezeSalesOrderLineOption option : options) {
                output += option.Price;
			}
		return output;
	}
}
