/*
 * Shows the lines of a frozen sales order as rows on a menu-action screen, built from a layout
 * resource chosen by the caller. Each row has quantity, description and price cells, plus a diner
 * cell when diner pass is on, and modifier and option chips under the description. The adapter
 * keeps one selected index, and every click handler goes through setSelectedPosition. Depending on
 * _menuHelper, that method writes the index into either a MenuActionAct or a MenuActionHelperAct,
 * so the context must be the matching activity type. Selecting a row only records the index and
 * redraws; the amount and diner cells also call the host's EditAmount or ChangeCourse.
 */
package dst.net.droid;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnLongClickListener;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import dst.net.jsonObj.FreezeSalesOrderLine;
import dst.net.jsonObj.FreezeSalesOrderLineOption;

import java.util.ArrayList;

public class RegisterMenuLinesAdapter extends ArrayAdapter<FreezeSalesOrderLine> {
    /**
     * Layout resource inflated for every new row, so it must contain reglinDescription,
     * regTxtPriceLine and regTxtAmount, and also regTxtDiner when diner pass is on.
     */
    int _resourceID;
    private final Context _context;
    private final ArrayList<FreezeSalesOrderLine> items;
    /**
     * Starts at -1, which matches no row position, so no row is highlighted until something is
     * selected.
     */
    private int _selectedPos = -1;
    protected long lastTouchTime;
    /**
     * Picks the host activity type used in every cast to _context: true means MenuActionHelperAct,
     * false means MenuActionAct.
     */
    boolean _menuHelper;

    public int getPosition() {
        return _selectedPos;
    }

    public int getSize() {
        return items.size();
    }


    /**
     * Unlike a plain index setter, this also pushes the index into the host's CurrentPosition, so
     * the host's EditAmount and ChangeCourse calls see the row just tapped.
     */
    public void setSelectedPosition(int pos) {
        _selectedPos = pos;
        if (!_menuHelper)
            ((MenuActionAct) _context).CurrentPosition = pos;
        else
            ((MenuActionHelperAct) _context).CurrentPosition = pos;
        notifyDataSetChanged();
    }

    public RegisterMenuLinesAdapter(Context context, int resource, ArrayList<FreezeSalesOrderLine> objects, boolean menuHelper) {
        super(context, resource, objects);
        this._context = context;
        this.items = objects;
        lastTouchTime = 0;
        this._resourceID = resource;
        _menuHelper = menuHelper;
    }

    @Override
    public FreezeSalesOrderLine getItem(int position) {
        return items.get(position);
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public long getItemId(int position) {
        return items.get(position).IdLine;
    }

    @Override
    public View getView(int position, View view, ViewGroup parent) {
        final View rowView;
        final FreezeSalesOrderLine item = getItem(position);

        // Recycled views keep the layout from their first inflation. All rows share _resourceID,
        // so every recycled row fits every item.
        if (view == null) {
            LayoutInflater inflater = (LayoutInflater) _context
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            rowView = inflater.inflate(this._resourceID, null);
        } else
            rowView = view;
        if (item != null) {
            final LinearLayout descriptionLayout = rowView.findViewById(R.id.reglinDescription);
            final TextView price = rowView.findViewById(R.id.regTxtPriceLine);
            final TextView firstLine = (TextView) descriptionLayout.getChildAt(0);
            final TextView amount = rowView.findViewById(R.id.regTxtAmount);

            //Set colors depending on theme
            price.setBackgroundResource(Parameters.ThemeColor);
            // Theme 5 is the light theme: cells get ThemeColor and black text. Every other theme
            // gets ThemeDarkColor cells and keeps the layout's text colour.
            if (Parameters.Theme != 5) {
                descriptionLayout.setBackgroundResource(Parameters.ThemeDarkColor);
                firstLine.setBackgroundResource(Parameters.ThemeDarkColor);
                amount.setBackgroundResource(Parameters.ThemeDarkColor);
            } else {
                descriptionLayout.setBackgroundResource(Parameters.ThemeColor);
                firstLine.setBackgroundResource(Parameters.ThemeColor);
                amount.setBackgroundResource(Parameters.ThemeColor);
                price.setTextColor(Color.BLACK);
                firstLine.setTextColor(Color.BLACK);
                amount.setTextColor(Color.BLACK);
            }
            // The row is selected before EditAmount runs, so the host's CurrentPosition already
            // points at this line. Unlike the transfer screen, this happens for every line, menu
            // or not.
            amount.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    setSelectedPosition(position);
                    if (_menuHelper)
                        ((MenuActionHelperAct) _context).EditAmount(item);
                    else
                        ((MenuActionAct) _context).EditAmount(item);
                }
            });

