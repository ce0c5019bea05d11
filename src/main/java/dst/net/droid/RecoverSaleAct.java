package dst.net.droid;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import dst.net.jsonObj.PreOrderInfo;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class RecoverSaleAct extends Activity
{
	private WcfOperations _wcf;
    private RecoverOrderListAdapter _lstAdapter;
    private int _selectedOrder = -1;
    private int _selectedOrderType = 0;
    /**
     * Blocks repeated Accept or Cancel taps. onActivityResult clears it, and so does Accept with no
     * order selected.
     */
    private boolean _pressed = false;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // Recover Order layout
        setContentView(R.layout.recoverorder);

        // Allow Portrait only
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

        // Setup service
        _wcf = new WcfOperations();

        // Find Buttons
        Button btAccept = findViewById(R.id.btroAccept);
        Button btCancel = findViewById(R.id.btroCancel);
        LinearLayout lin = findViewById(R.id.background);

        // Set theme colors (used here only once!)
        lin.setBackgroundResource(Parameters.ThemeGradient);
        btAccept.setBackgroundResource(Parameters.ThemeButton);
        btCancel.setBackgroundResource(Parameters.ThemeAltButton);
        btAccept.setTextColor(getResources().getColor(Parameters.ThemeTextColor));
        btCancel.setTextColor(getResources().getColor(Parameters.ThemeTextColor));
        ((TextView)findViewById(R.id.header)).setTextColor(getResources().getColor(Parameters.ThemeTextColor));

        // Accept button
        btAccept.setOnClickListener(v -> {

            // Prevent multiple calls
            if (_pressed) return; else _pressed = true;

            // Check for a selection
            if ((_lstAdapter.getSelectedOrder()) != null)
            {
                PreOrderInfo item = _lstAdapter.getSelectedOrder();

                Intent preview = new Intent(RecoverSaleAct.this, RecoverSalePreviewAct.class);
                // Stored in fields because onActivityResult needs them after the preview returns.
                _selectedOrderType = item.OrderType;
                _selectedOrder = item.TableId2;
                preview.putExtra("ordernumber", _selectedOrder);
                preview.putExtra("orderType", _selectedOrderType);
                // Request code 0 is the one onActivityResult checks for.
                startActivityForResult(preview, 0);
            }
            else _pressed = false;
        } );

        // Cancel button
        btCancel.setOnClickListener(v -> {

            // Prevent multiple calls
            if (_pressed) return; else _pressed = true;

            // Return to SaleAct
            setResult(Activity.RESULT_CANCELED);
            RecoverSaleAct.this.finish();
        } );

        // Setup the listView and it's adapter
        ArrayList<PreOrderInfo> items = GetPreOrders();
        ListView lst = findViewById(R.id.lstroList);
        lst.setAdapter(_lstAdapter = new RecoverOrderListAdapter(this, items));
        lst.setOnItemClickListener((parent, view, position, id) -> {
            _lstAdapter.setSelectedPosition(position);
        });
    }

    /**
     * On failure, logs the error, finishes with RESULT_FIRST_USER and returns an empty list so the
     * adapter can still be built.
     */
    private ArrayList<PreOrderInfo> GetPreOrders()
	{
		// Set and Get data
		try {
			return new ArrayList<>(_wcf.GetPreorderList());
		} catch (Exception e) {
			AndroidOperations.AppendLog("KM_GetPreorder:" + e.getMessage());
			setResult(Activity.RESULT_FIRST_USER); this.finish();
		} return new ArrayList<>();
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		// BackToMain thru 2DLevel ApplicationExit
		// This will bubble up the ApplicationExit to
		// this app and will be cancelled
		// because we don't want to back again to main!
		if (resultCode == Activity.RESULT_FIRST_USER)
		{
			// log
			AndroidOperations.AppendLog("BackToMain FROM:" + this);

			// Return to SaleAct
			setResult(Activity.RESULT_FIRST_USER);
			RecoverSaleAct.this.finish();
			return;
		}
        else
		if (requestCode == 0 && resultCode == Activity.RESULT_OK) AddPreOrderToLines(_selectedOrder, _selectedOrderType);
        // Also reached when the preview is cancelled, so another order can be chosen.
        _pressed = false;
	}

	/**
	 * Sends the device id, order number (TableId2) and order type, and waits for the reply on the
	 * calling thread. Success ends with RESULT_OK; any exception is logged and ends with
	 * RESULT_FIRST_USER.
	 */
	private void AddPreOrderToLines(int orderNumber, int orderType)
	{
        OkHttpStuff okhttp = new OkHttpStuff(Parameters.WcfUrl);
        Map<String, String> map = new HashMap<>();
        map.put("deviceid", AndroidOperations.DeviceID);
        map.put("tableNumber", String.valueOf(orderNumber));
        map.put("orderType", String.valueOf(orderType));

        // Start the waiting Sync!
        try {
            okhttp.syncGet("AddPreOrderToLines/",map);

            // Return to SaleAct
            setResult(Activity.RESULT_OK);
            RecoverSaleAct.this.finish();
        }
        catch (Exception e)
        {
            AndroidOperations.AppendLog("AddPreOrderToLines:" + e.getMessage());

            // Return to SaleAct
            setResult(Activity.RESULT_FIRST_USER);
            RecoverSaleAct.this.finish();
        }
	}
}
