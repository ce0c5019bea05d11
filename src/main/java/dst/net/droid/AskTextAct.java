/*
 * Shows one text field with accept and cancel buttons and hands the typed text back to the calling
 * activity. Accept reads the field and finishes with RESULT_OK, putting the text in the "newText"
 * extra. Cancel finishes with RESULT_CANCELED and no data. A shared _pressed flag makes both
 * buttons ignore taps while one of them is being handled. onResume opens the soft keyboard on the
 * field after a delay.
 */
package dst.net.droid;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

public class AskTextAct extends Activity {
    /**
     * Set by either button before it acts, so a repeated tap or a tap on the other button is
     * ignored. AcceptText clears it again when it is done.
     */
    private boolean _pressed;
    private String _selectedText;
    private TextView _txtNewText = null;
    private Button _btnAccept = null;
    private Button _btnCancel = null;
    private AndroidOperations _andOP;

    @Override
    public void onCreate(Bundle icicle) {
        super.onCreate(icicle);
        setContentView(R.layout.asktext);
        this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

        TextView txtHeader = findViewById(R.id.header);
        _txtNewText = findViewById(R.id.askTextTxtText);
        _btnAccept = findViewById(R.id.askTextBtnAccept);
        _btnCancel = findViewById(R.id.askTextBtnCancel);

        _pressed = false;
        _selectedText = "";
        LinearLayout background = findViewById(R.id.background);
        background.setBackgroundResource(Parameters.ThemeGradient);
        _btnAccept.setBackgroundResource(Parameters.ThemeButton);
        _btnCancel.setBackgroundResource(Parameters.ThemeAltButton);
        _btnAccept.setTextColor(getResources().getColor(Parameters.ThemeTextColor));
        _btnCancel.setTextColor(getResources().getColor(Parameters.ThemeTextColor));
        txtHeader.setTextColor(getResources().getColor(Parameters.ThemeTextColor));

        _btnAccept.setOnClickListener(view1 -> {
            if (_pressed)
                return;
            _pressed = true;
            AndroidOperations.hideInputMethod(AskTextAct.this, _btnAccept);
            AcceptText();
        });
        _btnCancel.setOnClickListener(view1 -> {
            if (_pressed)
                return;
            _pressed = true;
            AndroidOperations.hideInputMethod(AskTextAct.this, _btnCancel);
            setResult(Activity.RESULT_CANCELED);
            finish();
        });

        _andOP = new AndroidOperations(AskTextAct.this);

        _andOP.performClickOnDone(_txtNewText, _btnAccept);
        // The field takes focus at creation so that the keyboard request in onResume targets it.
        _txtNewText.requestFocus();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The keyboard request is posted on the field and runs after Parameters.KeyboardWait
        // milliseconds rather than at once.
        _txtNewText.postDelayed(() -> ((InputMethodManager) AskTextAct.this.getSystemService(Context.INPUT_METHOD_SERVICE)).showSoftInput(_txtNewText, 0), Parameters.KeyboardWait);
    }

    private void AcceptText() {
        try {
            _selectedText = _txtNewText.getText().toString();
            MakeChangeText();
        } catch (Exception ex) {
            _txtNewText.setText("");
            _txtNewText.requestFocus();
            _andOP.ShowMessage(getString(R.string.AskPrice), getString(R.string.AskPriceInvalid));
        }
        // Reset in both outcomes, so accept works again after a failed attempt.
        _pressed = false;
    }

    private void MakeChangeText() {
        // The caller reads the result from the "newText" extra of the result intent.
        Bundle b = new Bundle();
        b.putString("newText", _selectedText);

        Intent resultIntent = new Intent();
        resultIntent.putExtras(b);
        setResult(Activity.RESULT_OK, resultIntent);
        finish();
    }
}