            descriptionLayout.setOnLongClickListener(new OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {
                    setSelectedPosition(position);
                    notifyDataSetChanged();
                    return true;
                }
            });
            firstLine.setOnLongClickListener(new OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {
                    setSelectedPosition(position);
                    notifyDataSetChanged();
                    return true;
                }
            });

            descriptionLayout.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    setSelectedPosition(position);
                    notifyDataSetChanged();
                }
            });

            firstLine.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    setSelectedPosition(position);
                    notifyDataSetChanged();
                }
            });

            // A recycled row still holds the chips of its previous item. Removing every child
            // after index 0 leaves only the description text before new chips are added. For
            // example, 3 children become 1.
            if (descriptionLayout.getChildCount() > 1) {
                descriptionLayout.removeViews(1, descriptionLayout.getChildCount() - 1);
            }

            price.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    setSelectedPosition(position);
                    notifyDataSetChanged();
                }
            });

            // Only MenuPart lines get the lighter ThemeColor behind their text; promo headers are
            // not treated specially here.
            if (item.MenuPart) {
                firstLine.setBackgroundColor(_context.getResources().getColor(Parameters.ThemeColor));
            } else {
                firstLine.setBackgroundColor(_context.getResources().getColor(Parameters.ThemeDarkColor));
            }

            // Modifiers are stacked before options. No weight chip is shown on this screen.
            AddModifiers(item, descriptionLayout); // and then add the rest if necessary
            AddOptions(item, descriptionLayout); // and then add the rest if necessary

            amount.setText(Parameters.QuantityFormat.format(item.Quantity));
            firstLine.setText(item.Description);
            if (!item.Invited) {
                // The shown price is the unit price plus all option prices, times the quantity.
                // For example, a price of 4.00, one option at 1.00 and a quantity of 3 give 15.00.
                double totalOptions = getOptionsTotal(item.Options);
                price.setText(Parameters.MoneyFormatNoSymbol.format((item.Price + totalOptions) * item.Quantity));
            } else {
                price.setText(R.string.ShowRegisterInviteLine);
            }

            if (Parameters.ECDinnerPassActive) {
                TextView diner = rowView.findViewById(R.id.regTxtDiner);
                // CourseNumber is 1-based: course 2 shows ECDinnerPassNames[1]. A course of 0, or
                // one past the end of the array, throws here.
                diner.setText(Parameters.ECDinnerPassNames[item.CourseNumber - 1]);
                diner.setBackgroundResource(Parameters.ThemeDarkColor);
                if (Parameters.Theme == 5) {
                    diner.setTextColor(Color.BLACK);
                }

                // Selecting first means the host's ChangeCourse acts on this row through
                // CurrentPosition.
                diner.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        setSelectedPosition(position);
                        if (_menuHelper)
                            ((MenuActionHelperAct) _context).ChangeCourse();
                        else
                            ((MenuActionAct) _context).ChangeCourse();
                    }
                });
            }

            // Outside theme 5 the selected row is white and the others are black; under theme 5
            // the selected row is black and the others are gray.
            if (Parameters.Theme != 5) {
                if (this._selectedPos == position) {
                    rowView.setBackgroundColor(Color.WHITE);
                } else {
                    rowView.setBackgroundColor(Color.BLACK);
                }
            } else {
                if (this._selectedPos == position) {
                    rowView.setBackgroundColor(Color.BLACK);
                } else {
                    rowView.setBackgroundColor(Color.GRAY);
                }
            }
            rowView.requestLayout();
        }
        return rowView;
    }

    /**
     * Adds one red chip with black text per modifier, showing at most three characters: "Bacon"
     * becomes "Bac", and a null description shows "null". Unlike the options row, this flow row
     * gets no themed background.
     */
    private void AddModifiers(FreezeSalesOrderLine item, LinearLayout descriptionLayout) {
        if ((item.Modifiers != null) && (item.Modifiers.length > 0)) {
            FlowLayout flModifiers = new FlowLayout(_context);
            FlowLayout.LayoutParams layoutParams2 = new FlowLayout.LayoutParams(3, 3);

            for (int i = 0; i < item.Modifiers.length; i++) {
                TextView txtModifier = new TextView(_context);
                String desc = item.Modifiers[i].Description;

                if ((desc != null) && (desc.length() > 3)) {
                    txtModifier.setText(desc.substring(0, 3));
                } else {
                    txtModifier.setText(String.valueOf(desc));
                }
                txtModifier.setBackgroundColor(Color.RED);
                txtModifier.setTextColor(Color.BLACK);
                LinearLayout.LayoutParams layoutParams1 = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
                layoutParams1.setMargins(4, 0, 0, 0);
                txtModifier.setLayoutParams(layoutParams1);
                txtModifier.setPadding(2, 2, 2, 2);
                flModifiers.addView(txtModifier, layoutParams2);
            }

            if (flModifiers.getChildCount() > 0) {
                descriptionLayout.addView(flModifiers);
            }
        }
    }

    /**
     * Adds cyan chips with black text, cut to three characters like the modifiers. Nothing is
     * added for a null or empty array.
     */
    private void AddOptions(FreezeSalesOrderLine item, LinearLayout descriptionLayout) {
        if ((item.Options != null) && (item.Options.length > 0)) {
            FlowLayout flOptions = new FlowLayout(_context);
            FlowLayout.LayoutParams layoutParams2 = new FlowLayout.LayoutParams(3, 3);

            for (int i = 0; i < item.Options.length; i++) {
                TextView txtOption = new TextView(_context);
                String desc = item.Options[i].Description;

                if ((desc != null) && (desc.length() > 3)) {
                    txtOption.setText(desc.substring(0, 3));
                } else {
                    txtOption.setText(String.valueOf(item.Options[i].Description));
                }
                txtOption.setBackgroundColor(Color.CYAN);
                txtOption.setTextColor(Color.BLACK);
                LinearLayout.LayoutParams layoutParams1 = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
                layoutParams1.setMargins(4, 0, 0, 0);
                txtOption.setLayoutParams(layoutParams1);
                txtOption.setPadding(2, 2, 2, 2);
                flOptions.addView(txtOption, layoutParams2);
            }

            if (flOptions.getChildCount() > 0) {
                descriptionLayout.addView(flOptions);
            }
        }
    }

    /**
     * Sums the Price of every option. A null or empty array gives 0, so the shown price falls back
     * to Price * Quantity.
     */
    private double getOptionsTotal(FreezeSalesOrderLineOption[] options) {
        double total = 0;

        if (options != null) {
            for (FreezeSalesOrderLineOption o : options) {
                total += o.Price;
            }
        }
        return total;
    }
}
