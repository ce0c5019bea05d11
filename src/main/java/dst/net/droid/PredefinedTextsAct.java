/*
 * Screen for choosing a message either from a predefined list or by typing free text. The "type"
 * extra picks the list: 1 means the cancel texts and any other value the invite texts. Two buttons
 * switch modes, each one disabling itself, enabling the other and swapping which frame is visible.
 * Picking a list row copies its string into the text field. Accept always returns whatever that
 * field holds as the "message" extra with RESULT_OK, whatever the mode; Cancel returns
 * RESULT_CANCELED with no data.
 */
package dst.net.droid;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

public class PredefinedTextsAct extends Activity {

    private PredefinedListAdapter _lstAdapter;
    private FrameLayout _frmPred;
    private FrameLayout _frmFree;
    private Button _btnPred;
    private Button _btnFree;
    private TextView _txtText;
    private String message;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.predefinedtexts);
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

        // getExtras() is null when the intent has no extras, and b.getInt would then throw; a
        // missing "type" key falls back to 1.
        Bundle b = getIntent().getExtras();
        int type = b.getInt("type", 1);

        Button btnAccept = findViewById(R.id.btKmAccept);
        Button btnCancel = findViewById(R.id.btKmCancel);
        _txtText = findViewById(R.id.txtKmMessage);
        ListView lstPred = findViewById(R.id.lstKmPred);

        _frmPred = findViewById(R.id.kmFrmPredet);
         _frmFree = findViewById(R.id.kmFrmFree);

        _btnPred = findViewById(R.id.btkmPred);
        _btnFree = findViewById(R.id.btKmFree);

        // The screen opens in predefined mode, so that mode's button starts disabled.
        _btnPred.setEnabled(false);


        LinearLayout background = findViewById(R.id.background);
        background.setBackgroundResource(Parameters.ThemeGradient);

        btnAccept.setBackgroundResource(Parameters.ThemeButton);
        btnCancel.setBackgroundResource(Parameters.ThemeAltButton);
        _btnPred.setBackgroundResource(Parameters.ThemeButton);
        _btnFree.setBackgroundResource(Parameters.ThemeButton);

        btnAccept.setTextColor(getResources().getColor(Parameters.ThemeTextColor));
        btnCancel.setTextColor(getResources().getColor(Parameters.ThemeTextColor));
        _btnPred.setTextColor(getResources().getColor(Parameters.ThemeTextColor));
        _btnFree.setTextColor(getResources().getColor(Parameters.ThemeTextColor));
        TextView txtHeader = findViewById(R.id.header);
        txtHeader.setTextColor(getResources().getColor(Parameters.ThemeTextColor));

        // The field is read as it stands, so an empty field returns an empty message with
        // RESULT_OK.
        btnAccept.setOnClickListener(v -> {
            message = String.valueOf(_txtText.getText());
            AndroidOperations.hideInputMethod(this,_txtText);
            Bundle bb = new Bundle();
            bb.putString("message", message);
            Intent mIntent = new Intent();
            mIntent.putExtras(bb);

            setResult(Activity.RESULT_OK, mIntent);
            finish();
        });

        // The adapter wraps the Parameters list itself, not a copy.
        if (type == 1)
            _lstAdapter = new PredefinedListAdapter(this, Parameters.CancelPredefinedTexts,true);
        else
            _lstAdapter = new PredefinedListAdapter(this, Parameters.InvitePredefinedTexts,true);

        lstPred.setAdapter(_lstAdapter);
        AndroidOperations.hideInputMethod(this, _txtText);

        // The selected string overwrites anything already typed in the field.
        lstPred.setOnItemClickListener((parent, view, position, id) -> {
            _lstAdapter.setSelectedPosition(position);
            _txtText.setText(_lstAdapter.getSelectedString());


        });



        btnCancel.setOnClickListener(v -> {
            AndroidOperations.hideInputMethod(this, btnCancel);
            setResult(Activity.RESULT_CANCELED);
            finish();
        });


        _btnFree.setOnClickListener(v -> SetFreeText());
        _btnPred.setOnClickListener(v -> SetPredText());
    }

    /**
     * Acts only while the free-text button is enabled, that is, in predefined mode. It shows the
     * keyboard and focuses the field. The field keeps any text picked from the list.
     */
    private void SetFreeText() {
        if (_btnFree.isEnabled())
        {
            AndroidOperations.showInputMethod(this);
            _btnFree.setEnabled(false);
            _btnPred.setEnabled(true);
            _txtText.requestFocus();
            _frmPred.setEnabled(false);
            _frmPred.setVisibility(View.GONE);
            _frmFree.setVisibility(View.VISIBLE);

        }
    }

    /**
     * Switches back, hiding the keyboard; the typed text is left in the field, so Accept still
     * returns it.
     */
    private void SetPredText()
    {
        if (_btnPred.isEnabled())
        {
            AndroidOperations.hideInputMethod(this, _txtText);
            _btnFree.setEnabled(true);
            _btnPred.setEnabled(false);
            _frmFree.setVisibility(View.GONE);
            _frmPred.setVisibility(View.VISIBLE);

        }
    }


}
