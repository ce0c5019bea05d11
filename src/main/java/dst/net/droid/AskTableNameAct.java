/*
 * Asks for a table name and returns the typed text under "tablename" with RESULT_OK. Both the back
 * button and the back key return RESULT_CANCELED with no data. The field is prefilled with
 * AndroidOperations.TableName when that is non-empty. The accept button, also reached through
 * performClickOnDone on the field, leads to GetTableName.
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

public class AskTableNameAct  extends Activity {
	private boolean _pressed;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.asktablename);
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		_pressed = false;
		Button btnBack = findViewById(R.id.buttonBackTableName);
		Button btnAccept = findViewById(R.id.buttonAcceptTableName);
		final TextView textName = findViewById(R.id.textTableName);
		TextView header = findViewById(R.id.header);
		// A null or empty name skips the prefill and leaves the field as the layout defines it.
		if(AndroidOperations.TableName != null && !AndroidOperations.TableName.isEmpty()){
			textName.setText(AndroidOperations.TableName);
			textName.setSelectAllOnFocus(true);			
		}
		new AndroidOperations(this).performClickOnDone(textName, btnAccept);

		LinearLayout background = findViewById(R.id.background);
		background.setBackgroundResource(Parameters.ThemeGradient);
		btnAccept.setBackgroundResource(Parameters.ThemeButton);
		btnBack.setBackgroundResource(Parameters.ThemeAltButton);
		btnAccept.setTextColor(getResources().getColor(Parameters.ThemeTextColor));
		btnBack.setTextColor(getResources().getColor(Parameters.ThemeTextColor));
		header.setTextColor(getResources().getColor(Parameters.ThemeTextColor));
		// cancel request
		btnBack.setOnClickListener(v -> {
            if (_pressed) return;
            _pressed = true;
            AndroidOperations.hideInputMethod(AskTableNameAct.this, v);
            CancelTableName();
        });
		
		// accept name
		btnAccept.setOnClickListener(v -> {
            if (_pressed) return;
            // Set before any work is done, so a second tap does nothing more.
            _pressed = true;
            AndroidOperations.hideInputMethod(AskTableNameAct.this, v);
            GetTableName();
        });
		// The keyboard is opened both here and, after 200 ms, in onResume.
		AndroidOperations.showInputMethod(this);
		textName.requestFocus();
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		final TextView textName = findViewById(R.id.textTableName);
		textName.postDelayed(() -> {
            InputMethodManager keyboard = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
            keyboard.showSoftInput(textName, 0);
        },200);
	}
	
	private void CancelTableName() {
		// No intent is set, so the caller receives null data along with the cancel code.
		setResult(RESULT_CANCELED);
		finish();
	}
	
	@Override
	public void onBackPressed() {
		CancelTableName();
	}

	private void GetTableName() {
		final TextView textName = findViewById(R.id.textTableName);
		try{
			// Any text is accepted as typed, including an empty string; it is not trimmed or
			// checked for length.
			String tableName = textName.getText().toString();
			Bundle bundle = new Bundle();
			bundle.putString("tablename", tableName);
			Intent mIntent = new Intent();
			mIntent.putExtras(bundle);
			setResult(RESULT_OK, mIntent);
			finish();
		}
		catch(Exception ex)
		{
			// ShowMessage needs an AndroidOperations instance, and this class keeps none, so one
			// is created here.
			AndroidOperations andOp = new AndroidOperations(this);
			andOp.ShowMessage(getString(R.string.AskTableNameTitle), getString(R.string.AskTableNameError));
		}
		_pressed = false;
	}

}
