/*
 * Shows the lines of a frozen sales order as rows on the table-transfer screen. Each row has a
 * quantity cell, a description cell, a price cell and, when diner pass is on, a diner cell.
 * Weight, modifier and option chips are stacked under the description. The adapter keeps one
 * selected index, and every cell's click handler goes through setSelectedPosition. That method
 * copies the index into the hosting TableTransferAct, reports the chosen line through
 * OnLineChanged and redraws, so getView can paint the selected row. The context must be a
 * TableTransferAct, because both methods cast it to that type.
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

public class RegisterLinesTransferAdapter extends ArrayAdapter<FreezeSalesOrderLine> {
    private final Context _context;
    /**
     * Used by getCount, getItem and getItemId instead of the superclass copy, so changes made to
     * this list appear after the next notifyDataSetChanged.
     */
    private final ArrayList<FreezeSalesOrderLine> items;
    /**
     * Starts at -1, which matches no row position, so no row is highlighted until something is
     * selected.
     */
    private int _selectedPos = -1;
    protected long lastTouchTime;

    /**
     * Returns the selected row index, or -1 when nothing has been selected yet.
     */
    public int getPosition() {
        return _selectedPos;
    }

    public int getSize() {
        return items.size();
    }

    /**
     * pos must be a valid index into items, because items.get(pos) throws for anything else,
     * including the initial -1. doubleClick is passed straight to OnLineChanged. Only the amount
     * cell of a line whose Menu is 0 passes true; every other handler passes false.
     */
    public void setSelectedPosition(int pos, boolean doubleClick) {
        _selectedPos = pos;
        ((TableTransferAct) _context).CurrentPosition = pos;

        FreezeSalesOrderLine selectedItem = items.get(pos);
        ((TableTransferAct) _context).OnLineChanged(this, selectedItem, doubleClick);
        // Makes the list call getView again, so the highlight moves from the old row to the new
        // one.
        notifyDataSetChanged();
    }

    public RegisterLinesTransferAdapter(Context context, int resource, ArrayList<FreezeSalesOrderLine> objects) {
        super(context, resource, objects);
        this._context = context;
        this.items = objects;
        lastTouchTime = 0;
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
        // Row ids come from the line's IdLine rather than from its position in the list.
        return items.get(position).IdLine;
    }

    @Override
    public View getView(int position, View view, ViewGroup parent) {
        final View rowView;
        final FreezeSalesOrderLine item = getItem(position);

        // A new row is inflated only when there is no view to recycle. A recycled row keeps the
        // layout it was first inflated with, even if ECDinnerPassActive has changed since then.
        if (view == null) {
            LayoutInflater inflater = (LayoutInflater) _context
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);

            // The diner layout must contain regTxtDiner, because that view is looked up later
            // whenever ECDinnerPassActive is true.
            if (!Parameters.ECDinnerPassActive)
                rowView = inflater.inflate(R.layout.registeritem, null);
            else
                rowView = inflater.inflate(R.layout.registeritemdiner, null);
        } else
            rowView = view;
        if (item != null) {
            final LinearLayout descriptionLayout = rowView.findViewById(R.id.reglinDescription);
            final TextView price = rowView.findViewById(R.id.regTxtPriceLine);
            // Child 0 of the description layout is the fixed description text. Any children after
            // it are chip rows added during the current bind.
            final TextView firstLine = (TextView) descriptionLayout.getChildAt(0);

            final TextView amount = rowView.findViewById(R.id.regTxtAmount);

            // in order to show a context menu, we need to register a view with a context menu
            ((TableTransferAct) _context).registerForContextMenu(firstLine);
            ((TableTransferAct) _context).registerForContextMenu(descriptionLayout);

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
            // Handlers capture this call's position, so binding a recycled row replaces them. A
            // menu line (Menu not 0) is only selected. Any other line is selected with doubleClick
            // true and then opens the amount editor for that item.
            amount.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (items.get(position).Menu != 0) {
                        setSelectedPosition(position, false);
                        notifyDataSetChanged();
                    } else {
                        setSelectedPosition(position, true);
                        ((TableTransferAct) _context).EditAmount(item);
                    }
                }
            });

            descriptionLayout.setOnLongClickListener(new OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {
                    setSelectedPosition(position, false);
                    notifyDataSetChanged();
                    return true;
                }
            });
            firstLine.setOnLongClickListener(new OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {
                    setSelectedPosition(position, false);
                    notifyDataSetChanged();
                    return true;
                }
            });

            descriptionLayout.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    setSelectedPosition(position, false);
                    notifyDataSetChanged();
                }
            });

            firstLine.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    setSelectedPosition(position, false);
                    notifyDataSetChanged();
                }
            });

            // A recycled row still holds the chips of its previous item. Removing everything after
            // child 0 stops chips from piling up. For example, a row holding the description plus
            // modifier and option bars has 3 children, so 2 views are removed starting at index 1.
            if (descriptionLayout.getChildCount() > 1) {
                descriptionLayout.removeViews(1, descriptionLayout.getChildCount() - 1);
            }

            price.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    setSelectedPosition(position, false);
                    notifyDataSetChanged();
                }
            });

            // Menu parts and lines with a PromoHeader of 0 or more get the lighter ThemeColor
            // behind their text; other lines get ThemeDarkColor. Either choice overrides the theme
            // background set above.
            if (item.MenuPart || item.PromoHeader > -1) {
                firstLine.setBackgroundColor(_context.getResources().getColor(Parameters.ThemeColor));
            } else {
                firstLine.setBackgroundColor(_context.getResources().getColor(Parameters.ThemeDarkColor));
            }

            // Each helper adds its own row under the description, so the stacking order is weight,
            // then modifiers, then options.
            AddWeight(item, descriptionLayout); // and then add the rest if necessary
            AddModifiers(item, descriptionLayout); // and then add the rest if necessary
            AddOptions(item, descriptionLayout); // and then add the rest if necessary

            amount.setText(Parameters.QuantityFormat.format(item.Quantity));
            firstLine.setText(item.Description);
            if (!item.Invited) {
                // The shown price is the unit price plus all option prices, times the quantity.
                // For example, a price of 2.50, options of 0.30 and 0.20 and a quantity of 2 give
                // (2.50 + 0.50) * 2 = 6.00. Invited lines show a text resource instead of an
                // amount.
                double totalOptions = getOptionsTotal(item.Options);
                price.setText(Parameters.MoneyFormatNoSymbol.format((item.Price + totalOptions) * item.Quantity));
            } else {
                price.setText(R.string.ShowRegisterInviteLine);
            }

            if (Parameters.ECDinnerPassActive) {
                TextView diner = rowView.findViewById(R.id.regTxtDiner);
                // CourseNumber is 1-based: course 1 shows ECDinnerPassNames[0]. A course of 0, or
                // one past the end of the array, throws here.
                diner.setText(Parameters.ECDinnerPassNames[item.CourseNumber - 1]);
                diner.setBackgroundResource(Parameters.ThemeDarkColor);
                if (Parameters.Theme == 5) {
                    diner.setTextColor(Color.BLACK);
                }

                diner.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        setSelectedPosition(position, false);
                    }
                });
            }

            // Outside theme 5 the selected row is white and the others are black; under theme 5
            // the selected row is black and the others are gray. The row background shows around
            // its cells.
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
     * Adds one cyan chip with black text, made of the weight followed by the WeightGrs string. It
     * is added only when Weight is above 0; a zero or negative weight adds nothing.
     */
    private void AddWeight(FreezeSalesOrderLine item, LinearLayout descriptionLayout) {
        if (item.Weight > 0) {
            FlowLayout flModifiers = new FlowLayout(_context);
            FlowLayout.LayoutParams layoutParams2 = new FlowLayout.LayoutParams(3, 3);
            TextView txtModifier = new TextView(_context);
            txtModifier.setText(item.Weight + _context.getString(R.string.WeightGrs));
            txtModifier.setBackgroundColor(Color.CYAN);
            txtModifier.setTextColor(Color.BLACK);
            LinearLayout.LayoutParams layoutParams1 = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
            layoutParams1.setMargins(4, 0, 0, 0);
            txtModifier.setLayoutParams(layoutParams1);
            txtModifier.setPadding(2, 2, 2, 2);
            flModifiers.addView(txtModifier, layoutParams2);
            if (flModifiers.getChildCount() > 0) {
                descriptionLayout.addView(flModifiers);
            }
        }
    }

    /**
     * Adds one red chip per modifier, all inside a single flow row with the dark theme background.
     * Nothing is added for a null or empty array.
     */
    private void AddModifiers(FreezeSalesOrderLine item, LinearLayout descriptionLayout) {
        if ((item.Modifiers != null) && (item.Modifiers.length > 0)) {
            FlowLayout flModifiers = new FlowLayout(_context);
            FlowLayout.LayoutParams layoutParams2 = new FlowLayout.LayoutParams(3, 3);

            flModifiers.setBackgroundResource(Parameters.ThemeDarkColor);

            for (int i = 0; i < item.Modifiers.length; i++) {
                TextView txtModifier = new TextView(_context);
                String desc = item.Modifiers[i].Description;

                // Chips show at most the first three characters of the description. For example,
                // "Cheese" becomes "Che", while "Ice" stays "Ice". A null description is shown by
                // String.valueOf as the text "null".
                if ((desc != null) && (desc.length() > 3)) {
                    txtModifier.setText(desc.substring(0, 3));
                } else {
                    txtModifier.setText(String.valueOf(desc));
                }
                txtModifier.setBackgroundColor(Color.RED);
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
     * Same layout and three-character cut as the modifiers, but the chips are cyan with black
     * text.
     */
    private void AddOptions(FreezeSalesOrderLine item, LinearLayout descriptionLayout) {
        if ((item.Options != null) && (item.Options.length > 0)) {
            FlowLayout flModifiers = new FlowLayout(_context);
            FlowLayout.LayoutParams layoutParams2 = new FlowLayout.LayoutParams(3, 3);

            flModifiers.setBackgroundResource(Parameters.ThemeDarkColor);

            for (int i = 0; i < item.Options.length; i++) {
                TextView txtModifier = new TextView(_context);
                String desc = item.Options[i].Description;

                if ((desc != null) && (desc.length() > 3)) {
                    txtModifier.setText(desc.substring(0, 3));
                } else {
                    txtModifier.setText(String.valueOf(item.Options[i].Description));
                }
                txtModifier.setBackgroundColor(Color.CYAN);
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
     * Sums the Price of every option. A null or empty array gives 0, so a line without options is
     * priced as Price * Quantity.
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
