/*
 * Lets the user send a text message to chosen kitchen printers, shown as fifteen fixed checkboxes.
 * The text is either typed freely or picked from a predefined list. onCreate themes the views,
 * binds the checkboxes through SetChecks and then asks the server for the predefined texts. Only
 * when those arrive does it ask for the printers, which label or hide the checkboxes and switch
 * the screen to free-text mode. Accept sends the checked printer labels with the text, then calls
 * wcf_MakeSend, and the activity finishes with a result code that depends on how each step ended.
 */
package dst.net.droid;

import android.app.Activity;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import dst.net.droid.OkHttpStuff.CallbackResult;
import dst.net.jsonObj.GenericResultInt;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;

public class KitchenMessageAct extends Activity
{
	/**
	 * The two frames are switched by SetFreeText and SetPredText, which show one of free entry or
	 * the predefined list and hide the other.
	 */
	private FrameLayout _frmFree;
	private FrameLayout _frmPred;
	private TextView _txtText;
	private Button _btnFree;
	private Button _btnPred;
	/**
	 * Shared client for the predefined-list, printer and print requests; the follow-up send after
	 * printing uses a fresh WcfOperations instead.
	 */
	private WcfOperations _wcf;
	private ListView _lstPredefined;
	private PredefinedListAdapter _lstAdapter;
	/**
	 * Printer checkboxes 1 to 15; they are null until SetChecks runs, and GetCheckBox maps a
	 * printer number to one of them.
	 */
	private CheckBox _chk1;
	private CheckBox _chk2;
	private CheckBox _chk3;
	private CheckBox _chk4;
	private CheckBox _chk5;
	private CheckBox _chk6;
	private CheckBox _chk7;
	private CheckBox _chk8;
	private CheckBox _chk9;
	private CheckBox _chk10;
	private CheckBox _chk11;
	private CheckBox _chk12;
	private CheckBox _chk13;
	private CheckBox _chk14;
	private CheckBox _chk15;

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
    	super.onCreate(savedInstanceState);
		setContentView(R.layout.kitchenmessage);
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

		_wcf = new WcfOperations();
		Button butAccept = findViewById(R.id.btKmAccept);
		Button butCancel = findViewById(R.id.btKmCancel);
		Button butAll = findViewById(R.id.btKmAll);
		Button butNothing = findViewById(R.id.btKmNothing);
		_btnFree = findViewById(R.id.btKmFree);		
	    _btnPred = findViewById(R.id.btkmPred);
	    _frmFree = findViewById(R.id.kmFrmFree);
	    _frmPred = findViewById(R.id.kmFrmPredet);
	    _lstPredefined = findViewById(R.id.lstKmPred);
	    _txtText = findViewById(R.id.txtKmMessage);
	    LinearLayout layBackground = findViewById(R.id.background);
		
		layBackground.setBackgroundResource(Parameters.ThemeGradient);
		butAccept.setBackgroundResource(Parameters.ThemeButton);
		butCancel.setBackgroundResource(Parameters.ThemeAltButton);
		butAll.setBackgroundResource(Parameters.ThemeButton);
		butNothing.setBackgroundResource(Parameters.ThemeButton);
		_btnFree.setBackgroundResource(Parameters.ThemeButton);
		_btnPred.setBackgroundResource(Parameters.ThemeButton);
		butAccept.setTextColor(ContextCompat.getColor(this, Parameters.ThemeTextColor));
		butCancel.setTextColor(ContextCompat.getColor(this, Parameters.ThemeTextColor));
		butAll.setTextColor(ContextCompat.getColor(this, Parameters.ThemeTextColor));
		butNothing.setTextColor(ContextCompat.getColor(this, Parameters.ThemeTextColor));
		_btnFree.setTextColor(ContextCompat.getColor(this, Parameters.ThemeTextColor));
		_btnPred.setTextColor(ContextCompat.getColor(this, Parameters.ThemeTextColor));
		TextView txtHead = findViewById(R.id.header);
		txtHead.setTextColor(ContextCompat.getColor(this, Parameters.ThemeTextColor));
		
