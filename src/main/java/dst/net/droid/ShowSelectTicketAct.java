/*
 * Shows the screen where the operator picks how a sale is closed: a full ticket on one of two
 * printer codes, no ticket, or one of two packing slips, plus a back button. Each choice sends one
 * request through WcfOperations and ends the screen with setResult and finish from the OkHttpStuff
 * callback, giving RESULT_OK on success and RESULT_FIRST_USER on errors. When a card gateway
 * amount was passed in, the three payment buttons take the card first: MakePaytefPayment polls
 * PaytefStuff in-line, while the DojoDevice path starts an external SALE activity and carries on
 * in onActivityResult. The shared _pgd object carries the card transaction id and receipts from
 * that step into the ProcessPayment or AddPrepaid request. The _pressed flag keeps a second tap
 * from sending another request while one is under way.
 */
package dst.net.droid;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.os.SystemClock;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.ContextCompat;

import com.google.gson.Gson;
import com.sunmi.controller.ICallback;
import com.sunmi.impl.V1Printer;

import dst.net.jsonObj.GenericResult;
import dst.net.jsonObj.GenericResultDouble;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;
import java.util.Objects;

import static dst.net.droid.AndroidOperations.AppendLog;
import static dst.net.droid.AndroidOperations.LineNumberRoom;
import static dst.net.droid.AndroidOperations.OrderData;
import static dst.net.droid.Parameters.CurrencyList;
import static dst.net.droid.Parameters.DeviceBrand;
import static dst.net.droid.Parameters.DojoDevice;
import static dst.net.droid.Parameters.DontAllowPays;
import static dst.net.droid.Parameters.InternalPrinter;
import static dst.net.droid.Parameters.ModeOffline;
import static dst.net.droid.Parameters.NoTicketPrintMerchant;
import static dst.net.droid.Parameters.PaymentGatewayLicense;
import static dst.net.droid.Parameters.PaymentGatewayMethod;
import static dst.net.droid.Parameters.PaytefDevice;
import static dst.net.droid.Parameters.SerialOk;
import static dst.net.droid.Parameters.SunmiDevice;
import static dst.net.droid.Parameters.ThemeAltButton;
import static dst.net.droid.Parameters.ThemeButton;
import static dst.net.droid.Parameters.ThemeGradient;
import static dst.net.droid.Parameters.ThemeTextColor;

/**
 * Exits with one of three results. RESULT_CANCELED comes from the back button or an unapproved
 * PaytefStuff payment. RESULT_FIRST_USER comes from a null reply, a failed serial check, a server
 * result other than 1, a lost connection, or an error passed up from the child activity. RESULT_OK
 * comes once the server has accepted the request and any local printing is done.
 */
public class ShowSelectTicketAct extends Activity {
    private static final String TAG = "SunmiPrinterTest";
    /**
     * Used only for the availability checks before a payment; each packing slip or payment request
     * builds its own WcfOperations instance.
     */
    private final WcfOperations _wcf = new WcfOperations();
    private AndroidOperations _andOP;
    /**
     * _change and _tip go unchanged into every ProcessPayment call, and _discountPercentage also
     * goes into MakePackingSlip. _totalPaymentGateway is the amount still to be taken by card; a
     * value of zero or less skips the card step, so the buttons go straight to the server.
     */
    private double _change, _totalPaymentGateway, _tip, _discountPercentage;
    private String _currencyCode;
    /**
     * Holds the card transaction id and the client and merchant receipt texts. MakePaytefPayment
     * or onActivityResult fill it before it is passed to ProcessPayment or AddPrepaid, and the
     * success callbacks read TicketPrintMerchant from it for the merchant copy; the packing slip
     * requests never touch it.
     */
    private final PaytefStuff.PaymentGatewayData _pgd = new PaytefStuff.PaymentGatewayData();
    private final PrinterOperations _prnOp = new PrinterOperations(this);
    /**
     * Printer code sent with a request; it is recomputed right before each call that uses it, so
     * its value only matters between that assignment and the call.
     */
    private int _printer = 0;
    /**
     * Set on the first tap of any action button so later taps return at once. It is cleared only
     * on paths that leave the screen open for a retry: gateway unavailable, failed service check,
     * or a card result that triggers no request. Every other path ends with finish.
     */
    private boolean _directPayment, _pressed;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        _andOP = new AndroidOperations(getApplicationContext());

        final Bundle extras = getIntent().getExtras();
        // A missing extra counts as a direct payment, which keeps the packing slip buttons visible
        // and leaves change and tip at zero.
        _directPayment = extras.getBoolean("directPayment", true);
        _totalPaymentGateway = extras.getDouble("totalPaymentGateway", 0);
        _discountPercentage = extras.getDouble("discountPercentage", 0);
        _change = 0;
        _tip = 0;
        // The default currency is the first CurrencyList entry; only a non-direct payment may
        // replace it from the extras.
        _currencyCode = CurrencyList.get(0).Code;
        _pressed = false;

        setContentView(R.layout.showselectticket);
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

        // When both InternalPrinter and SunmiDevice are set, a V1Printer is created on the
        // MainActivity instance. Its callback only writes each run result, returned string or
        // error code to the log; printing in this class goes through _prnOp.
        if (InternalPrinter && SunmiDevice) {
            V1Printer v1Printer = new V1Printer(MainActivity.getInstance());
            v1Printer.setCallback(new ICallback() {
                @Override
                public void onRunResult(boolean isSuccess) {
                    AppendLog("SunmiPrinterTest:onRunResult:" + isSuccess);
                }

                @Override
                public void onReturnString(String value) {
                    AppendLog("SunmiPrinterTest:onReturnString:" + value);
                }

                @Override
                public void onRaiseException(int code, String msg) {
                    AppendLog("SunmiPrinterTest:onRaiseException:" + code + ":" + msg);
                }
            });
        }

