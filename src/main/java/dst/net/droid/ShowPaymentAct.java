/*
 * Runs the payment screen for one order. It reads the order total and reduces it by the current
 * customer's discount percentage. It clears earlier pays on the server, re-adds the customer's
 * prepayments, and lists payment methods fetched from the service, so that each tap on a method
 * posts a pay line through WcfOperations.AddOrderPay. _tableDataPays holds every pay line, and
 * UpdateAmounts derives the paid, change and tip figures from it by converting each amount with
 * its currency rate. Accept passes the totals to the room or ticket selection screen, and a child
 * result of RESULT_FIRST_USER closes this screen with that same code.
 */
package dst.net.droid;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Color;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import dst.net.jsonObj.Currencies;
import dst.net.jsonObj.FreezeCustomerPrepaid;
import dst.net.jsonObj.GenericResult;
import dst.net.jsonObj.PayLine;
import dst.net.jsonObj.PaymentMethodLine;
import dst.net.tools.ActionItem;
import dst.net.tools.QuickAction;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

public class ShowPaymentAct extends Activity {

	/**
	 * Instance helper used here only to show message dialogs from AcceptPay and
	 * CheckMaxCashAmount.
	 */
	private AndroidOperations _andOp;

	/**
	 * Adapter over the filtered payment method codes. PrepareDataForm creates it only after the
	 * method list arrives, so it is null before then.
	 */
	private PayMethodsAdapter _adapter;
	private ListView _listView;
	private Button _btnAccept;
	private Button _btnCancel;
	private Button _btnRemove;
	private Button _btnTip;
    private Button _btnCur1;
    private Button _btnCur2;
    private Button _btnCur3;

	/**
	 * Code of the method last tapped in the list. AddPay stores it in the new line, and the
	 * success callback reads it again for the row label.
	 */
	private String _currentSelMethod;
	
	/**
	 * Amount due after the customer discount, shown with the symbol of the first entry in
	 * Parameters.CurrencyList; for example, 100 with a 10% discount becomes 90.
	 */
	private double _orderTotal;
	/**
	 * Sum of PayAmount × PayCurrencyRate over all lines. UpdateAmounts rebuilds it from scratch
	 * each time rather than adding to it.
	 */
	private double _totalPayed;
	/**
	 * _orderTotal minus _totalPayed: positive while money is still owed and negative once
	 * overpaid. It starts equal to the total, so an empty amount field first proposes the full
	 * amount due.
	 */
	private double _changeAmount;
	/**
	 * Tip sent on Accept. It is taken from a negative change when exceed-to-tip applies, or from
	 * the AskPriceAct result.
	 */
	private double _tipAmount;
	/**
	 * Percentage from AndroidOperations.CurrentCustomer, or 0 when there is no current customer.
	 */
	private double _discountPercentage;
	
	private CheckBox _chkExceedToTip;
	private EditText _txtAmount;
	private TextView _lblTotalPayed;
	private TextView _lblTotalTip;
	private TextView _lblOrderTotal;
	private TextView _lblChange;
	private TableLayout _tablePays;
	/**
	 * Pay lines in the order they were added, prepaid ones first. Lines are appended before the
	 * server confirms them, and the Remove button empties the list.
	 */
	private ArrayList<PayLine> _tableDataPays;

	/**
	 * Flags of the selected method, copied from the PrepareDataForm maps at tap time and read by
	 * AddPay and UpdateAmounts.
	 */
	private boolean _chargeToRoom;
	private boolean _exceedToTip;
	private boolean _exceedTotal;
	/**
	 * Blocks a second list tap while a pay is pending. AddPay resets it when the server accepts
	 * the pay or when the pay is rejected for exceeding the total.
	 */
	private boolean _clickedList;
	/**
	 * Click guard for Cancel and Accept. A click sets it to true, and only _timerPressed clears
	 * it, 2 seconds later.
	 */
	private boolean _pressed;

	/**
	 * A value of 0 makes Accept with a room-charge line open room selection; any other value opens
	 * ticket selection.
	 */
	private int _screenHotel;
    /**
     * Currency applied to new pay lines. The ClearPays callback, Remove and AddPrepay reset it to
     * the first currency; the second currency menu changes it.
     */
    private Currencies _currency;
    /**
     * Formatted zero, used to reset labels. SetCurrency also compares label text against it to
     * detect that nothing has been paid.
     */
    private String _strZero;
    private CountDownTimer _timerPressed;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Recuperamos parámetres
		Bundle extras = getIntent().getExtras();
		_orderTotal = extras.getDouble("orderTotal", 0);
		_screenHotel = extras.getInt("screenHotel", 0);
		// Change starts at the full total because nothing is paid yet.
		_changeAmount = _orderTotal;
		_tipAmount = 0;
		_pressed = false;
		_discountPercentage = AndroidOperations.CurrentCustomer != null ? AndroidOperations.CurrentCustomer.DiscountPercentage: 0;
		// The discount is applied once, multiplicatively; for example, 80 with 25% gives 80 × 0.75
		// = 60, and the change is reset to match.
		if (_discountPercentage > 0) {
			_orderTotal *= (1 - _discountPercentage / 100);
			_changeAmount = _orderTotal;
		}

