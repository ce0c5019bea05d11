/*
 * Asks for a weight as a whole number and returns it in the int extra "newKG" with RESULT_OK, or
 * returns RESULT_CANCELED when Cancel is pressed. The keyboard's action key triggers Accept
 * through performClickOnDone. The keyboard is shown after Parameters.KeyboardWait once the screen
 * resumes.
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

public class AskKilogramSelectAct extends Activity {

	private AndroidOperations _andOP;
	private int _selectedKG;
	/**
	 * Guards both buttons against repeated taps while one is being handled; AcceptKG clears it
	 * again so the user can retry.
	 */
	private boolean _pressed;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.askkilogram);
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

		_pressed = false;
		_selectedKG = 0;
		final TextView header = findViewById(R.id.header);
		final TextView txt = findViewById(R.id.askKGTxtAmount);
		final Button btnAccept = findViewById(R.id.askKGBtnAccept);
		final Button btnCancel = findViewById(R.id.askKGBtnCancel);
		final LinearLayout background = findViewById(R.id.background);

		background.setBackgroundResource(Parameters.ThemeGradient);
		btnAccept.setBackgroundResource(Parameters.ThemeButton);
		btnCancel.setBackgroundResource(Parameters.ThemeAltButton);
		btnAccept.setTextColor(getResources().getColor(Parameters.ThemeTextColor));
		btnCancel.setTextColor(getResources().getColor(Parameters.ThemeTextColor));
		header.setTextColor(getResources().getColor(Parameters.ThemeTextColor));

		btnAccept.setOnClickListener(v -> {
			if (_pressed)
				return;
			_pressed = true;
			AndroidOperations.hideInputMethod(this, btnAccept);
			AcceptKG();
		});	

		// Hides the keyboard using the accept button's window token; both buttons share the
		// window, so either token works.
		btnCancel.setOnClickListener(v -> {
			if (_pressed)
				return;
			_pressed = true;
			AndroidOperations.hideInputMethod(this, btnAccept);
			setResult(RESULT_CANCELED);
			finish();
		});

		_andOP = new AndroidOperations(this);
		_andOP.performClickOnDone(txt, btnAccept);

		txt.requestFocus();
	}	

	@Override
	protected void onResume() {
		super.onResume();
		final TextView txtKG = findViewById(R.id.askKGTxtAmount);	
		// The soft keyboard is requested after a delay instead of at once, so the field can take
		// focus first.
		txtKG.postDelayed(() -> ((InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE)).showSoftInput(txtKG, 0), Parameters.KeyboardWait);
	}

	/**
	 * Integer.parseInt rejects decimals and empty text, so "1.5" or "" shows WrongWeight. Negative
	 * numbers show Weight0, and zero is accepted. Either error clears the field and refocuses it.
	 */
	private void AcceptKG() {
		final TextView txtKG = findViewById(R.id.askKGTxtAmount);
		try {
			_selectedKG = Integer.parseInt(txtKG.getText().toString());
			if (_selectedKG < 0)
			{
				txtKG.setText(""); 
				txtKG.requestFocus();
				_andOP.ShowMessage(getString(R.string.Warning), getString(R.string.Weight0));
			}
			else
			{
				MakeChangeKG();
			}
		} catch (Exception e)
		{
			txtKG.setText("");
			txtKG.requestFocus();
			_andOP.ShowMessage(getString(R.string.Warning), getString(R.string.WrongWeight));
		}
		_pressed = false;
	}	
	
	private void MakeChangeKG() {	
		Bundle bundle = new Bundle();
		bundle.putInt("newKG", _selectedKG);
		Intent mIntent = new Intent();
		mIntent.putExtras(bundle);
		setResult(RESULT_OK, mIntent);
		finish();
	}

}