        // All six buttons take their background and text colour from the theme values in
        // Parameters; only the back button uses ThemeAltButton.
        final Button sptbtnTicket = findViewById(R.id.sptbtnTicket), sptbtnTicket2 = findViewById(R.id.sptbtnTicket2), sptbnNoTicket = findViewById(R.id.sptbnNoTicket), sptbnBack = findViewById(R.id.sptbnBack), sptbtnPackingSlip = findViewById(R.id.sptbtnPackingSlip), sptbtnPackingSlip2 = findViewById(R.id.sptbtnPackingSlip2);
        findViewById(R.id.background).setBackgroundResource(ThemeGradient);
        ((TextView) findViewById(R.id.header)).setTextColor(ContextCompat.getColor(this, ThemeTextColor));
        sptbtnTicket.setBackgroundResource(ThemeButton);
        sptbtnTicket2.setBackgroundResource(ThemeButton);
        sptbnNoTicket.setBackgroundResource(ThemeButton);
        sptbnBack.setBackgroundResource(ThemeAltButton);
        sptbtnPackingSlip.setBackgroundResource(ThemeButton);
        sptbtnPackingSlip2.setBackgroundResource(ThemeButton);
        sptbtnTicket.setTextColor(ContextCompat.getColor(this, ThemeTextColor));
        sptbtnTicket2.setTextColor(ContextCompat.getColor(this, ThemeTextColor));
        sptbnNoTicket.setTextColor(ContextCompat.getColor(this, ThemeTextColor));
        sptbnBack.setTextColor(ContextCompat.getColor(this, ThemeTextColor));
        sptbtnPackingSlip.setTextColor(ContextCompat.getColor(this, ThemeTextColor));
        sptbtnPackingSlip2.setTextColor(ContextCompat.getColor(this, ThemeTextColor));
        // Packing slips are offered only for a direct payment. For any other entry, the change,
        // tip and currency the caller already worked out are read below, defaulting to 0, 0 and
        // the first currency.
        if (!_directPayment) {
            sptbtnPackingSlip.setVisibility(View.INVISIBLE);
            sptbtnPackingSlip2.setVisibility(View.INVISIBLE);

            // Si no es un pago directo, recuperamos los valores
            _change = extras.getDouble("change", 0);
            _tip = extras.getDouble("tip", 0);
            _currencyCode = extras.getString("currencyCode", CurrencyList.get(0).Code);
        }

        // Back sends no request and is not blocked by _pressed, so it still works while a request
        // is in flight.
        sptbnBack.setOnClickListener(v -> {
            setResult(RESULT_CANCELED);
            finish();
        });   // To cancel button

        // First packing slip: sends MakePackingSlip and, on a good reply, prints the returned
        // Description locally when the internal printer is on one of the three device types.
        sptbtnPackingSlip.setOnClickListener(v -> {
            if (_pressed)
                //No hacemos nada
                return;

            _pressed = true;
            final OkHttpStuff.CallbackResult callback = new OkHttpStuff.CallbackResult() {
                @Override
                public void CallbackOk(String json, Object objectReturn) {
                    // A null json means no usable reply, and the screen closes with
                    // RESULT_FIRST_USER.
                    if (json == null) {
                        setResult(RESULT_FIRST_USER);   // Error
                        finish();
                        return;
                    }

                    GenericResult gr = new Gson().fromJson(json, GenericResult.class);
                    // A failed serial check also ends with RESULT_FIRST_USER, but unlike the
                    // payment callbacks it leaves the global SerialOk flag unchanged.
                    if (!gr.SerialIdOk) {
                        setResult(RESULT_FIRST_USER);
                        finish();
                        return;
                    }

                    // Print "ticket" if internal printer
                    if (InternalPrinter && (PaytefDevice || SunmiDevice || DojoDevice)) {
                        // In this case Description carries the text to print, and it is printed
                        // before the screen closes.
                        _prnOp.Print(gr.Description);
                    }

                    setResult(RESULT_OK);
                    finish();
                }

                @Override
                public void CallbackFailure() {
                    // On a dropped connection the screen closes with the error result; _pressed is
                    // not cleared because the screen ends.
                    AppendLog("ShowSelectTicketAct - (onCreate) DISCONNECT");
                    setResult(RESULT_FIRST_USER); // Sin conexión a internet
                    finish();
                }
            };

            final WcfOperations ws = new WcfOperations();
            _printer = 1;
            // Printer code 1, raised to 1000 when the internal printer sits on a PaytefDevice,
            // SunmiDevice or DojoDevice. That is the same case in which the reply text is printed
            // locally above.
            if (InternalPrinter && (PaytefDevice || SunmiDevice || DojoDevice))
                _printer = 1000;
            // MakePackingSlip also receives OrderData.ApplyOfficialTip and the discount, and
            // reports back only through the callback.
            ws.MakePackingSlip(_printer, callback, this, OrderData.ApplyOfficialTip, _discountPercentage);
        });

