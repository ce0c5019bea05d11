/*
 * Asks for an amount and a payment method, and returns both as "amount" and "payMethod" with
 * RESULT_OK. On creation it requests the payment-method list through
 * WcfOperations.GetPaymentMethods. The callback decodes the JSON, filters the methods by
 * Parameters flags and fills the ListView, and tapping a row stores that method's code in
 * _selectedPayMethod. Accept is refused with a message until a method has been picked, and then
 * the amount is parsed and returned. A null response or a failed request finishes with
 * RESULT_BACK, so the caller goes back to the main screen.
 */
package dst.net.droid;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import dst.net.jsonObj.PaymentMethodLine;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Objects;

public class AskPricePayMethodAct extends Activity {
    // result code telling the caller to go back to the main screen
    private static final int RESULT_BACK = 1;
    private double _selectedAmount = 0;
    /**
     * An empty string means no row has been picked, and the accept listener compares against ""
     * rather than null.
     */
    private String _selectedPayMethod = "";
    private AndroidOperations _andOP;
    private boolean _pressed;
    private PayMethodsAdapter _adapter;
    private ListView _listView;
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.askpricepaymethod);
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        _pressed = false;
        _selectedAmount = 0;

        TextView header = findViewById(R.id.header);
        TextView amount = findViewById(R.id.askPriceTxtAmount);
        Button btnAccept = findViewById(R.id.askPriceBtnAccept);
        Button btnCancel = findViewById(R.id.askPriceBtnCancel);
        _listView = findViewById(R.id.payMethodlistView);

        LinearLayout background = findViewById(R.id.background);
        background.setBackgroundResource(Parameters.ThemeGradient);
        btnAccept.setBackgroundResource(Parameters.ThemeButton);
        btnCancel.setBackgroundResource(Parameters.ThemeAltButton);
        btnAccept.setTextColor(getResources().getColor(Parameters.ThemeTextColor));
        btnCancel.setTextColor(getResources().getColor(Parameters.ThemeTextColor));
        header.setTextColor(getResources().getColor(Parameters.ThemeTextColor));
        // accept price
        btnAccept.setOnClickListener(v -> {
            // This check runs before the _pressed guard and does not set it, so the message can be
            // shown any number of times without blocking a later accept.
            if(Objects.equals(_selectedPayMethod, "")){
                _andOP.ShowMessage("",getString(R.string.NoPaymentMethod));
            }
            else {
                if (_pressed) return;
                _pressed = true;
                AndroidOperations.hideInputMethod(AskPricePayMethodAct.this, btnAccept);
                AcceptPrice();
            }
        });

        // cancel request
        btnCancel.setOnClickListener(v -> {
            if (_pressed) return;
            _pressed = true;
            AndroidOperations.hideInputMethod(AskPricePayMethodAct.this, btnAccept);
            setResult(RESULT_CANCELED);
            finish();
        });
        FillPaymethodList();
        _andOP = new AndroidOperations(this);
        _andOP.performClickOnDone(amount, btnAccept);
        amount.requestFocus();
    }

    @Override
    protected void onResume() {
        super.onResume();
        TextView amount = findViewById(R.id.askPriceTxtAmount);
        amount.postDelayed(() -> {
            InputMethodManager keyboard = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
            keyboard.showSoftInput(amount, 0);
        },Parameters.KeyboardWait);
    }

    private void AcceptPrice() {
        TextView amount = findViewById(R.id.askPriceTxtAmount);
        try{
            _selectedAmount = Double.parseDouble(amount.getText().toString());
            MakeChangePrice();
        }
        catch(Exception ex)
        {
            amount.setText("");
            amount.requestFocus();
            _andOP.ShowMessage("", getString(R.string.AskPriceInvalid));
        }
        _pressed = false;
    }

    private void MakeChangePrice()
    {
        Bundle bundle = new Bundle();
        bundle.putDouble("amount", _selectedAmount);
        bundle.putString("payMethod", _selectedPayMethod);
        Intent intent = new Intent();
        intent.putExtras(bundle);
        setResult(RESULT_OK, intent);
        finish();
    }
    private void FillPaymethodList() {
        OkHttpStuff.CallbackResult result = new OkHttpStuff.CallbackResult() {
            @Override
            public void CallbackOk(String value, Object result) {
                // A null body is handled like a disconnect: the screen closes with RESULT_BACK
                // instead of showing an empty list.
                if (value == null) {
                    setResult(RESULT_BACK);
                    finish();
                    return;
                }
                Type collectionType = new TypeToken<List<PaymentMethodLine>>() {
                }.getType();
                List<PaymentMethodLine> paymentMethods = new Gson().fromJson(value, collectionType);
                // With an empty list no adapter is attached, so nothing can be selected and accept
                // keeps showing the no-method message.
                if (!paymentMethods.isEmpty()) {
                    Iterator<PaymentMethodLine> iterator = paymentMethods.iterator();
                    ArrayList<String> paymentMethodsList = new ArrayList<>();
                    while (iterator.hasNext()) {
                        PaymentMethodLine method = iterator.next();
                        // With UsePaymentMethods2 on, only gateway methods and the "EFECT" code
                        // pass. Otherwise, with UsePaymentMethods3 on, only gateway methods pass,
                        // and with neither flag every method passes. Example: with
                        // UsePaymentMethods2 on, a non-gateway "VISA" is skipped and a non-gateway
                        // "EFECT" is kept.
                        if(Parameters.UsePaymentMethods2 ? (!method.PaymentGateway && !method.Code.equals("EFECT"))
                                : (Parameters.UsePaymentMethods3 && !method.PaymentGateway))
                            continue;
                        // A method that passes the filter is still left off the list if it charges
                        // to a room, or if the smart cash drawer is on and its code equals
                        // Parameters.CurrentCashMethod.
                        if((!Parameters.SmartCashDrawer || !Objects.equals(method.Code, Parameters.CurrentCashMethod)) && !method.ChargeToRoom)
                            paymentMethodsList.add(method.Code);
                        // A gateway method is recorded even when the check above kept it off the
                        // list. If there are several, the last one in the response wins.
                        if(method.PaymentGateway){
                            Parameters.PaymentGatewayMethod = method.Code;
                        }
                    }
                    _adapter = new PayMethodsAdapter(AskPricePayMethodAct.this, -1, paymentMethodsList);
                    // The adapter is built above, but it is attached inside runOnUiThread so the
                    // ListView is changed on the UI thread.
                    runOnUiThread(() -> {
                        _listView.setAdapter(_adapter);
                        _listView.setOnItemClickListener((adapterView, view, position, l) -> {
                            // The adapter tracks which row is highlighted, and the code string is
                            // kept here for MakeChangePrice.
                            _adapter.setSelectedPosition(position);
                            _selectedPayMethod = _adapter.getItem(position);
                        });
                    });
                }
            }

            @Override
            public void CallbackFailure() {
                AndroidOperations.AppendLog("ShowPayment - (PrepareDataForm) DISCONNECT");
                // Same exit as a null body, after logging the disconnect.
                setResult(RESULT_BACK);
                finish();
            }
        };
        WcfOperations wo = new WcfOperations();
        wo.GetPaymentMethods(result, this);
    }
}
