/*
 * Lets the user pick a restaurant table in one of three tabs (typed number, floor grid, open
 * tables), then either opens the sale register for it when the caller extra is 0, or moves the
 * selected order lines to it when the caller extra is 1. The tab index doubles as
 * Parameters.TableMode and is saved in shared preferences with the last floor, so the next opening
 * starts on the same tab. A sale goes from GoToTableNumber to the sub-order picker (request 2) or
 * the register (request 1). A transfer runs MakeTransfer_Step1, and CheckTransferResult then
 * raises one follow-up: password (request 3), a confirmation dialog, or the sub-order picker;
 * these lead to steps 2, 3 or 4. Table, sub-order, tariff and diner counts are shared with other
 * screens through static fields of AndroidOperations, and every child result of RESULT_FIRST_USER
 * is passed straight back up.
 */
package dst.net.droid;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.res.Resources;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.TabHost;
import android.widget.TextView;

import androidx.preference.PreferenceManager;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import dst.net.jsonObj.FreezeSalesOrderLine;
import dst.net.jsonObj.GenericResult;
import dst.net.jsonObj.GenericResultInt;
import dst.net.jsonObj.Table;
import dst.net.jsonObj.TableTransfer;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Callbacks from the network layer and the UI thread both read and write the fields below; UI work
 * from callbacks is posted with runOnUiThread.
 */
public class SelectTableNumberAct extends Activity {
    //0 - NumberMode
    //1 - FloorMode
    //2 - Open Tables Mode

    private TabHost tabs;

    //***Table Numeric Variables
    private TextView         _tableText;
    /**
     * Destination table of a transfer; -1 means no valid destination yet, which MakeTransfer_Step1
     * refuses with a message.
     */
    private int              _tableNumberDest;
    /**
     * Destination sub-order, set from the picker result (request 2) or from the "suborder" extra;
     * sent by steps 3 and 4.
     */
    private int              _tableSubOrderNumberDest;
    /**
     * Tariff paired with the chosen sub-order; of the transfer steps only MakeTransfer_Step3 sends
     * it.
     */
    private int              _tableSubOrderDestTariff;
    /**
     * Transfer reason from the "reason" extra, empty when absent; every transfer step sends it to
     * the server.
     */
    private String           _reason;
    /**
     * Lines to move, taken from AndroidOperations.itemsSelected only when the caller extra is 1,
     * so it stays null for a sale; steps 2 to 4 send it as JSON, or an empty "lines" value when it
     * is null or empty.
     */
    private ArrayList<FreezeSalesOrderLine> _items;

    //***Floor Table Variables
    private GridView         grdTables;
    /**
     * Floor list of the floor tab; tapping a row selects that floor and reloads its tables.
     */
    private GridView         lstFloors;

    /**
     * Null until the first floor reply arrives; the refresh handler checks for null, but
     * LoadTables dereferences it, so LoadTables may only run after floors are loaded.
     */
    private FloorListAdapter _floorAdapter;
    /**
     * Floors exactly as decoded from the last reply, before they are copied into the adapter's
     * list.
     */
    private List<GenericResult>   _lstFloors;

    /**
     * Adapter of the floor tab's table grid, rebuilt on every table reply.
     */
    private TableListAdapter _tableAdapter;
    /**
     * Raw table list of the most recent reply; the floor and open-table loads both overwrite it.
     */
    private List<GenericResultInt> _lstTables;

    //***Open Table Variables
    private TableListAdapter _tableAdapterOpenTable;
    /**
     * True while a table list request is outstanding; the refresh handler will not start another
     * floor-table load until the reply or failure clears it.
     */
    private boolean _loadingTables;
    /**
     * Double-tap guard: GoToTable and GoToTableFloor return at once while it is set; it is cleared
     * on invalid input, rejection, failure, at the end of MakeTransfer_Step1 and after every child
     * activity result.
     */
    private boolean _pressed;
    /**
     * Handling one message reloads the list of the visible tab once; launchTask posts those
     * messages.
     */
    private Handler updateTimer;
    /**
     * 0 selects a table to sell, 1 transfers lines; for any other value the Accept button does
     * nothing.
     */
    private int _caller;

    //***Common Variables
    private AndroidOperations _andOP;

    /**
     * Ignores the first tab-change callback, which fires when the first tab is added, so only real
     * tab switches run the listener's work.
     */
    private boolean firstTime;

    /**
     * The intent must carry extras: getExtras() is used without a null check, and a missing bundle
     * throws here.
     */
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Bundle extras = getIntent().getExtras();
        _caller = extras.getInt("caller", 0);// 0 - select table to sale, 1 - transfer lines
        _reason = extras.getString("reason", "");

        // A transfer starts with no destination (-1) and sub-order and tariff 0, so Accept has to
        // supply a valid table number first.
        if (_caller == 1) {
            _items = AndroidOperations.itemsSelected;
            _tableNumberDest = -1;
            _tableSubOrderNumberDest = 0;
            _tableSubOrderDestTariff = 0;
        }

        setContentView(R.layout.selecttablenumberhost);
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

        firstTime = true;

        tabs = findViewById(R.id.hosttablenumber);
        tabs.setup();

        // called when different tab is selected
        tabs.setOnTabChangedListener(s -> {
            if (firstTime) {
                firstTime = false;
                return;
            }
            // Tab index and TableMode coincide: 0 number entry, 1 floor grid, 2 open tables; on
            // the grid tabs the keyboard of the number field is hidden because that field is off
            // screen.
            if (tabs.getCurrentTab() == 0) {
                Parameters.TableMode = 0;
            } else if (tabs.getCurrentTab() == 1) {
                if (_tableText != null)
                    AndroidOperations.hideInputMethod(this, _tableText);
                Parameters.TableMode = 1;
            } else if (tabs.getCurrentTab() == 2) {
                if (_tableText != null)
                    AndroidOperations.hideInputMethod(this, _tableText);
                Parameters.TableMode = 2;
            }

            // Saved under "tablemode" so onCreate can reopen this tab next time.
            SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(this);
            SharedPreferences.Editor editor = sharedPref.edit();
            editor.putInt("tablemode", Parameters.TableMode);
            editor.apply();

            Log.i( "***Selected Tab", "Im currently in tab with index::" + tabs.getCurrentTab());
            // Each switch runs PrepareData again, which re-registers the tab's listeners and
            // reloads its list from the server.
            PrepareData(tabs.getCurrentTab());
        });

