/*
 * Asks for a volume as a decimal number and returns it in the double extra "newLT" with RESULT_OK,
 * or returns RESULT_CANCELED when Cancel is pressed. A _pressed flag ignores repeated taps while
 * one is being handled. The keyboard's action key triggers Accept, and the keyboard appears after
 * Parameters.KeyboardWait once the screen resumes.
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

public class AskLitreSelectAct extends Activity {

	private double _selectedLT;
	private AndroidOperations _andOP;
	private boolean _pressed;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.asklitre);
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

		this._pressed = false;
		this._selectedLT = 0;
		final TextView header = findViewById(R.id.header);
		final TextView txt = findViewById(R.id.askLTTxtAmount);
		final Button btnAccept = findViewById(R.id.askLTBtnAccept);
		final Button btnCancel = findViewById(R.id.askLTBtnCancel);
		
		btnAccept.setTextColor(getResources().getColor(Parameters.ThemeTextColor));
		btnCancel.setTextColor(getResources().getColor(Parameters.ThemeTextColor));
		header.setTextColor(getResources().getColor(Parameters.ThemeTextColor));
		
		final LinearLayout background = findViewById(R.id.background);	
		
		background.setBackgroundResource(Parameters.ThemeGradient);
		btnAccept.setBackgroundResource(Parameters.ThemeButton);
		btnCancel.setBackgroundResource(Parameters.ThemeAltButton);
		
		btnAccept.setOnClickListener(v -> {
			if (_pressed)
				return;
			_pressed = true;
			AndroidOperations.hideInputMethod(this, btnAccept);
			AcceptLT();
		});		
		
		btnCancel.setOnClickListener(v -> {
			if (_pressed)
				return;
			_pressed = true;
			// Hides the keyboard through the accept button's window token, which this window
			// shares with Cancel.
			AndroidOperations.hideInputMethod(this, btnAccept);
			setResult(RESULT_CANCELED);
			finish();
		});
		
		this._andOP = new AndroidOperations(this);
        this._andOP.performClickOnDone(txt, btnAccept);
			
		txt.requestFocus();	
	}	
	
	@Override
	protected void onResume() {
		super.onResume();
		final TextView txtLT = findViewById(R.id.askLTTxtAmount);	
		// The delay lets the field take focus before the keyboard is requested for it.
		txtLT.postDelayed(() -> ((InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE)).showSoftInput(txtLT, 0), Parameters.KeyboardWait);
	}
	
	/**
	 * On a parse error or a negative value, clears and refocuses the field and shows a warning,
	 * then clears _pressed so the user can try again.
	 */
	private void AcceptLT() {
		final TextView txtLT = findViewById(R.id.askLTTxtAmount);
		try {	
			// A decimal comma is turned into a point, so "1,5" parses as 1.5. Empty or non-numeric
			// text throws and shows WrongLitre, and zero passes.
			this._selectedLT = Double.parseDouble(txtLT.getText().toString().replace(',', '.'));
			if (_selectedLT < 0)
			{
				txtLT.setText(""); 
				txtLT.requestFocus();
				_andOP.ShowMessage(getString(R.string.Warning), getString(R.string.Litre0));
			}
			else
			{
				MakeChangeLT();
			}
		} catch (Exception e) {
			txtLT.setText("");
			txtLT.requestFocus();
			_andOP.ShowMessage(getString(R.string.Warning), getString(R.string.WrongLitre));
		}
		_pressed = false;
	}
	
	private void MakeChangeLT() {
		Bundle bundle = new Bundle();
		bundle.putDouble("newLT", _selectedLT);
		Intent mIntent = new Intent();
		mIntent.putExtras(bundle);
		setResult(RESULT_OK, mIntent);
		finish();
	}
	
}