        // Second packing slip: always sends printer code 2, prints nothing on the device, and only
        // checks the reply before closing.
        sptbtnPackingSlip2.setOnClickListener(v -> {
            if (_pressed)
                //No hacemos nada
                return;

            _pressed = true;
            final OkHttpStuff.CallbackResult callback = new OkHttpStuff.CallbackResult() {
                @Override
                public void CallbackOk(String json, Object objectReturn) {
                    if (json == null) {
                        setResult(RESULT_FIRST_USER);   // Error
                        finish();
                        return;
                    }
                    GenericResult gr = new Gson().fromJson(json, GenericResult.class);
                    if (!gr.SerialIdOk) {
                        setResult(RESULT_FIRST_USER);
                        finish();
                        return;
                    }

                    setResult(RESULT_OK);
                    finish();
                }

                @Override
                public void CallbackFailure() {
                    AppendLog("ShowSelectTicketAct - (MakePackingSlip) DISCONNECT");
                    setResult(RESULT_FIRST_USER); // Sin conexión a internet
                    finish();
                }
            };

            new WcfOperations().MakePackingSlip(2, callback, this, OrderData.ApplyOfficialTip, _discountPercentage);
        });

        // Ticket button: checks availability, claims _pressed, takes the card amount if there is
        // one, then registers the payment with printer code 1 or 1000.
        sptbtnTicket.setOnClickListener(v -> {
            if (!ModeOffline) {
                try {
                    // Skipped in offline mode. CheckAvailability is called with 5000; any
                    // non-empty string it returns is shown as a warning and stops the tap before
                    // _pressed is set, so the user can tap again.
                    final String availability = _wcf.CheckAvailability(5000);
                    if (availability != null && !availability.isEmpty()) {
                        _andOP.ShowMessage(this, getString(R.string.Warning) + ":", availability);
                        return;
                    }
                } catch (IOException e) {
                    // A failed check is logged and shown as a toast, but the tap then carries on
                    // to the payment as if the check had passed.
                    Log.i("Error", Objects.requireNonNull(e.getMessage()));
                    Toast.makeText(this, e.getMessage(), Toast.LENGTH_LONG).show();
                }
            }

            // This guard sits after the availability check, so a second tap while a request runs
            // still triggers another check before it returns.
            if (_pressed)
                //No hacemos nada
                return;

            _pressed = true;
            boolean continNext;
            // PaytefDevice takes priority when both device flags are set. With no positive gateway
            // amount, neither card path runs and the payment is registered directly.
            if (PaytefDevice && _totalPaymentGateway > 0) {
                //Necesitamos pagar antes de registrar el pago en caja
                if (!PaytefServiceOK())
                    return;
                // True only when the card was approved and _pgd was filled. It returns false after
                // a failed start, a decline or an I/O error, and the last two also finish the
                // screen with RESULT_CANCELED.
                continNext = MakePaytefPayment();
            }
            else if (DojoDevice && _totalPaymentGateway > 0) {
                final Intent saleIntent = new Intent("com.dojo.action.SALE");
                // The amount is sent in hundredths as an int, rounded to the nearest unit: 12.50
                // becomes 1250.
                saleIntent.putExtra("com.dojo.extra.BASE_AMOUNT", (int) Math.round(_totalPaymentGateway * 100));
                // Request code 1 is the one onActivityResult handles; _pressed stays set until
                // that result arrives.
                startActivityForResult(saleIntent, 1);
                //El OK lo gestiona el OnActivityResult()
                return;
            }
            else
                continNext = true;

            if (continNext) {
                final OkHttpStuff.CallbackResult callback = new OkHttpStuff.CallbackResult() {
                    @Override
                    public void CallbackOk(String json, Object objectReturn) {
                        if (json == null) {
                            setResult(RESULT_FIRST_USER);   // Error
                            finish();
                            return;
                        }
                        // The reply must pass the serial check and carry Result equal to 1;
                        // anything else is treated as an error.
                        GenericResultDouble grd = new Gson().fromJson(json, GenericResultDouble.class);
                        if (!grd.SerialIdOk || grd.Result != 1) {
                            // Either failure clears the global SerialOk flag, not only a failed
                            // serial check.
                            SerialOk = false;
                            setResult(RESULT_FIRST_USER);
                            finish();
                            return;
                        }

                        // With the internal printer, the server's Description is printed here
                        // first; the merchant copy from the card receipt follows only after the
                        // prompt below.
                        if (InternalPrinter && (PaytefDevice || SunmiDevice || DojoDevice)) {
                            // Print "ticket" if internal printer
                            _prnOp.Print(grd.Description);

                            // Y ahora imprimir el duplicado en caso de ser necesario
                            if (PaytefDevice && !NoTicketPrintMerchant && _pgd.TicketPrintMerchant != null && !_pgd.TicketPrintMerchant.isEmpty()) {
                                // Only the positive button is handled, and it is the only button,
                                // so the screen closes only after the merchant copy has been
                                // printed.
                                final DialogInterface.OnClickListener dialogClickListener = (dialog, which) -> {
                                    switch (which) {
                                        case DialogInterface.BUTTON_POSITIVE:
                                            _prnOp.Print(_pgd.TicketPrintMerchant);
                                            setResult(RESULT_OK);
                                            finish();
                                            break;
                                    }
                                };

                                final AlertDialog.Builder builder = new AlertDialog.Builder(ShowSelectTicketAct.this);
                                builder.setIcon(R.drawable.ic_dialog_icon);
                                // The dialog is not cancelable, so it cannot be dismissed without
                                // pressing Yes.
                                builder.setCancelable(false);
                                builder.setMessage(getString(R.string.CutPaper)).setPositiveButton(getString(R.string.Yes), dialogClickListener);
                                // runOnUiThread shows the dialog on the main thread, whichever
                                // thread delivers the callback.
                                runOnUiThread(builder::show);
                                // Returning here skips the result below; the dialog listener sets
                                // RESULT_OK and finishes instead.
                                return;
                            }
                        }

                        setResult(RESULT_OK);
                        finish();
                    }

                    @Override
                    public void CallbackFailure() {
                        AppendLog("ShowSelectTicketAct - (ProcessPayment) DISCONNECT");
                        setResult(RESULT_FIRST_USER); // Sin conexión a internet
                        finish();
                    }
                };

                final WcfOperations ws = new WcfOperations();
                // Same printer code rule as the first packing slip: 1, or 1000 for the internal
                // printer on one of the three device types.
                _printer = 1;
                if (InternalPrinter && (PaytefDevice || SunmiDevice || DojoDevice))
                    _printer = 1000;
                // ProcessPayment also gets the direct-payment flag, change, currency,
                // LineNumberRoom, tip and discount, plus _pgd with whatever the card step left in
                // it.
                ws.ProcessPayment(_printer, _directPayment, _change, _currencyCode, LineNumberRoom, callback, this, _pgd, _tip, _discountPercentage);
            }
            else {
                // Reached only when the card step returned false. A warning is shown and _pressed
                // is cleared so the tap can be retried.
                _andOP.ShowMessage(this, getString(R.string.Warning) + ":", "Pasarela de pago no disponible! Por favor, reinicie el terminal o abra el servicio manualmente.");
                _pressed = false;
            }
        });

