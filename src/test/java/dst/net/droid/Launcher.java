// The README's start: the stand-in POS server on the app's default 127.0.0.1:8081, MainActivity under Robolectric, and what it shows.
package dst.net.droid;

import android.app.AlertDialog;
import android.content.Context;
import android.provider.Settings;
import android.view.View;

import dst.net.posserver.PosServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import static org.robolectric.Shadows.shadowOf;

/** Does the host's part only: no settings and no licence, so the server answers as for any device. */
@RunWith(RobolectricTestRunner.class)
public class Launcher {
    @Test
    public void start() throws Exception {
        // Uses the fixed port 8081 instead of a free one, so the app can reach it with its own
        // default address.
        PosServer server = new PosServer().start(8081);
        try {
            Context context = RuntimeEnvironment.getApplication();
            // No licence is given on the server for this id.
            Settings.Secure.putString(context.getContentResolver(), Settings.Secure.ANDROID_ID, "launcher-device");
            MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
            // Reuses AppTest's static helper, which waits up to 60 seconds for start-up to finish.
            AppTest.waitFor(() -> main.findViewById(R.id.btnStart).getVisibility() == View.VISIBLE);
            // Prints the visible texts of the whole window, one per line.
            System.out.println("Screen:\n" + AppTest.texts(main.getWindow().getDecorView()));
            AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
            // A dialog is printed only while it is showing, with its title and message.
            if (dialog != null && dialog.isShowing())
                System.out.println("Dialog: " + shadowOf(dialog).getTitle() + ": " + shadowOf(dialog).getMessage());
        } finally {
            server.stop();
        }
    }
}
