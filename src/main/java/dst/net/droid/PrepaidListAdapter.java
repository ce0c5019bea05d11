/*
 * Lists FreezeCustomerPrepaid entries in the registeritem row layout, showing each entry's payment
 * method, date and formatted amount. Tapping any of the three text views selects that row and
 * redraws the list. Row backgrounds mark the selected index, with a different colour pair when
 * Parameters.Theme is 5, which also turns the text black.
 */
package dst.net.droid;

import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import dst.net.jsonObj.FreezeCustomerPrepaid;

import java.util.ArrayList;

public class PrepaidListAdapter extends ArrayAdapter<FreezeCustomerPrepaid> 
{
    private final Context _context;
    /**
     * Selected row index; -1 means no row is selected, so every row gets the unselected
     * background.
     */
    private int _selectedPos = -1;
	
	public PrepaidListAdapter(Context context, int textViewResourceId, ArrayList<FreezeCustomerPrepaid> prepaidList)
    {
		// getView below inflates R.layout.registeritem itself and never calls super.getView.
		super(context, textViewResourceId, prepaidList);
		_context = context;
	}
	
	public int getPosition()
	{
		return _selectedPos;
	}

    public void setSelectedPosition(int position) {
        _selectedPos = position;
        notifyDataSetChanged();
    }
	
	@Override
	public View getView(final int position, View convertView, ViewGroup parent)
	{
		final FreezeCustomerPrepaid item = getItem(position);
		View view = convertView;
		
		if (view == null) 
		{
			LayoutInflater inflater;
			inflater = (LayoutInflater) _context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			// Inflated with a null parent, so layout parameters from the row's root element are
			// not applied.
			view = inflater.inflate(R.layout.registeritem, null);
		}

		if (item != null) 
		{
            LinearLayout lin = view.findViewById(R.id.reglinDescription);
    		TextView regTxtTotalLine = view.findViewById(R.id.regTxtPriceLine);
    		// The date view is the first child of reglinDescription. The view found by
    		// regTxtAmount shows the payment method, and regTxtPriceLine shows the amount.
    		TextView regTxtQtaLine = (TextView) lin.getChildAt(0);
    		TextView regTxtDescriptionLine = view.findViewById(R.id.regTxtAmount);

            regTxtTotalLine.setBackgroundResource(Parameters.ThemeColor);
            lin.setBackgroundResource(Parameters.ThemeDarkColor);
            regTxtQtaLine.setBackgroundResource(Parameters.ThemeDarkColor);
            regTxtDescriptionLine.setBackgroundResource(Parameters.ThemeDarkColor);

            // Theme 5 turns the text black for every row, to go with its black/gray row
            // backgrounds below.
            if (Parameters.Theme == 5 )
            {
                regTxtQtaLine.setTextColor(Color.BLACK);
                regTxtDescriptionLine.setTextColor(Color.BLACK);
                regTxtTotalLine.setTextColor(Color.BLACK);
            }

            
    		// Listeners are set again on each bind, so a recycled row selects the position it now
    		// shows.
    		regTxtDescriptionLine.setOnClickListener(new View.OnClickListener() {
    			 
	            @Override
	            public void onClick(View v) {
	                setSelectedPosition(position);
	                notifyDataSetChanged();
	            }
	        });
    		
    		regTxtQtaLine.setOnClickListener(new View.OnClickListener() {

	            @Override
	            public void onClick(View v) {
	            	setSelectedPosition(position);
	            	notifyDataSetChanged();
	            }
	        });
    		
    		regTxtTotalLine.setOnClickListener(new View.OnClickListener() {

	            @Override
	            public void onClick(View v) {
	            	setSelectedPosition(position);
	            	notifyDataSetChanged();
	            }
	        });
    		
    		regTxtDescriptionLine.setGravity(Gravity.START);
    		regTxtDescriptionLine.setText(item.PaymentMethod);
    		regTxtQtaLine.setText(item.PrepayDate);
    		regTxtTotalLine.setText(Parameters.MoneyFormatNoSymbol.format(item.Amount));

            // Other themes use white for the selected row and black for the rest; theme 5 uses
            // black and gray.
            if (Parameters.Theme != 5 ) {
                if (_selectedPos == position) {
                    // SELECTED BG
                    view.setBackgroundColor(Color.WHITE);
                } else {
                    // UNSELECTED BG
                    view.setBackgroundColor(Color.BLACK);
                }
            }
            else
            {
                if (_selectedPos == position) {
                    // SELECTED BG
                    view.setBackgroundColor(Color.BLACK);

                } else {
                    // UNSELECTED BG
                    view.setBackgroundColor(Color.GRAY);
                }
            }

			view.requestLayout();
		}

		return view;
	}

}
