/*
 * Lets the user choose between picking a table number and picking a room, each in a child activity
 * started for a result. The layout follows the same pattern as the table/customer chooser:
 * Parameters theme resources, portrait lock, and RESULT_FIRST_USER from a child passed straight up
 * to close the chain. Back returns RESULT_CANCELED. The tables path first resets shared state in
 * AndroidOperations.
 */
package dst.net.droid;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

public class SelectTableRoomAct extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.selecttableroom);
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

        Button btnTables = findViewById(R.id.btnTables);
        Button btnRooms = findViewById(R.id.btnRooms);
        Button btnBack = findViewById(R.id.btnBack);
        TextView txtHeader = findViewById(R.id.header);
        LinearLayout background = findViewById(R.id.background);

        background.setBackgroundResource(Parameters.ThemeGradient);
        btnTables.setBackgroundResource(Parameters.ThemeButton);
        btnRooms.setBackgroundResource(Parameters.ThemeButton);
        btnBack.setBackgroundResource(Parameters.ThemeAltButton);
        btnTables.setTextColor(getResources().getColor(Parameters.ThemeTextColor));
        btnRooms.setTextColor(getResources().getColor(Parameters.ThemeTextColor));
        btnBack.setTextColor(getResources().getColor(Parameters.ThemeTextColor));
        txtHeader.setTextColor(getResources().getColor(Parameters.ThemeTextColor));

        btnTables.setOnClickListener(v -> {
            // The static LineNumberRoom is cleared only on the tables path, before
            // SelectTableNumberAct opens. The rooms path leaves it unchanged.
            AndroidOperations.LineNumberRoom=0;
            Intent openForm = new Intent(SelectTableRoomAct.this, SelectTableNumberAct.class);
            openForm.putExtra("caller", 0);
            startActivityForResult(openForm, 0);
        });

        btnRooms.setOnClickListener(v -> {
            Intent openForm = new Intent(SelectTableRoomAct.this, ShowSelectRoomAct.class);
            // ShowSelectRoomAct gets fixed extras here: directPayment false, orderTotal, change
            // and screen all 0.
            openForm.putExtra("directPayment",  false);
            openForm.putExtra("orderTotal", 0);
            openForm.putExtra("change", 0);
            openForm.putExtra("screen",  0);

            // Both children use request code 0. onActivityResult does not tell them apart, so
            // either child's result gets the same handling.
            startActivityForResult(openForm, 0);
        });

        btnBack.setOnClickListener(v -> {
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