        // Second ticket button: same checks and card step as the first. It uses printer code 2, or
        // 1 on any of the three device types, and does not print the reply Description locally.
        sptbtnTicket2.setOnClickListener(v -> {
            if (!ModeOffline) {
                try {
                    final String availability = _wcf.CheckAvailability(5000);
                    if (availability != null && !availability.isEmpty()) {
                        _andOP.ShowMessage(this, getString(R.string.Warning) + ":", availability);
                        return;
                    }
                } catch (IOException e) {
                    Log.i("Error", Objects.requireNonNull(e.getMessage()));
                    Toast.makeText(this, e.getMessage(), Toast.LENGTH_LONG).show();
                }
            }

            if (_pressed)
                //No hacemos nada
                return;

            _pressed = true;
            boolean continNext;
            if (PaytefDevice && _totalPaymentGateway > 0) {
                //Necesitamos pagar antes de registrar el pago en caja
                if (!PaytefServiceOK())
                    return;
                continNext = MakePaytefPayment();
            } else if (DojoDevice && _totalPaymentGateway > 0) {
                final Intent saleIntent = new Intent("com.dojo.action.SALE");
                saleIntent.putExtra("com.dojo.extra.BASE_AMOUNT", (int) Math.round(_totalPaymentGateway * 100));
                startActivityForResult(saleIntent, 1);
                //El OK lo gestiona el OnActivityResult()
                return;
            } else
                continNext = true;

            if (continNext) {
                final OkHttpStuff.CallbackResult callback = new OkHttpStuff.CallbackResult() {
                    @Override
                    public void CallbackOk(String json, Object objectReturn) {
                        if (json == null) {
                            setResult(RESULT_FIRST_USER);   // Error
                            finish();
                            return;
                        }

                        // Same acceptance rule as the first ticket button: the serial check passed
                        // and Result equals 1.
                        GenericResultDouble grd = new Gson().fromJson(json, GenericResultDouble.class);
                        if (!grd.SerialIdOk || grd.Result != 1) {
                            SerialOk = false;
                            setResult(RESULT_FIRST_USER);
                            finish();
                            return;
                        }

                        // Print merchant copy if internal printer
                        if (InternalPrinter && PaytefDevice && !NoTicketPrintMerchant && _pgd.TicketPrintMerchant != null && !_pgd.TicketPrintMerchant.isEmpty())
                            _prnOp.Print(_pgd.TicketPrintMerchant);

                        // Any merchant copy was printed just above, without the paper-cut prompt
                        // used by the first ticket button.
                        setResult(RESULT_OK);
                        finish();
                    }

                    @Override
                    public void CallbackFailure() {
                        AppendLog("ShowSelectTicketAct - (ProcessPayment 2) DISCONNECT");
                        setResult(RESULT_FIRST_USER); // Sin conexión a internet
                        finish();
                    }
                };

                final WcfOperations ws = new WcfOperations();
                // Printer code 2 by default, or 1 on PaytefDevice, SunmiDevice or DojoDevice,
                // whether or not InternalPrinter is set.
                _printer = 2;
                if (PaytefDevice || SunmiDevice || DojoDevice)
                    _printer = 1;
                ws.ProcessPayment(_printer, _directPayment, _change, _currencyCode, LineNumberRoom, callback, this, _pgd, _tip, _discountPercentage);
            }
            else {
                _andOP.ShowMessage(this, getString(R.string.Warning) + ":", "Pasarela de pago no disponible! Por favor, reinicie el terminal o abra el servicio manualmente.");
                _pressed = false;
            }
        });

