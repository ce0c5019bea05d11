/*
 * Shows the prepaid amounts held in the shared AndroidOperations.OrderData.CustomerPrepaid list
 * for the current table, with paid, pending and total labels, and lets the user add or remove
 * entries before accepting. Adding first opens AskPricePayMethodAct to get an amount and a method;
 * removing takes the selected row. When the method equals Parameters.PaymentGatewayMethod and the
 * amount is positive, the card step runs first: either synchronously through PaytefStuff, or by
 * launching the com.dojo SALE or REFUND intent and resuming in onActivityResult, with _amount,
 * _payMethod, _sequence and _pgd carrying the data across that hop. Each path then sends
 * WcfOperations.AddPrepaid or DeletePrepaid, and a good reply reloads the list from the server,
 * rebuilds the adapter, recalculates the labels and may print the returned description. Any
 * server, reload or child failure ends the activity with RESULT_FIRST_USER.
 */
package dst.net.droid;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.os.SystemClock;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.google.gson.reflect.TypeToken;

import dst.net.jsonObj.FreezeCustomerPrepaid;
import dst.net.jsonObj.GenericResult;
import dst.net.jsonObj.PaymentMethodLine;

import java.io.IOException;
import java.lang.reflect.Type;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;

//
// Request codes:
// 1 = New Customer Prepaid (price / pay method screen)
// 2 = Dojo sale
// 3 = Dojo refund
//
// Results: -1 accepted, 1 fault / restart, 0 gateway payment failed
//

public class ShowPrepaidAct extends Activity{
    /**
     * Its adapter is replaced by a fresh PrepaidListAdapter after every successful add or delete,
     * rather than updated in place.
     */
    private ListView _lstPrepaid;

    //Datos temporales para AddPrepaid y DeletePrepaid
    private double _amount = 0;
    /**
     * _amount, _payMethod and _sequence hold the entry being added or removed between a button
     * handler and onActivityResult. A Dojo refund (request 3) reads the _sequence and _amount set
     * by DeletePrepaid, and a Dojo sale (request 2) reads the _amount and _payMethod set by the
     * request 1 branch.
     */
    private int _sequence = 0;
    private String _payMethod = "";
    /**
     * Order total read from the launching intent under "total"; it is used only for the total and
     * pending labels.
     */
    private double _total = 0;
    /**
     * Set only by Accept, so repeated taps while the activity is finishing do nothing;
     * PaytefServiceOK clears it after a service failure. Add and delete check it but never set it.
     */
    private boolean _pressed = false;

    /**
     * Sent with every server add or delete. Its TicketPrint is cleared before each operation and
     * then filled by MakePaytefPayment or by the Dojo ticket builder, so a receipt from an earlier
     * operation is not sent again.
     */
    private final PaytefStuff.PaymentGatewayData _pgd = new PaytefStuff.PaymentGatewayData();

    //Adaptador personalizado de la listview
    private PrepaidListAdapter _lstAdapter;

    /**
     * Created in onCreate because it needs this activity; used here for the message dialogs.
     */
    private AndroidOperations _andOp;
    /**
     * Bound to this activity; prints the Description text from a successful server reply.
     */
    private final PrinterOperations _prnOp = new PrinterOperations(this);

    //Labels
    private TextView lblPending, lblPaid, lblTotal;


