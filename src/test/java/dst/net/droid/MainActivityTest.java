/*
 * Drives the start-up screen under Robolectric against the server that the base class runs, and
 * checks what it loads, how it answers a refused licence, a wrong master password, an unreachable
 * server and a missing session, and how it exits. Each test starts the screen through startMain,
 * then reads three things: the calls the server recorded for the device's ID, the static
 * Parameters and Employee fields the start-up fills, and the screen's own views and dialogs. The
 * device ID, preferences and the server's restaurant are always changed before startMain, since
 * the first calls already depend on them. Time is moved forward with the main looper's idleFor and
 * with waitFor rather than with real waits.
 */
package dst.net.droid;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.provider.Settings;
import android.widget.TextView;

import java.io.File;
import java.security.Permission;
import java.time.Duration;
import java.util.List;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

public class MainActivityTest extends AppTest {
    @Test
    public void startUpLoadsThePosDataAndConnects() {
        MainActivity main = startMain();
        // calls keeps every call in order, repeats included; the first assertion compares only the
        // distinct names in first-seen order, and the repeated image downloads are counted apart
        // below.
        List<String> calls = server.calls(DEVICE);
        assertEquals(List.of("StartApplication", "CheckPassword", "ReadConfiguration", "ReadDinnerPassNames", "ReadDinnerPassPlates",
                "CheckToLoadImages", "GetArticleImagesList", "GetArticleImage", "SetArticlesLoaded", "GetEmployees", "GetShortCuts",
                "GetModifierLists", "GetOptionLists", "GetArticleFolder", "GetCurrencyList"), calls.stream().distinct().toList());
        // One GetArticleImage call is made per entry of the restaurant's ArticleImages, so with
        // three images the filter would count three.
        assertEquals(server.restaurant().ArticleImages.size(), calls.stream().filter("GetArticleImage"::equals).count());

        // The static fields asserted from here on are filled from the server's restaurant during
        // start-up; index 1 of the dinner-pass arrays is the second course, named "Mains" and of
        // type 2.
        assertEquals("€", Parameters.CurrentCurrencySymbol);
        assertEquals("Mains", Parameters.ECDinnerPassNames[1]);
        assertEquals(Integer.valueOf(2), Parameters.ECDinnerType[1]);
        // The image of article 101 is written under FileImagePath as "101.jpg"; a non-empty file
        // shows the bytes were stored, not only asked for.
        assertTrue(new File(Parameters.FileImagePath + "101.jpg").length() > 0);
        assertEquals("House wine", Parameters.ItemNormal.GetArticle(111).Description1);
        assertEquals(server.restaurant().Employees.size(), Employee.EmployeeImageMap.size());
        assertEquals(server.restaurant().ShortCuts.size(), Parameters.ShortCutsList.size());
        assertEquals(server.restaurant().OptionLists.size(), Parameters.OptionLists.size());
        assertEquals(server.restaurant().ModifierLists.size(), Parameters.ModifierLists.size());
        assertEquals(2, Parameters.CurrencyList.size());

        // After a good start the state label shows the connected text and both Start and
        // Disconnect take taps.
        assertEquals(context.getString(R.string.MainActivityConnect), ((TextView) main.findViewById(R.id.textViewMainState)).getText().toString());
        assertTrue(main.findViewById(R.id.btnStart).isEnabled());
        assertTrue(main.findViewById(R.id.btnDisconnect).isEnabled());
    }

    @Test
    public void unlicensedDeviceIsRefusedAndNotRetried() {
        // Robolectric's Settings.Secure store gives the device this ANDROID_ID, which the server
        // records the calls under and has not licensed.
        Settings.Secure.putString(context.getContentResolver(), Settings.Secure.ANDROID_ID, "unlicensed-device");
        MainActivity main = startMain();
        assertEquals(context.getString(R.string.LicenseMax), dialogMessage());
        assertFalse(main.findViewById(R.id.btnStart).isEnabled());
        // Ten seconds of main-looper time pass with no further call for this device, so a refused
        // licence ends the start-up instead of scheduling another attempt.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
        assertEquals(List.of("StartApplication"), server.calls("unlicensed-device"));
    }

    @Test
    public void aDeviceLicensedAfterARefusalLaterRetriesWhenTheServerIsDown() {
        Settings.Secure.putString(context.getContentResolver(), Settings.Secure.ANDROID_ID, "late-device");
        MainActivity main = startMain();
        assertEquals(context.getString(R.string.LicenseMax), dialogMessage());
        // The licence is granted only after the refusal, so a new start-up is needed to see it.
        server.licence("late-device");
        // The configuration screen is opened and answered with RESULT_CANCELED; even a cancelled
        // return is followed by a start-up that now passes the licence check, which the two idle
        // seconds and the enabled Start button show.
        main.findViewById(R.id.btnConfig).performClick();
        shadowOf(main).receiveResult(shadowOf(main).getNextStartedActivity(), android.app.Activity.RESULT_CANCELED, null);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        waitFor(() -> main.findViewById(R.id.btnStart).isEnabled());

        // With the server stopped the licensed device's Start cannot connect; unlike an unlicensed
        // device, it then goes on to the reconnect countdown.
        server.stop();
        main.findViewById(R.id.btnStart).performClick();
        waitFor(() -> context.getString(R.string.NoConnectServer).equals(dialogMessage()));
        // The negative button declines the connection dialog; the screen then shows the
        // no-connection state, disables Start and leaves no dialog open.
        org.robolectric.shadows.ShadowAlertDialog.getLatestAlertDialog().getButton(android.content.DialogInterface.BUTTON_NEGATIVE).performClick();
        waitFor(() -> !main.findViewById(R.id.btnStart).isEnabled());
        assertEquals(context.getString(R.string.MainActivityNoConnect), ((TextView) main.findViewById(R.id.textViewMainState)).getText().toString());
        assertEquals(null, dialogMessage());
        // Only the prefix of the reconnect label is asserted, since the text after it is not
        // fixed.
        assertTrue(((TextView) main.findViewById(R.id.textReconn)).getText().toString().startsWith(context.getString(R.string.Reconnect)));
    }

