package dst.net.droid;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.widget.Button;

import org.junit.Test;

public class MainActivityTest extends AppTest {
    @Test
    public void startScreenOpensWithItsThreeButtons() {
        MainActivity main = startMain();
        assertEquals(getString(R.string.MainActivityConnect), ((android.widget.TextView) main.findViewById(R.id.textViewMainState)).getText().toString());
        assertTrue(((Button) main.findViewById(R.id.btnStart)).isEnabled());
        assertTrue(((Button) main.findViewById(R.id.btnDisconnect)).isEnabled());
        assertTrue(main.findViewById(R.id.btnConfig).isShown());
    }

    private String getString(int id) {
        return context.getString(id);
    }
}
