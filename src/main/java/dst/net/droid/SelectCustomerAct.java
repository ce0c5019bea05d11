/*
 * Lets the user pick a customer from a server-supplied list, either to open a sale for that
 * customer or, when started with caller 1, to move the already selected order lines onto that
 * customer's account. LoadAllCustomers caches the list in _lstCustomers, and the letter buttons
 * filter that cache locally without another request. Accepting a row stores the customer in
 * AndroidOperations.CurrentCustomer and calls GoToCustomerNumber, which checks it with the server
 * before opening ShowRegisterAct or starting the transfer chain. The transfer chain runs
 * MakeTransfer_Step1 and then CheckTransferResult, which may pass through confirmation dialogs,
 * the access-password screen (request 3) and MakeTransfer_Step2 or Step4 until the server reports
 * success or refusal. Disconnects and restart replies finish the screen with RESULT_FIRST_USER or
 * RESULT_CANCELED so the parent can react.
 */
package dst.net.droid;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import dst.net.droid.OkHttpStuff.CallbackResult;
import dst.net.jsonObj.Customer;
import dst.net.jsonObj.FreezeSalesOrderLine;
import dst.net.jsonObj.TableTransfer;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class SelectCustomerAct extends Activity {
	/**
	 * Mode chosen by the launching intent: 0 (the default) opens a sale for the picked customer
	 * and 1 transfers the selected lines to it; any other value checks the customer and then does
	 * nothing further.
	 */
	private int _caller = 0;
	private Customer _customer;
	private List<Customer> _lstCustomers = new ArrayList<>();
	private CustomerAdapter _customerAdapter;
	private ListView _lvCustomers;
	/**
	 * Only filled when _caller is 1; Step2 and Step4 send it as JSON in "lines", and an empty
	 * string is sent instead when it is null or empty.
	 */
	private ArrayList<FreezeSalesOrderLine> _items;
	/**
	 * Passed unchanged to every transfer request; it defaults to an empty string when the extra is
	 * absent.
	 */
	private String _reason;
	private AndroidOperations _andOP;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		_andOP = new AndroidOperations(this);

		Bundle extras = getIntent().getExtras();
		// getExtras() is used without a null check, so the launching intent must carry a Bundle of
		// extras.
		_caller = extras.getInt("caller", 0);
		_reason = extras.getString("reason", "");

		// Step2 and Step4 send this captured reference, while MakeTransfer_Step1 reads
		// AndroidOperations.itemsSelected directly, so the caller must fill that static before
		// starting this screen.
		if (_caller == 1) {
			_items = AndroidOperations.itemsSelected;
		}

		this.setContentView(R.layout.selectcustomer);
		Button btnAccept = findViewById(R.id.btnAccept);
		Button btnBack = findViewById(R.id.btnBack);
		Button btnFind = findViewById(R.id.btnFind);
		Button btnAZ = findViewById(R.id.btnAZ);
		Button btnAB = findViewById(R.id.btnAB);
		Button btnCD = findViewById(R.id.btnCD);
		Button btnEF = findViewById(R.id.btnEF);
		Button btnGH = findViewById(R.id.btnGH);
		Button btnIJ = findViewById(R.id.btnIJ);
		Button btnKL = findViewById(R.id.btnKL);
		Button btnMN = findViewById(R.id.btnMN);
		Button btnOP = findViewById(R.id.btnOP);
		Button btnQR = findViewById(R.id.btnQR);
		Button btnST = findViewById(R.id.btnST);
		Button btnUV = findViewById(R.id.btnUV);
		Button btnWX = findViewById(R.id.btnWX);
		Button btnYZ = findViewById(R.id.btnYZ);

		_lvCustomers = findViewById(R.id.lstCustomers);
		TextView tvHeader = findViewById(R.id.header);
		LinearLayout llBackground = findViewById(R.id.background);

		// Theme
		llBackground.setBackgroundResource(Parameters.ThemeGradient);
		btnAccept.setBackgroundResource(Parameters.ThemeButton);
		btnBack.setBackgroundResource(Parameters.ThemeAltButton);
		btnFind.setBackgroundResource(Parameters.ThemeButton);
		btnAZ.setBackgroundResource(Parameters.ThemeButton);
		btnAB.setBackgroundResource(Parameters.ThemeButton);
		btnCD.setBackgroundResource(Parameters.ThemeButton);
		btnEF.setBackgroundResource(Parameters.ThemeButton);
		btnGH.setBackgroundResource(Parameters.ThemeButton);
		btnIJ.setBackgroundResource(Parameters.ThemeButton);
		btnKL.setBackgroundResource(Parameters.ThemeButton);
		btnMN.setBackgroundResource(Parameters.ThemeButton);
		btnOP.setBackgroundResource(Parameters.ThemeButton);
		btnQR.setBackgroundResource(Parameters.ThemeButton);
		btnST.setBackgroundResource(Parameters.ThemeButton);
		btnUV.setBackgroundResource(Parameters.ThemeButton);
		btnWX.setBackgroundResource(Parameters.ThemeButton);
		btnYZ.setBackgroundResource(Parameters.ThemeButton);

		btnAccept.setTextColor(this.getResources().getColor(Parameters.ThemeTextColor));
		btnBack.setTextColor(this.getResources().getColor(Parameters.ThemeTextColor));
		btnFind.setTextColor(this.getResources().getColor(Parameters.ThemeTextColor));
		btnAccept.setTextColor(this.getResources().getColor(Parameters.ThemeTextColor));
		btnAZ.setTextColor(this.getResources().getColor(Parameters.ThemeTextColor));
		btnAB.setTextColor(this.getResources().getColor(Parameters.ThemeTextColor));
		btnCD.setTextColor(this.getResources().getColor(Parameters.ThemeTextColor));
		btnEF.setTextColor(this.getResources().getColor(Parameters.ThemeTextColor));
		btnGH.setTextColor(this.getResources().getColor(Parameters.ThemeTextColor));
		btnIJ.setTextColor(this.getResources().getColor(Parameters.ThemeTextColor));
		btnKL.setTextColor(this.getResources().getColor(Parameters.ThemeTextColor));
		btnMN.setTextColor(this.getResources().getColor(Parameters.ThemeTextColor));
		btnOP.setTextColor(this.getResources().getColor(Parameters.ThemeTextColor));
		btnQR.setTextColor(this.getResources().getColor(Parameters.ThemeTextColor));
		btnST.setTextColor(this.getResources().getColor(Parameters.ThemeTextColor));
		btnUV.setTextColor(this.getResources().getColor(Parameters.ThemeTextColor));
		btnWX.setTextColor(this.getResources().getColor(Parameters.ThemeTextColor));
		btnYZ.setTextColor(this.getResources().getColor(Parameters.ThemeTextColor));
		tvHeader.setTextColor(this.getResources().getColor(Parameters.ThemeTextColor));

		btnAccept.setOnClickListener(v -> {
            // _customerAdapter stays null until the first list response arrives, and the adapter's
            // own selected position, not the ListView's, decides which row is taken.
            if (_customerAdapter != null && _lvCustomers.getItemAtPosition(_customerAdapter.getPosition()) != null) {
                _customer = (Customer) _lvCustomers.getItemAtPosition(_customerAdapter.getPosition());
                // Table and sub-order are reset to 0 and the customer is stored globally before
                // the server check, so these values stay set even if that check later fails.
                AndroidOperations.CurrentTable = 0;
                AndroidOperations.CurrentTableSubOrder = 0;
                AndroidOperations.CurrentCustomer = _customer;

                GoToCustomerNumber(String.valueOf(_customer.Number), String.valueOf(_customer.Establishment));
            } else {
                _andOP.ShowMessage(getString(R.string.Customers), getString(R.string.SelectCustomerInvalid));
            }
        });

		btnBack.setOnClickListener(v -> {
            // Back cancels immediately, without any server request.
            setResult(RESULT_CANCELED);
            finish();
        });

		// FindCustomerAct returns under request code 1, the same code ShowRegisterAct uses, so
		// onActivityResult handles both the same way.
		btnFind.setOnClickListener(v -> startActivityForResult(new Intent(SelectCustomerAct.this, FindCustomerAct.class), 1));

		// A–Z refetches from the server instead of resetting the cached list, so it also picks up
		// customers added since the last load.
		btnAZ.setOnClickListener(v -> LoadAllCustomers());

		// Each pair button keeps the customers whose description starts with either letter,
		// ignoring case; see LoadFilteredCustomers.
		btnAB.setOnClickListener(v -> LoadFilteredCustomers('A', 'B'));

		btnCD.setOnClickListener(v -> LoadFilteredCustomers('C', 'D'));

		btnEF.setOnClickListener(v -> LoadFilteredCustomers('E', 'F'));

		btnGH.setOnClickListener(v -> LoadFilteredCustomers('G', 'H'));

		btnIJ.setOnClickListener(v -> LoadFilteredCustomers('I', 'J'));

		btnKL.setOnClickListener(v -> LoadFilteredCustomers('K', 'L'));

		btnMN.setOnClickListener(v -> LoadFilteredCustomers('M', 'N'));

		btnOP.setOnClickListener(v -> LoadFilteredCustomers('O', 'P'));

		btnQR.setOnClickListener(v -> LoadFilteredCustomers('Q', 'R'));

		btnST.setOnClickListener(v -> LoadFilteredCustomers('S', 'T'));

		btnUV.setOnClickListener(v -> LoadFilteredCustomers('U', 'V'));

		btnWX.setOnClickListener(v -> LoadFilteredCustomers('W', 'X'));

		btnYZ.setOnClickListener(v -> LoadFilteredCustomers('Y', 'Z'));

		// The initial load is asynchronous, so the list starts empty and Accept shows the
		// invalid-selection message until the response is bound.
		LoadAllCustomers();
	}

	/**
	 * Fetches the usual customers, replaces the cache used by the letter filters and binds a fresh
	 * adapter with the first row preselected; a failed request ends the screen with
	 * RESULT_CANCELED.
	 */
	private void LoadAllCustomers() {
		CallbackResult result = new CallbackResult() {
			@Override
			public void CallbackOk(String value, Object object) {
				Type listType = new TypeToken<List<Customer>>() {
				}.getType();
				// The TypeToken supplies the generic List<Customer> type that List.class alone
				// cannot, so Gson builds Customer objects from the JSON array.
				_lstCustomers = new Gson().fromJson(value, listType);
				// The adapter gets its own copy, so later filtering builds new lists from
				// _lstCustomers without altering the list the adapter holds.
				ArrayList<Customer> lst = new ArrayList<>(_lstCustomers);

				_customerAdapter = new CustomerAdapter(SelectCustomerAct.this, lst);
				// Binding to the ListView is posted with runOnUiThread, because view changes must
				// run on the main thread.
				runOnUiThread(() -> {
					_lvCustomers.setAdapter(_customerAdapter);
					// Preselecting row 0 in both the adapter and the ListView lets Accept work
					// without a tap; an empty list skips this.
					if (_customerAdapter.getCount() > 0) {
						_customerAdapter.setSelectedPosition(0);
						_lvCustomers.setSelection(0);
						_lvCustomers.buildDrawingCache();
					}
				});
			}

			@Override
			public void CallbackFailure() {
                AndroidOperations.AppendLog("SelectCustomerAct - (GetUsualCustomersList) DISCONNECT");
				setResult(Activity.RESULT_CANCELED);
				finish();
			}
		};

		WcfOperations wcf = new WcfOperations();
		wcf.GetUsualCustomersList(result, this);
	}

	/**
	 * Filters only the list cached by the last LoadAllCustomers, with no request, so before that
	 * response arrives every letter button shows an empty list.
	 */
	private void LoadFilteredCustomers(char c1, char c2) {
		ArrayList<Customer> lst = new ArrayList<>();

		for (int i = 0; i < _lstCustomers.size(); i++) {
			// The first character is compared after toUpperCase, so "bar Sol" and "Bar Sol" both
			// match the A–B button through 'B'; a first character outside A–Z, such as a digit,
			// matches no pair and appears only under A–Z.
			char s = _lstCustomers.get(i).Description.toUpperCase().charAt(0);

			if (c1 == s || c2 == s) {
				lst.add(_lstCustomers.get(i));
			}
		}

		// A new adapter replaces the old one, so the previous selection is dropped and row 0 of
		// the filtered list becomes the selection.
		_customerAdapter = new CustomerAdapter(this, lst);
		_lvCustomers.setAdapter(_customerAdapter);
		if (_customerAdapter.getCount() > 0) {
			_customerAdapter.setSelectedPosition(0);
			_lvCustomers.setSelection(0);
			_lvCustomers.buildDrawingCache();
		}
	}

	/**
	 * Asks the server to confirm the customer for this device, then branches on _caller: 0 opens
	 * ShowRegisterAct and 1 starts the transfer; an empty number only shows a message and sends no
	 * request.
	 */
	private void GoToCustomerNumber(String sCustomerNumber, String sEstablishment) {

		// Check Customer
		if (!sCustomerNumber.isEmpty()) {

			// The parameters go as a map of strings, which is why the caller converts number and
			// establishment with String.valueOf.
			OkHttpStuff ohs = new OkHttpStuff(Parameters.WcfUrl);
			Map<String, String> mapPost = new HashMap<>();

			mapPost.put("deviceid", AndroidOperations.DeviceID);
			mapPost.put("number", sCustomerNumber);
			mapPost.put("establishment", sEstablishment);

			CallbackResult callBack = new CallbackResult() {
				@Override
				public void CallbackOk(String value, Object object) {

					// A null body is treated as a request to return to the main menu, signalled
					// with RESULT_FIRST_USER.
					if (value == null) {
						setResult(RESULT_FIRST_USER);
						finish();
					} else {
						Customer customer = new Gson().fromJson(value, Customer.class);
						// A serial-id failure is also recorded in Parameters.SerialOk before
						// leaving, so it outlives this screen.
						if (!customer.SerialIdOk) {
							Parameters.SerialOk = false;
							setResult(RESULT_FIRST_USER);
							finish();
							return;
						} else {

							// A returned Number of 0 or less ends the callback silently, leaving
							// the user on this screen.
							if (customer.Number > 0) {
								// NO Llegamos desde traslado de mesa
								if (_caller == 0) {
									// Request code 1 is shared with FindCustomerAct; when
									// ShowRegisterAct returns RESULT_OK, onActivityResult clears
									// CurrentCustomer and reloads the list.
									Intent intent = new Intent(SelectCustomerAct.this, ShowRegisterAct.class);
									intent.putExtra("newsale", customer.NewSale);
									startActivityForResult(intent, 1);
								} else if (_caller == 1) {
									// In offline mode the pending order data is sent with
									// wcf_MakeSend first, and the transfer starts only from its
									// success callback; online it starts at once.
									if (Parameters.ModeOffline) {
										CallbackResult result = new CallbackResult() {
											@Override
											public void CallbackOk(String value, Object object) {
												runOnUiThread(() -> MakeTransfer_Step1());
											}

											@Override
											public void CallbackFailure() {
												AndroidOperations.AppendLog("SelectCustomerAct:GoToCustomerNumber - DISCONNECT");
												setResult(RESULT_FIRST_USER);
												finish();
											}
										};

										// If wcf_MakeSend fails, the screen finishes with
										// RESULT_FIRST_USER and no transfer is attempted.
										runOnUiThread(() -> {
											WcfOperations wcf = new WcfOperations();
											wcf.wcf_MakeSend(false, false, AndroidOperations.OrderData.ApplyOfficialTip, result, SelectCustomerAct.this);
										});
									} else {
										runOnUiThread(() -> MakeTransfer_Step1());
									}
								}
							}
						}
					}
				}

				@Override
				public void CallbackFailure() {
                    AndroidOperations.AppendLog("SelectCustomerAct - (GoToCustomerNumber) DISCONNECT");
					setResult(Activity.RESULT_CANCELED);
					finish();
				}
			};

			// The call returns at once and callBack runs later, so no code after this point may
			// rely on the result of the check.
			ohs.asyncGet("SelectCustomerToSale/", mapPost, callBack, this);

		} else {
			_andOP.ShowMessage(getString(R.string.SelectCustomer), getString(R.string.SelectCustomerInvalid));
		}
	}

	/**
	 * Routes results by request code: 1 comes from ShowRegisterAct or FindCustomerAct, 3 from
	 * RequestAccessPasswordAct, and 2 reloads the list. RESULT_FIRST_USER from any child is passed
	 * up to the parent so the stack returns to the main menu.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {

        // finish() only schedules the close, so execution continues into the request-code checks
        // below for the same result.
        if (resultCode == RESULT_FIRST_USER) {
            AndroidOperations.AppendLog("BackToMain FROM:" + this.toString());
            setResult(RESULT_FIRST_USER);
            finish();
        }

        if (requestCode == 1) {
            if (resultCode == RESULT_OK) {
                // After a completed sale or search, the chosen customer is cleared and the list is
                // fetched again.
                AndroidOperations.CurrentCustomer = null;
                LoadAllCustomers();
            } else if (resultCode == RESULT_CANCELED) {
                // A cancelled child under code 1 makes this screen ask the server to release the
                // table lock; the reply is only checked for a failed serial id.
                final CallbackResult result = new CallbackResult() {
                    @Override
                    public void CallbackOk(String value, Object object) {
                        Customer customer = new Gson().fromJson(value, Customer.class);
                        if (!customer.SerialIdOk) {
                            setResult(RESULT_FIRST_USER);
                            finish();
                            return;
                        }
                    }

                    @Override
                    public void CallbackFailure() {
                        AndroidOperations.AppendLog("SelectCustomerAct - (onActivityResult Canceled) DISCONNECT");
                        setResult(RESULT_FIRST_USER);
                        finish();
                    }
                };

                WcfOperations wcf = new WcfOperations();
                wcf.FreeTableLock(result, this);
            } else if (resultCode == RESULT_FIRST_USER) { // Volver a menu principal
                setResult(RESULT_FIRST_USER);
                finish();
                return;
            }
        }

        // Any result under code 2 clears the customer and reloads, whatever the result code.
        if (requestCode == 2) {
            AndroidOperations.CurrentCustomer = null;
            LoadAllCustomers();
        }

        if (requestCode == 3) {
            if (resultCode == RESULT_OK) {
                // Action 1 is the value CheckTransferResult passes to CheckPermission, so a
                // correct password resumes the transfer at the destination-lines question; a
                // RESULT_OK intent must carry extras here.
                int action = data.getExtras().getInt("action", 0);
                if (action == 1) {
                    CheckDestHasLinesAndContinueStep2();
                }
            }
        }
    }
	
	/**
	 * Starts transferring the selected lines to AndroidOperations.CurrentCustomer with table and
	 * sub-order 0; the reply goes to CheckTransferResult unless the server refuses with Result -1.
	 */
	private void MakeTransfer_Step1() {
		try {

			CallbackResult callBack = new CallbackResult() {
				@Override
				public void CallbackOk(String value, Object object) {
					// A null body means the server wants a restart, so the screen closes with
					// RESULT_FIRST_USER.
					if (value == null) {
						AndroidOperations.AppendLog("Restarting from MakeTransfer Step1");
						setResult(RESULT_FIRST_USER);
						finish();
					} else {
						runOnUiThread(() -> {
							try {
								// Parsing and the next step run on the main thread, because
								// CheckTransferResult may show dialogs or start an activity.
								TableTransfer tableTransfer = new Gson().fromJson(value, TableTransfer.class);
								// Transfer refused: show the server's description
								if (tableTransfer.Result == -1) {
									_andOP = new AndroidOperations(SelectCustomerAct.this);
									_andOP.ShowMessage(getString(R.string.AskTableChange), tableTransfer.Description);
								} else {

									CheckTransferResult(tableTransfer);

								}
							} catch (Exception ex) {
							AndroidOperations.AppendLog("MakeTransfer Step1:" + ex.getMessage());
								setResult(RESULT_FIRST_USER);
								finish();
							}
						});
				}
				}

				@Override
				public void CallbackFailure() {
                    AndroidOperations.AppendLog("SelectCustomerAct - (MakeTransfer_Step1) DISCONNECT");
					setResult(RESULT_FIRST_USER);
					finish();
				}
			};

			WcfOperations wcf = new WcfOperations();
			// CurrentCustomer is set by the Accept handler; if it were null, the dereference would
			// throw here and the catch below would show the invalid-destination message.
			wcf.MakeTransfer(0, 0, AndroidOperations.itemsSelected, AndroidOperations.CurrentCustomer.Number, AndroidOperations.CurrentCustomer.Establishment, _reason, callBack, this);

		} catch (Exception e) {
			_andOP.ShowMessage(getString(R.string.AskTableChangeDest), getString(R.string.AskTableChangeDestInvalid));
		}
	}

	/**
	 * Confirms the transfer after the destination-lines question, sending destination table 0, 0
	 * members and the captured lines as JSON; the reply goes back through CheckTransferResult, so
	 * a permission or tariff step can still follow.
	 */
	private void MakeTransfer_Step2() {
		OkHttpStuff ohs = new OkHttpStuff(Parameters.WcfUrl);
		Map<String, String> mapPost = new HashMap<>();
		Gson gson = new Gson();

		// Generate POST variables & URL parameters

		mapPost.put("deviceid", AndroidOperations.DeviceID);
		mapPost.put("destTable", String.valueOf(0));
		mapPost.put("desTableMembers", String.valueOf(0));
		mapPost.put("customer", String.valueOf(AndroidOperations.CurrentCustomer.Number));
		mapPost.put("customerEstablishment", String.valueOf(AndroidOperations.CurrentCustomer.Establishment));
		mapPost.put("reason", _reason);

		// Convert FreezeSalesOrderLine to json
		if (_items != null && !_items.isEmpty()) {
			mapPost.put("lines", gson.toJson(_items));
		} else {
			mapPost.put("lines", "");
		}

		try {

			// syncGet blocks until the reply arrives; a null or empty body returns to the main
			// menu, and so does any exception, including a parse failure.
			String value = ohs.syncGet("MakeTransferStep2/", mapPost);
			if (value == null || value.isEmpty()) {
                AndroidOperations.AppendLog("Restarting from MakeTransfer Step2");
				setResult(RESULT_FIRST_USER);
				finish();
				return;
			}

			TableTransfer tableTransfer = new Gson().fromJson(value, TableTransfer.class);

			// Transfer refused: show the server's description
			if (tableTransfer.Result == -1) {
				_andOP = new AndroidOperations(this);
				_andOP.ShowMessage(getString(R.string.AskTableChange), tableTransfer.Description);
			} else
				CheckTransferResult(tableTransfer);
		} catch (Exception ex) {
            AndroidOperations.AppendLog("MakeTransfer Step2:" + ex.getMessage());
			setResult(RESULT_FIRST_USER);
			finish();
		}
	}

	/**
	 * Runs after the user accepts a tariff change; it mirrors MakeTransfer_Step2 but calls
	 * MakeTransferStep4 and sends "suborder" in place of the member count.
	 */
	private void MakeTransfer_Step4() {
		OkHttpStuff ohs = new OkHttpStuff(Parameters.WcfUrl);
		Map<String, String> mapPost = new HashMap<>();
		Gson gson = new Gson();

		// Generate the post variables & url parameters
		mapPost.put("deviceid", AndroidOperations.DeviceID);
		mapPost.put("destTable", String.valueOf(0));
		mapPost.put("suborder", String.valueOf(0));
		mapPost.put("customer", String.valueOf(AndroidOperations.CurrentCustomer.Number));
		mapPost.put("customerEstablishment", String.valueOf(AndroidOperations.CurrentCustomer.Establishment));
		mapPost.put("reason", _reason);

		// Convert FreezeSalesOrderLine to json
		if (_items != null && !_items.isEmpty()) {
			mapPost.put("lines", gson.toJson(_items));
		} else {
			mapPost.put("lines", "");
		}

		try {
			String value = ohs.syncGet("MakeTransferStep4/", mapPost);

			// Gson returns null for a null or empty body, and reading Result then throws into the
			// catch, which returns to the main menu.
			TableTransfer tableTransfer = new Gson().fromJson(value, TableTransfer.class);

			// Transfer refused: show the server's description
			if (tableTransfer.Result == -1) {
				_andOP = new AndroidOperations(this);
				_andOP.ShowMessage(getString(R.string.AskTableChange), tableTransfer.Description);
			} else
				CheckTransferResult(tableTransfer);

		} catch (Exception ex) {
            AndroidOperations.AppendLog("MakeTransfer Step4:" + ex.getMessage());
			setResult(RESULT_FIRST_USER);
			finish();
		}
	}

	// Unless the result is already 1 or -1, request the access password and return 0
	public int CheckPermission(TableTransfer tableTransfer, int action) {
		// A return of 0 means the decision is pending: the caller must stop, and the flow resumes
		// in onActivityResult when the password screen returns RESULT_OK.
		int result = 0;
		
		if (tableTransfer.Result == 1 || tableTransfer.Result == -1) {
			return tableTransfer.Result;
		} else {
			Intent intent = new Intent(this, RequestAccessPasswordAct.class);
			// The server's Description is sent as the expected password, and onActivityResult
			// resumes the transfer only when the returned "action" extra is 1.
			intent.putExtra("password", tableTransfer.Description);
			intent.putExtra("action", action);
			startActivityForResult(intent, 3);
		}

		return result;
	}

	/**
	 * Asks whether to continue when the destination already has lines; only Yes calls
	 * MakeTransfer_Step2, and No just closes the dialog and leaves the user on this screen.
	 */
	private void CheckDestHasLinesAndContinueStep2() {
		DialogInterface.OnClickListener dialogClickListener = (dialog, which) -> {
            switch (which) {
                case DialogInterface.BUTTON_POSITIVE:
                    MakeTransfer_Step2();
                    break;
            }
        };

		// The dialog cannot be cancelled, so the user must answer Yes or No.
		AlertDialog.Builder builder = new AlertDialog.Builder(SelectCustomerAct.this);
		builder.setIcon(R.drawable.ic_dialog_icon);
		builder.setCancelable(false);
		builder.setMessage(getString(R.string.AskTableChangeDestLines)).setPositiveButton(getString(R.string.Yes), dialogClickListener).setNegativeButton(getString(R.string.No), dialogClickListener).show();
	}

	/**
	 * Picks the next transfer step from the server's flags in priority order: destination lines
	 * without a permission check, then the permission check, then a tariff difference, then final
	 * success. For example, DestHasLines true with CheckPermission false asks the lines question,
	 * DiffTariff alone asks about the tariff and leads to Step4, and no flags with Result 1
	 * finishes with RESULT_OK.
	 */
	private void CheckTransferResult(TableTransfer tableTransfer) {
		if (tableTransfer.DestHasLines && !tableTransfer.CheckPermission) {
			DialogInterface.OnClickListener dialogClickListener = (dialog, which) -> {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        MakeTransfer_Step2();
                        break;
                }
            };

			AlertDialog.Builder builder = new AlertDialog.Builder(SelectCustomerAct.this);
			builder.setMessage(R.string.AskTableChangeDestLines).setPositiveButton(R.string.Yes, dialogClickListener).setNegativeButton(R.string.No, dialogClickListener).setCancelable(false).show();
		} else {
			if (tableTransfer.CheckPermission) {
				// Passing action 1 means a later correct password continues at
				// CheckDestHasLinesAndContinueStep2; a return of 0 does nothing here because the
				// password screen is already open.
				int result = CheckPermission(tableTransfer, 1);

				if (result == -1) {
					_andOP = new AndroidOperations(getApplicationContext());
					_andOP.ShowMessage(getString(R.string.AskTableChange), getString(R.string.AccessDenied));
				} else if (result == 1) {
					// Check Destination Table HAS LINES
					if (tableTransfer.DestHasLines) {
						CheckDestHasLinesAndContinueStep2();
					} else {
						MakeTransfer_Step2();
					}
				}
			} else {
				// Ask the user before transferring with a different tariff
				if (tableTransfer.DiffTariff) {
					// Only Yes continues to MakeTransfer_Step4; No leaves the transfer unfinished
					// and the user stays on this screen.
					DialogInterface.OnClickListener dialogClickListener = (dialog, which) -> {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                MakeTransfer_Step4();
                                break;
                        }
                    };

					AlertDialog.Builder builder = new AlertDialog.Builder(SelectCustomerAct.this);
					builder.setMessage(R.string.AskTableChangeTariff).setPositiveButton(R.string.Yes, dialogClickListener).setNegativeButton(R.string.No, dialogClickListener).setCancelable(false).show();	
				}
				else {
					// With no flags set, only Result 1 closes the screen with RESULT_OK; any other
					// value leaves it open with no message.
					if (tableTransfer.Result == 1) {
						setResult(RESULT_OK);
						finish();
					}
				}
			}
		}
	}
}
