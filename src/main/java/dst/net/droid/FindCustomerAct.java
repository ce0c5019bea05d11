/*
 * Lets the user search the usual-customer list fetched from the server and start a sale for the
 * chosen customer. onCreate themes the screen, wires the buttons and a text watcher, then calls
 * LoadAllCustomers, whose callback fills _lstCustomers and reruns the filter with whatever has
 * been typed. Each edit builds a fresh CustomerAdapter over the matches and preselects the first
 * one. Accept reads the adapter's selected position, stores that customer in the AndroidOperations
 * globals and asks the server to select it for sale; on success ShowRegisterAct opens, and its
 * result decides how this activity closes.
 */
package dst.net.droid;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import dst.net.jsonObj.Customer;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class FindCustomerAct extends Activity {

    /**
     * Last customer accepted; it is also copied into AndroidOperations.CurrentCustomer.
     */
    private Customer _customer;
    private ListView _lvCustomers;
    private AndroidOperations _andOP;
    /**
     * Empty until the server reply arrives, so any filtering before then shows no rows; the
     * callback replaces the whole list.
     */
    private List<Customer> _lstCustomers = new ArrayList<>();
    /**
     * Replaced on every filter pass and null before the first one, which is why Accept checks it.
     */
    private CustomerAdapter _customerAdapter;

    @Override
    public void onCreate(Bundle icicle) {
        super.onCreate(icicle);

        _andOP = new AndroidOperations(this);
        setContentView(R.layout.findcustomer);
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

        final Button btnBack = findViewById(R.id.btnBack);
        final Button btnAccept = findViewById(R.id.btnAccept);
        _lvCustomers = findViewById(R.id.lstCustomers);
        EditText findEdit = findViewById(R.id.textFindCustomer);

        TextView header = findViewById(R.id.header);
        LinearLayout linearLayout = findViewById(R.id.background);
        linearLayout.setBackgroundResource(Parameters.ThemeGradient);
        btnAccept.setBackgroundResource(Parameters.ThemeButton);
        btnBack.setBackgroundResource(Parameters.ThemeAltButton);
        btnAccept.setTextColor(getResources().getColor(Parameters.ThemeTextColor));
        btnBack.setTextColor(getResources().getColor(Parameters.ThemeTextColor));
        header.setTextColor(getResources().getColor(Parameters.ThemeTextColor));

        btnAccept.setOnClickListener((view) -> {

            // The adapter's selected position must resolve to a list item; when it does not, for
            // example when nothing matched the filter, a message is shown and no request is made.
            if(_customerAdapter != null && _lvCustomers.getItemAtPosition(_customerAdapter.getPosition()) != null) {

                _customer = (Customer)_lvCustomers.getItemAtPosition(_customerAdapter.getPosition());
                // A customer sale clears the table and sub-order selection. These globals are set
                // before the server confirms the sale.
                AndroidOperations.CurrentTable = 0;
                AndroidOperations.CurrentTableSubOrder = 0;
                AndroidOperations.CurrentCustomer = _customer;
                // Both values go out as text because they become request parameters.
                GoToCustomerNumber(String.valueOf(_customer.Number),
                                   String.valueOf(_customer.Establishment));
            }
            else
                _andOP.ShowMessage(getString(R.string.Customers), getString(R.string.SelectCustomerInvalid));
        });
        btnBack.setOnClickListener((view) -> {
            // Back reports RESULT_CANCELED to the caller.
            FindCustomerAct.this.setResult(RESULT_CANCELED);
            FindCustomerAct.this.finish();
        });

        // Filtering is done locally after each edit; only afterTextChanged does any work.
        findEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void afterTextChanged(Editable s) {
                LoadFilteredCustomers(s.toString());
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }
        });

        // The fetch is asynchronous, so the list stays empty until its callback replaces
        // _lstCustomers.
        LoadAllCustomers();
    }

    private void LoadAllCustomers() {

        OkHttpStuff.CallbackResult callbackGetList =  new OkHttpStuff.CallbackResult() {

            @Override
            public void CallbackOk(String response, Object context) {
                // TypeToken keeps the generic List<Customer> type so Gson builds Customer objects
                // instead of generic maps.
                Type listType = new TypeToken<List<Customer>>(){}.getType();
                _lstCustomers = new Gson().fromJson(response, listType);
                // What was typed before the list came is looked up now.
                runOnUiThread(() -> LoadFilteredCustomers(((EditText) findViewById(R.id.textFindCustomer)).getText().toString()));
            }

            @Override
            public void CallbackFailure() {
                // A failed fetch closes the screen with RESULT_CANCELED rather than leaving an
                // empty search open.
                AndroidOperations.AppendLog("FindCustomerAct - (GetUsualCustomersList) DISCONNECT");
                FindCustomerAct.this.setResult(RESULT_CANCELED);
                FindCustomerAct.this.finish();
            }
        };

        WcfOperations wcf = new WcfOperations();
        wcf.GetUsualCustomersList(callbackGetList, this);
    }

    /**
     * Matches the filter as a case-insensitive substring of Description, FiscalNumber or IDNumber;
     * for example "ana" matches the description "Mariana". An empty filter yields no rows, so the
     * list stays blank until something is typed. Each call replaces the adapter, which drops any
     * earlier selection.
     */
    private void LoadFilteredCustomers(final String filter) {

        ArrayList<Customer> lstFilter = new ArrayList<>();
        // Upper-casing both sides gives the case-insensitive match, using the default locale.
        String currentFilterUpper = filter.toUpperCase();
        for (int i = 0; i < _lstCustomers.size(); i++)
            if((_lstCustomers.get(i).Description.toUpperCase().contains(currentFilterUpper) || _lstCustomers.get(i).FiscalNumber.toUpperCase().contains(currentFilterUpper) || _lstCustomers.get(i).IDNumber.toUpperCase().contains(currentFilterUpper)) && !currentFilterUpper.isEmpty())
                lstFilter.add(_lstCustomers.get(i));

        _customerAdapter = new CustomerAdapter(this, lstFilter);
        _lvCustomers.setAdapter(_customerAdapter);

        // When anything matched, the first row is selected so Accept works without tapping a row.
        if(_customerAdapter.getCount() > 0) {
            int index = 0;
            _customerAdapter.setSelectedPosition(index);
            _lvCustomers.setSelection(index);
            _lvCustomers.buildDrawingCache();
        }
    }

    /**
     * Sends deviceid, number and establishment to SelectCustomerToSale/ through asyncGet. A null
     * reply or a failed serial check closes this screen with RESULT_FIRST_USER, a network failure
     * closes it with RESULT_CANCELED, and a valid customer opens ShowRegisterAct with request code
     * 1. An empty number string shows a message instead of calling the server.
     */
    private void GoToCustomerNumber(String number, String establishment) {

        if(!number.isEmpty()) {

            OkHttpStuff okHttpActivateSale = new OkHttpStuff(Parameters.WcfUrl);
            Map<String, String> postParams = new HashMap<>();
            postParams.put("deviceid", AndroidOperations.DeviceID);
            postParams.put("number", number);
            postParams.put("establishment", establishment);
            okHttpActivateSale.asyncGet("SelectCustomerToSale/", postParams, new OkHttpStuff.CallbackResult() {

                @Override
                public void CallbackOk(String sReturn, Object context) {

                    if (sReturn != null) {

                        Customer wcfCustomer = new Gson().fromJson(sReturn, Customer.class);

                        if (wcfCustomer.SerialIdOk) {

                            // A returned Number of zero or less leaves the screen open with no
                            // message.
                            if (wcfCustomer.Number > 0) {

                                Intent fReg = new Intent(FindCustomerAct.this, ShowRegisterAct.class);
                                fReg.putExtra("newsale", wcfCustomer.NewSale);
                                FindCustomerAct.this.startActivityForResult(fReg, 1);
                            }
                        } else {

                            // The serial failure is also recorded globally in Parameters.SerialOk
                            // before the screen closes.
                            Parameters.SerialOk = false;
                            FindCustomerAct.this.setResult(RESULT_FIRST_USER);
                            FindCustomerAct.this.finish();
                        }
                    } else {

                        FindCustomerAct.this.setResult(RESULT_FIRST_USER);
                        FindCustomerAct.this.finish();
                    }
                }

                @Override
                public void CallbackFailure() {

                    AndroidOperations.AppendLog("FindCustomerAct - (GoToCustomerNumber) DISCONNECT");
                    FindCustomerAct.this.setResult(RESULT_CANCELED);
                    FindCustomerAct.this.finish();
                }
            },this);
        } else
            _andOP.ShowMessage(getString(R.string.SelectCustomer), getString(R.string.SelectCustomerInvalid));
    }

    /**
     * Any RESULT_FIRST_USER is passed on to this activity's caller. RESULT_OK and RESULT_CANCELED
     * from ShowRegisterAct (request code 1) just close this screen without setting a result, so
     * the caller gets whatever was last set, which is RESULT_CANCELED by default.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {

        if (resultCode == RESULT_FIRST_USER) {
            FindCustomerAct.this.setResult(RESULT_FIRST_USER);
            FindCustomerAct.this.finish();
        }

        if (requestCode == 1) {

            if (resultCode == RESULT_OK)
                FindCustomerAct.this.finish();

            if (resultCode == RESULT_CANCELED)
                FindCustomerAct.this.finish();

            if (resultCode == RESULT_FIRST_USER) {
                FindCustomerAct.this.setResult(RESULT_FIRST_USER);
                FindCustomerAct.this.finish();
            }
        }
    }
}
