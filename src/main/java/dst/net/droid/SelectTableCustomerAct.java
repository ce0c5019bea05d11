/*
 * Lets the user choose between picking a table and picking a customer, each handled by its own
 * child activity. The screen is themed from the shared Parameters values, locked to portrait, and
 * reports back to its own caller through the result code. A child that returns RESULT_FIRST_USER
 * makes this screen pass the same code up and close. Back returns RESULT_CANCELED.
 */
package dst.net.droid;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

public class SelectTableCustomerAct extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.selecttablecustomer);
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

        Button btnTables = findViewById(R.id.btnTables);
        Button btnCustomers = findViewById(R.id.btnCustomers);
        Button btnBack = findViewById(R.id.btnBack);
        TextView txtHeader = findViewById(R.id.header);
        LinearLayout background = findViewById(R.id.background);

        // Theme values are resource IDs held in Parameters, so the look follows whatever the app
        // set there before this screen opened.
        background.setBackgroundResource(Parameters.ThemeGradient);
        btnTables.setBackgroundResource(Parameters.ThemeButton);
        btnCustomers.setBackgroundResource(Parameters.ThemeButton);
        btnBack.setBackgroundResource(Parameters.ThemeAltButton);
        btnTables.setTextColor(getResources().getColor(Parameters.ThemeTextColor));
        btnCustomers.setTextColor(getResources().getColor(Parameters.ThemeTextColor));
        btnBack.setTextColor(getResources().getColor(Parameters.ThemeTextColor));
        txtHeader.setTextColor(getResources().getColor(Parameters.ThemeTextColor));

        btnTables.setOnClickListener(v -> {
            Intent openForm = new Intent(SelectTableCustomerAct.this, SelectTableNumberAct.class);
            openForm.putExtra("caller", 0);
            // Both buttons use request code 0, and onActivityResult ignores requestCode, so a
            // result from either child is handled the same way.
            startActivityForResult(openForm, 0);
        });

        btnCustomers.setOnClickListener(v -> {
            Intent openForm = new Intent(SelectTableCustomerAct.this, SelectCustomerAct.class);
            openForm.putExtra("caller", 0);
            startActivityForResult(openForm, 0);
        });

        btnBack.setOnClickListener(v -> {
            // RESULT_CANCELED tells the caller that nothing was chosen, as opposed to
            // RESULT_FIRST_USER after a finished selection.
            setResult(RESULT_CANCELED);
            finish();
        });
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // A completed selection closes this screen as well
        if (resultCode == RESULT_FIRST_USER) {
            setResult(RESULT_FIRST_USER);
            finish();
        }
    }
}
