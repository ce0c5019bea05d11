/*
 * Shows a portrait-only, themed prompt for a price and returns it to the caller with RESULT_OK
 * under the "newPrice" extra, or returns RESULT_CANCELED. The accept button, which
 * performClickOnDone also links to the amount field, calls AcceptPrice. AcceptPrice either
 * finishes with the parsed value or clears the field and shows an error so the user can try again.
 * Both buttons share the _pressed flag, so only one of them acts per attempt.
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

public class AskPriceAct  extends Activity {
	private double _selectedPrice;
	private AndroidOperations _andOP;
	/**
	 * Set on the first tap of either button and cleared after AcceptPrice runs, so a double tap
	 * cannot finish the activity twice or send two results.
	 */
	private boolean _pressed;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.askprice);
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        _pressed = false;
        _selectedPrice = 0;
        
        TextView header = findViewById(R.id.header);
        TextView amount = findViewById(R.id.askPriceTxtAmount);
        Button btnAccept = findViewById(R.id.askPriceBtnAccept);
        Button btnCancel = findViewById(R.id.askPriceBtnCancel);
        
        btnAccept.setTextColor(getResources().getColor(Parameters.ThemeTextColor));
        btnCancel.setTextColor(getResources().getColor(Parameters.ThemeTextColor));
        header.setTextColor(getResources().getColor(Parameters.ThemeTextColor));
        
        LinearLayout background = findViewById(R.id.background);
        background.setBackgroundResource(Parameters.ThemeGradient);
        btnAccept.setBackgroundResource(Parameters.ThemeButton);
        btnCancel.setBackgroundResource(Parameters.ThemeAltButton);
				
		// accept price
        btnAccept.setOnClickListener(v -> {
            if (_pressed) return;
            _pressed = true;
            AndroidOperations.hideInputMethod(AskPriceAct.this, btnAccept);
            AcceptPrice();
        });
		
		// cancel request
		btnCancel.setOnClickListener(v -> {
            if (_pressed) return;
            _pressed = true;
            AndroidOperations.hideInputMethod(AskPriceAct.this, btnAccept);
            setResult(RESULT_CANCELED);
            finish();
        });
		_andOP = new AndroidOperations(this);
		_andOP.performClickOnDone(amount, btnAccept);
		amount.requestFocus();
	}

	@Override
	protected void onResume() {
		super.onResume();
		TextView amount = findViewById(R.id.askPriceTxtAmount);
        // The soft keyboard is opened for the amount field on every resume, after a delay of
        // Parameters.KeyboardWait milliseconds.
        amount.postDelayed(() -> {
            InputMethodManager keyboard = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
            keyboard.showSoftInput(amount, 0);
        },Parameters.KeyboardWait);
	}

    private void AcceptPrice() {
        TextView amount = findViewById(R.id.askPriceTxtAmount);
        try{
            // Double.parseDouble accepts forms such as "12.5" or "-3" but throws on an empty
            // field, "12,5" or letters, which sends control to the catch. A negative value passes
            // through unchanged.
            _selectedPrice = Double.parseDouble(amount.getText().toString());
            MakeChangePrice();
        }
        catch(Exception ex)
        {
            amount.setText("");
            amount.requestFocus();
            _andOP.ShowMessage(getString(R.string.AskPrice), getString(R.string.AskPriceInvalid));
        }
        // Reached on both paths. After finish it changes nothing; after an error it lets accept be
        // pressed again.
        _pressed = false;
    }

	private void MakeChangePrice()
	{
		Bundle bundle = new Bundle();
		// The caller reads the price from the "newPrice" key.
		bundle.putDouble("newPrice", _selectedPrice);
		Intent intent = new Intent();
		intent.putExtras(bundle);
		setResult(RESULT_OK, intent);
		finish();
	}

}
