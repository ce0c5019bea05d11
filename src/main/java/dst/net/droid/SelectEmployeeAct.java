/*
 * Checks an employee code typed on a phone keypad against the server and, when it is accepted,
 * opens the next screen for choosing a table. Accept stores the code and calls CheckValidEmployee,
 * whose reply sets the shared current-employee fields and, for a positive Result, leads to
 * CheckHasp. That second request decides between the room, table number and table customer
 * screens, all started with request code 0. The _pressed flag blocks repeat submits until an
 * error, a rejected employee, onResume or onActivityResult clears it, and RESULT_FIRST_USER from
 * the server check or a child screen finishes this screen with the same code.
 */
package dst.net.droid;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.text.InputType;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.gson.Gson;

import dst.net.jsonObj.GenericResult;

//================
//CLASS: SelectEmployeeAct
//================

public class SelectEmployeeAct extends Activity {

    // CLASS VARIABLES
    private AndroidOperations _andOP;
    /**
     * Set while a check is running; cleared on an empty or failing code, a non-positive Result,
     * onResume and any child result other than RESULT_FIRST_USER.
     */
    private boolean _pressed;
    /**
     * Static, so the last submitted code outlives this instance and an autologin launch can resend
     * it without typing.
     */
    private static String  CURRENT_EMPLOYEE_PWD;
    private TextView _employeeText;

