package dst.net.droid;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupWindow;
import android.widget.TextView;

import dst.net.posserver.Sale;

import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

/** Sending the sale and the register's options: kitchen, courses, messages, fax, cancel, recover, sub-orders. */
public class SendTest extends RegisterTest {

    @Before
    public void noDinersAsked() {
        server.restaurant().Configuration.RequestTableMember = false;
    }

    /** Opens table 1 for Marta and adds cola and soup by the shortcut bar and the Food folder. */
    private ShowRegisterAct colaAndSoup() {
        ShowRegisterAct register = openTable("3333", 1);
        later();
        click(register, R.id.regbtnBut3);
        waitFor(() -> rows(register).equals("1.00 Cola 2.00\n"));
        later();
        tile(register, R.id.gridviewArticles, 1);
        tile(register, R.id.gridviewArticles, 0);
        waitFor(() -> rows(register).equals("1.00 Cola 2.00\n1.00 Soup 5.00\n"));
        later();
        return register;
    }

    private List<String> printed(String printer) {
        synchronized (server.restaurant()) {
            return server.restaurant().Printed.getOrDefault(printer, List.of());
        }
    }

    /** Taps the register's options button and the item of the list with this title. */
    protected static void option(ShowRegisterAct register, int title) {
        later();
        click(register, R.id.regtxtOptions);
        PopupWindow list = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        View item = find(list.getContentView(), register.getString(title));
        assertTrue("no option " + register.getString(title), item != null);
        item.performClick();
        waitFor(() -> true);
    }

    private static View find(View view, String text) {
        if (view instanceof TextView && ((TextView) view).getText().toString().equals(text)) return view;
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = find(((ViewGroup) view).getChildAt(i), text);
                if (found != null) return found;
            }
        return null;
    }

    @Test
    public void goSendsAndStaysSendSendsTheRestWithTheTipAndCloses() {
        androidx.preference.PreferenceManager.getDefaultSharedPreferences(context).edit()
                .putBoolean("showofficialtip", true).commit();
        ShowRegisterAct register = colaAndSoup();

        click(register, R.id.regbtnGo);
        waitFor(() -> printed("Kitchen").size() == 1);
        assertEquals(List.of("Table 1\n1 x Cola"), printed("Bar"));
        assertEquals(List.of("Table 1\n1 x Soup"), printed("Kitchen"));
        assertFalse(register.isFinishing());

        tile(register, R.id.gridviewArticles, 1);
        waitFor(() -> rows(register).contains("Salad"));
        later();
        click(register, R.id.checkBoxOT);
        click(register, R.id.regbtnSend);
        waitFor(register::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(register).getResultCode());
        assertEquals(List.of("Table 1\n1 x Soup", "Table 1\n1 x Salad"), printed("Kitchen"));
        Sale sale = server.restaurant().sale(Sale.Holder.TABLE, 1, 0, 0);
        assertTrue(sale.ApplyOfficialTip);
        assertNull(sale.LockedBy);
        assertTrue(sale.Lines.stream().allMatch(line -> line.PrintedInKitchen));
    }

    @Test
    public void anArticleOverItsLimitBlocksTheSend() {
        ShowRegisterAct register = colaAndSoup();
        server.restaurant().article(102).SalesCount = 1;
        server.restaurant().Sold.put(102, 2.0);

        click(register, R.id.regbtnSend);
        assertEquals("Cola: 2.0 / 1", dialogText());
        assertFalse(register.isFinishing());
        assertTrue(server.restaurant().Printed.isEmpty());
    }

    @Test
    public void repeatTheKitchenList() {
        ShowRegisterAct register = colaAndSoup();
        option(register, R.string.MenuKitchen);
        waitFor(() -> true);
        assertTrue(printed("Bar").isEmpty());

        click(register, R.id.regbtnGo);
        waitFor(() -> printed("Bar").size() == 1);
        option(register, R.string.MenuKitchen);
        waitFor(() -> printed("Bar").size() == 2);
        assertEquals("Table 1\nREPEAT\n1 x Cola", printed("Bar").get(1));
        assertEquals("Table 1\nREPEAT\n1 x Soup", printed("Kitchen").get(1));
    }
}