        // No-ticket button: same checks and card step, then ProcessPayment with printer code 0.
        sptbnNoTicket.setOnClickListener(v -> {
            if (!ModeOffline) {
                try {
                    final String availability = _wcf.CheckAvailability(5000);
                    if (availability != null && !availability.isEmpty()) {
                        _andOP.ShowMessage(this, getString(R.string.Warning) + ":", availability);
                        return;
                    }
                } catch (IOException e) {
                    Log.i("Error", Objects.requireNonNull(e.getMessage()));
                    Toast.makeText(this, e.getMessage(), Toast.LENGTH_LONG).show();
                }
            }

            if (_pressed)
                //No hacemos nada
                return;

            _pressed = true;
            boolean continNext;
            if (PaytefDevice && _totalPaymentGateway > 0) {
                //Necesitamos pagar antes de registrar el pago en caja
                if (!PaytefServiceOK())
                    return;
                continNext = MakePaytefPayment();
            } else if (DojoDevice && _totalPaymentGateway > 0) {
                final Intent saleIntent = new Intent("com.dojo.action.SALE");
                saleIntent.putExtra("com.dojo.extra.BASE_AMOUNT", (int) Math.round(_totalPaymentGateway * 100));
                startActivityForResult(saleIntent, 1);
                //El OK lo gestiona el OnActivityResult()
                return;
            } else
                continNext = true;

            if (continNext) {
                final OkHttpStuff.CallbackResult callback = new OkHttpStuff.CallbackResult() {
                    @Override
                    public void CallbackOk(String json, Object objectReturn) {
                        if (json == null) {
                            setResult(RESULT_FIRST_USER);   // Error
                            finish();
                            return;
                        }

                        GenericResultDouble grd = new Gson().fromJson(json, GenericResultDouble.class);
                        if (!grd.SerialIdOk || grd.Result != 1) {
                            SerialOk = false;
                            setResult(RESULT_FIRST_USER);
                            finish();
                            return;
                        }

                        // Print merchant copy if internal printer
                        if (InternalPrinter && PaytefDevice && !NoTicketPrintMerchant && _pgd.TicketPrintMerchant != null && !_pgd.TicketPrintMerchant.isEmpty())
                            _prnOp.Print(_pgd.TicketPrintMerchant);

                        setResult(RESULT_OK);
                        finish();
                    }

                    @Override
                    public void CallbackFailure() {
                        AppendLog("ShowSelectTicketAct - (ProcessPayment 0) DISCONNECT");
                        setResult(RESULT_FIRST_USER); // Sin conexión a internet
                        finish();
                    }
                };

                final WcfOperations ws = new WcfOperations();
                // Printer code 0 is sent as a literal; this button does not change _printer.
                ws.ProcessPayment(0, _directPayment, _change, _currencyCode, LineNumberRoom, callback, this, _pgd, _tip, _discountPercentage);
            }
            else {
                _andOP.ShowMessage(this, getString(R.string.Warning) + ":", "Pasarela de pago no disponible! Por favor, reinicie el terminal o abra el servicio manualmente.");
                _pressed = false;
            }
        });

        // Only the three payment buttons are disabled; back and both packing slips stay usable.
        if (DontAllowPays) {
            sptbtnTicket.setEnabled(false);
            sptbnNoTicket.setEnabled(false);
            sptbtnTicket2.setEnabled(false);
        }

