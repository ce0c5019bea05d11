/*
 * Lets the user pick one of up to eight dinner courses and hands the choice back to the launching
 * screen. onCreate reads the isNew flag, themes the screen and calls setCourseNames, which labels,
 * themes, hides and wires the eight course buttons from Parameters.ECDinnerPassNames. A tap on a
 * course ends in SetCourse, which returns RESULT_OK with the 1-based course number and the
 * unchanged isNew flag. The back button returns RESULT_CANCELED with no data.
 */
package dst.net.droid;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

//================
//CLASS: SelectDinnerPassAct
//================

public class SelectDinnerPassAct extends Activity {

    // CLASS VARIABLES
    private boolean _isNew;

    // LIFE-CYCLE
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.selectdinnerpass);
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

        // The launching Intent must carry extras, since the bundle is used without a check; a
        // missing "isNew" key reads as false.
        Bundle extras = getIntent().getExtras();
        // The flag plays no part in this screen; it is only echoed back in SetCourse, so the
        // caller gets it again together with the chosen course.
        _isNew = extras.getBoolean("isNew", false);

        setCourseNames();

        final Button buttonBack = findViewById(R.id.btnDinnerCancel);
        final LinearLayout backGround = findViewById(R.id.background);
        backGround.setBackgroundResource(Parameters.ThemeGradient);
        buttonBack.setBackgroundResource(Parameters.ThemeAltButton);
        buttonBack.setTextColor(getResources().getColor(Parameters.ThemeTextColor));
        ((TextView)findViewById(R.id.header)).setTextColor(getResources().getColor(Parameters.ThemeTextColor));

        // Cancelling sets no result Intent, so the caller receives only RESULT_CANCELED.
        buttonBack.setOnClickListener(v -> {
            setResult(RESULT_CANCELED);
            finish();
        });
    }

    // CLASS METHODS
    private void setCourseNames() {
        // Button N is bound to slot N-1 of ECDinnerPassNames, so that array must hold at least
        // eight non-null entries or the indexing and trim calls below throw.
        Button  btnSelectDin1 = findViewById(R.id.btnSelectDin1),
                btnSelectDin2 = findViewById(R.id.btnSelectDin2),
                btnSelectDin3 = findViewById(R.id.btnSelectDin3),
                btnSelectDin4 = findViewById(R.id.btnSelectDin4),
                btnSelectDin5 = findViewById(R.id.btnSelectDin5),
                btnSelectDin6 = findViewById(R.id.btnSelectDin6),
                btnSelectDin7 = findViewById(R.id.btnSelectDin7),
                btnSelectDin8 = findViewById(R.id.btnSelectDin8);

        btnSelectDin1.setText(Parameters.ECDinnerPassNames[0]);
        btnSelectDin2.setText(Parameters.ECDinnerPassNames[1]);
        btnSelectDin3.setText(Parameters.ECDinnerPassNames[2]);
        btnSelectDin4.setText(Parameters.ECDinnerPassNames[3]);
        btnSelectDin5.setText(Parameters.ECDinnerPassNames[4]);
        btnSelectDin6.setText(Parameters.ECDinnerPassNames[5]);
        btnSelectDin7.setText(Parameters.ECDinnerPassNames[6]);
        btnSelectDin8.setText(Parameters.ECDinnerPassNames[7]);

        btnSelectDin1.setBackgroundResource(Parameters.ThemeButton);
        btnSelectDin2.setBackgroundResource(Parameters.ThemeButton);
        btnSelectDin3.setBackgroundResource(Parameters.ThemeButton);
        btnSelectDin4.setBackgroundResource(Parameters.ThemeButton);
        btnSelectDin5.setBackgroundResource(Parameters.ThemeButton);
        btnSelectDin6.setBackgroundResource(Parameters.ThemeButton);
        btnSelectDin7.setBackgroundResource(Parameters.ThemeButton);
        btnSelectDin8.setBackgroundResource(Parameters.ThemeButton);

        btnSelectDin1.setTextColor(getResources().getColor(Parameters.ThemeTextColor));
        btnSelectDin2.setTextColor(getResources().getColor(Parameters.ThemeTextColor));
        btnSelectDin3.setTextColor(getResources().getColor(Parameters.ThemeTextColor));
        btnSelectDin4.setTextColor(getResources().getColor(Parameters.ThemeTextColor));
        btnSelectDin5.setTextColor(getResources().getColor(Parameters.ThemeTextColor));
        btnSelectDin6.setTextColor(getResources().getColor(Parameters.ThemeTextColor));
        btnSelectDin7.setTextColor(getResources().getColor(Parameters.ThemeTextColor));
        btnSelectDin8.setTextColor(getResources().getColor(Parameters.ThemeTextColor));

        // A blank or whitespace-only name hides its button with INVISIBLE rather than GONE, so the
        // button keeps its place and the others do not shift; for example names[2] = "  " hides
        // the third button while the fourth stays where it was.
        if (Parameters.ECDinnerPassNames[0].trim().isEmpty())
            btnSelectDin1.setVisibility(View.INVISIBLE);
        if (Parameters.ECDinnerPassNames[1].trim().isEmpty())
            btnSelectDin2.setVisibility(View.INVISIBLE);
        if (Parameters.ECDinnerPassNames[2].trim().isEmpty())
            btnSelectDin3.setVisibility(View.INVISIBLE);
        if (Parameters.ECDinnerPassNames[3].trim().isEmpty())
            btnSelectDin4.setVisibility(View.INVISIBLE);
        if (Parameters.ECDinnerPassNames[4].trim().isEmpty())
            btnSelectDin5.setVisibility(View.INVISIBLE);
        if (Parameters.ECDinnerPassNames[5].trim().isEmpty())
            btnSelectDin6.setVisibility(View.INVISIBLE);
        if (Parameters.ECDinnerPassNames[6].trim().isEmpty())
            btnSelectDin7.setVisibility(View.INVISIBLE);
        if (Parameters.ECDinnerPassNames[7].trim().isEmpty())
            btnSelectDin8.setVisibility(View.INVISIBLE);

        // Each listener passes the 1-based number, so the button labelled from index 0 reports
        // course 1 and the one from index 7 reports course 8.
        btnSelectDin1.setOnClickListener(v -> SetCourse(1));
        btnSelectDin2.setOnClickListener(v -> SetCourse(2));
        btnSelectDin3.setOnClickListener(v -> SetCourse(3));
        btnSelectDin4.setOnClickListener(v -> SetCourse(4));
        btnSelectDin5.setOnClickListener(v -> SetCourse(5));
        btnSelectDin6.setOnClickListener(v -> SetCourse(6));
        btnSelectDin7.setOnClickListener(v -> SetCourse(7));
        btnSelectDin8.setOnClickListener(v -> SetCourse(8));
    }

    /**
     * Builds the result for the caller: tapping the fifth button yields newCourse = 5 plus
     * whatever isNew arrived with the launching Intent.
     */
    private void SetCourse(int newCourse) {
        Bundle bundleSetCourse = new Bundle();
        Intent intentSetCourse = new Intent();

        bundleSetCourse.putInt("newCourse", newCourse);
        bundleSetCourse.putBoolean("isNew", _isNew);
        intentSetCourse.putExtras(bundleSetCourse);
        // The result must be set before finish so the caller's onActivityResult sees RESULT_OK
        // together with this Intent.
        setResult(RESULT_OK, intentSetCourse);
        finish();
    }
}