    // LIFE-CYCLE
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.selectemployee);
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

        final Button buttonBack = findViewById(R.id.buttonBackEmployee);
        final Button buttonAccept = findViewById(R.id.buttonAcceptEmployee);
        final LinearLayout backGround = findViewById(R.id.background);

        backGround.setBackgroundResource(Parameters.ThemeGradient);
        buttonBack.setBackgroundResource(Parameters.ThemeAltButton);
        buttonAccept.setBackgroundResource(Parameters.ThemeButton);
        buttonBack.setTextColor(getResources().getColor(Parameters.ThemeTextColor));
        buttonAccept.setTextColor(getResources().getColor(Parameters.ThemeTextColor));
        ((TextView)findViewById(R.id.header)).setTextColor(getResources().getColor(Parameters.ThemeTextColor));

        _employeeText = findViewById(R.id.textEmployee);
        _andOP = new AndroidOperations(this);
        _andOP.performClickOnDone(_employeeText, buttonAccept);
        _pressed = false;

        buttonBack.setOnClickListener(v -> {onBackPressed();});

        buttonAccept.setOnClickListener(v -> {
            // Ignores taps while an earlier check is still waiting for its reply.
            if (_pressed)
                return;

            _pressed = true;

            final TextView textEmployee = findViewById(R.id.textEmployee);
            String sEmployee = textEmployee.getText().toString();
            // An empty field never reaches the server: it shows the invalid-code message,
            // re-enables Accept and clears the field.
            if (!sEmployee.isEmpty()){
                try {
                    CURRENT_EMPLOYEE_PWD = sEmployee;
                    CheckValidEmployee(sEmployee);
                } catch (Exception e) {
                    _andOP.ShowMessage(getString(R.string.SelectEmployee), getString(R.string.SelectEmployeeInvalid));
                    _pressed = false;
                    textEmployee.setText("");
                }
            } else {
                _andOP.ShowMessage(getString(R.string.SelectEmployee), getString(R.string.SelectEmployeeInvalid));
                _pressed = false;
                textEmployee.setText("");
            }
        });

        _employeeText.setInputType(InputType.TYPE_CLASS_PHONE);
        _employeeText.requestFocus();

        Intent intent = getIntent();
        Bundle extras = intent.getExtras();
        // With "autologin" set, the stored code is checked at once without user input; the Intent
        // must carry extras since the bundle is used without a check.
        if (extras.getBoolean("autologin", false))
            CheckValidEmployee(CURRENT_EMPLOYEE_PWD);
    }

    @Override
    protected void onResume() {
        super.onResume();

        final TextView textViewEmployee = findViewById(R.id.textEmployee);
        // Re-enables Accept whenever the screen comes back to the front.
        _pressed = false;

        // Show the keyboard after a short delay
        textViewEmployee.postDelayed(() -> {
            final InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.showSoftInput(textViewEmployee, 0);
        }, 200);
    }

    // CLASS METHODS
    private void CheckValidEmployee(String employeeId) {
        OkHttpStuff.CallbackResult callBack = new OkHttpStuff.CallbackResult() {
            @Override
            public void CallbackOk(String result, Object obj) {
                Gson gson = new Gson();
                GenericResult response = gson.fromJson(result, GenericResult.class);
                // A false SerialIdOk finishes with RESULT_FIRST_USER, the code that the
                // onActivityResult handlers in these screens pass up unchanged.
                if (!response.SerialIdOk) {
                    setResult(RESULT_FIRST_USER);
                    finish();
                } else {
                    // The shared employee fields take the reply even when Result is not positive,
                    // so they hold the last reply that had SerialIdOk set.
                    AndroidOperations.CurrentEmployee = response.Result;
                    AndroidOperations.CurrentEmployeeName = response.Description;
                    runOnUiThread(() -> {
                        // A positive Result is taken as a valid employee and moves on to
                        // CheckHasp; otherwise, for example with Result 0, the server's
                        // Description is shown and Accept is re-enabled.
                        if (response.Result > 0)
                            CheckHasp();
                        else {
                            _andOP.ShowMessage(getString(R.string.SelectEmployee), response.Description);
                            _pressed = false;
                        }
                    });

                    // The field is cleared after every reply with SerialIdOk set, whether or not
                    // the employee was accepted.
                    final TextView textEmployee = findViewById(R.id.textEmployee);
                    runOnUiThread(() -> {
                        textEmployee.setText("");
                    });
                }
            }

            @Override
            public void CallbackFailure() {
                AndroidOperations.AppendLog("SelectEmployeeAct - (CheckValidEmployee) DISCONNECT");
                // A failed request closes this screen with RESULT_CANCELED.
                setResult(Activity.RESULT_CANCELED);
                finish();
            }
        };
        new WcfOperations().SelectEmployee(employeeId, callBack, this);
    }

    /**
     * Asks the server which kind of site this is and opens the matching screen with request code
     * 0: HotelOk leads to room selection, otherwise Parameters.TableCustomerSel picks the customer
     * screen or the table number screen with caller 0.
     */
    private void CheckHasp() {
        OkHttpStuff.CallbackResult callBack = new OkHttpStuff.CallbackResult() {
            @Override
            public void CallbackOk(String result, Object obj) {
                Gson gson = new Gson();
                GenericResult ret = gson.fromJson(result, GenericResult.class);
                if (ret.HotelOk) {
                    Intent intent = new Intent(SelectEmployeeAct.this, SelectTableRoomAct.class);
                    startActivityForResult(intent, 0);
                } else {
                    if (!Parameters.TableCustomerSel){
                        Intent intent = new Intent(SelectEmployeeAct.this, SelectTableNumberAct.class);
                        intent.putExtra("caller", 0);
                        startActivityForResult(intent, 0);
                    } else {
                        Intent intent = new Intent(SelectEmployeeAct.this, SelectTableCustomerAct.class);
                        startActivityForResult(intent, 0);
                    }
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

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        // RESULT_FIRST_USER from a child is passed up and this screen closes, so the code unwinds
        // the whole chain; any other result leaves the screen open for the next employee, with
        // Accept re-enabled.
        if (resultCode == RESULT_FIRST_USER){
            setResult(RESULT_FIRST_USER);
            finish();
        } else {
            // Show the keyboard after a short delay
            _employeeText.postDelayed(() -> {
                ((InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE)).showSoftInput(_employeeText, 0);
            }, 200);

            _pressed = false;
        }
    }
}