		butAccept.setOnClickListener(v ->
		{
			// Whatever the text box holds is sent, whether it was typed or copied there by a click
			// in the predefined list.
			String text = String.valueOf(_txtText.getText());
			ArrayList<String> printers = new ArrayList<>();
			// The value collected for each checked box is its visible text, the printer
			// description, not the printer number kept in its tag.
			for (int p = 1; p <=15; p++)
			{
				CheckBox chk = GetCheckBox(p);
				if (chk != null && chk.isChecked())
				{
					printers.add(String.valueOf(chk.getText()));
				}
			}
			// With nothing checked, nothing is sent and the activity stays open so the user can
			// pick a printer.
			if (printers.isEmpty())
			{
				AndroidOperations operation = new AndroidOperations(this);
				operation.ShowMessage(this.getString(R.string.KitchemMessageTitle), this.getString(R.string.SelectPrinter));
			}
			else
			{
				CallbackResult callback = new CallbackResult()
				{
					@Override
					public void CallbackOk(String result, Object tag)
					{
						// The keyboard is hidden once the print request succeeds, before the
						// follow-up send starts.
						InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
						imm.hideSoftInputFromWindow(_txtText.getWindowToken(), 0);

						CallbackResult callback2 = new CallbackResult()
						{
							@Override
							public void CallbackOk(String resultJson, Object tag)
							{
								// A null reply from the follow-up send counts as a failure and
								// returns RESULT_FIRST_USER to the caller.
								if (resultJson == null)
								{
									setResult(RESULT_FIRST_USER);
									finish();
								}
								else
								{
									Gson gson = new Gson();
									GenericResultInt serialError = gson.fromJson(resultJson, GenericResultInt.class);
									// A rejected serial id or a Value of -1 also clears the global
									// Parameters.SerialOk flag; only a reply that passes both
									// tests gives RESULT_OK.
									if (!serialError.SerialIdOk || serialError.Value == -1)
									{
										Parameters.SerialOk = false;
										setResult(RESULT_FIRST_USER);
										finish();
									}
									else
									{
										setResult(RESULT_OK);
										finish();
									}
								}
							}

							@Override
							public void CallbackFailure()
							{
								AndroidOperations.AppendLog("ShowRegisterAct:Constructor - DISCONNECT");
								setResult(RESULT_FIRST_USER);
								finish();
							}
						};
						// The follow-up send is started on the UI thread, passing ApplyOfficialTip
						// from the current order data.
						runOnUiThread(() ->
						{
							WcfOperations wcf = new WcfOperations();
							wcf.wcf_MakeSend(false, true, AndroidOperations.OrderData.ApplyOfficialTip, callback2, KitchenMessageAct.this);
						});
					}

					@Override
					public void CallbackFailure()
					{
						AndroidOperations.AppendLog("KitchenMessageAct:PrintKitchenMessage - DISCONNECT");
						// A failed print request ends with RESULT_CANCELED, unlike a failed
						// follow-up send, which ends with RESULT_FIRST_USER.
						setResult(RESULT_CANCELED);
						InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
						imm.hideSoftInputFromWindow(_txtText.getWindowToken(), 0);
						finish();
					}
				};
				_wcf.PrintKitchenMessage(printers, text, callback, KitchenMessageAct.this);
			}
		});

