/*
 * Lets the user pick which sub-order of the current table to work on, or ask for a new one, and
 * hands the choice back through the activity result. On creation it fetches the sub-orders for
 * this device with a blocking GET. Each one becomes a radio button whose tag carries its number
 * and manual tariff, and the highest number is kept in _maxSubOrder. OK parses the checked
 * button's tag, New returns _maxSubOrder + 1 after a permission check, and Back cancels. OK and
 * New each do their work on a worker thread, guarded by the _pressed flag.
 */
package dst.net.droid;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.StrictMode;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import dst.net.jsonObj.FreezeSalesOrderLine;
import dst.net.jsonObj.TableSubOrder;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class RequestSubOrderAct extends Activity {

    ArrayList<FreezeSalesOrderLine> items = new ArrayList<>();

    private boolean _transferMode;
    /**
     * Highest SubOrderNumber seen while building the buttons; it stays 0 when the server returns
     * no sub-orders, so a new one is then numbered 1.
     */
    private int _maxSubOrder;

    private Handler _handler;
    /**
     * Set when New or OK is tapped and cleared when that work ends or the permission is refused,
     * so repeated taps start only one worker.
     */
    private boolean _pressed;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Permitting everything on the UI thread lets MakeRadioButtons below make its synchronous
        // network call from onCreate.
        StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();

        StrictMode.setThreadPolicy(policy);

        _pressed = false;

        // Its handleMessage is called directly from the worker threads rather than posted, and it
        // only clears _pressed.
        _handler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                _pressed = false;
            }
        };

        setContentView(R.layout.requestsuborder);
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

        Button btnNew = findViewById(R.id.subrdNew);
        Button btnOk = findViewById(R.id.subrdOK);
        Button btnBack = findViewById(R.id.subrBack);

        LinearLayout background = findViewById(R.id.background);
        background.setBackgroundResource(Parameters.ThemeGradient);

        btnNew.setBackgroundResource(Parameters.ThemeButton);
        btnOk.setBackgroundResource(Parameters.ThemeButton);
        btnBack.setBackgroundResource(Parameters.ThemeAltButton);

        btnNew.setTextColor(getResources().getColor(Parameters.ThemeTextColor));
        btnOk.setTextColor(getResources().getColor(Parameters.ThemeTextColor));
        btnBack.setTextColor(getResources().getColor(Parameters.ThemeTextColor));

        TextView header = findViewById(R.id.header);
        header.setTextColor(getResources().getColor(Parameters.ThemeTextColor));

        items = AndroidOperations.itemsSelected;

        Bundle extras = getIntent().getExtras();
        // In transfer mode the New button is hidden and Back leaves CurrentTableSubOrder
        // unchanged.
        _transferMode = extras.getBoolean("transfermode", false);

        MakeRadioButtons();

        if(_transferMode)
            btnNew.setVisibility(View.INVISIBLE);

        btnBack.setOnClickListener(v -> {
            // Outside transfer mode, leaving clears the current sub-order selection to -1 before
            // returning RESULT_CANCELED.
            if(!_transferMode)
                AndroidOperations.CurrentTableSubOrder = -1;

            setResult(RESULT_CANCELED);
            finish();
        });

        btnNew.setOnClickListener(v -> {
            if(_pressed)
                return;

            _pressed = true;

            // Creating a sub-order needs the CREATE_SUBORDER permission; on refusal only the tap
            // guard is released, so the screen stays open.
            AndroidOperations.CheckPermission(RequestSubOrderAct.this, new AndroidOperations.PermissionResult() {
                @Override
                public void Ok() {
                    new Thread(() -> {
                        MakeNewSubOrder();
                        _handler.handleMessage(null);
                    }).start();
                }

                @Override
                public void NotOk() {
                    _pressed = false;
                }
            }, TypePermissions.CREATE_SUBORDER);
        });

        btnOk.setOnClickListener(v -> {
            if(_pressed)
                return;

            _pressed = true;

            // SelectSubOrder reads the radio group from this worker thread and then finishes the
            // activity with the chosen values.
            new Thread(() -> {
                SelectSubOrder();
                _handler.handleMessage(null);
            }).start();
        });
    }

    private void MakeRadioButtons() {
        OkHttpStuff tmpRest = new OkHttpStuff(Parameters.WcfUrl);
        Map<String, String> params = new HashMap<>();

        params.put("deviceid", AndroidOperations.DeviceID);

        try {
            // Any exception from the request or the JSON parse goes to the outer catch, which logs
            // it and closes the screen with RESULT_FIRST_USER.
            String jsonResult = tmpRest.syncGet("SelectSubOrderSale/", params);
            Type listType = new TypeToken<List<TableSubOrder>>() {}.getType();
            Gson gson = new Gson();
            List<TableSubOrder> tsubOrd = gson.fromJson(jsonResult, listType);

            // Gson gives null for an empty response. For it, as for an empty list, a single default
            // sub-order numbered 0 is shown.
            if(tsubOrd == null || tsubOrd.isEmpty()) {
                TableSubOrder subOrder = new TableSubOrder();
                subOrder.SerialIdOk = true;
                subOrder.SubOrderNumber = 0;
                subOrder.ManualTariff = 0;
                // _maxSubOrder is still 0 here, so the label reads "Cuenta 1" while the button's
                // tag stays "0|0".
                subOrder.Description = "Cuenta " + String.valueOf(_maxSubOrder + 1);

                List<TableSubOrder> lsubOrder = new ArrayList<>();
                lsubOrder.add(subOrder);

                Iterator<TableSubOrder> itsubOrder = lsubOrder.iterator();
                RadioGroup subOrdRadGrp = findViewById(R.id.SubOrdRadGrp);
                subOrdRadGrp.setHorizontalGravity(Gravity.CENTER_HORIZONTAL);

                boolean first = true;

                while (itsubOrder.hasNext()) {
                    TableSubOrder row = itsubOrder.next();

                    // A row whose SerialIdOk is false ends the activity with RESULT_FIRST_USER
                    // instead of a selection.
                    if(!row.SerialIdOk) {
                        setResult(RESULT_FIRST_USER);
                        finish();
                    }

                    try {
                        RadioButton rdbtn = new RadioButton(this);
                        rdbtn.setText(row.Description);
                        rdbtn.setTextColor(getResources().getColor(Parameters.ThemeTextColor));
                        // The tag packs the values as "number|tariff", e.g. sub-order 2 with
                        // tariff 3 becomes "2|3"; SelectSubOrder splits it back.
                        rdbtn.setTag(String.valueOf(row.SubOrderNumber) + '|' + String.valueOf(row.ManualTariff));
                        subOrdRadGrp.addView(rdbtn);

                        // The first button is pre-checked, so OK finds a checked button without
                        // any user input.
                        if (first) {
                            rdbtn.setChecked(true);
                            first = false;
                        }

                    } catch (Exception e) {
                        AndroidOperations andOP = new AndroidOperations(this);
                        andOP.ShowMessage("ERROR", e.getMessage());
                    }
                }
            }
            else {
                Iterator<TableSubOrder> itsubOrder = tsubOrd.iterator();
                RadioGroup subOrdRadGrp = findViewById(R.id.SubOrdRadGrp);
                subOrdRadGrp.setHorizontalGravity(Gravity.START);

                boolean first = true;

                while (itsubOrder.hasNext()) {
                    TableSubOrder row = itsubOrder.next();

                    if (!row.SerialIdOk) {
                        setResult(RESULT_FIRST_USER);
                        finish();
                    }

                    try {
                        RadioButton rdbtn = new RadioButton(this);
                        rdbtn.setText(row.Description);
                        rdbtn.setTextColor(getResources().getColor(Parameters.ThemeTextColor));
                        rdbtn.setTag(String.valueOf(row.SubOrderNumber) + '|' + String.valueOf(row.ManualTariff));
                        subOrdRadGrp.addView(rdbtn);

                        if (first) {
                            rdbtn.setChecked(true);
                            first = false;
                        }

                        // Tracks the maximum: rows 1, 2 and 4 leave _maxSubOrder at 4, so
                        // MakeNewSubOrder proposes 5.
                        if (_maxSubOrder < row.SubOrderNumber)
                            _maxSubOrder = row.SubOrderNumber;

                    } catch (Exception e) {
                        AndroidOperations andOP = new AndroidOperations(this);
                        andOP.ShowMessage("ERROR", e.getMessage());
                    }
                }
            }
        } catch (Exception e) {
            AndroidOperations.AppendLog("RSO_MakeRadioButtons:" + e.getMessage());
            setResult(RESULT_FIRST_USER);
            finish();
        }
    }

    /**
     * Returns RESULT_OK with newsuborder = 1, the next number (_maxSubOrder + 1) and the table's
     * current tariff from AndroidOperations.CurrentTableTariff.
     */
    private void MakeNewSubOrder() {
        Bundle bundle = new Bundle();
        bundle.putInt("newsuborder", 1);
        bundle.putInt("nextsuborder", _maxSubOrder + 1);
        bundle.putInt("resultTariff", AndroidOperations.CurrentTableTariff);

        Intent mIntent = new Intent();
        mIntent.putExtras(bundle);
        setResult(RESULT_OK, mIntent);
        finish();
    }

    /**
     * Reads the checked radio button and splits its tag on the pipe, which is escaped because
     * split takes a regex. It returns the number and tariff with newsuborder = 0, e.g. tag "2|3"
     * yields resultSubOrder 2 and resultTariff 3.
     */
    private void SelectSubOrder() {
        RadioGroup subOrdRadGrp = findViewById(R.id.SubOrdRadGrp);
        RadioButton radioButton = findViewById(subOrdRadGrp.getCheckedRadioButtonId());

        String[] values = radioButton.getTag().toString().split("\\|");

        int resultSubOrder = Integer.parseInt(values[0]);
        int resultTariff = Integer.parseInt(values[1]);

        Bundle bundle = new Bundle();
        bundle.putInt("resultSubOrder", resultSubOrder);
        bundle.putInt("resultTariff", resultTariff);
        bundle.putInt("newsuborder", 0);

        Intent mIntent = new Intent();
        mIntent.putExtras(bundle);
        setResult(RESULT_OK, mIntent);
        finish();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Request code 1011 carries the permission answer: RESULT_OK calls Ok on the static
        // AndroidOperations.PermissionResultCallBack, and any other result code calls NotOk.
        if (requestCode == 1011) {
            if (resultCode == RESULT_OK)
                AndroidOperations.PermissionResultCallBack.Ok();
            else
                AndroidOperations.PermissionResultCallBack.NotOk();
        }
    }
}
