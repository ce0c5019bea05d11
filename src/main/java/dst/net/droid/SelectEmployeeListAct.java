/*
 * Lets an employee pick themselves from a server-supplied grid instead of typing a code, then runs
 * the same check and table-screen routing as the code-entry screen. onCreate only requests the
 * list; once it arrives, the UI-thread block builds the EmployeeImageAdapter, wires the grid and
 * both buttons and, for an autologin launch, rechecks the current employee. Accept sends the
 * adapter's selected id to CheckValidEmployee, whose positive Result leads to CheckHasp and a
 * child screen started with request code 0. The _pressed flag blocks repeat submits until a reply
 * or child result clears it, and RESULT_FIRST_USER is passed back up unchanged.
 */
package dst.net.droid;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.widget.Button;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import dst.net.jsonObj.GenericResult;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;

//================
//CLASS: SelectEmployeeListAct
//================

public class SelectEmployeeListAct  extends Activity {
    /**
     * The list as parsed from the server reply; the adapter receives a copy in a separate
     * ArrayList.
     */
    private List<GenericResult> _lstEmployees;
    private EmployeeImageAdapter _employeeAdapter;
    private AndroidOperations _andOP;
    /**
     * Set while a check is running; cleared by an invalid selection, a non-positive Result and any
     * child result.
     */
    private boolean _pressed;