        // Created before any tab is prepared, because PrepareData(0) hands it to
        // performClickOnDone and GoToTableNumber shows messages through it.
        _andOP = new AndroidOperations(SelectTableNumberAct.this);

        //*** Table Number Tab
        TabHost.TabSpec spec = tabs.newTabSpec("tag1");
        // Tabs are added in the order 0, 1, 2 so that a saved TableMode can be used directly as
        // the tab index.
        Resources res = getResources(); // Resource object to get Drawables
        spec.setContent(R.id.tabTableNumberContent);
        spec.setIndicator(getString(R.string.TabTableNumber), res.getDrawable(R.drawable.ic_tab_numbers));
        tabs.addTab(spec);

        //*** Floor Tables Tab
        TabHost.TabSpec specTables = tabs.newTabSpec("tag2");
        specTables.setContent(R.id.tabTableButtonContent);
        specTables.setIndicator(getString(R.string.TabTableFloor), res.getDrawable(R.drawable.ic_tab_tables));
        tabs.addTab(specTables);

        //*** Open Tab
        TabHost.TabSpec specOpenTable = tabs.newTabSpec("tag3");
        specOpenTable.setContent(R.id.tabOpenTables);
        specOpenTable.setIndicator(getString(R.string.SelectOpenTables), res.getDrawable(R.drawable.ic_tab_opentables));
        tabs.addTab(specOpenTable);

        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(this);
        // Both values default to 0 when nothing has been saved yet.
        Parameters.TableMode = sharedPref.getInt("tablemode", 0);
        Parameters.Floor = sharedPref.getInt("floor", 0);
        // For a saved mode of 1 or 2 this switch fires the tab listener, which prepares that tab;
        // mode 0 is already current after the first addTab, no change fires, so it is prepared
        // directly below.
        tabs.setCurrentTab(Parameters.TableMode);
        if (Parameters.TableMode == 0)
            PrepareData(0);

