/*
 * Asks for a new quantity, or in delete mode for the quantity to remove, and returns it with
 * RESULT_OK together with the delete and isArticle flags. The caller supplies the current quantity
 * and the printed, printedInKitchen, delete and isArticle flags. If an article's quantity would go
 * down, AcceptQty runs one or two permission checks through AndroidOperations.CheckPermission
 * before MakeChangeQty finishes. onActivityResult forwards results for request code 1011 to
 * AndroidOperations.PermissionResultCallBack and passes RESULT_BACK from any child activity
 * straight on to the caller.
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

public class AskQuantityAct extends Activity {
	// result code telling the caller to go back to the main screen
	private static final int RESULT_BACK = 1;
	private boolean _pressed;
	private TextView _txtNewQty;
	private double _currentQty;
	private boolean _printed;
	private boolean _printedInKitchen;
	private boolean _delete;
	private boolean _isArticle;
	private AndroidOperations _andOP;

    @Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.askquantity);
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		// obtener los parametros
		Bundle bundle = getIntent().getExtras();
		// When the caller omits a key, the defaults are quantity 1, not printed, not in delete
		// mode, and treated as an article.
		_currentQty = bundle.getDouble("quantity", 1);
		_printedInKitchen = bundle.getBoolean("printedInKitchen", false);
		_printed = bundle.getBoolean("printed", false);
		_delete = bundle.getBoolean("delete", false);
		_isArticle = bundle.getBoolean("isArticle", true);
		_txtNewQty = findViewById(R.id.askTxtQty);	
		TextView header = findViewById(R.id.header);
		if(!_delete) {
			header.setText("INTRODUZCA NUEVA CANTIDAD");
		} else {
			header.setText("INTRODUZCA CANTIDAD A ELIMINAR");
			// In delete mode the field starts at 1 with its text selected, so typing replaces it.
			_txtNewQty.setText("1");
			_txtNewQty.setSelectAllOnFocus(true);
		}
		Button btnAccept = findViewById(R.id.askbtnAcceptQty);
		Button btnCancel = findViewById(R.id.askbtnCancelQty);
		_pressed = false;

        LinearLayout background = findViewById(R.id.background);
        background.setBackgroundResource(Parameters.ThemeGradient);
		btnAccept.setBackgroundResource(Parameters.ThemeButton);
		btnCancel.setBackgroundResource(Parameters.ThemeAltButton);
        btnAccept.setTextColor(getResources().getColor(Parameters.ThemeTextColor));
        btnCancel.setTextColor(getResources().getColor(Parameters.ThemeTextColor));
        header.setTextColor(getResources().getColor(Parameters.ThemeTextColor));

		_andOP = new AndroidOperations(this);
		_andOP.performClickOnDone(_txtNewQty, btnAccept);
		btnAccept.setOnClickListener(v -> {
            if (_pressed) return;
            _pressed = true;
            AndroidOperations.hideInputMethod(this, btnAccept);
            AcceptQty();
        });

		// cancel request
		btnCancel.setOnClickListener(v -> {
            if (_pressed) return;
            _pressed = true;
            AndroidOperations.hideInputMethod(AskQuantityAct.this, btnAccept);
            setResult(RESULT_CANCELED);
            finish();
        });

		_txtNewQty.requestFocus();
	}

	@Override
	protected void onResume() {
		super.onResume();
		final TextView qty = findViewById(R.id.askTxtQty);
		// Also cleared on each resume, so the buttons work again after returning from another
		// activity.
		_pressed = false;
		qty.postDelayed(() -> {
            InputMethodManager keyboard = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
            keyboard.showSoftInput(qty, 0);
        },Parameters.KeyboardWait);
	}

	private void AcceptQty() {
		try{			
			double newQty = Double.parseDouble(_txtNewQty.getText().toString());
			// Zero is never returned: an entry of "0" becomes 1.
			if(newQty == 0) newQty = 1;
			// newQty is reassigned above, so this final copy is the value the anonymous callbacks
			// below can capture.
			final double finalQty = newQty;
			if(_isArticle) {
				// Only lowering an article's quantity needs permission, and in delete mode every
				// amount lowers it. If it was printed in kitchen, check 46 runs first, then check 47
				// as well if it was printed. If it was only printed, check 47 alone runs. Increases
				// and non-articles return directly.
				if (_delete || newQty < _currentQty) {
					// Example: the current quantity is 3, the user types 2, and the line was
					// printed both in the kitchen and on a ticket. DELETE_LINE is checked first,
					// then DELETE_LINE_AFTER_TICKET on Ok, and 2 is returned only if both pass.
					// NotOk at either step leaves the screen open and returns nothing. Typing 5
					// instead returns 5 at once.
					if (_printedInKitchen) {
						// comprobar los permisos
						AndroidOperations.PermissionResult pResult = new AndroidOperations.PermissionResult() {
							@Override
							public void Ok() {
								// modificar la cantidad impresa en cocina
								if (_printed) {
									final AndroidOperations.PermissionResult pResult1 = new AndroidOperations.PermissionResult() {
										@Override
										public void Ok() {
											MakeChangeQty(finalQty, _delete);
										}

										@Override
										public void NotOk() {
										}
									};
									AndroidOperations.CheckPermission(AskQuantityAct.this, pResult1, TypePermissions.DELETE_LINE_AFTER_TICKET);
								} else {
									MakeChangeQty(finalQty, _delete);
								}
							}

							@Override
							public void NotOk() {
							}
						};
						AndroidOperations.CheckPermission(AskQuantityAct.this, pResult, TypePermissions.DELETE_LINE);
					} else if (_printed) {
						final AndroidOperations.PermissionResult pResult = new AndroidOperations.PermissionResult() {
							@Override
							public void Ok() {
								MakeChangeQty(finalQty, _delete);
							}

							@Override
							public void NotOk() {
							}
						};
						AndroidOperations.CheckPermission(AskQuantityAct.this, pResult, TypePermissions.DELETE_LINE_AFTER_TICKET);
					} else {
						MakeChangeQty(newQty, _delete);
					}
				} else {
					MakeChangeQty(newQty, _delete);
				}
			} else {
				MakeChangeQty(newQty, _delete);
			}
		}
		catch(Exception ex)
		{
			// Reached when the text is not a number, such as an empty field, letters or "1,5",
			// which Double.parseDouble rejects.
			_txtNewQty.setText("");
			_txtNewQty.requestFocus();
			_andOP.ShowMessage(getString(R.string.AskQuantity), getString(R.string.AskQuantityInvalid));
		}
		// Cleared on every path once AcceptQty returns, including right after a CheckPermission
		// call has been made.
		_pressed = false;
	}
	private void MakeChangeQty(double newQty, boolean delete) {
		// returns new qty
		Bundle bundle = new Bundle();
		bundle.putDouble("newQty", newQty);
		bundle.putBoolean("delete", delete);
		bundle.putBoolean("isArticle", _isArticle);
		Intent mIntent = new Intent();
		mIntent.putExtras(bundle);
		setResult(RESULT_OK, mIntent);
		finish();
	}

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Checked before the request code, so a RESULT_BACK from any child activity closes this
        // screen too and passes the same code up.
        if (resultCode == RESULT_BACK) {
            AndroidOperations.AppendLog("BackToMain FROM:" + this);
            setResult(RESULT_BACK);
            finish();
        } else if (requestCode == 1011) {
            if (resultCode == RESULT_OK)
                AndroidOperations.PermissionResultCallBack.Ok();
            else
                AndroidOperations.PermissionResultCallBack.NotOk();
        }
    }
}
