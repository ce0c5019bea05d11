/*
 * Lets staff choose which course of the current order goes out next, or step it back. onCreate
 * gathers the distinct course numbers in the sale lines of AndroidOperations.OrderData, then
 * setCourseNames labels eight buttons from Parameters.ECDinnerPassNames, hides unnamed or unused
 * ones, and ticks those at or below CurrentTableDiner. A press first sends the order with
 * wcf_MakeSend and, if the reply passes the serial check, calls SetCurrentDiner; only after that
 * succeeds is CurrentTableDiner updated and RESULT_OK returned.
 */
package dst.net.droid;

import android.app.Activity;
import android.content.pm.ActivityInfo;
import android.content.res.Resources;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.LinearLayout;

import com.google.gson.Gson;

import dst.net.jsonObj.FreezeSalesOrderLine;
import dst.net.jsonObj.GenericResultInt;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class GoCoursesAct extends Activity {

	private Button course1, course2, course3, course4, course5, course6, course7, course8;
	private WcfOperations _wcf;
	private CheckBox _chkCancel;
	/**
	 * Set on the first press and never cleared, so only one course request is made per visit to
	 * this screen.
	 */
	private boolean _pressed;
	/**
	 * Holds the course numbers present in the order; it decides which buttons show and supplies
	 * the previous course in cancel mode.
	 */
	private List<Integer> _currentDiners;

	@Override
    public void onCreate(Bundle icicle) {
        super.onCreate(icicle);
        setContentView(R.layout.gocourses);

        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        _pressed = false;
        _wcf = new WcfOperations();

		// If the order data cannot be read, the screen ends with RESULT_FIRST_USER.
		try {

			// Distinct CourseNumber values, sorted, so GetPreviousDiner finds the next lower one.
			_currentDiners = new ArrayList<>();

			for (int i = 0; i < AndroidOperations.OrderData.SaleLines.size(); i++) {

				FreezeSalesOrderLine saleLine = AndroidOperations.OrderData.SaleLines.get(i);
				if(!_currentDiners.contains(saleLine.CourseNumber))
					_currentDiners.add(saleLine.CourseNumber);
			}
			Collections.sort(_currentDiners);

		} catch (Exception e) {

			setResult(RESULT_FIRST_USER);
			finish();
		}

		course1 = findViewById(R.id.btngcDin1);
		course2 = findViewById(R.id.btngcDin2);
		course3 = findViewById(R.id.btngcDin3);
		course4 = findViewById(R.id.btngcDin4);
		course5 = findViewById(R.id.btngcDin5);
		course6 = findViewById(R.id.btngcDin6);
		course7 = findViewById(R.id.btngcDin7);
		course8 = findViewById(R.id.btngcDin8);
		_chkCancel = findViewById(R.id.gcChkCancelCourse);

        setCourseNames();

        final Button cancel = findViewById(R.id.btngcCancel);
        cancel.setOnClickListener((view) -> {
            GoCoursesAct.this.setResult(RESULT_CANCELED);
            finish();
        });

		LinearLayout linearLayout = findViewById(R.id.background);
		linearLayout.setBackgroundResource(Parameters.ThemeGradient);
		course1.setBackgroundResource(Parameters.ThemeButton);
		course2.setBackgroundResource(Parameters.ThemeButton);
		course3.setBackgroundResource(Parameters.ThemeButton);
		course4.setBackgroundResource(Parameters.ThemeButton);
		course5.setBackgroundResource(Parameters.ThemeButton);
		course6.setBackgroundResource(Parameters.ThemeButton);
		course7.setBackgroundResource(Parameters.ThemeButton);
		course8.setBackgroundResource(Parameters.ThemeButton);

		course1.setTextColor(getResources().getColor(Parameters.ThemeTextColor));
		course2.setTextColor(getResources().getColor(Parameters.ThemeTextColor));
		course3.setTextColor(getResources().getColor(Parameters.ThemeTextColor));
		course4.setTextColor(getResources().getColor(Parameters.ThemeTextColor));
		course5.setTextColor(getResources().getColor(Parameters.ThemeTextColor));
		course6.setTextColor(getResources().getColor(Parameters.ThemeTextColor));
		course7.setTextColor(getResources().getColor(Parameters.ThemeTextColor));
		course8.setTextColor(getResources().getColor(Parameters.ThemeTextColor));

		_chkCancel.setTextColor(getResources().getColor(Parameters.ThemeTextColor));

		cancel.setBackgroundResource(Parameters.ThemeAltButton);
        cancel.setTextColor(getResources().getColor(Parameters.ThemeTextColor));
    }

    private void setCourseNames() {

		// ECDinnerPassNames needs at least eight entries; buttons 1 to 8 take indexes 0 to 7.
		course1.setText(Parameters.ECDinnerPassNames[0]);
		course2.setText(Parameters.ECDinnerPassNames[1]);
		course3.setText(Parameters.ECDinnerPassNames[2]);
		course4.setText(Parameters.ECDinnerPassNames[3]);
		course5.setText(Parameters.ECDinnerPassNames[4]);
		course6.setText(Parameters.ECDinnerPassNames[5]);
		course7.setText(Parameters.ECDinnerPassNames[6]);
		course8.setText(Parameters.ECDinnerPassNames[7]);

		// A blank name hides its button, and the loop below can hide more buttons but never shows
		// one again.
		if(Parameters.ECDinnerPassNames[0].trim().isEmpty()) course1.setVisibility(View.INVISIBLE);
		if(Parameters.ECDinnerPassNames[1].trim().isEmpty()) course2.setVisibility(View.INVISIBLE);
		if(Parameters.ECDinnerPassNames[2].trim().isEmpty()) course3.setVisibility(View.INVISIBLE);
		if(Parameters.ECDinnerPassNames[3].trim().isEmpty()) course4.setVisibility(View.INVISIBLE);
		if(Parameters.ECDinnerPassNames[4].trim().isEmpty()) course5.setVisibility(View.INVISIBLE);
		if(Parameters.ECDinnerPassNames[5].trim().isEmpty()) course6.setVisibility(View.INVISIBLE);
		if(Parameters.ECDinnerPassNames[6].trim().isEmpty()) course7.setVisibility(View.INVISIBLE);
		if(Parameters.ECDinnerPassNames[7].trim().isEmpty()) course8.setVisibility(View.INVISIBLE);

		Resources res = getResources();
		// Buttons 1 to 8 stand for course numbers 1 to 8. A course with no line in the order is
		// hidden; a present one gets the gocourseok icon when it is at or below CurrentTableDiner,
		// so with CurrentTableDiner 2 courses 1 and 2 are ticked and 3 is not.
		for(int i = 1; i < 9; i++) {

			final Button b = GetButton(i);

			if (b != null) {

				if (!_currentDiners.contains(i)) {

					b.setVisibility(View.INVISIBLE);
				} else {

					if (AndroidOperations.CurrentTableDiner >= i)
						b.setCompoundDrawablesWithIntrinsicBounds(res.getDrawable(R.drawable.gocourseok), null, null, null);
					else
						b.setCompoundDrawablesWithIntrinsicBounds(null, null, null, null);
				}
			}
		}

        course1.setOnClickListener((view) -> SetCourse(1));
		course2.setOnClickListener((view) -> SetCourse(2));
		course3.setOnClickListener((view) -> SetCourse(3));
		course4.setOnClickListener((view) -> SetCourse(4));
		course5.setOnClickListener((view) -> SetCourse(5));
		course6.setOnClickListener((view) -> SetCourse(6));
		course7.setOnClickListener((view) -> SetCourse(7));
		course8.setOnClickListener((view) -> SetCourse(8));
    }

	/**
	 * Numbers 1 to 8 map to their buttons; any other number gives null, which setCourseNames
	 * skips.
	 */
	private Button GetButton(int number) {

		switch(number) {

			case 1: return course1;
			case 2: return course2;
			case 3: return course3;
			case 4: return course4;
			case 5: return course5;
			case 6: return course6;
			case 7: return course7;
			case 8: return course8;
		}

		return null;
	}

	private void SetCourse(final int number) {

		if(_pressed)
			return;

		_pressed = true;

		// The checkbox is read when the button is pressed and sent as the cancel flag.
		final boolean cancelMode = _chkCancel.isChecked();
		// In cancel mode the course moves back to the previous one present in the order. For
		// example, with courses [1,3,4], cancelling 3 gives 1 and cancelling 1 stays at 1.
		// The current course changes only once the server has set it.
		final int course = cancelMode ? GetPreviousDiner(number) : number;

		OkHttpStuff.CallbackResult callbackSend = new OkHttpStuff.CallbackResult() {

			@Override
			public void CallbackOk(String response, Object context) {

				GenericResultInt wcfGenericResult = new Gson().fromJson(response, GenericResultInt.class);

				// The reply must have SerialIdOk set and a Value other than -1; otherwise the
				// serial failure is recorded in Parameters.SerialOk and the screen closes with
				// RESULT_FIRST_USER.
				if (wcfGenericResult.SerialIdOk && wcfGenericResult.Value != -1) {

					OkHttpStuff.CallbackResult callbackSet = new OkHttpStuff.CallbackResult() {

						@Override
						public void CallbackOk(String response, Object context) {

							// A failure of this second call returns RESULT_CANCELED, while a
							// failure of the first send returns RESULT_FIRST_USER.
							AndroidOperations.CurrentTableDiner = course;
							setResult(RESULT_OK);
							finish();
						}

						@Override
						public void CallbackFailure() {

							AndroidOperations.AppendLog("GoCoursesAct:SetCurrentDinner - DISCONNECT");
							setResult(RESULT_CANCELED);
							finish();
						}
					};

					// The second request starts on the UI thread from inside the first callback,
					// so the two calls run one after the other.
					runOnUiThread(() -> _wcf.SetCurrentDiner(number, cancelMode, callbackSet, GoCoursesAct.this));
				} else {

					Parameters.SerialOk = false;
					setResult(RESULT_FIRST_USER);
					finish();
				}
			}

			@Override
			public void CallbackFailure() {

				AndroidOperations.AppendLog("ShowRegisterAct - DISCONNECT");
				setResult(RESULT_FIRST_USER);
				finish();
			}
		};

		// The order is sent first, with its current ApplyOfficialTip setting, before the course is
		// changed.
		_wcf.wcf_MakeSend(false, true, AndroidOperations.OrderData.ApplyOfficialTip, callbackSend,this);
	}

	/**
	 * Gives the course just below diner in the sorted list, or the lowest course when diner is
	 * first or missing; with [2,5], 5 gives 2, 2 gives 2, and 7 (indexOf -1) also gives 2.
	 */
	private int GetPreviousDiner(int diner) {

		int i = _currentDiners.indexOf(diner);

		if(i > 0)
			return _currentDiners.get(i - 1);
		else
			return _currentDiners.get(0);
	}
}
