/*
 * Binds order lines to register-style rows for the preview screen. Each row shows the quantity,
 * the description, and the line price, or the invite label. After the description come small chips
 * for weight, modifiers and options, each cut to three characters. Any click on a row part calls
 * setSelectedPosition, which stores the index and redraws the list, so getView paints that row
 * white and the rest black. The same list object passed in backs both this class and ArrayAdapter.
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

public class RecoverSalePreviewAdapter extends ArrayAdapter<FreezeSalesOrderLine> {
    private final Context _context;

    protected long lastTouchTime;
    /**
     * -1 means no row is selected, so no position matches in getView until something is clicked.
     */
    private int _selectedPos = -1;

    /**
     * This is the same list reference given to the ArrayAdapter constructor. getItem, getCount and
     * getItemId read it directly.
     */
    private final ArrayList<FreezeSalesOrderLine> items;

    public int getPosition() {
        return _selectedPos;
    }

    public int getSize() {
        return items.size();
    }

    /**
     * position must be a valid index, because items.get throws otherwise. notifyDataSetChanged
     * makes every visible row rebind, so the highlight moves at once.
     */
    public void setSelectedPosition(int position) {
        _selectedPos = position;
        FreezeSalesOrderLine l = items.get(position);
        notifyDataSetChanged();
    }

    public RecoverSalePreviewAdapter(Context context, int textViewResourceId, ArrayList<FreezeSalesOrderLine> objects) {
        super(context, textViewResourceId, objects);
        this._context = context;
        items = objects;
        lastTouchTime = 0;
    }

    @Override
    public FreezeSalesOrderLine getItem(int i) {
        return items.get(i);
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public long getItemId(int position) {
        // Row ids come from the line's IdLine, not from the list position.
        return items.get(position).IdLine;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        View rowView;
        final FreezeSalesOrderLine oLine = getItem(position);
        rowView = convertView;
        // A recycled row is reused as is. Only a new row is inflated, using the diner layout when
        // ECDinnerPassActive is set.
        if (convertView == null) {
            LayoutInflater inflater;
            inflater = (LayoutInflater) _context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            if (!Parameters.ECDinnerPassActive)
                rowView = inflater.inflate(R.layout.registeritem, null);
            else
                rowView = inflater.inflate(R.layout.registeritemdiner, null);
        }
        if (oLine != null) {
            // The description TextView is taken as child 0 of this container. Anything after it is
            // a chip added by an earlier bind.
            LinearLayout linearLayout = rowView.findViewById(R.id.reglinDescription);

            TextView priceLine = rowView.findViewById(R.id.regTxtPriceLine);
            TextView description = (TextView) linearLayout.getChildAt(0);
            TextView amount = rowView.findViewById(R.id.regTxtAmount);

            linearLayout.setBackgroundResource(Parameters.ThemeDarkColor);
            priceLine.setBackgroundResource(Parameters.ThemeColor);
            description.setBackgroundResource(Parameters.ThemeDarkColor);
            amount.setBackgroundResource(Parameters.ThemeDarkColor);

            // The amount, the description, the container and the price all route clicks to
            // setSelectedPosition. The long clicks also consume the event by returning true.
            amount.setOnClickListener(v -> setSelectedPosition(position));//Selecciono la posicion me clickiaron

            linearLayout.setOnLongClickListener((v) -> {
                setSelectedPosition(position);//Selecciono la posicion me clickiaron
                notifyDataSetChanged();
                return true;
            });

            description.setOnLongClickListener(v -> {
                setSelectedPosition(position);//Selecciono la posicion me clickiaron
                notifyDataSetChanged();

                return true;
            });


            linearLayout.setOnClickListener(v -> {

                setSelectedPosition(position);//Selecciono la posicion me clickiaron
                notifyDataSetChanged();
            });

            description.setOnClickListener(v -> {

                setSelectedPosition(position);//Selecciono la posicion me clickiaron
                notifyDataSetChanged();
            });

            // A recycled row still holds the chips of the line it showed before. Removing
            // everything after the description stops chips from stacking up across binds.
            if (linearLayout.getChildCount() > 1)
                linearLayout.removeViews(1, linearLayout.getChildCount() - 1);

            priceLine.setOnClickListener(v -> {
                setSelectedPosition(position);//Selecciono la posicion me clickiaron
                notifyDataSetChanged();
            });

            // Menu parts and lines with PromoHeader of 0 or more get cyan text. All other lines
            // get white text.
            if (oLine.MenuPart || oLine.PromoHeader > -1)
                description.setTextColor(Color.CYAN);
            else
                description.setTextColor(Color.WHITE);

            //Agregamos al lado los modificadores y opciones seleccionaos para el articulo
            AddWeight(oLine, linearLayout); //agregamos el peso si lo tiene el articulo
            // The add calls run in a fixed order, so chips always appear as weight, then
            // modifiers, then options after the description.
            AddModifiers(oLine, linearLayout);
            AddOptions(oLine, linearLayout);

            amount.setText(Parameters.QuantityFormat.format(oLine.Quantity));
            description.setText(oLine.Description);

            if (!oLine.Invited) {
                double optionsTotal = getOptionsTotal(oLine.Options);
                // Option prices are added per unit before multiplying by quantity. For example,
                // Price 2.50 with options 0.50 and 0.25 and Quantity 2 gives (2.50 + 0.75) * 2 =
                // 6.50. Invited lines show a label instead of an amount.
                priceLine.setText(Parameters.MoneyFormatNoSymbol.format((oLine.Price + optionsTotal) * oLine.Quantity));
            } else
                priceLine.setText(R.string.ShowRegisterInviteLine);

            if (Parameters.ECDinnerPassActive) {
                TextView diner = rowView.findViewById(R.id.regTxtDiner);
                // CourseNumber is 1-based. Course 1 reads ECDinnerPassNames[0], so a CourseNumber
                // of 0 or one above the array length throws.
                diner.setText(Parameters.ECDinnerPassNames[oLine.CourseNumber - 1]);
                diner.setOnClickListener(v -> setSelectedPosition(position));
            }

            // The selected row gets a white background and all others black. This is repainted on
            // every bind, so recycled rows do not keep an old highlight.
            if (_selectedPos == position)
                rowView.setBackgroundColor(Color.WHITE);
            else
                rowView.setBackgroundColor(Color.BLACK);

            rowView.requestLayout();
        }
        return rowView;
    }

    /**
     * Adds one cyan chip with the weight and the WeightGrs string appended directly, with no
     * space, and only when Weight is positive.
     */
    private void AddWeight(FreezeSalesOrderLine oLine, LinearLayout linearLayout) {
        if (oLine.Weight > 0) {
            FlowLayout flPeso = new FlowLayout(_context);
            FlowLayout.LayoutParams lpPeso = new FlowLayout.LayoutParams(3, 3);
            TextView txtPeso = new TextView(_context);
            txtPeso.setText(oLine.Weight + _context.getString(R.string.WeightGrs));
            txtPeso.setBackgroundColor(Color.CYAN);
            txtPeso.setTextColor(Color.BLACK);
            LinearLayout.LayoutParams paramsPeso = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            paramsPeso.setMargins(4, 0, 0, 0);
            txtPeso.setLayoutParams(paramsPeso);
            txtPeso.setPadding(2, 2, 2, 2);
            flPeso.addView(txtPeso, lpPeso);

            if (flPeso.getChildCount() > 0)
                linearLayout.addView(flPeso);
        }
    }


    private void AddModifiers(FreezeSalesOrderLine oLine, LinearLayout linearLayout) {
        if (oLine.Modifiers != null && oLine.Modifiers.length > 0) {
            FlowLayout fl = new FlowLayout(_context);
            FlowLayout.LayoutParams lp = new FlowLayout.LayoutParams(3, 3);

            for (int i = 0; i < oLine.Modifiers.length; i++) {
                TextView tv = new TextView(_context);
                String sDes = oLine.Modifiers[i].Description;
                // Descriptions longer than three characters are cut, so "Chocolate" shows "Cho". A
                // null description shows the text "null" through String.valueOf.
                if (sDes != null && sDes.length() > 3)
                    tv.setText(sDes.substring(0, 3));
                else
                    tv.setText(String.valueOf(sDes));

                tv.setBackgroundColor(Color.RED);
                LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                params.setMargins(4, 0, 0, 0);
                tv.setLayoutParams(params);
                tv.setPadding(2, 2, 2, 2);
                fl.addView(tv, lp);
            }

            if (fl.getChildCount() > 0)
                linearLayout.addView(fl);
        }
    }

    private void AddOptions(FreezeSalesOrderLine oLine, LinearLayout linearLayout) {
        if (oLine.Options != null && oLine.Options.length > 0) {
            FlowLayout fl = new FlowLayout(_context);
            FlowLayout.LayoutParams lp = new FlowLayout.LayoutParams(3, 3);

            // Same as modifiers, but the chips are cyan with black text.
            for (int i = 0; i < oLine.Options.length; i++) {
                TextView tv = new TextView(_context);

                String sDes = oLine.Options[i].Description;
                if (sDes != null && sDes.length() > 3)
                    tv.setText(sDes.substring(0, 3));
                else
                    tv.setText(String.valueOf(oLine.Options[i].Description));

                tv.setBackgroundColor(Color.CYAN);
                tv.setTextColor(Color.BLACK);
                LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                params.setMargins(4, 0, 0, 0);
                tv.setLayoutParams(params);
                tv.setPadding(2, 2, 2, 2);

                fl.addView(tv, lp);
            }

            if (fl.getChildCount() > 0)
                linearLayout.addView(fl);
        }
    }

    private double getOptionsTotal(FreezeSalesOrderLineOption[] options) {
        double dVal = 0;
        // A null array gives 0, and so does an empty one. Otherwise it returns the plain sum of
        // each option's Price.
        if (options != null)
            for (FreezeSalesOrderLineOption option : options) dVal += option.Price;
        return dVal;
    }
}
