/*
 * Offers paying the current order or printing a packing slip for it, and reports back to the
 * caller whether the order was dealt with. The screen reads the hotel screen value and discount
 * percentage from the launching Intent. Pay may first require every sale line to be printed, then
 * goes through a MAKE_PAY permission check into the AndroidOperations payment flow. The two
 * packing slip buttons send a request whose reply closes the screen with RESULT_OK, printing on
 * the device when set up for it, or with RESULT_FIRST_USER. One _pressed flag is shared by Pay and
 * the packing slips, so only one of them runs at a time.
 */
package dst.net.droid;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.widget.Button;
import android.widget.LinearLayout;

import com.google.gson.Gson;

import dst.net.jsonObj.GenericResult;

//================
//CLASS: SelectPaymentAct
//================

public class SelectPaymentAct extends Activity {
    private boolean _pressed;
    /**
     * Read from the launching Intent and passed on to MakeActionPaymentStep1; 0 when absent.
     */
    private int _screenHotel;
    /**
     * Read from the launching Intent and sent with the packing slip request; 0 when absent.
     */
    private double _discountPercentage;

    // LIFE-CYCLE
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.selectpayment);
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

        // The Intent must carry extras, since the bundle is used without a check.
        Bundle extras = getIntent().getExtras();
        _screenHotel = extras.getInt("screenHotel", 0);
        _discountPercentage = extras.getDouble("discountPercentage", 0);

        final Button btnBack = findViewById(R.id.spaybtnBack);
        final Button btnPay = findViewById(R.id.spaybtnAccept);
        final Button btnPackingSlip = findViewById(R.id.spaybtnPackingSlip);
        final Button btnPackingSlip2 = findViewById(R.id.spaybtnPackingSlip2);
        final LinearLayout backGround = findViewById(R.id.background);
        backGround.setBackgroundResource(Parameters.ThemeGradient);
        btnPay.setBackgroundResource(Parameters.ThemeButton);
        btnBack.setBackgroundResource(Parameters.ThemeAltButton);
        btnPackingSlip.setBackgroundResource(Parameters.ThemeButton);
        btnPackingSlip2.setBackgroundResource(Parameters.ThemeButton);
        btnPay.setTextColor(getResources().getColor(Parameters.ThemeTextColor));
        btnBack.setTextColor(getResources().getColor(Parameters.ThemeTextColor));
        btnPackingSlip.setTextColor(getResources().getColor(Parameters.ThemeTextColor));
        btnPackingSlip2.setTextColor(getResources().getColor(Parameters.ThemeTextColor));

        _pressed = false;

        // Back ignores the guard and always closes with RESULT_CANCELED.
        btnBack.setOnClickListener(v -> {
            setResult(RESULT_CANCELED);
            finish();
        });

        btnPay.setOnClickListener(v -> {
            if (_pressed)
                return;
            _pressed = true;

            // With ECDontPrintTicketUntilPreTicket set, a single unprinted sale line blocks
            // payment: the warning is shown and the guard cleared so Pay can be tried again after
            // printing.
            if (Parameters.ECDontPrintTicketUntilPreTicket) {
                for (int i = 0; i < AndroidOperations.OrderData.SaleLines.size(); i++) {
                    if (!AndroidOperations.OrderData.SaleLines.get(i).Printed) {
                        new AndroidOperations(this).ShowMessage(this, getString(R.string.Warning), getString(R.string.CannotPayUntilPreticket));
                        _pressed = false;
                        return;
                    }
                }

                MakePay();
            } else
                MakePay();
        });

        btnPackingSlip.setOnClickListener(v -> {
            int packingSlipType = 1;
            // Type 1 becomes 1000 only when an internal printer is used on one of the listed
            // devices; for example InternalPrinter with SunmiDevice gives 1000, while
            // InternalPrinter false gives 1.
            if (Parameters.InternalPrinter && (Parameters.PaytefDevice || Parameters.SunmiDevice || Parameters.DojoDevice))
                packingSlipType = 1000;
            MakePackingSlip(packingSlipType);
        });

        btnPackingSlip2.setOnClickListener(v -> {
            MakePackingSlip(2);
        });

        // Disabling Pay leaves both packing slip buttons usable.
        if (Parameters.DontAllowPays)
            btnPay.setEnabled(false);

        // The weight warning is only shown; it does not block any button.
        if (AndroidOperations.OrderData.HasWeightLinesNoSetted())
            new AndroidOperations(this).ShowMessage(getString(R.string.Warning), getString(R.string.WrongWeight));
    }

    // CLASS METHODS
    private void MakePay() {
        // Payment starts only when the MAKE_PAY permission check calls Ok; NotOk re-enables the
        // buttons.
        AndroidOperations.CheckPermission(this, new AndroidOperations.PermissionResult() {
            @Override
            public void Ok() {
                new AndroidOperations(SelectPaymentAct.this)
                        .MakeActionPaymentStep1(SelectPaymentAct.this, null, _screenHotel);
            }

            @Override
            public void NotOk() {
                _pressed = false;
            }
        }, TypePermissions.MAKE_PAY);
    }

    private void MakePackingSlip (int packingSlipType) {
        if (_pressed)
            return;
        _pressed = true;

        OkHttpStuff.CallbackResult cb = new OkHttpStuff.CallbackResult() {
            @Override
            public void CallbackOk(String result, Object obj) {
                // A null reply or a false SerialIdOk finishes with RESULT_FIRST_USER.
                if (result == null) {
                    setResult(RESULT_FIRST_USER);
                    finish();
                } else {
                    Gson gson = new Gson();
                    GenericResult info = gson.fromJson(result, GenericResult.class);

                    if (!info.SerialIdOk) {
                        setResult(RESULT_FIRST_USER);
                        finish();
                    } else {
                        // The same device test as for the first button decides whether the
                        // returned Description is printed here, so this also happens for type 2
                        // requests.
                        if (Parameters.InternalPrinter && (Parameters.PaytefDevice || Parameters.SunmiDevice || Parameters.DojoDevice)) {
                            if (info.Description != null) {
                                new PrinterOperations(SelectPaymentAct.this).Print(info.Description);
                            }
                        }

                        // The guard is not cleared on success because the screen closes.
                        setResult(RESULT_OK);
                        finish();
                    }
                }
            }

            @Override
            public void CallbackFailure() {
                AndroidOperations.AppendLog("SelectPaymentAct - (MakePackingSlip) DISCONNECT");
                setResult(RESULT_FIRST_USER);
                finish();
            }
        };

        // Sends the order's ApplyOfficialTip flag and the discount from the launching Intent along
        // with the slip type.
        new WcfOperations().MakePackingSlip(packingSlipType, cb, this, AndroidOperations.OrderData.ApplyOfficialTip, _discountPercentage);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // RESULT_FIRST_USER is logged and passed up. For request codes 1 and 5, RESULT_OK closes
        // this screen with RESULT_OK and anything else re-enables the buttons. Request code 1011
        // relays the outcome to the static AndroidOperations.PermissionResultCallBack.
        if (resultCode == RESULT_FIRST_USER) {
            AndroidOperations.AppendLog("BackToMain FROM:" + this);
            setResult(RESULT_FIRST_USER);
            finish();
        } else if (requestCode == 1) {
            if (resultCode == RESULT_OK) {
                setResult(RESULT_OK);
                finish();
            } else
                _pressed = false;
        } else if (requestCode == 5) {
            if (resultCode == RESULT_OK) {
                setResult(RESULT_OK);
                finish();
            } else
                _pressed = false;
        } else if (requestCode == 1011) {
            if (resultCode == RESULT_OK)
                AndroidOperations.PermissionResultCallBack.Ok();
            else
                AndroidOperations.PermissionResultCallBack.NotOk();
        }
    }
}