		// Two-second countdown with empty 500 ms ticks. Only onFinish matters: it clears _pressed
		// so Cancel or Accept can act again.
		_timerPressed = new CountDownTimer(2000, 500) {
			@Override
			public void onTick (long millisUntilFinished) {

			}

			@Override
			public void onFinish() {
				_pressed = false;
			}
		};
		
		// The layout must be set before SetPortraitMode looks up views. SetPortraitMode must run
		// before the theming below, because it assigns the button and label fields, which are null
		// until then.
		setContentView(R.layout.showpaymentalt);
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		SetPortraitMode();
		TextView txtDisc = findViewById(R.id.discountText);
		// The double is concatenated as is, so 10 percent shows as "10.0% "; with no discount the
		// label keeps its layout text.
		if (_discountPercentage > 0)
			txtDisc.setText(getString(R.string.Discount) + ": " + _discountPercentage + "% ");
		LinearLayout mainLayout = findViewById(R.id.background);
		mainLayout.setBackgroundResource(Parameters.ThemeGradient);
		_btnAccept.setBackgroundResource(Parameters.ThemeButton);
		_btnCancel.setBackgroundResource(Parameters.ThemeAltButton);
		_btnRemove.setBackgroundResource(Parameters.ThemeButton);
		_btnTip.setBackgroundResource(Parameters.ThemeButton);
        _btnCur1.setBackgroundResource(Parameters.ThemeButton);
        _btnCur2.setBackgroundResource(Parameters.ThemeButton);
        _btnCur3.setBackgroundResource(Parameters.ThemeButton);

		_btnAccept.setTextColor(getResources().getColor(Parameters.ThemeTextColor));
		_btnCancel.setTextColor(getResources().getColor(Parameters.ThemeTextColor));
		_btnRemove.setTextColor(getResources().getColor(Parameters.ThemeTextColor));
		_btnTip.setTextColor(getResources().getColor(Parameters.ThemeTextColor));
        _btnCur1.setTextColor(getResources().getColor(Parameters.ThemeTextColor));
        _btnCur2.setTextColor(getResources().getColor(Parameters.ThemeTextColor));
        _btnCur3.setTextColor(getResources().getColor(Parameters.ThemeTextColor));

		_lblOrderTotal.setTextColor(getResources().getColor(Parameters.ThemeTextColor));
		_lblTotalPayed.setTextColor(getResources().getColor(Parameters.ThemeTextColor));
		_lblChange.setTextColor(getResources().getColor(Parameters.ThemeTextColor));
		_lblTotalTip.setTextColor(getResources().getColor(Parameters.ThemeTextColor));
		_chkExceedToTip.setTextColor(getResources().getColor(Parameters.ThemeTextColor));

		TextView txtTot = findViewById(R.id.paylblTotal);
		TextView txtPays = findViewById(R.id.paytxtPAYSText);
		TextView txtTotPays = findViewById(R.id.paytxtPAYS);
		TextView txtChg = findViewById(R.id.paytxtCHANGE);
		TextView txtTip = findViewById(R.id.paytxtTip);
		
		txtTot.setTextColor(getResources().getColor(Parameters.ThemeTextColor));
		txtPays.setTextColor(getResources().getColor(Parameters.ThemeTextColor));
		txtTotPays.setTextColor(getResources().getColor(Parameters.ThemeTextColor));
		txtChg.setTextColor(getResources().getColor(Parameters.ThemeTextColor));
		txtTip.setTextColor(getResources().getColor(Parameters.ThemeTextColor));

