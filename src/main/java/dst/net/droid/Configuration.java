/*
 * Screen that edits the connection and display settings. onCreate themes the views from
 * Parameters, fills each field from the default shared preferences and wires Save and Cancel. Save
 * writes every value back in one commit, then sets the result and finishes; all text fields except
 * the password are trimmed. Check boxes inside cfgFields are handled generically by their tag, so
 * a new boolean setting needs only a tagged CheckBox in the layout.
 */
package dst.net.droid;

import android.app.Activity;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.preference.PreferenceManager;

/**
 * The settings that MainActivity.InitializeData reads from the default shared preferences, with
 * the same keys, types and defaults. Save stores them all and returns RESULT_OK, so MainActivity
 * reloads with them; Cancel and back return RESULT_CANCELED and change nothing.
 */
public class Configuration extends Activity {
    private SharedPreferences share;
    private LinearLayout fields;
    private EditText txtIp, txtIpSec, txtPort, txtPassword, txtSizeFont, txtColumns, txtTimeout;
    private Spinner spnTheme;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.configuration);
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

        share = PreferenceManager.getDefaultSharedPreferences(this);
        fields = findViewById(R.id.cfgFields);
        txtIp = findViewById(R.id.cfgIp);
        txtIpSec = findViewById(R.id.cfgIpSec);
        txtPort = findViewById(R.id.cfgPort);
        txtPassword = findViewById(R.id.cfgPassword);
        txtSizeFont = findViewById(R.id.cfgSizeFont);
        txtColumns = findViewById(R.id.cfgColumns);
        txtTimeout = findViewById(R.id.cfgTimeout);
        spnTheme = findViewById(R.id.cfgTheme);
        Button btnSave = findViewById(R.id.cfgBtnSave);
        Button btnCancel = findViewById(R.id.cfgBtnCancel);

        ((LinearLayout) findViewById(R.id.background)).setBackgroundResource(Parameters.ThemeGradient);
        btnSave.setBackgroundResource(Parameters.ThemeButton);
        btnCancel.setBackgroundResource(Parameters.ThemeAltButton);
        int textColor = getResources().getColor(Parameters.ThemeTextColor);
        btnSave.setTextColor(textColor);
        btnCancel.setTextColor(textColor);
        ((TextView) findViewById(R.id.header)).setTextColor(textColor);

        // Same defaults as MainActivity.InitializeData
        txtIp.setText(share.getString("ip", "127.0.0.1"));
        txtIpSec.setText(share.getString("ipsec", "127.0.0.1"));
        // Port is kept as a String, unlike the numeric fields below, and is saved without parsing,
        // so a non-numeric port is stored exactly as typed.
        txtPort.setText(share.getString("port", "8081"));
        txtPassword.setText(share.getString("password", ""));
        // The theme is stored as the spinner's position, so reordering the spinner entries changes
        // which theme a saved value selects.
        spnTheme.setSelection(share.getInt("theme", 0));
        // Numeric settings are stored as ints but edited as text, so they are converted to text
        // here and parsed back by ReadInt on save.
        txtSizeFont.setText(String.valueOf(share.getInt("sizefont", 14)));
        txtColumns.setText(String.valueOf(share.getInt("columns", 4)));
        txtTimeout.setText(String.valueOf(share.getInt("timeout", 5000)));

        // Each check box carries its preference key as tag; its checked state in the layout is
        // the default.
        for (int i = 0; i < fields.getChildCount(); i++) {
            View v = fields.getChildAt(i);
            // Every TextView child takes the theme text colour, check boxes included, since
            // CheckBox extends TextView.
            if (v instanceof TextView) ((TextView) v).setTextColor(textColor);
            if (v instanceof CheckBox) {
                CheckBox chk = (CheckBox) v;
                // The tag is cast to String, so every CheckBox in cfgFields needs a String tag set
                // in the layout, or a ClassCastException is thrown here.
                chk.setChecked(share.getBoolean((String) chk.getTag(), chk.isChecked()));
            }
        }

        btnSave.setOnClickListener(v -> {
            AndroidOperations.hideInputMethod(Configuration.this, v);
            Save();
        });
        btnCancel.setOnClickListener(v -> {
            AndroidOperations.hideInputMethod(Configuration.this, v);
            setResult(RESULT_CANCELED);
            finish();
        });
    }

    private void Save() {
        SharedPreferences.Editor editor = share.edit();
        editor.putString("ip", txtIp.getText().toString().trim());
        editor.putString("ipsec", txtIpSec.getText().toString().trim());
        editor.putString("port", txtPort.getText().toString().trim());
        // The password is saved untrimmed, so leading or trailing spaces are kept as typed.
        editor.putString("password", txtPassword.getText().toString());
        editor.putInt("theme", spnTheme.getSelectedItemPosition());
        // A field left empty keeps the value saved before.
        editor.putInt("sizefont", ReadInt(txtSizeFont, "sizefont", 14));
        editor.putInt("columns", ReadInt(txtColumns, "columns", 4));
        editor.putInt("timeout", ReadInt(txtTimeout, "timeout", 5000));
        for (int i = 0; i < fields.getChildCount(); i++) {
            View v = fields.getChildAt(i);
            // Same tag rule as on load: each CheckBox's tag is its key, so the loop saves every
            // check box however many the layout holds.
            if (v instanceof CheckBox) editor.putBoolean((String) v.getTag(), ((CheckBox) v).isChecked());
        }
        // commit writes synchronously before setResult, so the new values are already stored when
        // MainActivity reloads on RESULT_OK.
        editor.commit();

        setResult(RESULT_OK);
        finish();
    }

    /**
     * Parses the trimmed text, with no range check, so negative numbers are accepted. On empty or
     * non-numeric input, or a value outside the int range, it falls back to the stored value, or
     * to defValue if nothing was stored. For example, abc in the font field keeps a saved 18, or
     * gives 14 on the first save.
     */
    private int ReadInt(EditText text, String key, int defValue) {
        try {
            return Integer.parseInt(text.getText().toString().trim());
        } catch (NumberFormatException ex) {
            return share.getInt(key, defValue);
        }
    }
}
