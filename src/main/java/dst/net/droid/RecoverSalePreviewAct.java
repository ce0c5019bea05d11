/*
 * Shows an order's lines, fetched from the server, and lets the user accept or cancel. onCreate
 * reads the order number and type from the intent, themes the views and wires both buttons, then
 * calls GetPreFreezeOrder synchronously. The returned lines are summed into the amount label and
 * handed to RecoverSalePreviewAdapter for the list. The caller learns the outcome only through the
 * activity result: RESULT_OK on accept, RESULT_CANCELED on cancel, and RESULT_FIRST_USER when the
 * fetch throws.
 */
package dst.net.droid;

import android.app.Activity;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import dst.net.jsonObj.FreezeSalesOrderLine;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class RecoverSalePreviewAct extends Activity {
    /**
     * Shared by both button handlers, so only the first tap on either one sets a result and
     * finishes.
     */
    private boolean _pressed = false;
    private RecoverSalePreviewAdapter _lstAdapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.recoverorderpreview);
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        Bundle extras = getIntent().getExtras();
        // An intent with no "ordernumber" falls back to 1 and one with no "orderType" falls back
        // to 0. The number is sent to the server as tableNumber.
        int mesa = extras.getInt("ordernumber", 1);
        int orderType = extras.getInt("orderType", 0);
        Button btnCancel = findViewById(R.id.btroPrvCancel);
        Button btnAccept = findViewById(R.id.btroPrvAccept);
        TextView txtAmount = findViewById(R.id.roTxtPaidAmount);

        LinearLayout lnBack = findViewById(R.id.background);
        lnBack.setBackgroundResource(Parameters.ThemeGradient);
        btnAccept.setBackgroundResource(Parameters.ThemeButton);
        btnCancel.setBackgroundResource(Parameters.ThemeAltButton);
        btnAccept.setTextColor(getResources().getColor(Parameters.ThemeTextColor));
        btnCancel.setTextColor(getResources().getColor(Parameters.ThemeTextColor));
        TextView header = findViewById(R.id.header);
        TextView suTicket = findViewById(R.id.textVie);
        header.setTextColor(getResources().getColor(Parameters.ThemeTextColor));
        suTicket.setTextColor(getResources().getColor(Parameters.ThemeTextColor));
        txtAmount.setTextColor(getResources().getColor(Parameters.ThemeTextColor));

        btnAccept.setOnClickListener((view) -> {
            if (_pressed) return;
            _pressed = true;
            setResult(RESULT_OK);
            finish();
        });

        btnCancel.setOnClickListener((view) -> {
            if (_pressed) return;
            _pressed = true;
            setResult(RESULT_CANCELED);
            finish();
        });


        //Obtinne datele
        ArrayList<FreezeSalesOrderLine> aLines;
        // A null list means the fetch failed and finish() has already been called. A null list
        // also comes back when Gson gets an empty body. Either way, the amount and the list are
        // left unset.
        aLines = (ArrayList<FreezeSalesOrderLine>) GetPreFreezeOrder(mesa, orderType);
        if (aLines == null)
            return;

        // The label shows the sum of GetTotalLine over all lines. For example, lines totalling
        // 3.00 and 4.50 show 7.50 in MoneyFormat.
        double ammount = 0;
        for (int i = 0; i < aLines.size(); i++) {
            FreezeSalesOrderLine l = aLines.get(i);
            ammount += l.GetTotalLine();
        }
        txtAmount.setText(Parameters.MoneyFormat.format(ammount));

        ListView lst = findViewById(R.id.lstroPrvList);
        _lstAdapter = new RecoverSalePreviewAdapter(this, 0, aLines);
        lst.setAdapter(_lstAdapter);

        // Tapping a row only moves the highlight. The buttons do not read the selection.
        lst.setOnItemClickListener((parent, view, position, id) -> {
            _lstAdapter.setSelectedPosition(position);
        });

    }

    /**
     * Sends deviceid, tableNumber and orderType as query parameters to GetPreFreezeOrder/ and
     * parses the JSON array into order lines. Any exception is logged with its message, sets
     * RESULT_FIRST_USER, finishes the activity and returns null.
     */
    private List<FreezeSalesOrderLine> GetPreFreezeOrder(int tableNumber, int orderType) {
        OkHttpStuff wcf = new OkHttpStuff(Parameters.WcfUrl);
        Map<String, String> params = new HashMap<>();
        params.put("deviceid", AndroidOperations.DeviceID);
        params.put("tableNumber", String.valueOf(tableNumber));
        params.put("orderType", String.valueOf(orderType));

        try {
            String json = wcf.syncGet("GetPreFreezeOrder/", params);
            // The anonymous TypeToken subclass keeps the generic element type, so Gson builds
            // FreezeSalesOrderLine objects instead of untyped maps.
            Type listType = new TypeToken<List<FreezeSalesOrderLine>>() {}.getType();
            return new Gson().fromJson(json, listType);
        } catch (Exception e) {
            AndroidOperations.AppendLog("GetPreFreezeOrder:" + e.getMessage());
            setResult(RESULT_FIRST_USER);
            finish();
            return null;
        }
    }

}