	    // First step of the start-up chain: the predefined texts are loaded here, and the printers
	    // are requested only from inside this success handler.
	    CallbackResult callbackPredefined = new CallbackResult()
	    {
			@Override
			public void CallbackOk(String result, Object tag)
			{
				Type type = new TypeToken<List<String>>(){}.getType();
				Gson gson = new Gson();
				ArrayList<String> predefined = gson.fromJson(result, type);
				// The adapter is built on the callback thread but attached to the list on the UI
				// thread.
				_lstAdapter = new PredefinedListAdapter(KitchenMessageAct.this, predefined, false);
				runOnUiThread(() -> _lstPredefined.setAdapter(_lstAdapter));

				CallbackResult callback = new CallbackResult()
				{
					@Override
					public void CallbackOk(String result, Object tag)
					{
						Type type = new TypeToken<List<GenericResultInt>>(){}.getType();
						Gson gson = new Gson();
						List<GenericResultInt> printers = gson.fromJson(result, type);
						// An empty reply gives no list, and is taken as a failure.
						if (printers == null)
						{
							CallbackFailure();
							return;
						}
						runOnUiThread(() ->
						{
							// Each reply entry targets the checkbox numbered by its Value, and a
							// Value outside 1 to 15 falls back to the first checkbox. An empty
							// description hides the box with INVISIBLE, which keeps its place in
							// the layout.
							for (int pos = 0; pos < printers.size(); pos++)
							{
								GenericResultInt printer = printers.get(pos);
								CheckBox chk = GetCheckBox(printer.Value);
								chk.setChecked(false);
								if (!printer.Description.isEmpty())
								{
									chk.setText(printer.Description);
									chk.setTag(printer.Value);
								}
								else
									chk.setVisibility(View.INVISIBLE);
							}
							// Once the printers are in place, the screen switches to free-text
							// mode and raises the keyboard.
							SetFreeText();
						});
					}

					@Override
					public void CallbackFailure()
					{
						AndroidOperations.AppendLog("KitchenMessageAct:GetPrinters - DISCONNECT");
						setResult(RESULT_CANCELED);
						finish();
					}
				};
				// Starting GetPrinters only after the predefined list succeeded keeps the two
				// requests in sequence; a failure at either step finishes with RESULT_CANCELED.
				runOnUiThread(() -> _wcf.GetPrinters(callback, KitchenMessageAct.this));
			}

			@Override
			public void CallbackFailure()
			{
				AndroidOperations.AppendLog("KitchenMessageAct:GetPredefinedList - DISCONNECT");
				setResult(RESULT_CANCELED);
				finish();
			}
	    };
		butCancel.setOnClickListener(v ->
		{
			setResult(RESULT_CANCELED);
			finish();
		});
		_btnFree.setOnClickListener(view -> SetFreeText());
		_btnPred.setOnClickListener(view -> SetPredText());
		butAll.setOnClickListener(v -> SetAll());
		butNothing.setOnClickListener(v -> SetNothing());
		// Selecting a predefined entry marks it in the adapter and copies its text into the
		// message box, so Accept sends it like typed text.
		_lstPredefined.setOnItemClickListener((parent, view, position, id) -> { _lstAdapter.setSelectedPosition(position); _txtText.setText(_lstAdapter.getSelectedString());});
		// SetChecks must run before the request below, since the printer callback and Accept both
		// reach the checkboxes through GetCheckBox.
		SetChecks();
		_wcf.GetPredefinedList(callbackPredefined, KitchenMessageAct.this);
    }

    /**
     * Maps a printer number to its checkbox; any number outside 1 to 15, including 0 or negatives,
     * returns the first checkbox rather than null.
     */
    private CheckBox GetCheckBox(int num)
    {
    	switch (num)
    	{
			case 1:
				return _chk1;
			case 2:
				return _chk2;
			case 3:
				return _chk3;
			case 4:
				return _chk4;
			case 5:
				return _chk5;
			case 6:
				return _chk6;
			case 7:
				return _chk7;
			case 8:
				return _chk8;
			case 9:
				return _chk9;
			case 10:
				return _chk10;
			case 11:
				return _chk11;
			case 12:
				return _chk12;
			case 13:
				return _chk13;
			case 14:
				return _chk14;
			case 15:
				return _chk15;
    	}
    	return _chk1;
    }

    /**
     * Checks only boxes currently shown, so printers hidden for having no description stay
     * unchecked.
     */
    private void SetAll()
    {
    	if (_chk1.isShown()) 	_chk1.setChecked(true);
    	if (_chk2.isShown()) 	_chk2.setChecked(true);
    	if (_chk3.isShown()) 	_chk3.setChecked(true);
    	if (_chk4.isShown()) 	_chk4.setChecked(true);
    	if (_chk5.isShown()) 	_chk5.setChecked(true);
    	if (_chk6.isShown()) 	_chk6.setChecked(true);
    	if (_chk7.isShown()) 	_chk7.setChecked(true);
    	if (_chk8.isShown()) 	_chk8.setChecked(true);
    	if (_chk9.isShown()) 	_chk9.setChecked(true);
    	if (_chk10.isShown()) 	_chk10.setChecked(true);
    	if (_chk11.isShown()) 	_chk11.setChecked(true);
    	if (_chk12.isShown()) 	_chk12.setChecked(true);
    	if (_chk13.isShown()) 	_chk13.setChecked(true);
    	if (_chk14.isShown()) 	_chk14.setChecked(true);
    	if (_chk15.isShown()) 	_chk15.setChecked(true);
	}

    /**
     * Clears every box, hidden ones included.
     */
    private void SetNothing()
    {
		_chk1.setChecked(false);
		_chk2.setChecked(false);
		_chk3.setChecked(false);
		_chk4.setChecked(false);
		_chk5.setChecked(false);
		_chk6.setChecked(false);
		_chk7.setChecked(false);
		_chk8.setChecked(false);
		_chk9.setChecked(false);
		_chk10.setChecked(false);
		_chk11.setChecked(false);
		_chk12.setChecked(false);
		_chk13.setChecked(false);
		_chk14.setChecked(false);
		_chk15.setChecked(false);
	}
    
    /**
     * Binds the fifteen checkbox fields to the layout and gives them the theme text colour;
     * GetCheckBox, SetAll and SetNothing depend on it having run.
     */
    private void SetChecks()
    {
    	_chk1 = findViewById(R.id.chkKm1);
    	_chk2 = findViewById(R.id.chkKm2);
    	_chk3 = findViewById(R.id.chkKm3);
    	_chk4 = findViewById(R.id.chkKm4);
    	_chk5 = findViewById(R.id.chkKm5);
    	_chk6 = findViewById(R.id.chkKm6);
    	_chk7 = findViewById(R.id.chkKm7);
    	_chk8 = findViewById(R.id.chkKm8);
    	_chk9 = findViewById(R.id.chkKm9);
    	_chk10 = findViewById(R.id.chkKm10);
    	_chk11 = findViewById(R.id.chkKm11);
    	_chk12 = findViewById(R.id.chkKm12);
    	_chk13 = findViewById(R.id.chkKm13);
    	_chk14 = findViewById(R.id.chkKm14);
    	_chk15 = findViewById(R.id.chkKm15);
    	
    	_chk1.setTextColor(ContextCompat.getColor(this, Parameters.ThemeTextColor));
		_chk2.setTextColor(ContextCompat.getColor(this, Parameters.ThemeTextColor));
		_chk3.setTextColor(ContextCompat.getColor(this, Parameters.ThemeTextColor));
		_chk4.setTextColor(ContextCompat.getColor(this, Parameters.ThemeTextColor));
		_chk5.setTextColor(ContextCompat.getColor(this, Parameters.ThemeTextColor));
		_chk6.setTextColor(ContextCompat.getColor(this, Parameters.ThemeTextColor));
		_chk7.setTextColor(ContextCompat.getColor(this, Parameters.ThemeTextColor));
		_chk8.setTextColor(ContextCompat.getColor(this, Parameters.ThemeTextColor));
		_chk9.setTextColor(ContextCompat.getColor(this, Parameters.ThemeTextColor));
		_chk10.setTextColor(ContextCompat.getColor(this, Parameters.ThemeTextColor));
		_chk11.setTextColor(ContextCompat.getColor(this, Parameters.ThemeTextColor));
		_chk12.setTextColor(ContextCompat.getColor(this, Parameters.ThemeTextColor));
		_chk13.setTextColor(ContextCompat.getColor(this, Parameters.ThemeTextColor));
		_chk14.setTextColor(ContextCompat.getColor(this, Parameters.ThemeTextColor));
		_chk15.setTextColor(ContextCompat.getColor(this, Parameters.ThemeTextColor));
	}
    
	/**
	 * The enabled state of the two mode buttons records the mode: the active mode's button is
	 * disabled, so repeated clicks on it do nothing.
	 */
	private void SetFreeText()
	{
		if (_btnFree.isEnabled())
		{
			AndroidOperations.showInputMethod(KitchenMessageAct.this);
			_btnFree.setEnabled(false);
			_btnPred.setEnabled(true);
			_frmPred.setVisibility(View.INVISIBLE);
		    _frmFree.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Mirror of SetFreeText: hides the keyboard for the message box and shows the predefined list.
	 */
	private void SetPredText()
	{
		if (_btnPred.isEnabled())
		{
			AndroidOperations.hideInputMethod(KitchenMessageAct.this, _txtText);
			_btnFree.setEnabled(true);
			_btnPred.setEnabled(false);
			_frmFree.setVisibility(View.INVISIBLE);
			_frmPred.setVisibility(View.VISIBLE);
		}
	}

}