        // Checked once after all listeners are set, so the warning appears over the finished
        // screen.
        if (OrderData.HasWeightLinesNoSetted()) {
            // Finalmente, mostraremos un aviso
            new AndroidOperations(this).ShowMessage(getString(R.string.Warning), getString(R.string.WrongWeight));
        }
    }

    /**
     * Handles the card activity started with request code 1. A RESULT_FIRST_USER from any child
     * closes this screen with the same code. An OK result is turned into _pgd data and then into a
     * ProcessPayment or AddPrepaid request.
     */
    @Override
    protected void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
        if (resultCode == RESULT_FIRST_USER) {
            AppendLog("BackToMain FROM:" + this);
            setResult(RESULT_FIRST_USER);   // Error
            finish();
            return;
        }

        // Any request code other than 1 goes to the final else, which only clears _pressed.
        if (requestCode == 1) {
            if (resultCode == RESULT_OK) {
                final String keyTransaction = "com.dojo.extra.TRANSACTION_RESULT";
                // The transaction result string picks the path: SUCCESSFUL or AUTHORISED means a
                // single paid sale; otherwise a split bill is checked.
                String transactionResult = data.getStringExtra(keyTransaction);
                String transactionId = data.getStringExtra("com.dojo.extra.TRANSACTION_ID");
                boolean ok = "SUCCESSFUL".equals(transactionResult);
                boolean okAdd = "AUTHORISED".equals(transactionResult);
                // processPayment registers the whole sale. addPrepaid registers only the part
                // already paid, with baseAmount holding that part in hundredths.
                boolean addPrepaid = false, processPayment = false;
                int baseAmount = 0;

                if (ok || okAdd) {
                    processPayment = true;
                    // Only the first five characters of the transaction id are kept as _pgd.Id and
                    // printed on the receipt; an id such as ABCDEFGH becomes ABCDE.
                    _pgd.Id = transactionId.substring(0, 5);

                    // The receipt text built below carries the local date and time, the amounts,
                    // the card application id and label, the authorisation code and the short id.
                    final SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());
                    String ticketInfo = System.lineSeparator() + System.lineSeparator() + dateFormat.format(Calendar.getInstance().getTime());
                    ticketInfo += System.lineSeparator();
                    ticketInfo += getString(R.string.Sale);
                    ticketInfo += ": ";
                    // The amount comes back in hundredths and is shown with two decimals: 1250
                    // becomes 12.50.
                    double base_double = data.getIntExtra("com.dojo.extra.BASE_AMOUNT", (int) _totalPaymentGateway) / 100.0d;
                    ticketInfo += String.format("%.2f", base_double);
                    ticketInfo += " EUR ";
                    ticketInfo += System.lineSeparator();
                    // Read in hundredths; a zero tip leaves out both the tip line and the total
                    // line.
                    double gratuity = data.getIntExtra("com.dojo.extra.GRATUITY_AMOUNT", 0);
                    if (gratuity > 0) {
                        gratuity /= 100.0d;
                        ticketInfo += getString(R.string.Tip2);
                        ticketInfo += ": ";
                        ticketInfo += String.format("%.2f", gratuity);
                        ticketInfo += " EUR ";
                        ticketInfo += System.lineSeparator();

                        ticketInfo += getString(R.string.RecOrderTotal);
                        // The total adds the tip to the amount this screen asked for, not the
                        // amount returned: 20.00 plus a returned 150 (1.50) prints 21.50.
                        ticketInfo += " " + String.format("%.2f", _totalPaymentGateway + gratuity);
                        ticketInfo += " EUR ";
                        ticketInfo += System.lineSeparator();
                    }
                    ticketInfo += "AID: ";
                    ticketInfo += data.getStringExtra("com.dojo.extra.CARD_APPLICATION_ID");
                    ticketInfo += System.lineSeparator();
                    ticketInfo += data.getStringExtra("com.dojo.extra.CARD_APPLICATION_LABEL");
                    ticketInfo += System.lineSeparator();
                    ticketInfo += "N.AUT: ";
                    ticketInfo += data.getStringExtra("com.dojo.extra.AUTH_CODE");
                    ticketInfo += System.lineSeparator();
                    ticketInfo += "N.Op.DOJO: ";
                    ticketInfo += _pgd.Id;
                    ticketInfo += System.lineSeparator();
                    ticketInfo += System.lineSeparator();
                    ticketInfo += "OPERACIÓN CONTACTLESS.";
                    ticketInfo += System.lineSeparator();
                    ticketInfo += "FIRMA NO NECESARIA";
                    ticketInfo += System.lineSeparator();

                    // Both copies share the same body and differ only in their closing line.
                    _pgd.TicketPrint = ticketInfo + System.lineSeparator() + "Copia para el cliente";
                    _pgd.TicketPrintMerchant = ticketInfo + System.lineSeparator() + "Copia para el establecimiento";
                }
                else if (data.getBooleanExtra("com.dojo.extra.SPLIT_BILL", false)) {
                    // Split bill: each paid part comes back in its own Bundle under a key listed
                    // in PAYMENT_KEYS, and the totals for the whole bill are given in hundredths.
                    final List<String> payment_keys = data.getStringArrayListExtra("com.dojo.extra.PAYMENT_KEYS");
                    baseAmount = data.getIntExtra("com.dojo.extra.TOTAL_BASE_AMOUNT", 0);
                    int paidAmount = data.getIntExtra("com.dojo.extra.TOTAL_PAID_AMOUNT", 0);
                    // Fully paid bill, for example base 2000 and paid 2000: the whole sale is
                    // registered with ProcessPayment, and one receipt lists every part.
                    if (baseAmount == paidAmount) {
                        processPayment = true;
                        String ticketInfo = "** PAGO MÚLTIPLE **" + System.lineSeparator();
                        final SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());
                        ticketInfo += dateFormat.format(Calendar.getInstance().getTime());
                        ticketInfo += System.lineSeparator();
                        assert payment_keys != null;
                        // Keys whose Bundle is missing are skipped and get no line on the receipt.
                        for (String key : payment_keys) {
                            final Bundle resultData = data.getBundleExtra(key);
                            if (resultData != null) {
                                // Each part's id is shortened to five characters. Only the part
                                // under KEY_0 sets _pgd.Id, so without that key the id keeps its
                                // earlier value.
                                final String tid = Objects.requireNonNull(resultData.getString("com.dojo.extra.TRANSACTION_ID")).substring(0, 5);
                                if (key.equals("KEY_0"))
                                    _pgd.Id = tid;
                                ticketInfo += "--------------------";
                                ticketInfo += System.lineSeparator();
                                ticketInfo += getString(R.string.Sale);
                                ticketInfo += ": ";
                                // Each part prints its own amount, tip and total, read from its
                                // own Bundle.
                                double base = resultData.getInt("com.dojo.extra.BASE_AMOUNT") / 100.0d;
                                ticketInfo += String.format("%.2f", base);
                                ticketInfo += " EUR ";
                                ticketInfo += System.lineSeparator();
                                double gratuity = resultData.getInt("com.dojo.extra.GRATUITY_AMOUNT");
                                if (gratuity > 0) {
                                    gratuity /= 100.0d;
                                    ticketInfo += getString(R.string.Tip2);
                                    ticketInfo += ": ";
                                    ticketInfo += String.format("%.2f", gratuity);
                                    ticketInfo += " EUR ";
                                    ticketInfo += System.lineSeparator();

                                    ticketInfo += getString(R.string.RecOrderTotal);
                                    ticketInfo += " " + String.format("%.2f", base + gratuity);
                                    ticketInfo += " EUR ";
                                    ticketInfo += System.lineSeparator();
                                }
                                ticketInfo += "AID: ";
                                ticketInfo += resultData.getString("com.dojo.extra.CARD_APPLICATION_ID");
                                ticketInfo += System.lineSeparator();
                                ticketInfo += resultData.getString("com.dojo.extra.CARD_APPLICATION_LABEL");
                                ticketInfo += System.lineSeparator();
                                ticketInfo += "N.AUT: ";
                                ticketInfo += resultData.getString("com.dojo.extra.AUTH_CODE");
                                ticketInfo += System.lineSeparator();
                                ticketInfo += "N.Op.DOJO: ";
                                ticketInfo += tid;
                                ticketInfo += System.lineSeparator();
                            }
                        }
                        // The shared footer is added once, after all parts.
                        ticketInfo += System.lineSeparator();
                        ticketInfo += "OPERACIÓN CONTACTLESS.";
                        ticketInfo += System.lineSeparator();
                        ticketInfo += "FIRMA NO NECESARIA";
                        ticketInfo += System.lineSeparator();
                        _pgd.TicketPrint = ticketInfo + System.lineSeparator() + "Copia para el cliente";
                        _pgd.TicketPrintMerchant = ticketInfo + System.lineSeparator() + "Copia para el establecimiento";
                    }
                    else if (!payment_keys.isEmpty()) {
                        // Partly paid bill with at least one part: only the paid parts are
                        // registered, as a prepayment through AddPrepaid. An empty key list sets
                        // no flag.
                        addPrepaid = true;
                        // baseAmount is rebuilt from the parts instead of taken from the bill
                        // total: parts of 700 and 500 give 1200, sent as 12.0.
                        baseAmount = 0;
                        String ticketInfo = System.lineSeparator() + "** PAGO MÚLTIPLE **" + System.lineSeparator();
                        final SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());
                        ticketInfo += dateFormat.format(Calendar.getInstance().getTime());
                        ticketInfo += System.lineSeparator();
                        for (final String key : payment_keys) {
                            final Bundle resultData = data.getBundleExtra(key);
                            if (resultData != null) {
                                baseAmount += resultData.getInt("com.dojo.extra.BASE_AMOUNT");
                                final String tid = Objects.requireNonNull(resultData.getString("com.dojo.extra.TRANSACTION_ID")).substring(0, 5);
                                if (key.equals("KEY_0"))
                                    _pgd.Id = tid;
                                ticketInfo += "--------------------";
                                ticketInfo += System.lineSeparator();
                                ticketInfo += getString(R.string.Sale);
                                ticketInfo += ": ";
                                double base = resultData.getInt("com.dojo.extra.BASE_AMOUNT") / 100.0d;
                                ticketInfo += String.format("%.2f", base);
                                ticketInfo += " EUR ";
                                ticketInfo += System.lineSeparator();
                                double gratuity = resultData.getInt("com.dojo.extra.GRATUITY_AMOUNT");
                                if (gratuity > 0) {
                                    gratuity /= 100.0d;
                                    ticketInfo += getString(R.string.Tip2);
                                    ticketInfo += ": ";
                                    ticketInfo += String.format("%.2f", gratuity);
                                    ticketInfo += " EUR ";
                                    ticketInfo += System.lineSeparator();

                                    ticketInfo += getString(R.string.RecOrderTotal);
                                    ticketInfo += " " + String.format("%.2f", base + gratuity);
                                    ticketInfo += " EUR ";
                                    ticketInfo += System.lineSeparator();
                                }
                                ticketInfo += "AID: ";
                                ticketInfo += resultData.getString("com.dojo.extra.CARD_APPLICATION_ID");
                                ticketInfo += System.lineSeparator();
                                ticketInfo += resultData.getString("com.dojo.extra.CARD_APPLICATION_LABEL");
                                ticketInfo += System.lineSeparator();
                                ticketInfo += "N.AUT: ";
                                ticketInfo += resultData.getString("com.dojo.extra.AUTH_CODE");
                                ticketInfo += System.lineSeparator();
                                ticketInfo += "N.Op.DOJO: ";
                                ticketInfo += tid;
                                ticketInfo += System.lineSeparator();
                            }
                        }
                        ticketInfo += System.lineSeparator();
                        ticketInfo += "OPERACIÓN CONTACTLESS.";
                        ticketInfo += System.lineSeparator();
                        ticketInfo += "FIRMA NO NECESARIA";
                        ticketInfo += System.lineSeparator();
                        // Only the client text is set here; TicketPrintMerchant keeps whatever
                        // value it had before this result.
                        _pgd.TicketPrint = ticketInfo;
                    }
                }

                // If neither flag is set, nothing is sent to the server and the screen stays open
                // for another try, as it does when the sale was cancelled.
                if (processPayment || addPrepaid) {
                    // Same reply checks as the ticket buttons; the local print and the paper
                    // prompt here depend on DojoDevice instead of the three-device test.
                    final OkHttpStuff.CallbackResult callback = new OkHttpStuff.CallbackResult() {
                        @Override
                        public void CallbackOk(String json, Object objectReturn) {
                            if (json == null) {
                                setResult(RESULT_FIRST_USER);   // Error
                                finish();
                                return;
                            }

                            GenericResultDouble grd = new Gson().fromJson(json, GenericResultDouble.class);
                            if (!grd.SerialIdOk || grd.Result != 1) {
                                SerialOk = false;
                                setResult(RESULT_FIRST_USER);
                                finish();
                                return;
                            }

                            // Prints the server's Description, then waits for the paper prompt
                            // before printing the merchant copy, as the first ticket button does.
                            if (InternalPrinter && DojoDevice) {
                                // Print "ticket" if internal printer
                                _prnOp.Print(grd.Description);

                                // Y ahora imprimir el duplicado en caso de ser necesario
                                if (DojoDevice && !NoTicketPrintMerchant && _pgd.TicketPrintMerchant != null && !_pgd.TicketPrintMerchant.isEmpty()) {
                                    final DialogInterface.OnClickListener dialogClickListener = (dialog, which) -> {
                                        switch (which) {
                                            case DialogInterface.BUTTON_POSITIVE:
                                                _prnOp.Print(_pgd.TicketPrintMerchant);
                                                setResult(RESULT_OK);
                                                finish();
                                                break;
                                        }
                                    };

                                    final AlertDialog.Builder builder = new AlertDialog.Builder(ShowSelectTicketAct.this);
                                    builder.setIcon(R.drawable.ic_dialog_icon);
                                    builder.setCancelable(false);
                                    builder.setMessage(getString(R.string.CutPaper)).setPositiveButton(getString(R.string.Yes), dialogClickListener);
                                    runOnUiThread(builder::show);
                                    return;
                                }
                            }

                            setResult(RESULT_OK);
                            finish();
                        }

                        @Override
                        public void CallbackFailure() {
                            AppendLog("ShowSelectTicketAct - (ProcessPayment/AddPrepaid) DISCONNECT");
                            setResult(RESULT_FIRST_USER); // Sin conexión a internet
                            finish();
                        }
                    };

                    final WcfOperations ws = new WcfOperations();
                    // Printer code 1, or 1000 with the internal printer on DojoDevice.
                    _printer = 1;
                    if (InternalPrinter && DojoDevice)
                        _printer = 1000;
                    // AddPrepaid gets the summed baseAmount back in major units and the configured
                    // PaymentGatewayMethod, instead of the full payment fields.
                    if (processPayment)
                        ws.ProcessPayment(_printer, _directPayment, _change, _currencyCode, LineNumberRoom, callback, this, _pgd, _tip, _discountPercentage);
                    else
                        ws.AddPrepaid(_printer, baseAmount / 100.0d, PaymentGatewayMethod, _pgd, callback, this);
                } else
                    _pressed = false;
            } else
                _pressed = false;
        }
    }

    //Realiza el pago con el servicio de Paytef
    private boolean MakePaytefPayment() {
        // Runs the whole card payment synchronously: starts a sale for _totalPaymentGateway, then
        // polls until the transaction reports finished. An approved result fills _pgd with the
        // operation number and both receipts and returns true. A failed start cancels and returns
        // false with the screen still open, while a decline or an I/O error closes the screen with
        // RESULT_CANCELED and returns false.
        try {
            PaytefStuff paytefStuff = new PaytefStuff();
            PaytefStuff.TransactStartResponse transactStartResp = paytefStuff.Start(_totalPaymentGateway, "sale");
            // A null reply, or a start that did not begin, is cancelled on the service side, and
            // the screen stays open.
            if (transactStartResp == null || !transactStartResp.info.started) {
                paytefStuff.Cancel();

                //Error
                return false;
            }

            PaytefStuff.TransactPollResponse transactPollResponse;
            boolean end = false;
            while (!end) {
                // Waits 500 ms before each poll; the loop exits only through a finished status, a
                // return or an exception.
                SystemClock.sleep(500);

                // if polling fails, poll again
                transactPollResponse = paytefStuff.Poll();
                // A null poll is not treated as a failure; the loop just waits and polls again.
                if (transactPollResponse == null)
                    continue;

                //transaction has finished successfully?
                if (transactPollResponse.info.transactionStatus.equals("finished")) {
                    //Error pagado?
                    if (!transactPollResponse.result.approved) {
                        // A finished but unapproved transaction leaves the loop and falls through
                        // to the cancel path below.
                        end = true; //Para que salga del bucle
                    }
                    else {
                        //Todo OK: La operación de pago se ha efectuado
                        _pgd.Id = Long.toString(transactPollResponse.result.paytefOperationNumber);
                        // The client and merchant receipts come from the service; they are later
                        // sent with ProcessPayment, and the merchant one may be printed.
                        _pgd.TicketPrint = transactPollResponse.result.receipts.clientReceipt;
                        _pgd.TicketPrintMerchant = transactPollResponse.result.receipts.merchantReceipt;
                        return true;
                    }
                }
            }
        } catch (IOException ioException) {
            // Se cancela igual que un pago no aprobado
        }

        //Pago no realizado
        setResult(RESULT_CANCELED);
        // Reached after a decline or an IOException from Start, Cancel or Poll. The screen closes
        // as cancelled, and the caller still receives false.
        finish();
        return false;
    }

    //Comprueba la conexión con el servicio de PAYTEF
    private boolean PaytefServiceOK() {
        //Si estamos en un dispositivo PAX se debe verificar que todo funciona correctamente
        if (DeviceBrand.toUpperCase().contains("PAX") && PaymentGatewayLicense && _totalPaymentGateway > 0) {
            // The check runs only when the upper-cased DeviceBrand contains the tested text, the
            // gateway licence is on, and there is an amount to charge. Otherwise the method
            // returns true without contacting the service.
            PaytefStuff poc = new PaytefStuff();
            PaytefStuff.StatusResponse statusResp;
            try {
                statusResp = poc.Connect();
            } catch (IOException e) {
                // An I/O failure while connecting is rethrown as an unchecked exception, not
                // turned into a false result.
                throw new RuntimeException(e);
            }

            // A null status, or one without success, shows a warning and clears _pressed so the
            // user can tap again.
            if (statusResp == null || !statusResp.result.success) {
                //Error
                _andOP.ShowMessage(this, getString(R.string.Warning) + ":", "Servicio PAYTEF no disponible! Por favor, reinicie el terminal o abra el servicio manualmente.");
                _pressed = false;
                // A false result stops the caller: nothing is registered at the till without the
                // card, and a later tap checks the service again.
                return false;
            }
            else if (!PaytefDevice)
                PaytefDevice = true;
        }
        // True when the check was skipped or the service answered with success; after a success,
        // PaytefDevice is also switched on globally if it was off.
        return true;
    }
}
