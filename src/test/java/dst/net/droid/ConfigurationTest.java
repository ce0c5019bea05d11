/*
 * Opening the settings from MainActivity requires the access password. A wrong one shows
 * WrongPassword and leaves the prompt open; the configured one finishes it. A second server is
 * then started on another free port and licensed for the same device. The settings are changed to
 * its port, six article columns and the third theme, and saved. On returning, MainActivity reloads
 * against the new port, and the test waits until that server logs GetCurrencyList for the device.
 * It then checks that the static Parameters took the new URL, column count and theme button.
 */
package dst.net.droid;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.widget.Spinner;
import android.widget.TextView;

import dst.net.posserver.PosServer;

import org.junit.Test;

public class ConfigurationTest extends AppTest {
    @Test
    public void settingsNeedTheMasterPasswordAndTheReloadUsesThem() throws Exception {
        MainActivity main = startMain();
        main.findViewById(R.id.btnConfig).performClick();
        RequestAccessPasswordAct ask = next(main, RequestAccessPasswordAct.class);
        TextView password = ask.findViewById(R.id.pwdTxtPwd);
        password.setText("1234");
        ask.findViewById(R.id.pwdbtnAcceptPwd).performClick();
        assertEquals(context.getString(R.string.WrongPassword), dialogMessage());
        assertFalse(ask.isFinishing());
        password.setText("masterkey");
        ask.findViewById(R.id.pwdbtnAcceptPwd).performClick();
        returnTo(main, ask);

        // A separate server is used so that the reload can only succeed through the newly saved
        // port, not the one AppTest configured.
        PosServer other = PosServer.startOnFreePort();
        try {
            other.licence(DEVICE);
            Configuration settings = next(main, Configuration.class);
            ((TextView) settings.findViewById(R.id.cfgPort)).setText(String.valueOf(other.getPort()));
            ((TextView) settings.findViewById(R.id.cfgColumns)).setText("6");
            ((Spinner) settings.findViewById(R.id.cfgTheme)).setSelection(2);
            settings.findViewById(R.id.cfgBtnSave).performClick();
            returnTo(main, settings);

            waitFor(() -> other.calls(DEVICE).contains("GetCurrencyList"));
            assertTrue(Parameters.WcfUrl.endsWith(":" + other.getPort() + "/dstwcf/"));
            assertEquals(6, Parameters.ArticleColumns);
            assertEquals(R.drawable.btn_customgold, Parameters.ThemeButton);
        } finally {
            // Stops the second server even when an assertion fails; AppTest's @After stops the
            // first one.
            other.stop();
        }
    }
}
