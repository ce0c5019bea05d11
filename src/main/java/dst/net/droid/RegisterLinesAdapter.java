/*
 * Binds order lines to the rows of the register screen and drives that screen through its
 * ShowRegisterAct context. Every selection writes CurrentPosition and the current-line text back
 * into the activity. The amount, price, diner and long-click handlers call into it for editing,
 * pricing, course changes and context menus. Rows show the quantity, the description, the line
 * price or invite label, and chips for weight, litres, modifiers and options. Theme 5 switches to
 * light backgrounds with black text. The class also edits the shared list in bulk by menu number,
 * and the caller must refresh the view after those edits.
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

public class RegisterLinesAdapter extends ArrayAdapter<FreezeSalesOrderLine> {
    private final Context _context;

    protected long lastTouchTime;
    /**
     * -1 until the first click, so no row matches the highlight test in getView.
     */
    private int _selectedPos = -1;

    private final ArrayList<FreezeSalesOrderLine> items;

    public int getPosition() {
        return _selectedPos;
    }

    public int getSize() {
        return items.size();
    }

    public void setSelectedPosition(int position) {
        // The context must be a ShowRegisterAct, or the cast throws. The activity receives the
        // index and a label such as "2 Coffee": the formatted quantity, a space, then the
        // description.
        _selectedPos = position;
        ((ShowRegisterAct) _context).CurrentPosition = position;

        FreezeSalesOrderLine line = items.get(position);
        ((ShowRegisterAct) _context).SetCurrentLine(Parameters.QuantityFormat.format(line.Quantity) + " " + line.Description);

        notifyDataSetChanged();
    }

    /**
     * Drops every line whose Menu equals menu. It does not call notifyDataSetChanged, so the list
     * redraws only when something else triggers it.
     */
    public void RemoveMenu(int menu) {
        ArrayList<FreezeSalesOrderLine> aRemove = new ArrayList<>();

        for (int i = 0; i < items.size(); i++) {
            FreezeSalesOrderLine rLine = items.get(i);
            if (rLine.Menu == menu)
                aRemove.add(rLine);
        }

        // Matches are gathered first and removed in a second loop. Removing during the index scan
        // would shift later lines and skip the ones that follow a match.
        for (int i = 0; i < aRemove.size(); i++) {
            FreezeSalesOrderLine rLine = aRemove.get(i);
            items.remove(rLine);
        }
    }

    /**
     * The list is shared, not copied, with ArrayAdapter and with the caller. RemoveMenu and
     * ChangeInvitation change the caller's list too.
     */
    public RegisterLinesAdapter(Context context, int textViewResourceId, ArrayList<FreezeSalesOrderLine> objects) {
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
        return items.get(position).IdLine;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        View rowView;
        final FreezeSalesOrderLine oLine = getItem(position);
        rowView = convertView;
        // Only new rows are inflated. The diner variant is used when ECDinnerPassActive is set,
        // because it has the regTxtDiner view used further down.
        if (convertView == null) {
            LayoutInflater inflater;
            inflater = (LayoutInflater) _context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            if (!Parameters.ECDinnerPassActive)
                rowView = inflater.inflate(R.layout.registeritem, null);
            else
                rowView = inflater.inflate(R.layout.registeritemdiner, null);
        }
        if (oLine != null) {
            LinearLayout linearLayout = rowView.findViewById(R.id.reglinDescription);

            TextView priceLine = rowView.findViewById(R.id.regTxtPriceLine);
            TextView description = (TextView) linearLayout.getChildAt(0);
            TextView amount = rowView.findViewById(R.id.regTxtAmount);

            //Datos para mostrar el menu contestelt
            ((ShowRegisterAct) _context).registerForContextMenu(description);
            ((ShowRegisterAct) _context).registerForContextMenu(linearLayout);

            // The price cell always gets ThemeColor. Theme 5 gives the other cells ThemeColor too,
            // with black text. Every other theme uses ThemeDarkColor and keeps the layout's text
            // color.
            priceLine.setBackgroundResource(Parameters.ThemeColor);
            //Con el tema 5 se usa ThemeColor de fondo y letras negras
            if (Parameters.Theme != 5) {
                linearLayout.setBackgroundResource(Parameters.ThemeDarkColor);
                description.setBackgroundResource(Parameters.ThemeDarkColor);
                amount.setBackgroundResource(Parameters.ThemeDarkColor);
            } else {
                linearLayout.setBackgroundResource(Parameters.ThemeColor);
                description.setBackgroundResource(Parameters.ThemeColor);
                amount.setBackgroundResource(Parameters.ThemeColor);

                priceLine.setTextColor(Color.BLACK);
                description.setTextColor(Color.BLACK);
                amount.setTextColor(Color.BLACK);
            }

            // Tapping the quantity selects the row before EditAmount runs, so the activity's
            // CurrentPosition already points at this line.
            amount.setOnClickListener(v -> {
                setSelectedPosition(position);//Selecciono la posicion me clickiaron
                ((ShowRegisterAct) _context).EditAmount(oLine);
            });

            // The description and the container are registered for the activity's context menu
            // above. A long press selects the row, then opens that menu on the pressed view.
            linearLayout.setOnLongClickListener((v) -> {
                setSelectedPosition(position);//Selecciono la posicion me clickiaron
                notifyDataSetChanged();
                ((ShowRegisterAct) _context).OpenContextMenu(v);
                return true;
            });

            description.setOnLongClickListener(v -> {
                setSelectedPosition(position);//Selecciono la posicion me clickiaron
                notifyDataSetChanged();
                ((ShowRegisterAct) _context).OpenContextMenu(v);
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

            // Keeps child 0, the description, and drops chips left from the line this recycled row
            // showed before. Without this step, chips would pile up on each rebind.
            if (linearLayout.getChildCount() > 1)
                linearLayout.removeViews(1, linearLayout.getChildCount() - 1);

            // Selects first so that AskArticlePrice acts on the current line.
            priceLine.setOnClickListener(v -> {
                setSelectedPosition(position);//Selecciono la posicion me clickiaron
                notifyDataSetChanged();
                //Llamamos a la ventana para q s el precio del articulo
                ((ShowRegisterAct) _context).AskArticlePrice();
            });

            // This runs after the theme branch, so it replaces the description background set
            // there. Menu parts and lines with PromoHeader of 0 or more get ThemeColor, others
            // ThemeDarkColor, under any theme.
            if (oLine.MenuPart || oLine.PromoHeader > -1)
                description.setBackgroundColor(_context.getResources().getColor(Parameters.ThemeColor));
            else
                description.setBackgroundColor(_context.getResources().getColor(Parameters.ThemeDarkColor));

            //Agregamos al lado los modificadores y opciones seleccionaos para el articulo
            AddWeight(oLine, linearLayout); //agregamos el peso si lo tiene el articulo
            // The call order fixes the chip order: weight, litres, modifiers, then options.
            AddLitre(oLine, linearLayout);
            AddModifiers(oLine, linearLayout);
            AddOptions(oLine, linearLayout);


            amount.setText(Parameters.QuantityFormat.format(oLine.Quantity));
            description.setText(oLine.Description);

            if (!oLine.Invited) {
                double optionsTotal = getOptionsTotal(oLine.Options);
                // Option prices are added per unit before the quantity multiplies them. For
                // example, Price 3.00 with one option at 1.00 and Quantity 3 shows (3.00 + 1.00) *
                // 3 = 12.00.
                priceLine.setText(Parameters.MoneyFormatNoSymbol.format((oLine.Price + optionsTotal) * oLine.Quantity));
            } else
                priceLine.setText(R.string.ShowRegisterInviteLine);

            if (Parameters.ECDinnerPassActive) {
                TextView diner = rowView.findViewById(R.id.regTxtDiner);
                // CourseNumber is 1-based into ECDinnerPassNames: course 2 reads index 1. Values
                // outside 1 to the array length throw.
                diner.setText(Parameters.ECDinnerPassNames[oLine.CourseNumber - 1]);
                diner.setBackgroundResource(Parameters.ThemeDarkColor);
                if (Parameters.Theme == 5) diner.setTextColor(Color.BLACK);
                diner.setOnClickListener(v -> {
                    setSelectedPosition(position);
                    ((ShowRegisterAct) _context).ChangeCourse();
                });
            }
            // Under theme 5 the selected row is black and the others gray. Under every other theme
            // it is white and the others black.
            if (Parameters.Theme != 5) {
                if (_selectedPos == position)
                    rowView.setBackgroundColor(Color.WHITE);
                else
                    rowView.setBackgroundColor(Color.BLACK);
            } else {
                if (_selectedPos == position)
                    rowView.setBackgroundColor(Color.BLACK);
                else
                    rowView.setBackgroundColor(Color.GRAY);
            }
            rowView.requestLayout();
        }
        return rowView;
    }

    /**
     * Shows the weight, a space and the WeightGrs text in a gray chip, only for a positive Weight.
     */
    private void AddWeight(FreezeSalesOrderLine oLine, LinearLayout linearLayout) {
        if (oLine.Weight > 0) {
            FlowLayout flPeso = new FlowLayout(_context);
            FlowLayout.LayoutParams lpPeso = new FlowLayout.LayoutParams(3, 3);
            TextView txtPeso = new TextView(_context);
            txtPeso.setText(oLine.Weight + " " + _context.getString(R.string.WeightGrs));
            txtPeso.setBackgroundColor(Color.GRAY);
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

    /**
     * Like AddWeight, but for a positive Litre, with the LitreLts suffix.
     */
    private void AddLitre(FreezeSalesOrderLine oLine, LinearLayout linearLayout) {
        if (oLine.Litre > 0) {
            FlowLayout flLitres = new FlowLayout(_context);
            FlowLayout.LayoutParams lpLitres = new FlowLayout.LayoutParams(3, 3);
            TextView txtLitres = new TextView(_context);
            txtLitres.setText(oLine.Litre + " " + _context.getString(R.string.LitreLts));
            txtLitres.setBackgroundColor(Color.GRAY);
            txtLitres.setTextColor(Color.BLACK);
            LinearLayout.LayoutParams paramsLitres = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            paramsLitres.setMargins(4, 0, 0, 0);
            txtLitres.setLayoutParams(paramsLitres);
            txtLitres.setPadding(2, 2, 2, 2);
            flLitres.addView(txtLitres, lpLitres);

            if (flLitres.getChildCount() > 0)
                linearLayout.addView(flLitres);
        }
    }


    private void AddModifiers(FreezeSalesOrderLine oLine, LinearLayout linearLayout) {
        if (oLine.Modifiers != null && oLine.Modifiers.length > 0) {
            // ECShowLargeModifAndOptions widens each chip label from 3 to 9 characters.
            int len;//cuantos caracteres mostrar
            if (Parameters.ECShowLargeModifAndOptions)
                len = 9;
            else
                len = 3;

            FlowLayout fl = new FlowLayout(_context);
            FlowLayout.LayoutParams lp = new FlowLayout.LayoutParams(3, 3);
            fl.setBackgroundResource(Parameters.ThemeDarkColor);
            for (int i = 0; i < oLine.Modifiers.length; i++) {
                TextView tv = new TextView(_context);
                String sDes = oLine.Modifiers[i].Description;
                // The cut text is trimmed, so with len 9 "No onion sauce" becomes "No onion"
                // instead of keeping a trailing space. A null description shows "null".
                if (sDes != null && sDes.length() > len)
                    tv.setText(sDes.substring(0, len).trim());
                else
                    tv.setText(String.valueOf(sDes).trim());

                tv.setBackgroundColor(Color.RED);
                tv.setTextColor(Color.BLACK);

                LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                params.setMargins(4, 0, 0, 0);
                tv.setLayoutParams(params);
                tv.setPadding(2, 2, 2, 2);
                fl.addView(tv, lp);
            }

            if (fl.getChildCount() > 0) linearLayout.addView(fl);
        }
    }

    private void AddOptions(FreezeSalesOrderLine oLine, LinearLayout linearLayout) {
        if (oLine.Options != null && oLine.Options.length > 0) {
            FlowLayout fl = new FlowLayout(_context);
            //cuantos caracteres mostrar
            int len;
            if (Parameters.ECShowLargeModifAndOptions)
                len = 9;
            else
                len = 3;
            fl.setBackgroundResource(Parameters.ThemeDarkColor);

            FlowLayout.LayoutParams lp = new FlowLayout.LayoutParams(3, 3);
            for (int i = 0; i < oLine.Options.length; i++) {
                TextView tv = new TextView(_context);

                // Same length rule as modifiers, but the option chips are cyan instead of red.
                String sDes = oLine.Options[i].Description;
                if (sDes != null && sDes.length() > len)
                    tv.setText(sDes.substring(0, len).trim());
                else
                    tv.setText(String.valueOf(oLine.Options[i].Description).trim());

                tv.setBackgroundColor(Color.CYAN);
                tv.setTextColor(Color.BLACK);
                LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                params.setMargins(4, 0, 0, 0);
                tv.setLayoutParams(params);
                tv.setPadding(2, 2, 2, 2);
                fl.addView(tv, lp);
            }

            if (fl.getChildCount() > 0) linearLayout.addView(fl);
        }
    }

    /**
     * Returns 0 for a null array or an empty one. Otherwise it returns the sum of each option's
     * Price, counted once per unit of quantity by the caller.
     */
    private double getOptionsTotal(FreezeSalesOrderLineOption[] options) {
        double dVal = 0;
        if (options != null)
            for (FreezeSalesOrderLineOption option : options) dVal += option.Price;
        return dVal;
    }

    /**
     * Sets Invited on every line of the given menu. getView then shows the invite label in place
     * of their price once the list is redrawn, and this method does not redraw it.
     */
    public void ChangeInvitation(int menu, boolean invited) {
        for (int i = 0; i < items.size(); i++) {
            FreezeSalesOrderLine line = items.get(i);
            if (line.Menu == menu)
                line.Invited = invited;
        }
    }

    /**
     * Counts only lines that are not menu parts and have PrintedInKitchen set. For example, a menu
     * header already printed counts, while its printed menu parts do not.
     */
    public int getCountNoMenuPartsAndPrintedInKitchen() {
        int count = 0;
        for (int i = 0; i < items.size(); i++) {
            FreezeSalesOrderLine line = items.get(i);
            if (!line.MenuPart && line.PrintedInKitchen)//solo las lineas que no son parte de menu y ya fueron notificadas a cocina
                count++;
        }
        return count;
    }
}