    /**
     * Builds the screen from the shared order data: applies the theme resources, reads the order
     * total, binds the adapter when a list exists, fills the labels and wires the buttons. It also
     * starts the gateway method lookup when no method is known yet.
     */
    @SuppressLint("SetTextI18n")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.showprepaid);
        setRequestedOrientation (ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        //controles interface
        Button btnAccept=findViewById(R.id.btnAccept);
        Button btnAdd=findViewById(R.id.btnAdd);
        Button btnDelete=findViewById(R.id.btnDelete);

        lblPaid=findViewById(R.id.roTxtPaidAmount);
        lblPending=findViewById(R.id.roTxtPendingAmount);
        lblTotal=findViewById(R.id.roTxtTotalAmount);

        _lstPrepaid=findViewById(R.id.lstPrepaidList);

        //theme colors
        LinearLayout layInterface = findViewById(R.id.background);
        layInterface.setBackgroundResource(Parameters.ThemeGradient);
        TextView lblHeader=findViewById(R.id.header);
        TextView lblDown1=findViewById(R.id.textVie);
        TextView lblDown2=findViewById(R.id.textVie2);
        TextView lblDown3=findViewById(R.id.textVie3);

        lblHeader.setTextColor(ContextCompat.getColor(this, Parameters.ThemeTextColor));
        lblDown1.setTextColor(ContextCompat.getColor(this, Parameters.ThemeTextColor));
        lblDown2.setTextColor(ContextCompat.getColor(this, Parameters.ThemeTextColor));
        lblDown3.setTextColor(ContextCompat.getColor(this, Parameters.ThemeTextColor));

        // Only theme 5 also recolours the three amount labels; every other theme keeps the
        // layout's colours for them.
        if (Parameters.Theme==5){
            lblPaid.setTextColor(ContextCompat.getColor(this, Parameters.ThemeTextColor));
            lblPending.setTextColor(ContextCompat.getColor(this, Parameters.ThemeTextColor));
            lblTotal.setTextColor(ContextCompat.getColor(this, Parameters.ThemeTextColor));
        }

        btnAccept.setBackgroundResource(Parameters.ThemeAltButton);
        btnAdd.setBackgroundResource(Parameters.ThemeButton);
        btnDelete.setBackgroundResource(Parameters.ThemeButton);
        btnAccept.setTextColor(ContextCompat.getColor(this, Parameters.ThemeTextColor));
        btnAdd.setTextColor(ContextCompat.getColor(this, Parameters.ThemeTextColor));
        btnDelete.setTextColor(ContextCompat.getColor(this, Parameters.ThemeTextColor));


        Bundle b=getIntent().getExtras();
        assert b != null;
        // A missing "total" extra gives 0, so pending then shows minus the paid sum.
        _total =b.getDouble("total",0);
        _andOp = new AndroidOperations(this);

        // The adapter is created even when the list is null, but it is attached only when a list
        // exists; RecalculateTotals covers the null case by showing 0 paid.
        _lstAdapter = new PrepaidListAdapter(this,0, AndroidOperations.OrderData.CustomerPrepaid);
        if (AndroidOperations.OrderData.CustomerPrepaid != null) _lstPrepaid.setAdapter(_lstAdapter );

        RecalculateTotals();

        //Click Listeners - BUTTONS
        btnAdd.setOnClickListener(v -> {
            // Add and delete are ignored once Accept has been pressed.
            if(_pressed) return;
            AddPrepaid();
        });

        btnDelete.setOnClickListener(v -> {
            // Delete needs a non-empty list and a selected row; the adapter reports no selection
            // as a position of -1 or lower, in which case the Prepaid/Selected message is shown
            // and nothing is sent.
            if(_pressed) return;
            //Comprobamos si hay un item seleccionado
            if(AndroidOperations.OrderData.CustomerPrepaid == null || AndroidOperations.OrderData.CustomerPrepaid.isEmpty() || _lstAdapter.getPosition() <= -1){
                _andOp.ShowMessage(this,getString(R.string.Prepaid), getString(R.string.Selected));
                return;
            }

            //Vamos directamente a borrarlo
            DeletePrepaid(AndroidOperations.OrderData.CustomerPrepaid.get(_lstAdapter.getPosition()));
        });

        btnAccept.setOnClickListener(v -> {
            if(_pressed) return;

            // Accept returns RESULT_OK without any server call, because each add or delete was
            // already sent to the server as it happened.
            _pressed = true;

            //Reload and close
            setResult(RESULT_OK);
            finish();
        });

        //Click Listener - LISTA
        _lstPrepaid.setOnItemClickListener((aView, anItem, position, anID) -> {
            //Marcamos seleccion interna
            _lstAdapter.setSelectedPosition(position);
        });

        //Buscamos el metodo de pago del TPV (si no lo tenemos ya)
        if( Parameters.PaymentGatewayMethod.isEmpty()) FindPaymentGatewayMethod();

        //Mayusculas en Header
        lblHeader.setText(lblHeader.getText().toString().toUpperCase());
    }

    //Anadir tarjeta
    private void AddPrepaid() {
        // Request code 1: onActivityResult continues the add with the amount and payment method
        // this screen returns.
        Intent i = new Intent(this, AskPricePayMethodAct.class);
        startActivityForResult(i, 1);
    }

    //Borrar tarjeta
    private void DeletePrepaid(FreezeCustomerPrepaid theCustomerPrepaid) {
        //Obtenemos info
        _amount = theCustomerPrepaid.Amount;
        // Copied into fields because the Dojo refund path finishes in onActivityResult, which
        // reads _sequence and _amount from here rather than from this entry.
        _payMethod = theCustomerPrepaid.PaymentMethod;
        _sequence = theCustomerPrepaid.Sequence;
        _pgd.TicketPrint = ""; //limpiamos ticket

        //Para el JSON de respuesta
        OkHttpStuff.CallbackResult cbr= new OkHttpStuff.CallbackResult() {
            @Override
            public void CallbackOk(String json, Object extra) {
                //Comenzamos como vacio
                if(json == null || json.isEmpty()){
                    //Error grave...
                    AndroidOperations.AppendLog("Restarting from DeletePrepaid");
                    setResult(RESULT_FIRST_USER);
                    finish();
                }

                //Comprobamos resultado
                GenericResult gResult = new com.google.gson.Gson().fromJson(json, GenericResult.class);
                // A reply that parses to null or has SerialIdOk false ends the activity with
                // RESULT_FIRST_USER, and neither the list nor the labels are refreshed.
                if (gResult == null || !gResult.SerialIdOk) {
                    setResult(RESULT_FIRST_USER);
                    finish();
                    return;
                }

                //Reload List
                ShowPrepaidAct.this.runOnUiThread(() -> {
                    // ReloadList replaces the shared list object, so the old adapter would still
                    // point at the previous list; a new adapter is built on the reloaded one
                    // before the totals are recalculated.
                    ReloadList();
                    _lstAdapter = new PrepaidListAdapter(ShowPrepaidAct.this, 0, AndroidOperations.OrderData.CustomerPrepaid);
                    _lstPrepaid.setAdapter(_lstAdapter);
                    RecalculateTotals();
                });

                //PAYTEF:
                //=======
                //Debemos imprimir el ticket??
                if(Parameters.InternalPrinter && (Parameters.PaytefDevice || Parameters.SunmiDevice || Parameters.DojoDevice)){
                    // Prints the server's Description, not _pgd.TicketPrint, and only with an
                    // internal printer on a Paytef, Sunmi or Dojo device, which is the same
                    // condition that selects print option 1000 below.
                    _prnOp.Print(gResult.Description);
                }
            }

            @Override
            public void CallbackFailure() {
                // A transport failure ends the activity the same way as a bad reply, with
                // RESULT_FIRST_USER.
                AndroidOperations.AppendLog("ShowPrePaidAct:DeletePrepaid - DISCONNECT");
                setResult(RESULT_FIRST_USER);
                finish();
            }
        };

        //Hacemos el pago del prepago (segun metodo de pago)
        boolean isPaymentOk = true;
        // Paytef is tried only when the terminal flag is set, the method is the gateway's method
        // and the amount is positive; a local service that does not answer stops it there. Any
        // other method goes straight to the server call with isPaymentOk left true.
        if (Parameters.PaytefDevice && Objects.equals(_payMethod, Parameters.PaymentGatewayMethod) && _amount > 0) isPaymentOk = PaytefServiceOK() && MakePaytefPayment("refund");
        else if (Parameters.DojoDevice && Objects.equals(_payMethod, Parameters.PaymentGatewayMethod) && _amount > 0){
            //Refund a payment
            Intent i = new Intent("com.dojo.action.REFUND"); //intent launch DOJO App
            // Math.round is used rather than a plain cast: 0.29 * 100 is 28.999999999999996 as a
            // double, which rounds to 29 cents where a cast would give 28; 12.50 gives 1250.
            int amountCents = (int) Math.round(_amount * 100); //euros to cents
            i.putExtra("com.dojo.extra.BASE_AMOUNT", amountCents);
            // Returns here; the server delete is sent from the request 3 branch of
            // onActivityResult, and only after the refund is reported as successful.
            startActivityForResult(i, 3);
            return;
        }
        // A Paytef refund that fails or an unavailable service stops here without a server call.
        // For a finished but unapproved transaction, MakePaytefPayment has already closed the
        // activity with RESULT_CANCELED.
        if(!isPaymentOk) return;

        //Enviamos WCF
        int printOption = 1;
        // The print option is 1000 with an internal printer on a Paytef, Sunmi or Dojo device, and
        // 1 otherwise; WcfOperations receives it as is.
        if (Parameters.InternalPrinter && (Parameters.PaytefDevice || Parameters.SunmiDevice || Parameters.DojoDevice)) printOption = 1000; //todo ok
        WcfOperations wcfOp = new WcfOperations();
        // Deletes by _sequence alone, since the amount and method are not passed; _pgd carries
        // whatever receipt fields the Paytef step set.
        wcfOp.DeletePrepaid(printOption, _sequence, _pgd, cbr, this);
    }

    /**
     * Sums Amount over the shared list for paid, shows _total, and shows pending as total minus
     * paid. For example, a total of 50 with entries of 20 and 10 shows paid 30 and pending 20. A
     * null list shows 0 paid and pending equal to the total. Pending goes negative when the
     * prepaid sum exceeds the total, since nothing clamps it.
     */
    @SuppressLint("SetTextI18n")
    private void RecalculateTotals(){
        //Foreach prepago
        if(AndroidOperations.OrderData.CustomerPrepaid!=null){
            double totalPrepaid = 0;
            for (int i=0;i< AndroidOperations.OrderData.CustomerPrepaid.size();i++){
                totalPrepaid = totalPrepaid + AndroidOperations.OrderData.CustomerPrepaid.get(i).Amount;
            }

            lblPaid.setText(Parameters.MoneyFormat.format(totalPrepaid));
            lblTotal.setText(Parameters.MoneyFormat.format(_total));
            lblPending.setText(Parameters.MoneyFormat.format(_total-totalPrepaid));
        }else{
            lblPaid.setText(Parameters.MoneyFormat.format(0));
            lblTotal.setText(Parameters.MoneyFormat.format(_total));
            lblPending.setText(Parameters.MoneyFormat.format(_total));
        }
    }

    //AUXILIAR
    private void ReloadList() {
        // Replaces the shared list with a fresh server copy through a blocking GET to
        // GetFreezeCustomerPrepaid/. The list is reset to an empty one before the call, so after
        // any failure it stays empty. Callers must rebuild the adapter afterwards.
        try {
            OkHttpStuff client = new OkHttpStuff(Parameters.WcfUrl);
            String jsonResult, urlMethod;

            //Rellenamos los datos de la mesa
            Map<String, String> jsonModelMain = new HashMap<>();
            // These three keys identify the device, table and suborder whose prepaid entries are
            // fetched.
            jsonModelMain.put("deviceid", AndroidOperations.DeviceID);
            jsonModelMain.put("tableNumber", String.valueOf(AndroidOperations.CurrentTable));
            jsonModelMain.put("suborderNumber", String.valueOf(AndroidOperations.CurrentTableSubOrder));

            //Limpiamos el contenido actual del array:
            AndroidOperations.OrderData.CustomerPrepaid = new ArrayList<>();

            //GetFreezeCustomerPrepaid > List<FreezeCustomerPrepaid>
            //--------------------------------------------------
            urlMethod = "GetFreezeCustomerPrepaid/";

            //Llamada sincrona
            jsonResult = client.syncGet(urlMethod, jsonModelMain);

            //Tenemos resultados:
            if (jsonResult != null && !jsonResult.isEmpty()) {
                //Conversion a objeto
                Type collectionType = new TypeToken<List<FreezeCustomerPrepaid>>() {
                }.getType();
                // The TypeToken keeps the element type List<FreezeCustomerPrepaid>; with a raw
                // List, Gson would produce maps instead of entries.
                List<FreezeCustomerPrepaid> auxArray = new com.google.gson.Gson().fromJson(jsonResult, collectionType);

                //Copiara...
                AndroidOperations.OrderData.CustomerPrepaid.addAll(auxArray);
            } else {
                //Restarting
                AndroidOperations.AppendLog("Restarting from reloadList");
                // An empty or null reply leaves the list cleared and ends the activity with
                // RESULT_FIRST_USER.
                setResult(RESULT_FIRST_USER);
                finish();
            }
        } catch (Exception ex) {
            // Any exception, network or parsing, is logged and ends the activity the same way,
            // possibly leaving the shared list empty.
            AndroidOperations.AppendLog("reloadList:" + ex.getMessage());
            setResult(RESULT_FIRST_USER);
            finish();
        }}

    /**
     * A RESULT_FIRST_USER from any child is passed straight back to this activity's caller.
     * Otherwise, any result other than RESULT_OK for requests 1 to 3 does nothing, so a cancelled
     * price screen or card transaction leaves the list unchanged.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if(resultCode==RESULT_FIRST_USER){
            AndroidOperations.AppendLog("BackToMain FROM:" + this);
            //Reload and close
            setResult(RESULT_FIRST_USER);
            finish();
            return;
        }

        if(requestCode == 1){ //Anadir Prepago
            //Compruebo si estoy volviendo de la actividad de Precios
            if (resultCode == RESULT_OK) {
                // A missing amount reads as 0, which skips both card branches, because they need a
                // positive amount.
                _amount = data.getDoubleExtra("amount", 0);
                _payMethod = data.getStringExtra("payMethod");
                _pgd.TicketPrint = "";//limpiamos ticket

                //Para el JSON de respuesta
                OkHttpStuff.CallbackResult cbr= new OkHttpStuff.CallbackResult() {
                    @Override
                    public void CallbackOk(String json, Object extra) {
                        //Comenzamos como vacio
                        if(json == null || json.isEmpty()){
                            //Error grave...
                            AndroidOperations.AppendLog("Restarting from AddPrepaid");
                            setResult(RESULT_FIRST_USER);
                            finish();
                        }

                        //Comprobamos resultado
                        GenericResult gResult = new com.google.gson.Gson().fromJson(json, GenericResult.class);
                        if (gResult == null || !gResult.SerialIdOk) {
                            setResult(RESULT_FIRST_USER);
                            finish();
                            return;
                        }

                        //Reload List
                        ShowPrepaidAct.this.runOnUiThread(() -> {
                            ReloadList();
                            _lstAdapter = new PrepaidListAdapter(ShowPrepaidAct.this,0, AndroidOperations.OrderData.CustomerPrepaid);
                            _lstPrepaid.setAdapter(_lstAdapter);
                            RecalculateTotals();
                        });

                        //PAYTEF:
                        //=======
                        //Debemos imprimir el ticket??
                        if(Parameters.InternalPrinter && (Parameters.PaytefDevice || Parameters.SunmiDevice || Parameters.DojoDevice)){
                            _prnOp.Print(gResult.Description);
                        }
                    }

                    @Override
                    public void CallbackFailure() {
                        AndroidOperations.AppendLog("ShowPrePaidAct:AddPrepaid - DISCONNECT");
                        setResult(RESULT_FIRST_USER);
                        finish();
                    }
                };

                //Hacemos el pago del prepago (segun metodo de pago)
                boolean isPaymentOk = true;
                // Same routing as in DeletePrepaid but with "sale": a gateway method with a
                // positive amount goes to Paytef or to the Dojo SALE intent, and any other method
                // goes straight to the server add with isPaymentOk still true.
                if (Parameters.PaytefDevice && Objects.equals(_payMethod, Parameters.PaymentGatewayMethod) && _amount > 0) isPaymentOk = PaytefServiceOK() && MakePaytefPayment("sale");
                else if (Parameters.DojoDevice && Objects.equals(_payMethod, Parameters.PaymentGatewayMethod) && _amount > 0){
                    //SALE
                    Intent i = new Intent("com.dojo.action.SALE"); //intent launch DOJO App
                    int amountCents = (int) Math.round(_amount * 100); //euros to cents
                    i.putExtra("com.dojo.extra.BASE_AMOUNT", amountCents);
                    // The add resumes in the request 2 branch once the Dojo app returns.
                    startActivityForResult(i, 2);
                    return;
                }
                // A failed Paytef sale or an unavailable service stops here, and nothing is sent
                // to the server.
                if(!isPaymentOk) return;

                //Enviamos WCF
                int printOption = 1;
                if (Parameters.InternalPrinter && (Parameters.PaytefDevice || Parameters.SunmiDevice || Parameters.DojoDevice)) printOption = 1000; //todo ok
                WcfOperations wcfOp = new WcfOperations();
                // The new entry appears on screen only through the reload in the callback, which
                // brings back the entry as the server stored it.
                wcfOp.AddPrepaid(printOption, _amount, _payMethod, _pgd, cbr, this);
            }
        }else if (requestCode == 2) { //Dojo SALE
            //Compruebo si estoy volviendo de la actividad
            if (resultCode == RESULT_OK) {
                // Only SUCCESSFUL or AUTHORISED go on; any other result falls through without a
                // server call, so a declined card leaves the list as it was.
                String transactionResult = data.getStringExtra("com.dojo.extra.TRANSACTION_RESULT");
                String transactionId = data.getStringExtra("com.dojo.extra.TRANSACTION_ID");

                assert transactionResult != null;
                //Transaction OK or NOT
                if ("SUCCESSFUL".equals(transactionResult) || "AUTHORISED".equals(transactionResult)) {
                    // take only 5 Digits of Transaction ID
                    assert transactionId != null;
                    // Keeps the first five characters of the id; the id must be at least five
                    // characters long, or substring throws.
                    _pgd.Id = transactionId.substring(0,5);

                    //Ticket Person
                    @SuppressLint("SimpleDateFormat") SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());
                    // The receipt starts with two blank lines and then the current time as
                    // year-month-day hours:minutes:seconds.
                    String ticketText = System.lineSeparator()+System.lineSeparator() + sdf.format(Calendar.getInstance().getTime());

                    ticketText +=System.lineSeparator();
                    ticketText+= getString(R.string.Sale) + ": ";//venta
                    // BASE_AMOUNT is in cents: 1250 prints as 12.50, with the decimal separator
                    // taken from the default locale.
                    int amount = data.getIntExtra("com.dojo.extra.BASE_AMOUNT", (int) _amount); //cents
                    ticketText +=String.format("%.2f", amount / 100.0) + " EUR "+System.lineSeparator(); //total

                    // The tip is also in cents: a tip of 200 adds a 2.00 line and a total of
                    // _amount plus 2.00, for example 12.50 + 2.00 = 14.50. With no tip, both lines
                    // are left out.
                    int tipAmount = data.getIntExtra("com.dojo.extra.GRATUITY_AMOUNT", 0);
                    if (tipAmount > 0) {
                        ticketText += getString(R.string.Tip2) + ": " + String.format("%.2f", (double) tipAmount / 100) + " EUR " + System.lineSeparator(); //tip
                        ticketText += getString(R.string.RecOrderTotal) + " " + String.format("%.2f", _amount + ((double) tipAmount / 100)) + " EUR " + System.lineSeparator(); //total
                    }
                    // Card fields are appended as returned; a missing extra is printed as the text
                    // null by string concatenation.
                    ticketText +="AID: "+data.getStringExtra("com.dojo.extra.CARD_APPLICATION_ID")+System.lineSeparator(); //AID
                    ticketText +=data.getStringExtra("com.dojo.extra.CARD_APPLICATION_LABEL")+System.lineSeparator(); //Type if card
                    ticketText +="N.AUT: "+data.getStringExtra("com.dojo.extra.AUTH_CODE")+System.lineSeparator();//AUTH
                    ticketText +="N.Op.DOJO: "+_pgd.Id+System.lineSeparator()+System.lineSeparator();//Num Operation
                    ticketText +="OPERACIÓN CONTACTLESS."+System.lineSeparator();
                    ticketText +="FIRMA NO NECESARIA"+System.lineSeparator();

                    // The built text travels to the server as _pgd.TicketPrint with the AddPrepaid
                    // call below.
                    _pgd.TicketPrint=ticketText;

                    //Para el JSON de respuesta
                    OkHttpStuff.CallbackResult cbr= new OkHttpStuff.CallbackResult() {
                        @Override
                        public void CallbackOk(String json, Object extra) {
                            //Comenzamos como vacio
                            if(json == null || json.isEmpty()){
                                //Error grave...
                                AndroidOperations.AppendLog("Restarting from AddPrepaid");
                                setResult(RESULT_FIRST_USER);
                                finish();
                            }

                            //Comprobamos resultado
                            GenericResult gResult = new com.google.gson.Gson().fromJson(json, GenericResult.class);
                            if (gResult == null || !gResult.SerialIdOk) {
                                setResult(RESULT_FIRST_USER);
                                finish();
                                return;
                            }

                            //Reload List
                            ShowPrepaidAct.this.runOnUiThread(() -> {
                                ReloadList();
                                _lstAdapter = new PrepaidListAdapter(ShowPrepaidAct.this,0, AndroidOperations.OrderData.CustomerPrepaid);
                                _lstPrepaid.setAdapter(_lstAdapter);
                                RecalculateTotals();
                            });

                            //Debemos imprimir el ticket??
                            if(Parameters.InternalPrinter  && Parameters.DojoDevice ){
                                _prnOp.Print(gResult.Description);
                            }
                        }

                        @Override
                        public void CallbackFailure() {
                            AndroidOperations.AppendLog("ShowPrePaidAct:AddPrepaid - DISCONNECT");
                            setResult(RESULT_FIRST_USER);
                            finish();
                        }
                    };

                    //Enviamos WCF
                    int printOption = 1;
                    // Here the print option depends only on the internal printer flag.
                    if (Parameters.InternalPrinter ) printOption = 1000; //todo ok
                    WcfOperations wcfOp = new WcfOperations();
                    // Uses the _amount and _payMethod stored by the request 1 branch before the
                    // Dojo app was launched.
                    wcfOp.AddPrepaid(printOption, _amount, _payMethod, _pgd, cbr, this);

                }
            }
        }else if (requestCode == 3) { //Dojo REFUND
            //Compruebo si estoy volviendo de la actividad
            if (resultCode == RESULT_OK) {
                String transactionResult = data.getStringExtra("com.dojo.extra.TRANSACTION_RESULT");
                String transactionId = data.getStringExtra("com.dojo.extra.TRANSACTION_ID");

                assert transactionResult != null;
                //Transaction OK or NOT
                if ("SUCCESSFUL".equals(transactionResult) || "AUTHORISED".equals(transactionResult)) {
                    // take only 5 Digits of Transaction ID
                    assert transactionId != null;
                    _pgd.Id = transactionId.substring(0,5);

                    //Ticket Person
                    @SuppressLint("SimpleDateFormat") SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());
                    String ticketText = System.lineSeparator()+System.lineSeparator() + sdf.format(Calendar.getInstance().getTime());

                    ticketText +=System.lineSeparator();
                    ticketText+= getString(R.string.Refund) + ": ";//reembolso
                    // The refund line negates _amount in euros: 12.5 prints as -12.50. Unlike the
                    // sale ticket, no BASE_AMOUNT or tip extra is read.
                    ticketText +=String.format("%.2f", _amount*-1) + " EUR "+System.lineSeparator(); //total

                    ticketText +="AID: "+data.getStringExtra("com.dojo.extra.CARD_APPLICATION_ID")+System.lineSeparator(); //AID
                    ticketText +=data.getStringExtra("com.dojo.extra.CARD_APPLICATION_LABEL")+System.lineSeparator(); //Type if card
                    ticketText +="N.AUT: "+data.getStringExtra("com.dojo.extra.AUTH_CODE")+System.lineSeparator();//AUTH
                    ticketText +="N.Op.DOJO: "+_pgd.Id+System.lineSeparator()+System.lineSeparator();//Num Operation
                    ticketText +="OPERACIÓN CONTACTLESS."+System.lineSeparator();
                    ticketText +="FIRMA NO NECESARIA"+System.lineSeparator();

                    _pgd.TicketPrint=ticketText;

                    //Para el JSON de respuesta
                    OkHttpStuff.CallbackResult cbr= new OkHttpStuff.CallbackResult() {
                        @Override
                        public void CallbackOk(String json, Object extra) {
                            //Comenzamos como vacio
                            if(json == null || json.isEmpty()){
                                //Error grave...
                                AndroidOperations.AppendLog("Restarting from AddPrepaid");
                                setResult(RESULT_FIRST_USER);
                                finish();
                            }

                            //Comprobamos resultado
                            GenericResult gResult = new com.google.gson.Gson().fromJson(json, GenericResult.class);
                            if (gResult == null || !gResult.SerialIdOk) {
                                setResult(RESULT_FIRST_USER);
                                finish();
                                return;
                            }

                            //Reload List
                            ShowPrepaidAct.this.runOnUiThread(() -> {
                                ReloadList();
                                _lstAdapter = new PrepaidListAdapter(ShowPrepaidAct.this,0, AndroidOperations.OrderData.CustomerPrepaid);
                                _lstPrepaid.setAdapter(_lstAdapter);
                                RecalculateTotals();
                            });

                            //Debemos imprimir el ticket??
                            if(Parameters.InternalPrinter  && Parameters.DojoDevice ){
                                _prnOp.Print(gResult.Description);
                            }
                        }

                        @Override
                        public void CallbackFailure() {
                            AndroidOperations.AppendLog("ShowPrePaidAct:AddPrepaid - DISCONNECT");
                            setResult(RESULT_FIRST_USER);
                            finish();
                        }
                    };

                    //Enviamos WCF
                    int printOption = 1;
                    if (Parameters.InternalPrinter) printOption = 1000; //todo ok
                    WcfOperations wcfOp = new WcfOperations();
                    // Deletes by the _sequence stored in DeletePrepaid before the refund intent
                    // was sent.
                    wcfOp.DeletePrepaid(printOption, _sequence, _pgd, cbr, this);

                }
            }
        }
    }

    /**
     * Runs one Paytef transaction of the given type ("sale" or "refund") for _amount: connect,
     * start, then poll every 500 ms until the status reads finished. If approved, it fills _pgd
     * with the operation number and both receipts and returns true. A refused connect, or a start
     * that does not begin (which is also cancelled), returns false with the activity still open. A
     * finished but unapproved transaction, or an IOException, sets RESULT_CANCELED, finishes the
     * activity and returns false.
     */
    private boolean MakePaytefPayment(String thePaymentType){
        try{
            //Conectamos con Paytef
            PaytefStuff paytefInstance = new PaytefStuff();
            PaytefStuff.StatusResponse connectResponse = paytefInstance.Connect();
            if (connectResponse == null || !connectResponse.result.success) return false;

            //Creamos la transaccion: venta (sale) o reembolso (refund)
            PaytefStuff.TransactStartResponse startResponse = paytefInstance.Start(_amount, thePaymentType);
            if (startResponse == null || !startResponse.info.started) {
                paytefInstance.Cancel();
                return false;
            }

            //loop - interacción con el datafono
            boolean paymentWaiting = true;
            while(paymentWaiting) {
                // Sleeps on the calling thread between polls; a null poll response, or any status
                // other than finished, keeps the loop going.
                SystemClock.sleep(500);

                //Capturamos el estado de transacción
                PaytefStuff.TransactPollResponse pollResponse = paytefInstance.Poll();

                //Comprobamos el estado d ela transaccion por seguridad y corrección
                if (pollResponse != null && pollResponse.info.transactionStatus.equals("finished")) {
                    if (pollResponse.result.approved) {
                         //Tenemos los datos de respuesta del datafono de paytef!
                        _pgd.Id = Long.toString(pollResponse.result.paytefOperationNumber);
                        _pgd.TicketPrint = pollResponse.result.receipts.clientReceipt;
                        _pgd.TicketPrintMerchant = pollResponse.result.receipts.merchantReceipt;
                        return true;
                    } else paymentWaiting = false; //Pago ko o cancelado
                }
            }
        }
        catch(IOException ex){
            setResult(RESULT_CANCELED);
            finish();
            return false;
        }

        setResult(RESULT_CANCELED);
        finish();
        return false;
    }

    /**
     * The service is only checked on PAX devices with a gateway licence; every other device
     * returns true without checking. A success also sets the global Parameters.PaytefDevice; a
     * failure leaves it, so a later call checks the service again.
     */
    private boolean PaytefServiceOK() {
        //Somos un pago con Paytef integrado y PAX?
        if (Parameters.DeviceBrand.toUpperCase().contains("PAX") && Parameters.PaymentGatewayLicense) {

                //Comprobamos el servicio local de Paytef
                PaytefStuff.StatusResponse connectResponse;
                PaytefStuff paytefInstance = new PaytefStuff();

                try {
                    connectResponse = paytefInstance.Connect();
                } catch (IOException e) {
                    // A connect IOException is rethrown unchecked, so it propagates out of this
                    // method and the calling handler instead of returning false.
                    throw new RuntimeException(e);
                }

                if (connectResponse != null && connectResponse.result.success) {
                    Parameters.PaytefDevice = true;
                    return true;
                } else {
                    //Paytef no ok
                    _andOp.ShowMessage(this, getString(R.string.Warning) + ":", "Servicio PAYTEF no disponible! Por favor, reinicie el terminal o abra el servicio manualmente.");
                    _pressed = false;
                    return false;
                }
        }

        return true;
    }

    /**
     * Asks the server for the payment methods asynchronously and stores the Code of the first one
     * flagged PaymentGateway in the global Parameters.PaymentGatewayMethod, which the add and
     * delete branches compare against. An empty list, or one with no flagged method, leaves the
     * global unchanged, so a later onCreate asks again. A null reply or a disconnect ends the
     * activity with RESULT_FIRST_USER.
     */
    private void FindPaymentGatewayMethod(){
        OkHttpStuff.CallbackResult cbr= new OkHttpStuff.CallbackResult() {
            @Override
            public void CallbackOk(String json, Object extra) {

                //Comprobamos si ha ido OK?
                if(json == null){
                    //Error grave...
                    setResult(RESULT_FIRST_USER);
                    finish();
                    return;
                }

                //Conversion a objeto
                Type collectionType = new TypeToken<List<PaymentMethodLine>>() {}.getType();
                // The TypeToken gives Gson the element type, as in ReloadList.
                List<PaymentMethodLine> auxMethods = new com.google.gson.Gson().fromJson(json, collectionType);

                //Comprobamos si hay algun metodo de pago
                if(auxMethods.isEmpty()) return;

                //Vemos cual es el de la pasarela de pago
                for (PaymentMethodLine mline : auxMethods) {
                    // Stops at the first flagged method, so if several are flagged, the earliest
                    // in server order wins.
                    if (mline.PaymentGateway) {
                        Parameters.PaymentGatewayMethod = mline.Code;
                        break;
                    }
                }
            }

            @Override
            public void CallbackFailure() {
                AndroidOperations.AppendLog("FindPaymentGatewayMethod - (ShowPrepaidForm) DISCONNECT");
                setResult(RESULT_FIRST_USER);
                finish();
            }
        };

        WcfOperations wcfOp = new WcfOperations();
        wcfOp.GetPaymentMethods(cbr, this);
    }

}