    @Test
    public void wrongMasterPasswordIsRefused() {
        // The "password" preference is set before start-up; with "guess" the answer to
        // CheckPassword stops the start-up, so ReadConfiguration is never called.
        androidx.preference.PreferenceManager.getDefaultSharedPreferences(context).edit().putString("password", "guess").commit();
        startMain();
        assertEquals(context.getString(R.string.WrongMasterPWD), dialogMessage());
        assertEquals(List.of("StartApplication", "CheckPassword"), server.calls(DEVICE));
    }

    @Test
    public void withTheServerDownItCountsDownAndTriesIpAndIpsecInTurn() {
        // The server is stopped before start-up, and the "ipsec" preference names a second host to
        // try.
        server.stop();
        androidx.preference.PreferenceManager.getDefaultSharedPreferences(context).edit().putString("ipsec", "localhost").commit();
        MainActivity main = startMain();
        assertEquals(context.getString(R.string.MainActivityNoConnect), ((TextView) main.findViewById(R.id.textViewMainState)).getText().toString());
        assertFalse(main.findViewById(R.id.btnStart).isEnabled());
        assertTrue(((TextView) main.findViewById(R.id.textReconn)).getText().toString().startsWith(context.getString(R.string.Reconnect)));
        // The first attempt goes to 127.0.0.1.
        assertTrue(Parameters.WcfUrl.startsWith("http://127.0.0.1:"));

        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        // After two idle seconds the next attempt uses the ipsec host; the wait is on PanicMode
        // clearing before WcfUrl is read, so the URL is checked only once the switch is done.
        waitFor(() -> !Parameters.PanicMode);
        assertTrue(Parameters.WcfUrl.startsWith("http://localhost:"));
    }

    @Test
    public void startAsksTheSessionThenOpensTheEmployeeScreen() {
        // Session 0 makes Start stop at the session dialog; with 12 the second tap goes through.
        server.restaurant().Session = 0;
        MainActivity main = startMain();
        main.findViewById(R.id.btnStart).performClick();
        waitFor(() -> context.getString(R.string.MainActivitySession).equals(dialogMessage()));

        server.restaurant().Session = 12;
        main.findViewById(R.id.btnStart).performClick();
        waitFor(() -> shadowOf(main).peekNextStartedActivity() != null);
        next(main, SelectEmployeeAct.class);
        // Each Start tap asks GetCurrentSession once, so the two taps give a count of 2.
        assertEquals(2, server.calls(DEVICE).stream().filter("GetCurrentSession"::equals).count());
    }

    @Test
    public void listAccessModeOpensTheEmployeeList() {
        // With AccesMode false, Start opens the employee list screen instead of the employee
        // screen of the previous test.
        server.restaurant().Configuration.AccesMode = false;
        MainActivity main = startMain();
        main.findViewById(R.id.btnStart).performClick();
        waitFor(() -> shadowOf(main).peekNextStartedActivity() != null);
        next(main, SelectEmployeeListAct.class);
    }

    @Test
    public void disconnectAndSecondBackPressExit() {
        MainActivity main = startMain();
        // The JVM's SecurityManager is swapped for NoExit so the app's exit ends only the calling
        // thread; the previous one is put back in finally even when an assertion fails.
        SecurityManager before = System.getSecurityManager();
        System.setSecurityManager(new NoExit());
        try {
            // Disconnect sends ExitApplication but leaves the screen open, as the isFinishing
            // check after the first Back shows.
            main.findViewById(R.id.btnDisconnect).performClick();
            waitFor(() -> server.calls(DEVICE).contains("ExitApplication"));

            // The first Back only shows the exit toast; a second Back right after finishes the
            // screen and sends ExitApplication a second time.
            main.onBackPressed();
            assertEquals(context.getString(R.string.MainActivityExit), ShadowToast.getTextOfLatestToast());
            assertFalse(main.isFinishing());
            main.onBackPressed();
            assertTrue(main.isFinishing());
            waitFor(() -> server.calls(DEVICE).stream().filter("ExitApplication"::equals).count() == 2);
        } finally {
            System.setSecurityManager(before);
        }
    }

    /** System.exit ends only the calling thread, quietly, instead of the test's JVM. */
    private static class NoExit extends SecurityManager {
        /**
         * Throwing here stops System.exit before the JVM halts, and ThreadDeath unwinds the thread
         * that called it.
         */
        @Override
        public void checkExit(int status) {
            throw new ThreadDeath();
        }

        /**
         * Both checkPermission overrides return without a check, so NoExit intercepts exit alone
         * and the finally block can still put the old manager back.
         */
        @Override
        public void checkPermission(Permission perm) {
        }

        @Override
        public void checkPermission(Permission perm, Object context) {
        }
    }
}