        _andOp = new AndroidOperations(this);

	}
	
	@Override
	protected void onResume() {
		super.onResume();
		// Hides the soft keyboard each time the screen returns to the front, for example after
		// AskPriceAct closes.
		if (_txtAmount != null) {
            AndroidOperations.hideInputMethod(this, _txtAmount);
        }
	}
	
	/**
	 * Binds the views, resets the labels and builds the currency menus, then sends ClearPays. The
	 * currency menus and the buttons get their listeners only in its success callback, which ends
	 * by running PrepareDataForm; AddPrepay is called straight after the request is sent.
	 */
	private void SetPortraitMode() {
		// Portrait
		_lblOrderTotal = findViewById(R.id.paytxtTotal);
		_tablePays = findViewById(R.id.payTablePays);

		_txtAmount = findViewById(R.id.payaskTxtPay);
		_lblChange = findViewById(R.id.paytxtCHANGE1);
		_lblTotalPayed = findViewById(R.id.paytxtPAYS1);
		_lblTotalTip = findViewById(R.id.paytxtTotalTip);
		_chkExceedToTip = findViewById(R.id.checkBoxTip);

		_btnAccept = findViewById(R.id.payBtnAccept);
		_btnCancel = findViewById(R.id.payBtnCancel);
		_btnRemove = findViewById(R.id.payBtnRemove);
        _btnCur1 = findViewById(R.id.regtxtCur1);
        _btnCur2 = findViewById(R.id.regtxtCur2);
        _btnCur3 = findViewById(R.id.regtxtCur3);
		_btnTip = findViewById(R.id.regtxtTip);

		_listView = findViewById(R.id.payMethodlistView);
		_tableDataPays = new ArrayList<>();

        _strZero = Parameters.MoneyFormatNoSymbol.format(0);

        _lblTotalPayed.setText(_strZero);
		_lblChange.setText(_strZero);
		_lblTotalTip.setText(_strZero);

		// Tip equals minus the change when the box is checked, the change is nonzero and differs
		// from the order total (so something was paid); for example, total 90 and paid 100 give
		// change -10 and tip 10. Programmatic setChecked calls in Remove, AddPay and
		// onActivityResult also fire this.
		_chkExceedToTip.setOnCheckedChangeListener((buttonView, isChecked) -> {
		    if (isChecked && _changeAmount != 0 && _changeAmount != _orderTotal) {
                _tipAmount = -1 * _changeAmount;
                _lblTotalTip.setText(Parameters.MoneyFormatNoSymbol.format(_tipAmount));
            } else {
                _tipAmount = 0;
                _lblTotalTip.setText(_strZero);
            }
        });

        // The three menus share the same items, and each one drives one button and one part of
        // SetCurrency.
        final QuickAction currencyMenu1 = new QuickAction(this, LinearLayout.VERTICAL);
        final QuickAction currencyMenu2 = new QuickAction(this, LinearLayout.VERTICAL);
        final QuickAction currencyMenu3 = new QuickAction(this, LinearLayout.VERTICAL);

		// Item ids are 1-based while array slots are pos - 1. The click handlers use the menu
		// position as an index into both currencyItem and CurrencyList, so the menu order must
		// match the list order.
		int pos = 0;
        ActionItem[] currencyItem = new ActionItem[Parameters.CurrencyList.size()];
		for (Currencies currLine : Parameters.CurrencyList) {
            pos++;
            currencyItem[pos - 1] = new ActionItem(pos, currLine.Code, null);
            currencyMenu1.addActionItem(currencyItem[pos - 1]);
            currencyMenu2.addActionItem(currencyItem[pos - 1]);
            currencyMenu3.addActionItem(currencyItem[pos - 1]);
        }

		// With more than one currency, all three buttons start on the first code. Otherwise they
		// are hidden, and the change label gets a layout weight of 65 to take their space.
		if (Parameters.CurrencyList.size() > 1) {
            _btnCur1.setText(currencyItem[0].getTitle());
            _btnCur2.setText(currencyItem[0].getTitle());
            _btnCur3.setText(currencyItem[0].getTitle());
        } else {
            _btnCur1.setVisibility(View.GONE);
            _btnCur2.setVisibility(View.GONE);
            _btnCur3.setVisibility(View.GONE);
            _lblChange.setLayoutParams(new LinearLayout.LayoutParams(android.view.ViewGroup.LayoutParams.WRAP_CONTENT, android.view.ViewGroup.LayoutParams.WRAP_CONTENT, 65.0f));
        }

		AndroidOperations.hideInputMethod(this, _txtAmount);

		// Send command ClearPays to service
		Wcf_ClearPays(() -> {
            // Runs only when ClearPays succeeds, so no button or currency menu responds before the
            // server's earlier pays are cleared.
            currencyMenu1.setOnActionItemClickListener(new QuickAction.OnActionItemClickListener() {
                @Override
                public void onItemClick(QuickAction source, int pos, int actionId) {
                    // Part 1 converts the displayed order total; the button text follows the
                    // picked item.
                    SetCurrency(1, pos);
                    _btnCur1.setText(currencyItem[pos].getTitle());
                }
            });

            currencyMenu1.setOnDismissListener(new QuickAction.OnDismissListener() {
                @Override
                public void onDismiss() {

                }
            });

            currencyMenu2.setOnActionItemClickListener(new QuickAction.OnActionItemClickListener() {
                @Override
                public void onItemClick(QuickAction source, int pos, int actionId) {
                    SetCurrency(2, pos);
                    _btnCur2.setText(currencyItem[pos].getTitle());
                }
            });

            currencyMenu2.setOnDismissListener(new QuickAction.OnDismissListener() {
                @Override
                public void onDismiss() {

                }
            });

            currencyMenu3.setOnActionItemClickListener(new QuickAction.OnActionItemClickListener() {
                @Override
                public void onItemClick(QuickAction source, int pos, int actionId) {
                    SetCurrency(3, pos);
                    _btnCur3.setText(currencyItem[pos].getTitle());
                }
            });

            currencyMenu3.setOnDismissListener(new QuickAction.OnDismissListener() {
                @Override
                public void onDismiss() {

                }
            });

			if (_btnCancel != null) {
				// The _pressed guard lets a second tap within 2 seconds do nothing.
				_btnCancel.setOnClickListener(view -> {
					if (!_pressed) {
						_pressed = true;
						_timerPressed.start();
						setResult(RESULT_CANCELED);
						finish();
					}
				});
			}
			if (_btnRemove != null) {
				_btnRemove.setOnClickListener(new View.OnClickListener() {
					public void onClick(View v) {
					    // Resets the screen to its starting state: first currency on all buttons,
					    // tip box unchecked (its listener sets the tip to 0), and lines and rows
					    // emptied.
					    _currency = Parameters.CurrencyList.get(0);
					    _btnCur1.setText(Parameters.CurrencyList.get(0).Code);
                        _btnCur2.setText(Parameters.CurrencyList.get(0).Code);
                        _btnCur3.setText(Parameters.CurrencyList.get(0).Code);
                        _chkExceedToTip.setChecked(false);
						_tableDataPays.clear();
						_tablePays.removeAllViews();
						_tablePays.removeAllViewsInLayout();
						// With the list empty, this yields paid 0 and change equal to _orderTotal.
						UpdateAmounts();
                        // Restores the unconverted total, which SetCurrency part 1 may have
                        // replaced.
                        _lblOrderTotal.setText(Parameters.CurrencyList.get(0).AbbrSymbol + " " + Parameters.MoneyFormatNoSymbol.format(_orderTotal));
						// No callback is passed, so _currency is not touched there; it was reset
						// above.
						Wcf_ClearPays(null);
						// Re-adds the customer's prepaid lines to the emptied list and posts them
						// again.
						AddPrepay();
					}
				});
			}
			if (_btnAccept != null) {
				_btnAccept.setOnClickListener(view -> AcceptPay());
			}
			if (_btnTip != null) {
				// Request code 6 is handled by the AskPriceAct branch of onActivityResult.
				_btnTip.setOnClickListener(view -> startActivityForResult(new Intent(this, AskPriceAct.class), 6));
			}
            if (_btnCur1 != null) {
                _btnCur1.setOnClickListener(view -> {
                    currencyMenu1.show(view);
                    currencyMenu1.setAnimStyle(4);
                });
            }
            if (_btnCur2 != null) {
                _btnCur2.setOnClickListener(view -> {
                    currencyMenu2.show(view);
                    currencyMenu2.setAnimStyle(4);
                });
            }
            if (_btnCur3 != null) {
                _btnCur3.setOnClickListener(view -> {
                    currencyMenu3.show(view);
                    currencyMenu3.setAnimStyle(4);
                });
            }
			
			// Method loading starts only after the listeners exist, and it is posted to the UI
			// thread.
			runOnUiThread(this::PrepareDataForm);
        });

		// Prepayments are added as soon as the ClearPays request is sent, not inside its callback.
		AddPrepay();
	}

	/**
     * WCF - Clear previous payments
     * @param resultFunc Function result
     */
	private void Wcf_ClearPays(AndroidOperations.ResultInterface resultFunc) {

		// A null reply, a reply with SerialIdOk false, and a connection failure all end this
		// screen with RESULT_FIRST_USER.
		final OkHttpStuff.CallbackResult wsResult = new OkHttpStuff.CallbackResult() {
            public void CallbackOk(String result, Object objResult) {
				if (result == null) {
                    // Error
                    setResult(RESULT_FIRST_USER);
                    finish();
                    return;
                }

                Gson gsonR = new Gson();
                GenericResult genR = gsonR.fromJson(result, GenericResult.class);
                if (genR.SerialIdOk) {
                    // Ok
                    if (resultFunc != null) {
                        // _currency is set to the first currency here only when a callback is
                        // given; the Remove button, which passes none, resets it itself.
                        _currency = Parameters.CurrencyList.get(0);
                        resultFunc.ResultOk();
                    }
				} else {
                    // Error
                    setResult(RESULT_FIRST_USER);
                    finish();
                }
			}

			@Override
			public void CallbackFailure() {
                // Error
                AndroidOperations.AppendLog("ShowPayment - (ClearPays) DISCONNECT");
                setResult(RESULT_FIRST_USER);
                finish();
			}
		};

		WcfOperations wsHandler = new WcfOperations();
		wsHandler.ClearPays(wsResult, this);
	}
	
	/**
	 * Accept pays
	 */
	private void AcceptPay() {

        // The cash limit is checked before the _pressed guard, so an over-limit total shows its
        // message on every tap.
        if (!CheckMaxCashAmount())
            return;

        if (!_pressed) {
            _pressed = true;
            _timerPressed.start();
            // An empty list gets the same "not enough" message as an underpaid one.
            if (!_tableDataPays.isEmpty()) {

                double allPays = 0;
                double allPgPays = 0;
                boolean anyToRoom = false;
                // Only positive converted amounts count. allPgPays takes gateway-method lines that
                // are not prepaid; for example, 50 cash at rate 1 plus 20 gateway at rate 2 give
                // allPays 90 and allPgPays 40.
                for (PayLine payLine : _tableDataPays) {
                    // Each pay counts in the main currency, as UpdateAmounts shows it.
                    double amount = payLine.PayAmount * payLine.PayCurrencyRate;
                    // Any line flagged for room charge counts here, whatever its amount.
                    anyToRoom |= payLine.PayChargeToRoom;
                    if (amount > 0) {
                        allPays += amount;
                        if ((Parameters.PaymentGatewayMethod.equals(payLine.PayMethod)) && (!payLine.IsPrepaid)) allPgPays += amount;
                    }
                }

                // After this message _pressed stays set, so the next Accept only acts once the
                // 2-second timer ends.
                if (allPays < _orderTotal) {
                    // Missatge. L'import pagat no arriba al total
                    _andOp.ShowMessage(getString(R.string.ShowPayment), getString(R.string.ShowPaymentNoEnought));
                } else if (anyToRoom) {
                    // Room selection gets screenHotel 1. This branch passes no discountPercentage,
                    // unlike the two ticket branches.
                    if (_screenHotel == 0) {
                        // Seleccionar habitació
                        Intent intent = new Intent(this, ShowSelectRoomAct.class);
                        intent.putExtra("directPayment", false);
                        intent.putExtra("orderTotal", _orderTotal);
                        intent.putExtra("change", _changeAmount);
                        intent.putExtra("tip", _tipAmount);
                        intent.putExtra("screenHotel", 1);
                        // Passes the currency currently chosen for new pays, not necessarily the
                        // currency of every line.
                        intent.putExtra("currencyCode", _currency.Code);
                        intent.putExtra("totalPaymentGateway", allPgPays);
                        // Request code 5: onActivityResult closes this screen with RESULT_OK when
                        // the child returns RESULT_OK.
                        startActivityForResult(intent, 5);
                    } else {
                        // Selecció del ticket
                        Intent intent = new Intent(this, ShowSelectTicketAct.class);
                        intent.putExtra("directPayment", false);
                        intent.putExtra("orderTotal", _orderTotal);
                        intent.putExtra("change", _changeAmount);
                        intent.putExtra("tip", _tipAmount);
                        intent.putExtra("currencyCode", _currency.Code);
                        intent.putExtra("totalPaymentGateway", allPgPays);
                        intent.putExtra("discountPercentage", _discountPercentage);
                        startActivityForResult(intent, 5);
                    }
                } else {
                    // Selecció del ticket
                    Intent intent = new Intent(this, ShowSelectTicketAct.class);
                    intent.putExtra("directPayment", false);
                    intent.putExtra("orderTotal", _orderTotal);
                    intent.putExtra("change", _changeAmount);
                    intent.putExtra("tip", _tipAmount);
                    intent.putExtra("currencyCode", _currency.Code);
                    intent.putExtra("totalPaymentGateway", allPgPays);
                    intent.putExtra("discountPercentage", _discountPercentage);
                    startActivityForResult(intent, 5);
                }
            } else {
                _andOp.ShowMessage(getString(R.string.ShowPayment), getString(R.string.ShowPaymentNoEnought));
            }
        }
	}

    /**
     * Validates if cash payment has not exceeded the maximum amount
     */
	private boolean CheckMaxCashAmount() {
        // Only active when a positive limit is set. It sums lines whose method equals
        // CurrentCashMethod, converted by rate; for example, 600 and 500 against a limit of 1000
        // give 1100, so the method returns false.
        if (Parameters.MaxAmountCashMethod > 0 && !_tableDataPays.isEmpty()) {
            double cashPays = 0;
            for (PayLine payLine : _tableDataPays) {
                if (Objects.equals(payLine.PayMethod, Parameters.CurrentCashMethod)) {
                    cashPays += payLine.PayAmount * payLine.PayCurrencyRate;
                }
            }
            if (cashPays > Parameters.MaxAmountCashMethod) {
                // Missatge. S'ha superat el tope del efectiu en caixa
                _andOp.ShowMessage(getString(R.string.ShowPayment), getString(R.string.MaxCashAmountReached));
                return false;
            }
        }

        return true;
    }

    /**
     * Prepare the basic form elements
     */
	private void PrepareDataForm() {
        // The total is shown unconverted, with the first currency's symbol.
        _lblOrderTotal.setText(Parameters.CurrencyList.get(0).AbbrSymbol + " " + Parameters.MoneyFormatNoSymbol.format(_orderTotal));

        final OkHttpStuff.CallbackResult wsResult = new OkHttpStuff.CallbackResult() {
            public void CallbackOk(String result, Object objResult) {
                if (result == null) {
                    // Error
                    setResult(RESULT_FIRST_USER);
                    finish();
                    return;
                }

                // A TypeToken carries the generic list type to Gson, which a plain class literal
                // cannot.
                Type tipoLista = new TypeToken<List<PaymentMethodLine>>(){}.getType();
                Gson gsonR = new Gson();
                List<PaymentMethodLine> listMethods = gsonR.fromJson(result, tipoLista);

                // An empty method list leaves the list view without an adapter, so no pay can be
                // added.
                if (!listMethods.isEmpty()) {
                    ArrayList<String> vals = new ArrayList<>();
                    Map<String, Boolean> chargeToRoomList = new HashMap<>();
                    Map<String, Boolean> exceedToTipList = new HashMap<>();
                    Map<String, Boolean> exceedTotalList = new HashMap<>();

                    for (PaymentMethodLine payMethLine : listMethods ) {
                        // With UsePaymentMethods2, only gateway methods and the method coded EFECT
                        // pass. With UsePaymentMethods3, only gateway methods pass. With neither
                        // flag set, every method passes.
                        if ((Parameters.UsePaymentMethods2 && (payMethLine.PaymentGateway || payMethLine.Code.equals("EFECT"))) || (Parameters.UsePaymentMethods3 && payMethLine.PaymentGateway) || !Parameters.UsePaymentMethods2 && !Parameters.UsePaymentMethods3) {
                            chargeToRoomList.put(payMethLine.Code, payMethLine.ChargeToRoom);
                            exceedToTipList.put(payMethLine.Code, payMethLine.ExceedToTip);
                            exceedTotalList.put(payMethLine.Code, payMethLine.ExceedTotal);
                            // With SmartCashDrawer, the current cash method is left out of the
                            // visible list, but its flags still go into the maps.
                            if (!Parameters.SmartCashDrawer || !Objects.equals(payMethLine.Code, Parameters.CurrentCashMethod)) {
                                vals.add(payMethLine.Code);
                            }
                            // If several gateway methods pass the filter, the last one in the
                            // reply wins.
                            if (payMethLine.PaymentGateway) {
                                Parameters.PaymentGatewayMethod = payMethLine.Code;
                            }
                        }
                    }

					_adapter = new PayMethodsAdapter(ShowPaymentAct.this, -1, vals);
					runOnUiThread(() -> {
                        _listView.setAdapter(_adapter);

                        // Event Listener
                        _listView.setOnItemClickListener((parent, clicked, position, id) -> {
                            // A tap counts only while money is still owed and no pay is pending.
                            // Boolean.TRUE.equals turns a missing map entry into false.
                            if ((_orderTotal > _totalPayed) && !_clickedList) {
                                _clickedList = true;
                                _adapter.setSelectedPosition(position);
                                _currentSelMethod = _adapter.getItem(position);
                                _chargeToRoom = Boolean.TRUE.equals(chargeToRoomList.get(_currentSelMethod));
                                _exceedToTip = Boolean.TRUE.equals(exceedToTipList.get(_currentSelMethod));
                                _exceedTotal = Boolean.TRUE.equals(exceedTotalList.get(_currentSelMethod));
                                AddPay();
                            }
                        });
                    });

                }
            }

            public void CallbackFailure() {
                AndroidOperations.AppendLog("ShowPayment - (PrepareDataForm) DISCONNECT");
                setResult(RESULT_FIRST_USER);
                finish();
            }
        };

        WcfOperations wsHandler = new WcfOperations();
        wsHandler.GetPaymentMethods(wsResult, this);
    }

    /**
     * Add previous prepayments
     */
    private void AddPrepay() {
        // With no prepaid list, nothing is added and UpdateAmounts is not called here.
        if (AndroidOperations.OrderData.CustomerPrepaid != null) {
            _currency = Parameters.CurrencyList.get(0);
            for (FreezeCustomerPrepaid prpLine : AndroidOperations.OrderData.CustomerPrepaid) {
                // Prepaid lines always use the first currency, carry IsPrepaid, and are never
                // charged to a room or turned into a tip.
                PayLine line = new PayLine();
                line.PayAmount = prpLine.Amount;
                line.PayMethod = prpLine.PaymentMethod;
                line.PayChargeToRoom = false;
                line.PayExceedToTip = false;
                line.PayCurrency = _currency.Code;
                line.PayCurrencyDescription = _currency.AbbrSymbol;
                line.PayCurrencyRate = _currency.Rate;
                line.PayDecimals = _currency.Decimals;
                line.IsPrepaid = true;
                // The line joins the list before the server replies, so the UpdateAmounts call
                // after the loop already counts it; only its table row waits for success.
                _tableDataPays.add(line);

                final OkHttpStuff.CallbackResult wsResult = new OkHttpStuff.CallbackResult() {
                    public void CallbackOk(String result, Object objResult) {
                        if (result == null) {
                            // Error
                            setResult(RESULT_FIRST_USER);
                            finish();
                            return;
                        }

                        Gson gsonR = new Gson();
                        GenericResult genR = gsonR.fromJson(result, GenericResult.class);
                        if (genR.SerialIdOk) {
                            // Ok
                            runOnUiThread(() -> {
                                TableRow tr = new TableRow(ShowPaymentAct.this);
                                tr.setWeightSum(100);
                                TextView lblPayMethodDesc = new TextView(ShowPaymentAct.this);
                                lblPayMethodDesc.setGravity(Gravity.START);
                                lblPayMethodDesc.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 16);
                                lblPayMethodDesc.setText(line.PayMethod);
                                TextView lblPayAmount = new TextView(ShowPaymentAct.this);
                                lblPayAmount.setGravity(Gravity.END);
                                lblPayAmount.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 16);
                                lblPayAmount.setText(Parameters.MoneyFormatNoSymbol.format(line.PayAmount));
                                tr.addView(lblPayMethodDesc);
                                tr.addView(lblPayAmount);
                                TableLayout.LayoutParams lay = new TableLayout.LayoutParams(android.view.ViewGroup.LayoutParams.MATCH_PARENT, android.view.ViewGroup.LayoutParams.WRAP_CONTENT);
                                _tablePays.addView(tr, lay);
                            });
                        } else {
                            // Error
                            setResult(RESULT_FIRST_USER);
                            finish();
                        }
                    }

                    @Override
                    public void CallbackFailure() {
                        AndroidOperations.AppendLog("ShowPayment - (AddPrepay) DISCONNECT");
                        setResult(RESULT_FIRST_USER);
                        finish();
                    }
                };

                // One AddOrderPay request is sent per prepaid entry, each with its own callback.
                WcfOperations wsHandler = new WcfOperations();
                wsHandler.AddOrderPay(line.PayMethod, line.PayAmount, line.PayChargeToRoom, line.PayCurrency, line.PayCurrencyDescription, line.PayCurrencyRate, line.PayDecimals, line.IsPrepaid, wsResult, this);
            }

            // Update all amounts
            UpdateAmounts();
        }
    }

	/**
	 * WCF - Add new pay
	 */
	private void AddPay() {
		// Checking the box fires its listener, which computes a tip from the change as it stands
		// before this pay.
		if (_exceedToTip) {
            _chkExceedToTip.setChecked(true);
        }

		// Text that is empty or cannot be parsed leaves 0, which falls back to the remaining
		// change; for example, total 90 with 50 paid and an empty field gives a pay of 40.
		double payAmount = 0;
		try {
			payAmount = Double.parseDouble(_txtAmount.getText().toString());
		} catch (Exception ignored) { }

		if (payAmount == 0) {
            payAmount = _changeAmount;
        }

		if (payAmount > 0) {
			// Si el método no permite superar el total, se comprueba
			boolean notExceed = true;
			// When the method's ExceedTotal flag is true, a pay that would push the paid sum past
			// the total is refused; for example, 50 paid plus 50 against 90 gives 100, so it is
			// refused.
			if (_exceedTotal) {
				double allPlusPay = _totalPayed + payAmount;
				if (allPlusPay > _orderTotal) {
					notExceed = false;
				}
			}
			
			if (notExceed) {
				PayLine line = new PayLine();
				line.PayAmount = payAmount;
				line.PayMethod = _currentSelMethod;
				line.PayChargeToRoom = _chargeToRoom;
				line.PayExceedToTip = _exceedToTip;
				line.PayCurrency = _currency.Code;
				line.PayCurrencyDescription = _currency.AbbrSymbol;
				line.PayCurrencyRate = _currency.Rate;
				line.PayDecimals = _currency.Decimals;
				line.IsPrepaid = false;
				// The line is stored before the server reply, while totals and the row are only
				// refreshed in the success callback.
				_tableDataPays.add(line);

				// Captured as final so the UI-thread lambda can print the amount.
				final double finalPay = payAmount;

                final OkHttpStuff.CallbackResult wsResult = new OkHttpStuff.CallbackResult() {
                    public void CallbackOk(String result, Object objResult) {
                        if (result == null) {
                            // Error
                            setResult(RESULT_FIRST_USER);
                            finish();
                            return;
                        }

                        Gson gsonR = new Gson();
                        GenericResult genR = gsonR.fromJson(result, GenericResult.class);
                        if (genR.SerialIdOk) {
                            // Ok
                            runOnUiThread(() -> {
                                // Totals are refreshed first, then a row is added with the method
                                // code and the amount as typed.
                                UpdateAmounts();
                                TableRow tr = new TableRow(ShowPaymentAct.this);
                                tr.setWeightSum(100);
                                TextView lblPayMethodDesc = new TextView(ShowPaymentAct.this);
                                lblPayMethodDesc.setGravity(Gravity.LEFT);
                                lblPayMethodDesc.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 16);
                                lblPayMethodDesc.setText(_currentSelMethod);
                                TextView lblPayAmount = new TextView(ShowPaymentAct.this);
                                lblPayAmount.setGravity(Gravity.RIGHT);
                                lblPayAmount.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 16);
                                lblPayAmount.setText(Parameters.MoneyFormatNoSymbol.format(finalPay));
                                tr.addView(lblPayMethodDesc);
                                tr.addView(lblPayAmount);
                                TableLayout.LayoutParams lay = new TableLayout.LayoutParams(android.view.ViewGroup.LayoutParams.MATCH_PARENT, android.view.ViewGroup.LayoutParams.WRAP_CONTENT);
                                _tablePays.addView(tr, lay);
                                if (!(_txtAmount.getText().toString().isEmpty())) {
                                    _txtAmount.setText("");
                                }
                                AndroidOperations.hideInputMethod(ShowPaymentAct.this, _txtAmount);

                                // Allows the next method tap only after the server accepted this
                                // pay.
                                _clickedList = false;
                            });
                        } else {
                            // Error
                            setResult(RESULT_FIRST_USER);
                            finish();
                        }
                    }

                    @Override
                    public void CallbackFailure() {
                        AndroidOperations.AppendLog("ShowPayment - (AddPay) DISCONNECT");
                        setResult(RESULT_FIRST_USER);
                        finish();
                    }
                };

                WcfOperations wsHandler = new WcfOperations();
                wsHandler.AddOrderPay(line.PayMethod, line.PayAmount, line.PayChargeToRoom, line.PayCurrency, line.PayCurrencyDescription, line.PayCurrencyRate, line.PayDecimals, line.IsPrepaid, wsResult, this);

            } else {
				// A refused pay also frees the list for another tap.
				_clickedList = false;
			}
		} else {
			// Reached when the amount is zero or negative, for example when nothing is owed and
			// the field is empty.
			if (!(_txtAmount.getText().toString().isEmpty()))
				_txtAmount.setText("");
			AndroidOperations.hideInputMethod(this, _txtAmount);
		}
	}
	
	/**
     * Recomputes paid, change and tip amounts
     */
	private void UpdateAmounts() {

		// Recompute total paid, converted to the principal currency
		_totalPayed = 0;
		for(PayLine payLine : _tableDataPays) {
            _totalPayed += (payLine.PayAmount * payLine.PayCurrencyRate);
        }
		
		_lblTotalPayed.setText(Parameters.MoneyFormatNoSymbol.format(_totalPayed));
		// For example, a total of 90 with 50 at rate 1 and 20 at rate 2 paid gives 90 paid and
		// change 0.
		double chgAmount = _orderTotal - _totalPayed;
		_lblChange.setText(Parameters.MoneyFormatNoSymbol.format(chgAmount));
		_changeAmount = chgAmount;
		// Green marks that the order is covered or overpaid; red marks that money is still owed.
		if (chgAmount <= 0) {
			_lblChange.setBackgroundColor(Color.GREEN);
			_lblChange.setTextColor(Color.BLACK);
		} else {
			_lblChange.setTextColor(Color.WHITE);
			_lblChange.setBackgroundColor(Color.RED);
		}

		// A tip needs both the selected method's flag and the checked box. Otherwise the tip is
		// set to 0, which also replaces a tip entered through AskPriceAct.
		if (_exceedToTip && _chkExceedToTip.isChecked() && chgAmount != 0) {
			_tipAmount = -1 * chgAmount;
			_lblTotalTip.setText(Parameters.MoneyFormatNoSymbol.format(_tipAmount));
		} else {
			_tipAmount = 0;
			_lblTotalTip.setText(_strZero);
		} 		
	}

    /**
     * Change session currency
     */
	private void SetCurrency(int part, int position) {
        // position indexes Parameters.CurrencyList in menu order.
        Currencies modCurrency = Parameters.CurrencyList.get(position);
        switch(part) {
            case 1:
                // Part 1 only changes the display; for example, a total of 90 at rate 1.5 shows as
                // 60.
                _lblOrderTotal.setText(modCurrency.AbbrSymbol + " " + Parameters.MoneyFormatNoSymbol.format(_orderTotal / modCurrency.Rate.doubleValue()));
                break;
            case 2:
                // Part 2 sets the currency for later pays without touching existing lines.
                _currency = modCurrency;
                break;
            case 3:
                // When nothing has been paid, the change label is set to the zero text instead of
                // a converted figure.
                if (_lblTotalPayed.getText().equals(_strZero)) {
                    _lblChange.setText(_lblTotalPayed.getText());
                } else {
                    _lblChange.setText(modCurrency.AbbrSymbol + " " + Parameters.MoneyFormatNoSymbol.format(_changeAmount / modCurrency.Rate.doubleValue()));
                }
                break;
        }
    }

	/**
     * Events raised when there are returns from other activities
     */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		
		// Checked before the request code, so a RESULT_FIRST_USER from any child passes straight
		// up the chain.
		if (resultCode == RESULT_FIRST_USER) {
			// S'hauria de sortir al menu principal
			AndroidOperations.AppendLog("BackToMain FROM:" + this.toString());
			setResult(RESULT_FIRST_USER); // Back to menu
			this.finish();
		} else if (requestCode == 5) {
			// Any other result from selection leaves this screen open for more pays.
			if (resultCode == RESULT_OK) {
				setResult(RESULT_OK);
				this.finish();
			}			
		} else if (requestCode == 6) { // AskPriceAct
			if (resultCode == RESULT_OK) {
				double newPrice = data.getDoubleExtra("newPrice", 0.0);
				// Unchecking fires the listener, which sets the tip to 0; the chosen amount then
				// overwrites it. The next UpdateAmounts, which runs after each accepted pay,
				// recomputes the tip again.
				_chkExceedToTip.setChecked(false);
				_tipAmount = newPrice;
				_lblTotalTip.setText(Parameters.MoneyFormatNoSymbol.format(newPrice));
			}
		}
	}

	
}