        // Starts with the guard released so the first Accept or grid tap goes through.
        _pressed = false;
        // This handler runs on the thread that builds the activity, so each refresh starts there;
        // passing false means a failed refresh leaves the activity open.
        updateTimer = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                // The floor grid reloads only once floors exist and no load is running; the
                // open-table grid reloads unconditionally; on the number tab a message does
                // nothing.
                if (tabs.getCurrentTab() == 1 && _floorAdapter != null && !_loadingTables)
                    LoadTables(false);
                else if (tabs.getCurrentTab() == 2)
                    LoadOpenTables(false);
            }
        };

        //This is to set theme
        LinearLayout layout = findViewById(R.id.background);
        // Background, heading colours and later button styles all come from the Parameters theme
        // fields.
        layout.setBackgroundResource(Parameters.ThemeGradient);

        TextView h1 = findViewById(R.id.h1);
        TextView h2 = findViewById(R.id.h2);
        TextView h3 = findViewById(R.id.h3);
        h1.setTextColor(getResources().getColor(Parameters.ThemeTextColor));
        h2.setTextColor(getResources().getColor(Parameters.ThemeTextColor));
        h3.setTextColor(getResources().getColor(Parameters.ThemeTextColor));

        // TableTransferAct's move to a sub-order of the current table runs step 3 here.
        if (_caller == 1 && extras.containsKey("suborder")) {
            // The destination is the current table itself, so the same-table check of
            // MakeTransfer_Step1 is not reached; the current tariff and the "newsuborder" extra go
            // to the sub-order variant of step 3.
            _tableNumberDest = AndroidOperations.CurrentTable;
            _tableSubOrderNumberDest = extras.getInt("suborder");
            MakeTransfer_Step3_SubOrder(AndroidOperations.DeviceID, String.valueOf(_tableNumberDest), String.valueOf(_tableSubOrderNumberDest),
                    String.valueOf(AndroidOperations.CurrentTableTariff), _items, extras.getString("newsuborder"), _reason);
        }
    }

    @Override
    public void onBackPressed() {
        if (_tableText != null)
            AndroidOperations.hideInputMethod(this, _tableText);
        setResult(Activity.RESULT_CANCELED);
        finish();
    }

    /**
     * Wires the controls of one tab: 0 the number field and its buttons, 1 the floor list and
     * table grid, 2 the open-table grid; any other index does nothing.
     */
    private void PrepareData(int index) {
        if (index == 0) {
            Button btnBackTable = findViewById(R.id.buttonBackTable);
            Button btnAcceptTable = findViewById(R.id.buttonAcceptTable);
            btnBackTable.setBackgroundResource(Parameters.ThemeAltButton);
            btnAcceptTable.setBackgroundResource(Parameters.ThemeButton);
            btnBackTable.setTextColor(getResources().getColor(Parameters.ThemeTextColor));
            btnAcceptTable.setTextColor(getResources().getColor(Parameters.ThemeTextColor));

            // Assigned only when tab 0 is prepared, which is why every other use checks it for
            // null.
            _tableText = findViewById(R.id.textTableNumber);

            btnBackTable.setOnClickListener(view -> {
                if (_tableText != null)
                    AndroidOperations.hideInputMethod(this, _tableText);
                setResult(Activity.RESULT_CANCELED);
                finish();
            });
            // The caller extra decides what Accept means: open the table for sale, or use the
            // typed number as transfer destination.
            btnAcceptTable.setOnClickListener(view -> {
                if (_caller == 0)
                    GoToTable(view);
                else if (_caller == 1) {
                    // IF ModeOFFLINE BASED
                    if (Parameters.ModeOffline) {
                        // In offline mode the destination is read and the transfer continues only
                        // after wcf_MakeSend reports success; a failure returns RESULT_FIRST_USER.
                        OkHttpStuff.CallbackResult callbackTableInfo = new OkHttpStuff.CallbackResult() {
                            @Override
                            public void CallbackOk(String res, Object paramObj) {
                                // Text that is not an integer, including an empty field, becomes
                                // -1, which MakeTransfer_Step1 then rejects.
                                try { _tableNumberDest = Integer.parseInt(_tableText.getText().toString()); } catch (NumberFormatException ex) { _tableNumberDest = -1; }
                                // When diner counts are requested on transfer, AskTableMembersAct
                                // (request 4) supplies the count and its result starts
                                // MakeTransfer_Step1.
                                if (Parameters.TCRequestTableMember && Parameters.TCAskTableMembersOnTransfer) {
                                    Intent intent = new Intent(SelectTableNumberAct.this, AskTableMembersAct.class);
                                    intent.putExtra("newsale", false);
                                    startActivityForResult(intent, 4);
                                } else {
                                    // Step1 shows dialogs and messages, so it is posted to the UI
                                    // thread from this callback.
                                    runOnUiThread(() -> MakeTransfer_Step1(0));
                                }
                            }

                            @Override
                            public void CallbackFailure() {
                                AndroidOperations.AppendLog("SelectTableNumberAct: btnAcceptClick - DISCONNECT");
                                setResult(Activity.RESULT_FIRST_USER);
                                finish();
                            }
                        };
                        WcfOperations woper = new WcfOperations();
                        woper.wcf_MakeSend(false, false, AndroidOperations.OrderData.ApplyOfficialTip, callbackTableInfo, SelectTableNumberAct.this);
                        // Stops here so the online parse below does not also run; the callback
                        // continues the transfer.
                        return;
                    } else {
                        // An empty or unreadable field is no destination: MakeTransfer_Step1 refuses it.
                        try { _tableNumberDest = Integer.parseInt(_tableText.getText().toString()); } catch (NumberFormatException ex) { _tableNumberDest = -1; }
                    }


                    if (Parameters.TCRequestTableMember && Parameters.TCAskTableMembersOnTransfer) {
                        Intent intent2 = new Intent(SelectTableNumberAct.this, AskTableMembersAct.class);
                        intent2.putExtra("newsale", false);
                        startActivityForResult(intent2, 4);
                    } else
                        MakeTransfer_Step1(0);
                }
            });

            // Shows the soft keyboard for the number field 200 ms after this method returns.
            _tableText.postDelayed(() -> {
                InputMethodManager mgr = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                mgr.showSoftInput(_tableText, 0);
            }, 200);

            //*** Perform Click On Done Button
            _andOP.performClickOnDone(_tableText, btnAcceptTable);
        } else if (index == 1) {
            // Floor tab: its Cancel button behaves like Back.
            Button btnBackTable = findViewById(R.id.floorTableListCancel);
            grdTables = findViewById(R.id.gridViewTables);
            btnBackTable.setBackgroundResource(Parameters.ThemeAltButton);
            btnBackTable.setTextColor(getResources().getColor(Parameters.ThemeTextColor));
            btnBackTable.setOnClickListener(view -> {
                if (_tableText != null)
                    AndroidOperations.hideInputMethod(this, _tableText);
                setResult(Activity.RESULT_CANCELED);
                finish();
            });

            // Select Item
            lstFloors = findViewById(R.id.listViewFloors);
            // restartOnError is true here, so a failed load after a tap finishes the activity with
            // RESULT_FIRST_USER, unlike timer refreshes.
            lstFloors.setOnItemClickListener((parent, v, position, id) -> {
                _floorAdapter.setSelectedPosition(position);
                LoadTables(true);
            });

            //*** Load Floors
            LoadFloors();
        } else if (index == 2) {
            Button btnCancel = findViewById(R.id.ButtonCancel);
            btnCancel.setBackgroundResource(Parameters.ThemeAltButton);
            btnCancel.setTextColor(getResources().getColor(Parameters.ThemeTextColor));

            // grdTables is shared by the floor and open-table tabs and points at whichever grid
            // was prepared last.
            grdTables = findViewById(R.id.GridOpenTables);
            btnCancel.setOnClickListener(view -> {
                if (_tableText != null)
                    AndroidOperations.hideInputMethod(this, _tableText);
                setResult(Activity.RESULT_CANCELED);
                finish();
            });

            //*** Load OpenTables
            LoadOpenTables(false);
        }
    }

    /**
     * Posts one refresh message; nothing in this class repeats it, so each call gives one reload.
     */
    private void launchTask() {
        updateTimer.sendEmptyMessage(0);
    }

    /**
     * Number-tab entry: blocks repeat taps, hides the keyboard and opens the typed number.
     */
    private void GoToTable(View v) {
        if (_pressed)
            return;

        _pressed = true;

        if (v != null)
            AndroidOperations.hideInputMethod(SelectTableNumberAct.this, v);

        GoToTableNumber(_tableText.getText().toString(), false, 0);
    }

    /**
     * Public entry for a table given as a number; shares the double-tap guard with the number tab.
     */
    public void GoToTableFloor(int tableNumber, int subOrder, boolean askForNewSale) {
        if (_pressed)
            return;

        _pressed = true;
        GoToTableNumber(String.valueOf(tableNumber), askForNewSale, subOrder);
    }

    /**
     * Fetches the floor list, builds its adapter off the UI thread and attaches it on the UI
     * thread; a failure finishes with RESULT_CANCELED.
     */
    private void LoadFloors() {
        OkHttpStuff.CallbackResult callbackLoadFloors = new OkHttpStuff.CallbackResult() {
            @Override
            public void CallbackOk(String res, Object paramObj) {
                Type listType = new TypeToken<List<GenericResult>>() {}.getType();
                Gson gson = new Gson();
                _lstFloors = gson.fromJson(res, listType);

                ArrayList<GenericResult> floors = new ArrayList<>(_lstFloors);
                _floorAdapter = new FloorListAdapter(SelectTableNumberAct.this, floors);

                runOnUiThread(() -> {
                    lstFloors.setAdapter(_floorAdapter);

                    // The saved floor position is applied first; when the list is non-empty,
                    // position 0 is then selected, Parameters.Floor takes its ID and a refresh
                    // message loads its tables.
                    _floorAdapter.setSelectedPosition(Parameters.Floor);
                    lstFloors.setSelection(Parameters.Floor);
                    lstFloors.buildDrawingCache();

                    // With no floors nothing is selected and no table load is started.
                    if (_floorAdapter.getCount() > 0) {
                        _floorAdapter.setSelectedPosition(0);
                        Parameters.Floor = _floorAdapter.getSelectedID();

                        launchTask();
                    }
                });
            }

            @Override
            public void CallbackFailure() {
                AndroidOperations.AppendLog("SelectTableNumberAct - (GetFloorList) DISCONNECT");
                setResult(Activity.RESULT_CANCELED);
                finish();
            }
        };
        WcfOperations woper = new WcfOperations();
        woper.GetFloorList(callbackLoadFloors, SelectTableNumberAct.this);
    }

    /**
     * Saves the selected floor position as Parameters.Floor and in the "floor" preference, then
     * requests the tables of the selected floor's ID.
     */
    public void LoadTables(boolean restartOnError) {
        _loadingTables = true;

        Parameters.Floor = _floorAdapter.getPosition();
        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(this);
        SharedPreferences.Editor editor = sharedPref.edit();
        editor.putInt("floor", Parameters.Floor);
        editor.apply();

        OkHttpStuff.CallbackResult callbackLoadTables = new OkHttpStuff.CallbackResult() {
            @Override
            public void CallbackOk(String res, Object paramObj) {
                Type listType = new TypeToken<List<GenericResultInt>>() {}.getType();
                Gson gson = new Gson();
                _lstTables = gson.fromJson(res, listType);

                // Skip consecutive entries of the same table
                int lastTableNumber = -1;
                ArrayList<GenericResultInt> tables = new ArrayList<>();
                for (int i = 0; i < _lstTables.size(); i++) {
                    if (_lstTables.get(i).Result != lastTableNumber)
                        tables.add(_lstTables.get(i));
                    lastTableNumber = _lstTables.get(i).Result;
                }

                _tableAdapter = new TableListAdapter(SelectTableNumberAct.this, tables, false);

                runOnUiThread(() -> {
                    grdTables.setAdapter(_tableAdapter);
                    grdTables.buildDrawingCache();
                    // Cleared on the UI thread only after the grid has its new adapter, so the
                    // timer cannot start another floor load halfway through.
                    _loadingTables = false;
                });
            }

            @Override
            public void CallbackFailure() {
                AndroidOperations.AppendLog("SelectTableNumberAct - (LoadTables) DISCONNECT");
                // A failure always releases the loading flag, but finishes the activity only when
                // the load came from a floor tap.
                _loadingTables = false;
                if (restartOnError) {
                    setResult(Activity.RESULT_FIRST_USER);
                    finish();
                }
            }
        };
        WcfOperations woper = new WcfOperations();
        woper.GetTableList(_floorAdapter.getSelectedID(), callbackLoadTables, SelectTableNumberAct.this, restartOnError);
    }

    /**
     * Validates the number, then for a sale asks the server to open the table, or for a transfer
     * uses it as destination; askForNewSale and the sub-order number are accepted for the grid
     * callers.
     */
    private void GoToTableNumber(String number, boolean askForNewSale, int creatingSubOrderNumber) {
        // Only a parse check: "12a" or an empty string shows the invalid-number message and
        // releases the guard, while "-5" passes and is refused later by MakeTransfer_Step1 on a
        // transfer.
        try { Integer.parseInt(number); } catch (Exception ex){
            _andOP.ShowMessage(getString(R.string.SelectTableNumber), getString(R.string.SelectTableNumberInvalid));
            if (Parameters.TableMode == 0 && _tableText != null)
                AndroidOperations.showInputMethod(SelectTableNumberAct.this);

            _pressed = false;
            return;
        }

        if (!number.isEmpty()) {
            OkHttpStuff okHttpStuff = new OkHttpStuff(Parameters.WcfUrl);
            Map<String, String> data = new HashMap<>();

            if (_caller == 0) {
                data.put("deviceid", AndroidOperations.DeviceID);
                data.put("number", number);

                OkHttpStuff.CallbackResult callbackTableInfo = new OkHttpStuff.CallbackResult() {
                    @Override
                    public void CallbackOk(String response, Object paramObj) {
                        // No reply body is treated like a lost session and returns
                        // RESULT_FIRST_USER.
                        if (response == null) {
                            setResult(Activity.RESULT_FIRST_USER);
                            finish();
                        } else {
                            Gson gson = new Gson();
                            Table table = gson.fromJson(response, Table.class);

                            // A rejected device serial clears Parameters.SerialOk and returns
                            // RESULT_FIRST_USER.
                            if (!table.SerialIdOk) {
                                Parameters.SerialOk = false;
                                setResult(Activity.RESULT_FIRST_USER);
                                finish();
                            } else {
                                // A positive Number means the server accepted the table; otherwise
                                // its Description is shown as the refusal.
                                if (table.Number > 0) {
                                    //Num>0
                                    AndroidOperations.CurrentTable = table.Number;
                                    AndroidOperations.CurrentCustomer = null;
                                    // Tables with sub-orders go to the picker (request 2, not in
                                    // transfer mode); only the tariff is stored now, and the
                                    // sub-order is set from the picker result.
                                    if (table.HasSubOrder) {
                                        AndroidOperations.CurrentTableTariff = table.Tariff;
                                        Intent intent = new Intent(SelectTableNumberAct.this, RequestSubOrderAct.class);
                                        intent.putExtra("transfermode", false);
                                        startActivityForResult(intent, 2);
                                    } else {
                                        // Without sub-orders the reply's sub-order and diner count
                                        // become current and the register opens as request 1, told
                                        // whether this is a new sale.
                                        AndroidOperations.CurrentTableTariff = table.Tariff;
                                        AndroidOperations.CurrentTableSubOrder = table.SubOrder;
                                        AndroidOperations.CurrentTableDiner = table.CurrentTableDiner;

                                        Intent intent = new Intent(SelectTableNumberAct.this, ShowRegisterAct.class);
                                        intent.putExtra("newsale", table.NewSale);
                                        startActivityForResult(intent, 1);
                                    }
                                } else
                                    runOnUiThread(() -> {
                                        _andOP.ShowMessage(getString(R.string.SelectTableNumber), table.Description);
                                        if (Parameters.TableMode == 0 && _tableText != null)
                                            AndroidOperations.showInputMethod(SelectTableNumberAct.this);

                                        _pressed = false;
                                    });

                                // Every reply with a valid serial clears the typed number.
                                if (_tableText != null)
                                    runOnUiThread(() -> _tableText.setText(""));
                            }
                        }
                    }

                    @Override
                    public void CallbackFailure() {
                        AndroidOperations.AppendLog("SelectTableNumberAct - (GoToTableNumber) DISCONNECT");
                        _pressed = false;
                        finishError();
                    }

                    private void finishError() {
                        setResult(Activity.RESULT_CANCELED);
                        finish();
                    }
                };
                // GET "SelectTableToSale/" with the device ID and the table number.
                okHttpStuff.asyncGet("SelectTableToSale/", data, callbackTableInfo, SelectTableNumberAct.this);
            } else if (_caller == 1) {
                // IF ModeOFFLINE BASED
                if (Parameters.ModeOffline) {
                    OkHttpStuff.CallbackResult callbackTableInfo = new OkHttpStuff.CallbackResult() {
                        @Override
                        public void CallbackOk(String res, Object paramObj) {
                            // The number was already checked by parseInt above, so this parse
                            // cannot fail.
                            _tableNumberDest = Integer.parseInt(number);
                            if (Parameters.TCRequestTableMember && Parameters.TCAskTableMembersOnTransfer) {
                                Intent intent = new Intent(SelectTableNumberAct.this, AskTableMembersAct.class);
                                intent.putExtra("newsale", false);
                                startActivityForResult(intent, 4);
                            } else {
                                runOnUiThread(() -> MakeTransfer_Step1(0));
                            }
                        }

                        @Override
                        public void CallbackFailure() {
                            AndroidOperations.AppendLog("SelectTableNumberAct: btnAcceptClick - DISCONNECT");
                            setResult(Activity.RESULT_FIRST_USER);
                            finish();
                        }
                    };
                    WcfOperations woper = new WcfOperations();
                    woper.wcf_MakeSend(false, false, AndroidOperations.OrderData.ApplyOfficialTip, callbackTableInfo, SelectTableNumberAct.this);
                } else {
                    // Same destination handling as the Accept button, but from an already
                    // validated number.
                    _tableNumberDest = Integer.parseInt(number);

                    if (Parameters.TCRequestTableMember && Parameters.TCAskTableMembersOnTransfer) {
                        Intent intent = new Intent(SelectTableNumberAct.this, AskTableMembersAct.class);
                        intent.putExtra("newsale", false);
                        startActivityForResult(intent, 4);
                    } else
                        MakeTransfer_Step1(0);
                }
            }
        } else {
            _andOP.ShowMessage(getString(R.string.SelectTableNumber), getString(R.string.SelectTableNumberInvalid));
            if (Parameters.TableMode == 0 && _tableText != null)
                AndroidOperations.showInputMethod(SelectTableNumberAct.this);

            _pressed = false;
        }
    }

    /**
     * Asks the server whether a table and a specific sub-order can be sold; on acceptance opens
     * the register as request 1, otherwise shows the server's Description.
     */
    private void CanSaleTableAndSubOrder(int tableNumber, int tableSubOrder, boolean askForNewSale) {
        OkHttpStuff.CallbackResult callbackCanSaleTableAndSubOrder = new OkHttpStuff.CallbackResult() {
            @Override
            public void CallbackOk(String res, Object paramObj) {

                Gson gson = new Gson();
                Table table = gson.fromJson(res, Table.class);

                // A missing body decodes to null and, like a rejected serial, returns
                // RESULT_FIRST_USER.
                if (table == null || !table.SerialIdOk) {
                    setResult(Activity.RESULT_FIRST_USER);
                    finish();
                } else {
                    if (table.Number > 0) {
                        //Num>0
                        launchTask();

                        Intent intent = new Intent(SelectTableNumberAct.this, ShowRegisterAct.class);
                        intent.putExtra("newsale", askForNewSale);
                        startActivityForResult(intent, 1);
                    } else
                        runOnUiThread(() -> _andOP.ShowMessage(getString(R.string.SelectTableNumber), table.Description));
                }
            }

            @Override
            public void CallbackFailure() {
                AndroidOperations.AppendLog("SelectTableNumberAct - (CanSaleTableAndSubOrder) DISCONNECT");
                setResult(Activity.RESULT_FIRST_USER);
                finish();
            }
        };
        OkHttpStuff okHttpStuff = new OkHttpStuff(Parameters.WcfUrl);

        Map<String, String> data = new HashMap<>();
        data.put("deviceid", AndroidOperations.DeviceID);
        data.put("number", String.valueOf(tableNumber));
        data.put("suborder", String.valueOf(tableSubOrder));
        okHttpStuff.asyncGet("SelectTableAndSubToSale/", data, callbackCanSaleTableAndSubOrder, SelectTableNumberAct.this);
    }

    /**
     * Stores the unchanged Parameters.Floor in the "floor" preference and requests every open
     * table; the 0 argument is passed as is.
     */
    public void LoadOpenTables(boolean restartOnError) {
        _loadingTables = true;

        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(this);
        SharedPreferences.Editor editor = sharedPref.edit();
        editor.putInt("floor", Parameters.Floor);
        editor.apply();

        OkHttpStuff.CallbackResult callbackLoadOpenTables = new OkHttpStuff.CallbackResult() {
            @Override
            public void CallbackOk(String res, Object paramObj) {
                Type listType = new TypeToken<List<GenericResultInt>>() {}.getType();
                Gson gson = new Gson();
                _lstTables = gson.fromJson(res, listType);

                // Skip consecutive entries of the same table
                int lastTableNumber = -1;
                ArrayList<GenericResultInt> tables = new ArrayList<>();
                // Same adjacent-duplicate removal as the floor grid: 7, 7, 8 gives 7, 8.
                for (int i = 0; i < _lstTables.size(); i++) {
                    if (_lstTables.get(i).Result != lastTableNumber)
                        tables.add(_lstTables.get(i));
                    lastTableNumber = _lstTables.get(i).Result;
                }

                _tableAdapterOpenTable = new TableListAdapter(SelectTableNumberAct.this, tables,true);

                runOnUiThread(() -> {
                    // Looks the open grid up again so the reply always lands in it, even if
                    // preparing the floor tab repointed grdTables meanwhile.
                    grdTables = findViewById(R.id.GridOpenTables);
                    grdTables.setAdapter(_tableAdapterOpenTable);
                    grdTables.buildDrawingCache();

                    _loadingTables = false;
                });
            }

            @Override
            public void CallbackFailure() {
                AndroidOperations.AppendLog("SelectOpenTablesAct - (LoadOpenTables) DISCONNECT");
                // Failure handling matches LoadTables: the flag is always released, finishing only
                // when restartOnError is set.
                _loadingTables = false;

                if (restartOnError) {
                    setResult(Activity.RESULT_FIRST_USER);
                    finish();
                }
            }
        };
        WcfOperations woper = new WcfOperations();
        woper.GetOpenTableList(0, callbackLoadOpenTables, SelectTableNumberAct.this, restartOnError);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // RESULT_FIRST_USER from any child is passed up unchanged, so the whole chain of screens
        // closes back to the start.
        if (resultCode == Activity.RESULT_FIRST_USER) {
            AndroidOperations.AppendLog("BackToMain FROM:" + this);
            setResult(Activity.RESULT_FIRST_USER);
            finish();
            return;
        }

        // Request 1 is the register; OK means the sale screen finished normally.
        if (requestCode == 1 ) {
            if (resultCode == Activity.RESULT_OK) {
                // A positive CreateNewSubOrderNumber means the register asked for a new sub-order:
                // it becomes current, the marker is reset to -1, and the table is reopened with
                // askForNewSale true.
                if (AndroidOperations.CreateNewSubOrderNumber > 0) {
                    AndroidOperations.CurrentTableSubOrder = AndroidOperations.CreateNewSubOrderNumber;
                    AndroidOperations.CreateNewSubOrderNumber = -1;

                    CanSaleTableAndSubOrder(AndroidOperations.CurrentTable, AndroidOperations.CurrentTableSubOrder, true);
                } else if (tabs.getCurrentTab() == 1 || tabs.getCurrentTab() == 2) {
                    launchTask();
                } else {
                    if (_tableText != null)
                        AndroidOperations.showInputMethod(SelectTableNumberAct.this);
                }
            } else if (resultCode != Activity.RESULT_CANCELED) {
                setResult(Activity.RESULT_FIRST_USER);
                finish();
                return;
            } else {
                // A cancelled register releases the table lock on the server before the list
                // refreshes; a rejected serial or a failure returns RESULT_FIRST_USER.
                OkHttpStuff.CallbackResult callbackFreeTableLock = new OkHttpStuff.CallbackResult() {
                    @Override
                    public void CallbackOk(String res, Object paramObj) {
                        Gson gson = new Gson();
                        GenericResult result = gson.fromJson(res, GenericResult.class);
                        if (!result.SerialIdOk) {
                            setResult(Activity.RESULT_FIRST_USER);
                            finish();
                        } else {
                            if (tabs.getCurrentTab() == 1 || tabs.getCurrentTab() == 2) {
                                launchTask();
                            } else {
                                if (_tableText != null)
                                    AndroidOperations.showInputMethod(SelectTableNumberAct.this);
                            }
                        }
                    }

                    @Override
                    public void CallbackFailure() {
                        AndroidOperations.AppendLog("SelectTableNumberAct - (onActivityResult Canceled) DISCONNECT");
                        setResult(Activity.RESULT_FIRST_USER);
                        finish();
                    }
                };
                WcfOperations woper = new WcfOperations();
                woper.FreeTableLock(callbackFreeTableLock, SelectTableNumberAct.this);
            }
        } else if (requestCode == 2) {
            if (_tableText != null)
                AndroidOperations.hideInputMethod(SelectTableNumberAct.this, _tableText);

            // Request 2 is the sub-order picker for both a sale and a transfer; a non-OK result
            // only hides the keyboard.
            if (resultCode == Activity.RESULT_OK) {
                Bundle extras = data.getExtras();
                int newSubOrder = extras.getInt("newsuborder", 0);
                int subOrderNum = extras.getInt("resultSubOrder", 0);
                int tariff = extras.getInt("resultTariff", 0);
                int nextSubOrderNum = extras.getInt("nextsuborder", 1);

                // newsuborder 0 keeps an existing sub-order with its own tariff; otherwise the
                // next number is used, e.g. newsuborder 1 and nextsuborder 3 give sub-order 3 at
                // the current table's tariff.
                if (newSubOrder == 0) { //!! subOrder option
                    AndroidOperations.CurrentTableSubOrder = subOrderNum;
                    _tableSubOrderNumberDest = subOrderNum;
                    _tableSubOrderDestTariff = tariff;
                } else { //!! createNewSubOrder option
                    AndroidOperations.CurrentTableSubOrder = nextSubOrderNum;
                    _tableSubOrderNumberDest = nextSubOrderNum;
                    _tableSubOrderDestTariff = AndroidOperations.CurrentTableTariff;
                }

                // A sale checks the table and sub-order with the server, and a new sub-order sets
                // askForNewSale; a transfer sends step 3.
                if (_caller == 0)
                    CanSaleTableAndSubOrder(AndroidOperations.CurrentTable, AndroidOperations.CurrentTableSubOrder, (newSubOrder == 1));
                else if (_caller == 1)
                    MakeTransfer_Step3();
            }
        }

        // Request 3 is the password screen; action 1, the value CheckTransferResult passes, asks
        // the destination-lines question and then runs step 2.
        if (requestCode == 3 && resultCode == Activity.RESULT_OK) {
            Bundle extras = data.getExtras();
            int action = extras.getInt("action", 0);
            if (action == 1)
                CheckDestHasLinesAndContinueStep2();
        }

        if (requestCode == 4 && resultCode == Activity.RESULT_OK) {
            Bundle extras = data.getExtras();
            // The diner count defaults to 1 and negatives are clamped to 0; it is kept in
            // desTableMembers for the later steps and passed to step 1.
            int tableMembers = extras.getInt("tablemembers", 1);
            if (tableMembers < 0)
                tableMembers = 0;
            AndroidOperations.desTableMembers = tableMembers;
            MakeTransfer_Step1(tableMembers);
        }

        // Every path that did not return early releases the double-tap guard and clears the typed
        // number.
        _pressed = false;
        if (_tableText != null)
            _tableText.setText("");
    }

    /**
     * Checks the destination locally, then sends the first transfer request; the reply goes
     * through CheckTransferResult on the UI thread unless its Result is -1.
     */
    private void MakeTransfer_Step1(int tableMembers) {
        try {
            _andOP = new AndroidOperations(SelectTableNumberAct.this);
            // -1 covers both an unreadable number and no destination chosen yet.
            if (_tableNumberDest < 0) {
                if (_tableText != null)
                    _tableText.setText("");
                _andOP.ShowMessage(getString(R.string.AskTableChange), getString(R.string.AskTableChangeDestInvalid));
            } else if (_tableNumberDest == AndroidOperations.CurrentTable) { //!! cannot send orderlines to the same table
                if (_tableText != null)
                    _tableText.setText("");
                _andOP.ShowMessage(getString(R.string.AskTableChange), getString(R.string.AskTableChangeDestEqual));
            } else {
                OkHttpStuff.CallbackResult callbackMakeTransfer_Step1 = new OkHttpStuff.CallbackResult() {
                    @Override
                    public void CallbackOk(String res, Object paramObj) {
                        // A missing body returns RESULT_FIRST_USER so the app restarts from the
                        // main screen.
                        if (res == null) {
                            AndroidOperations.AppendLog("Restarting from MakeTransfer Step1");
                            setResult(Activity.RESULT_FIRST_USER);
                            finish();
                        } else {
                            try {
                                Gson gson = new Gson();
                                final TableTransfer transfer = gson.fromJson(res, TableTransfer.class);

                                runOnUiThread(() -> {
                                    // -1 is a refusal whose Description is shown as is; any other
                                    // Result is examined further.
                                    if (transfer.Result == -1) {
                                        _andOP = new AndroidOperations(SelectTableNumberAct.this);
                                        _andOP.ShowMessage(getString(R.string.AskTableChange), transfer.Description);
                                    } else
                                        CheckTransferResult(transfer);
                                });
                            } catch (Exception ex) {
                                AndroidOperations.AppendLog("MakeTransfer Step1:" + ex.getMessage());
                                setResult(Activity.RESULT_FIRST_USER);
                                finish();
                            }
                        }
                    }

                    @Override
                    public void CallbackFailure() {
                        AndroidOperations.AppendLog("SelectTableNumberAct - (MakeTransfer_Step1) DISCONNECT");
                        setResult(Activity.RESULT_FIRST_USER);
                        finish();
                    }
                };
                WcfOperations woper = new WcfOperations();
                // Sends AndroidOperations.itemsSelected together with 0 for both sub-order and
                // tariff, since these are chosen later.
                woper.MakeTransfer(_tableNumberDest, tableMembers, AndroidOperations.itemsSelected, 0, 0, _reason, callbackMakeTransfer_Step1, SelectTableNumberAct.this);
            }
        } catch (Exception ex) {
            // Any exception while checking or sending resets the destination and shows the
            // invalid-destination message.
            _pressed = false;
            _tableNumberDest = -1;
            _andOP.ShowMessage(getString(R.string.AskTableChangeDest), getString(R.string.AskTableChangeDestInvalid));
            if (_tableText != null)
                _tableText.setText("");
        }

        // The guard is released as soon as the request is sent, before its reply.
        _pressed = false;
    }

    /**
     * Results 1 (allowed) and -1 (denied) are returned as they are; any other value opens the
     * password screen with Description as the password and returns 0, so the caller waits for
     * request 3.
     */
    public int CheckPermission(TableTransfer transfer, int nextaction) {
        if (transfer.Result == 1 || transfer.Result == -1)
            return transfer.Result;
        else {
            Intent intent = new Intent(SelectTableNumberAct.this, RequestAccessPasswordAct.class);
            intent.putExtra("password", transfer.Description);
            intent.putExtra("action", nextaction);
            startActivityForResult(intent, 3);
            return 0;
        }
    }

    private void CheckDestHasLinesAndContinueStep2() {
        // Yes runs step 2; No leaves the transfer undone; the dialog cannot be dismissed without
        // an answer.
        DialogInterface.OnClickListener clickListener = (dialog, which) -> {
            switch (which) {
                case DialogInterface.BUTTON_POSITIVE:
                    MakeTransfer_Step2();
                    break;

                case DialogInterface.BUTTON_NEGATIVE:
                    break;
            }
        };
        AlertDialog.Builder alertDialog = new AlertDialog.Builder(SelectTableNumberAct.this);
        alertDialog.setIcon(R.drawable.ic_dialog_icon);
        alertDialog.setCancelable(false);
        alertDialog.setMessage(getString(R.string.AskTableChangeDestLines))
                .setPositiveButton(getString(R.string.Yes), clickListener)
                .setNegativeButton(getString(R.string.No), clickListener).show();
    }

    /**
     * The checks run in a fixed order and each branch returns, so one reply raises at most one
     * prompt: permission (the destination-lines question follows it), then destination lines,
     * then sub-order choice, then tariff difference.
     */
    private void CheckTransferResult(TableTransfer transfer) {
        // Destination lines without a permission check: the user confirms merging, and step 2
        // runs.
        if (transfer.DestHasLines && !transfer.CheckPermission) { //!! if there are lines on dest table, cannot choose subOrder
            DialogInterface.OnClickListener clickListener = (dialog, which) -> {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        MakeTransfer_Step2();
                        break;

                    case DialogInterface.BUTTON_NEGATIVE:
                        break;
                }
            };
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setMessage(R.string.AskTableChangeDestLines)
                    .setPositiveButton(R.string.Yes, clickListener)
                    .setNegativeButton(R.string.No, clickListener).setCancelable(false).show();
            return;
        }

        // Result 1 continues at once, -1 shows access denied, and 0 waits for the password result.
        if (transfer.CheckPermission) {

            int result = CheckPermission(transfer, 1);
            if (result == -1) {
                _andOP = new AndroidOperations(getApplicationContext());
                _andOP.ShowMessage(getString(R.string.AskTableChange), getString(R.string.AccessDenied));
            } else if (result == 1) {
                if (transfer.DestHasLines)
                    CheckDestHasLinesAndContinueStep2();
                else
                    MakeTransfer_Step2();
            }

            return;
        }

        // Sub-order choice opens the picker in transfer mode; its result (request 2) sends step 3.
        if (transfer.HasSubOrder) {
            //***Select SubOrder
            Intent intent = new Intent(SelectTableNumberAct.this, RequestSubOrderAct.class);
            intent.putExtra("transfermode", true);
            startActivityForResult(intent, 2);
            return;
        }

        // A tariff difference asks for confirmation before step 4.
        if (transfer.DiffTariff) {
            DialogInterface.OnClickListener clickListener = (dialog, which) -> {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        MakeTransfer_Step4();
                        break;

                    case DialogInterface.BUTTON_NEGATIVE:
                        break;
                }
            };
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setMessage(R.string.AskTableChangeTariff)
                    .setPositiveButton(R.string.Yes, clickListener)
                    .setNegativeButton(R.string.No, clickListener).setCancelable(false).show();
            return;
        }

        // Result 1 with no flag set means the transfer is complete and the caller gets RESULT_OK;
        // any other Result here ends without a message.
        if (transfer.Result == 1) {
            setResult(Activity.RESULT_OK);
            finish();
        }
    }

    /**
     * Sends step 2 with the destination, diner count, reason and lines, and feeds the reply back
     * into CheckTransferResult; an exception returns RESULT_FIRST_USER.
     */
    private void MakeTransfer_Step2() {
        OkHttpStuff syncOkHttp = new OkHttpStuff(Parameters.WcfUrl);
        Map<String, String> data = new HashMap<>();
        data.put("deviceid", AndroidOperations.DeviceID);
        data.put("destTable", String.valueOf(_tableNumberDest));
        data.put("desTableMembers", String.valueOf(AndroidOperations.desTableMembers));
        data.put("reason", _reason);

        Gson gson = new Gson();
        if (_items != null && !_items.isEmpty())
            data.put("lines", gson.toJson(_items));
        else
            data.put("lines", "");

        try {
            String jsonData = syncOkHttp.syncGet("MakeTransferStep2/", data);
            if (jsonData == null || jsonData.isEmpty()) {
                AndroidOperations.AppendLog("Restarting from MakeTransfer Step2");
                setResult(Activity.RESULT_FIRST_USER);
                finish();
            }

            gson = new Gson();
            TableTransfer transfer = gson.fromJson(jsonData, TableTransfer.class);
            if (transfer.Result == -1) {
                _andOP = new AndroidOperations(SelectTableNumberAct.this);
                _andOP.ShowMessage(getString(R.string.AskTableChange), transfer.Description);
            } else
                CheckTransferResult(transfer);
        } catch (Exception ex) {
            AndroidOperations.AppendLog("MakeTransfer Step2:" + ex.getMessage());

            setResult(Activity.RESULT_FIRST_USER);
            finish();
        }
    }
    /**
     * Like step 2 but also sends the chosen sub-order and its tariff; the reply goes through
     * CheckTransferResult again.
     */
    private void MakeTransfer_Step3() {
        OkHttpStuff syncOkHttp = new OkHttpStuff(Parameters.WcfUrl);
        Map<String, String> data = new HashMap<>();
        data.put("deviceid", AndroidOperations.DeviceID);
        data.put("destTable", String.valueOf(_tableNumberDest));
        data.put("suborder", String.valueOf(_tableSubOrderNumberDest));
        data.put("tariff", String.valueOf(_tableSubOrderDestTariff));
        data.put("desTableMembers", String.valueOf(AndroidOperations.desTableMembers));
        data.put("reason", _reason);

        Gson gson = new Gson();
        if (_items != null && !_items.isEmpty())
            data.put("lines", gson.toJson(_items));
        else
            data.put("lines", "");

        try {
            String jsonData = syncOkHttp.syncGet("MakeTransferStep3/", data);
            gson = new Gson();
            TableTransfer transfer = gson.fromJson(jsonData, TableTransfer.class);
            if (transfer.Result == -1) {
                _andOP = new AndroidOperations(SelectTableNumberAct.this);
                _andOP.ShowMessage(getString(R.string.AskTableChange), transfer.Description);
            } else
                CheckTransferResult(transfer);
        } catch (Exception ex) {
            AndroidOperations.AppendLog("MakeTransfer Step3:" + ex.getMessage());

            setResult(Activity.RESULT_FIRST_USER);
            finish();
        }
    }
    /**
     * Same request as MakeTransfer_Step3 with every value passed in, plus isNewSubOrder; a null
     * isNewSubOrder is sent as the text "null" through String.valueOf.
     */
    public void MakeTransfer_Step3_SubOrder(String deviceid, String destTable, String subOrder, String tariff, ArrayList<FreezeSalesOrderLine> items, String isNewSubOrder, String reason) {
        OkHttpStuff syncOkHttp = new OkHttpStuff(Parameters.WcfUrl);
        Map<String, String> data = new HashMap<>();
        data.put("deviceid", deviceid);
        data.put("destTable", String.valueOf(destTable));
        data.put("suborder", String.valueOf(subOrder));
        data.put("tariff", String.valueOf(tariff));
        data.put("desTableMembers", String.valueOf(AndroidOperations.desTableMembers));
        data.put("reason", reason);

        Gson gson = new Gson();
        if (items != null && !items.isEmpty())
            data.put("lines", gson.toJson(items));
        else
            data.put("lines", "");

        data.put("isNewSubOrder", String.valueOf(isNewSubOrder));
        try {
            String jsonData = syncOkHttp.syncGet("MakeTransferStep3/", data);
            gson = new Gson();
            TableTransfer transfer = gson.fromJson(jsonData, TableTransfer.class);
            if (transfer.Result == -1) {
                _andOP = new AndroidOperations(SelectTableNumberAct.this);
                _andOP.ShowMessage(getString(R.string.AskTableChange), transfer.Description);
            } else
                CheckTransferResult(transfer);
        } catch (Exception ex) {
            AndroidOperations.AppendLog("MakeTransfer Step3:" + ex.getMessage());

            setResult(Activity.RESULT_FIRST_USER);
            finish();
        }
    }
    /**
     * Confirms a transfer across tariffs: sends destination, sub-order, reason and lines, with no
     * tariff or diner count.
     */
    private void MakeTransfer_Step4() {
        OkHttpStuff syncOkHttp = new OkHttpStuff(Parameters.WcfUrl);
        Map<String, String> data = new HashMap<>();
        data.put("deviceid", AndroidOperations.DeviceID);
        data.put("destTable", String.valueOf(_tableNumberDest));
        data.put("suborder", String.valueOf(_tableSubOrderNumberDest));
        data.put("reason", _reason);

        Gson gson = new Gson();
        if (_items != null && !_items.isEmpty())
            data.put("lines", gson.toJson(_items));
        else
            data.put("lines", "");

        try {
            String jsonData = syncOkHttp.syncGet("MakeTransferStep4/", data);
            gson = new Gson();
            TableTransfer transfer = gson.fromJson(jsonData, TableTransfer.class);
            if (transfer.Result == -1) {
                _andOP = new AndroidOperations(SelectTableNumberAct.this);
                _andOP.ShowMessage(getString(R.string.AskTableChange), transfer.Description);
            } else
                CheckTransferResult(transfer);
        } catch (Exception ex) {
            AndroidOperations.AppendLog("MakeTransfer Step4:" + ex.getMessage());

            setResult(Activity.RESULT_FIRST_USER);
            finish();
        }
    }
}
