/*
 * Asks for a password and returns RESULT_OK with the caller's action code when it is accepted, or
 * RESULT_CANCELED on cancel or on a failed server call. The caller passes the expected value as
 * "password", a check mode as "type" (default 1) and an "action" integer that is echoed back. For
 * any type other than 3, the entry is compared locally with the expected value. For type 3, the
 * entry and the expected value are sent to the CheckRolePassword service, and only the exact
 * response "true" accepts.
 */
package dst.net.droid;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.text.InputType;
import android.text.method.PasswordTransformationMethod;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.HashMap;
import java.util.Map;

public class RequestAccessPasswordAct extends Activity {
    /**
     * Copied from the "action" extra and returned unchanged in the result bundle, so the caller
     * can tell which request was confirmed.
     */
    private int _action;

    //region Activity Events
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.requestaccesspassword);

        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

        Button btnAccept = findViewById(R.id.pwdbtnAcceptPwd);
        Button btnCancelar = findViewById(R.id.pwdbtnCancel);
        TextView pwdtxtPwd = findViewById(R.id.pwdTxtPwd);
        TextView txtHeader = findViewById(R.id.header);

        LinearLayout layout = findViewById(R.id.background);
        layout.setBackgroundResource(Parameters.ThemeGradient);

        btnAccept.setBackgroundResource(Parameters.ThemeButton);
        btnCancelar.setBackgroundResource(Parameters.ThemeAltButton);

        btnAccept.setTextColor(getResources().getColor(Parameters.ThemeTextColor));
        btnCancelar.setTextColor(getResources().getColor(Parameters.ThemeTextColor));
        txtHeader.setTextColor(getResources().getColor(Parameters.ThemeTextColor));

        // By default the field accepts digits only and masks them as they are typed.
        pwdtxtPwd.setInputType(InputType.TYPE_CLASS_NUMBER);
        pwdtxtPwd.setTransformationMethod(PasswordTransformationMethod.getInstance());

        AndroidOperations andOP = new AndroidOperations(this);
        andOP.performClickOnDone(pwdtxtPwd, btnAccept);


        // The starting intent must carry extras; getExtras returns null otherwise and the
        // getString call below would throw.
        Bundle datos = this.getIntent().getExtras();
        final String pwd = datos.getString("password");
        final int type = datos.getInt("type", 1);
        _action = datos.getInt("action");

        // Action code 999 switches the field to masked free-text input; every other code keeps
        // digits only.
        if (_action == 999) {
            pwdtxtPwd.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
        }


        btnCancelar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                RequestAccessPasswordAct.this.setResult(RESULT_CANCELED);
                RequestAccessPasswordAct.this.finish();
            }
        });

        // The expected value rides on the button's tag and is read back inside the handler through
        // String.valueOf.
        btnAccept.setTag(pwd);
        btnAccept.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                TextView pwdtxtPwd = findViewById(R.id.pwdTxtPwd);
                String rightPassWrite = String.valueOf(view.getTag());
                String pwd = String.valueOf(pwdtxtPwd.getText());

                // For a type other than 3, a mismatch shows an error, clears the field and keeps
                // the screen open for another try. Type 3 always goes past this check, so the
                // server decides.
                if (!rightPassWrite.equals(pwd) && (type != 3)) {
                    AndroidOperations andOP = new AndroidOperations(RequestAccessPasswordAct.this);
                    andOP.ShowMessage(getString(R.string.Permissions), getString(R.string.WrongPassword));
                    pwdtxtPwd.setText("");
                } else {
                    Bundle b = new Bundle();
                    b.putInt("action", _action);
                    Intent data = new Intent();
                    data.putExtras(b);

                    if (type != 3) {
                        RequestAccessPasswordAct.this.setResult(RESULT_OK, data);
                        RequestAccessPasswordAct.this.finish();
                    } else {
                        // The call runs synchronously inside the click handler. Any response other
                        // than "true" leaves the screen open with no result set. An exception is
                        // logged and the screen ends with RESULT_CANCELED.
                        OkHttpStuff okHttpStuff = new OkHttpStuff(Parameters.WcfUrl);
                        Map<String, String> params = new HashMap<String, String>();
                        params.put("deviceid", AndroidOperations.DeviceID);
                        params.put("password", pwd);
                        params.put("rightGroup", rightPassWrite);

                        try {
                            String response = okHttpStuff.syncGet("CheckRolePassword/", params);
                            if ((response != null) && (response.equals("true"))) {
                                RequestAccessPasswordAct.this.setResult(RESULT_OK, data);
                                RequestAccessPasswordAct.this.finish();
                            }
                        } catch (Exception ex) {
                            AndroidOperations.AppendLog("RequestAccessPassword:" + ex.getMessage());
                            RequestAccessPasswordAct.this.setResult(RESULT_CANCELED);
                            RequestAccessPasswordAct.this.finish();
                        }
                    }
                }
            }
        });

        // force keyboard
        pwdtxtPwd.requestFocus();
    }

    @Override
    protected void onResume() {
        super.onResume();

        final TextView pwd = findViewById(R.id.pwdTxtPwd);

        final InputMethodManager imm = (InputMethodManager) this.getSystemService(Context.INPUT_METHOD_SERVICE);

        // Shows the soft keyboard for the password field 200 ms after each resume, matching the
        // requestFocus at the end of onCreate.
        pwd.postDelayed(new Runnable() {
            @Override
            public void run() {
                imm.showSoftInput(pwd, 0);
            }
        }, 200);
    }

//endregion
}
