/*
 * Asks how many people sit at the table and returns the count under "tablemembers", with the
 * caller's "newsale" flag sent back unchanged. The field is prefilled from
 * AndroidOperations.OrderData.TableMembers when that value is positive. The accept listener sorts
 * the typed number into one of four outcomes: accepted, confirmed first, rejected or ignored.
 * GetTableMembers then parses the text again to build the RESULT_OK result. Both the back button
 * and the back key go through CancelTableMembers, which returns RESULT_CANCELED with a count of 1.
 */
package dst.net.droid;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

public class AskTableMembersAct  extends Activity {
	private boolean _pressed;
	/**
	 * Read from the starting intent and returned unchanged in both the OK and the cancel results.
	 */
	private boolean _newsale;
	private AndroidOperations _andOP;

	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.asktablemembers);
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		_andOP = new AndroidOperations(this);
		_pressed = false;
		Button btnBack = findViewById(R.id.buttonBackTableMembers);
		Button btnAccept = findViewById(R.id.buttonAcceptTableMembers);
		final TextView textMembers = findViewById(R.id.textTableMembers);
		TextView header = findViewById(R.id.header);
		if(AndroidOperations.OrderData.TableMembers > 0){
			textMembers.setText(String.valueOf(AndroidOperations.OrderData.TableMembers));
			textMembers.setSelectAllOnFocus(true);
		}
		_andOP.performClickOnDone(textMembers, btnAccept);
		Bundle bundle = getIntent().getExtras();
		// getExtras is used without a null check, so the caller has to start this activity with
		// extras.
		_newsale = bundle.getBoolean("newsale", false);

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
            AndroidOperations.hideInputMethod(AskTableMembersAct.this, v);
            CancelTableMembers();
        });
		
		// accept members
		btnAccept.setOnClickListener(v -> {
            if (_pressed) return;
            // _pressed is not set here; only the branches that go on to GetTableMembers set it.
            AndroidOperations.hideInputMethod(AskTableMembersAct.this, v);
            try {
                // Text that is not an integer throws here and is swallowed by the empty catch
                // below: no message is shown and the screen stays as it is.
                int tableMembers = Integer.parseInt(textMembers.getText().toString());
                // Example: 4 is accepted at once, and 60 asks for confirmation first. 0 is
                // accepted unless Parameters.TCForceTableMembers is on, and a negative number
                // matches no branch, so nothing happens.
                if (tableMembers > 0 && tableMembers < 50) {
                    _pressed = true;
                    GetTableMembers();
                } else if (tableMembers >= 50) {
                    DialogInterface.OnClickListener dialogClickListener = (dialog, which) -> {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                _pressed = true;
                                GetTableMembers();
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                                // Answering No clears the field and leaves the screen open.
                                textMembers.setText("");
                                break;
                        }
                    };
                    AlertDialog.Builder builder = new AlertDialog.Builder(AskTableMembersAct.this);
                    builder.setIcon(R.drawable.ic_dialog_icon);
                    builder.setCancelable(false);
                    builder.setMessage(getString(R.string.AskTableMembersHigh)).setPositiveButton(getString(R.string.Yes), dialogClickListener).
                            setNegativeButton(getString(R.string.No), dialogClickListener).show();

                } else if (tableMembers == 0 && Parameters.TCForceTableMembers) {
                    _andOP.ShowMessage(getString(R.string.AskTableMembers), getString(R.string.AskTableMembersError));
                    _pressed = false;
                } else if (tableMembers == 0){
                    _pressed = true;
                    GetTableMembers();
                }
            } catch (Exception ignored) {
            }
        });
		textMembers.requestFocus();
	}

	@Override
	protected void onResume() {
		super.onResume();
		final TextView textMembers = findViewById(R.id.textTableMembers);
		// Uses a fixed 200 ms delay here instead of Parameters.KeyboardWait.
		textMembers.postDelayed(() -> {
            InputMethodManager keyboard = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
            keyboard.showSoftInput(textMembers, 0);
        },200);
	}
	
	private void CancelTableMembers() {
		Bundle bundle = new Bundle();
		// A cancel still reports one member, so a caller that reads this extra gets 1 rather than
		// nothing.
		bundle.putInt("tablemembers", 1);
		bundle.putBoolean("newsale", _newsale);
		Intent mIntent = new Intent();
		mIntent.putExtras(bundle);
		setResult(RESULT_CANCELED, mIntent);
		finish();
	}
	
	@Override
	public void onBackPressed() {
		// Sending the back key here means the caller gets the newsale flag even when the user
		// leaves with the system back button.
		CancelTableMembers();
	}
	
	private void GetTableMembers()
    {
		final TextView textMembers = findViewById(R.id.textTableMembers);
		try{
			// The text is parsed again here instead of being passed in from the listener.
			int tableMembers = Integer.parseInt(textMembers.getText().toString());
			Bundle bundle = new Bundle();
			bundle.putInt("tablemembers", tableMembers);
			bundle.putBoolean("newsale", _newsale);
			Intent mIntent = new Intent();
			mIntent.putExtras(bundle);
			setResult(RESULT_OK, mIntent);
			finish();
		}
		catch(Exception ex)
		{
			textMembers.setText("");
			_andOP.ShowMessage(getString(R.string.AskTableMembers), getString(R.string.AskTableMembersError));
		}
		// Cleared after the catch, so accept works again after an error.
		_pressed = false;
	}

}