    // LIFE-CYCLE
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.selectemployeelist);
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

        final Button buttonBack = findViewById(R.id.buttonBackEmployeeList);
        final Button buttonAccept = findViewById(R.id.buttonAcceptEmployeeList);
        final GridView lstEmployee = findViewById(R.id.employeeGrid);

        final LinearLayout backGround = findViewById(R.id.background);
        backGround.setBackgroundResource(Parameters.ThemeGradient);
        buttonBack.setBackgroundResource(Parameters.ThemeAltButton);
        buttonAccept.setBackgroundResource(Parameters.ThemeButton);
        buttonBack.setTextColor(getResources().getColor(Parameters.ThemeTextColor));
        buttonAccept.setTextColor(getResources().getColor(Parameters.ThemeTextColor));
        ((TextView)findViewById(R.id.header)).setTextColor(getResources().getColor(Parameters.ThemeTextColor));

        _andOP = new AndroidOperations(this);
        _pressed = false;

        OkHttpStuff.CallbackResult cb = new OkHttpStuff.CallbackResult() {
            @Override
            public void CallbackOk(String result, Object obj) {
                // A TypeToken is needed because the element type of a generic List is erased at
                // runtime, and Gson needs it to build GenericResult items.
                Type foundListType = new TypeToken<List<GenericResult>>(){}.getType();
                _lstEmployees = new Gson().fromJson(result, foundListType);
                final ArrayList<GenericResult> newValues = new ArrayList<>();
                // Adapter and view work is posted to the UI thread because Android views may only
                // be touched there.
                runOnUiThread(() -> {
                    newValues.addAll(_lstEmployees);
                    try {
                        _employeeAdapter = new EmployeeImageAdapter(newValues, SelectEmployeeListAct.this);
                    } catch (Exception e) {
                        // If the adapter cannot be built from the list, the screen closes with
                        // RESULT_CANCELED and nothing else is wired.
                        setResult(Activity.RESULT_CANCELED);
                        finish();
                        return;
                    }
                    lstEmployee.setAdapter(_employeeAdapter);
                    lstEmployee.buildDrawingCache();
                    lstEmployee.setOnItemClickListener((parent, view, position, id) -> {
                        _employeeAdapter.setSelectedPosition(position);
                    });

                    // Both buttons get their handlers only here, so until the list arrives neither
                    // Back nor Accept does anything.
                    buttonBack.setOnClickListener(v -> {onBackPressed();});

                    buttonAccept.setOnClickListener(v -> {
                        if (_pressed)
                            return;
                        _pressed = true;

                        int selectedId = _employeeAdapter.getSelectedID();
                        // An id below 1 counts as no valid choice: the message is shown and the
                        // guard is cleared below. A valid id returns early, leaving the guard set
                        // until the server replies.
                        if (selectedId < 1)
                            _andOP.ShowMessage(getString(R.string.SelectEmployee), "selectEployee");
                        else {
                            CheckValidEmployee(selectedId);
                            return;
                        }
                        _pressed = false;
                    });


                    Intent intent = getIntent();
                    Bundle extras = intent.getExtras();
                    // An autologin launch skips the grid and rechecks
                    // AndroidOperations.CurrentEmployee, the id kept from an earlier check; the
                    // Intent must carry extras.
                    if (extras.getBoolean("autologin", false))
                        CheckValidEmployee(AndroidOperations.CurrentEmployee);
                });
            }

            @Override
            public void CallbackFailure() {
                AndroidOperations.AppendLog("SelectEmployeeListAct - (onCreate) DISCONNECT");
                setResult(Activity.RESULT_CANCELED);
                finish();
            }
        };
        // Started last, after the views are themed; every other handler on this screen waits for
        // this reply.
        new WcfOperations().GetEmployeeList(cb, this);
    }

    // CLASS METHODS
    private void CheckHasp() {
        // Same routing as the code-entry screen: HotelOk opens room selection, otherwise
        // Parameters.TableCustomerSel chooses the customer screen or the table number screen with
        // caller 0, each with request code 0.
        OkHttpStuff.CallbackResult callBack = new OkHttpStuff.CallbackResult() {
            @Override
            public void CallbackOk(String result, Object obj) {
                Gson gson = new Gson();
                GenericResult ret = gson.fromJson(result, GenericResult.class);
                if (ret.HotelOk) {
                    Intent intent = new Intent(SelectEmployeeListAct.this, SelectTableRoomAct.class);
                    startActivityForResult(intent, 0);
                } else {
                    Intent intent;
                    if (!Parameters.TableCustomerSel){
                        intent = new Intent(SelectEmployeeListAct.this, SelectTableNumberAct.class);
                        intent.putExtra("caller", 0);
                    } else
                        intent = new Intent(SelectEmployeeListAct.this, SelectTableCustomerAct.class);

                    startActivityForResult(intent, 0);
                }
            }

            @Override
            public void CallbackFailure() {
                setResult(Activity.RESULT_CANCELED);
                finish();
            }
        };
        new WcfOperations().SelectTypeHasp(callBack, this);
    }

    /**
     * Checks an employee by id. With SerialIdOk it stores the reply's Result and Description as
     * the current employee and goes on to CheckHasp only when Result is positive, otherwise it
     * shows Description and re-enables Accept. A false SerialIdOk finishes with RESULT_FIRST_USER
     * and a failed request with RESULT_CANCELED.
     */
    private void CheckValidEmployee(int employeeId) {
        OkHttpStuff.CallbackResult callBack = new OkHttpStuff.CallbackResult() {
            @Override
            public void CallbackOk(String result, Object obj) {
                Gson gson = new Gson();
                GenericResult response = gson.fromJson(result, GenericResult.class);
                if (!response.SerialIdOk) {
                    setResult(RESULT_FIRST_USER);
                    finish();
                } else {
                    AndroidOperations.CurrentEmployee = response.Result;
                    AndroidOperations.CurrentEmployeeName = response.Description;
                    runOnUiThread(() -> {
                        if (response.Result > 0) {
                            CheckHasp();
                        } else {
                            _andOP.ShowMessage(getString(R.string.SelectEmployee), response.Description);
                            _pressed = false;
                        }
                    });
                }

            }

            @Override
            public void CallbackFailure() {
                AndroidOperations.AppendLog("SelectEmployeeListAct - (CheckValidEmployee) DISCONNECT");
                setResult(Activity.RESULT_CANCELED);
                finish();
            }
        };
        new WcfOperations().SelectEmployeeFromList(employeeId, callBack, this);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        // Accept is re-enabled for every child result, before the check for RESULT_FIRST_USER,
        // which closes this screen and passes the code up.
        _pressed = false;

        if (resultCode == RESULT_FIRST_USER) {
            setResult(RESULT_FIRST_USER);
            finish();
        }
    }
}
