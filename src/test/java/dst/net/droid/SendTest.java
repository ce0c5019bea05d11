/*
 * Tests sending the sale and the register's options on table 1, seeded by colaAndSoup with two
 * unsent lines and opened with the code 3333. Options are reached through the options popup, whose
 * item is found by its exact text, and confirmations are answered with yes(). Effects are read
 * back from the server: what each printer name received in Printed, the table's sale, the
 * Cancelled list, PreOrders and the sold counts. Before each test the diners question is switched
 * off so the register opens without AskTableMembersAct.
 */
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
import org.robolectric.shadows.ShadowAlertDialog;

/** Sending the sale and the register's options: kitchen, courses, messages, fax, cancel, recover, sub-orders. */
public class SendTest extends RegisterTest {

    @Before
    public void noDinersAsked() {
        server.restaurant().Configuration.RequestTableMember = false;
    }

    static dst.net.jsonObj.FreezeSalesOrderLine line(int id, int article, String text, double price, int course) {
        // Builds the line from JSON with a fixed quantity of 1, empty options and modifiers, and
        // the text in single quotes, e.g. line(3, 202, "Salad", 6.5, 3) is one salad at 6.5 in
        // course 3.
        return new com.google.gson.Gson().fromJson("{IdLine: " + id + ", Article: " + article + ", Description: '" + text + "', Quantity: 1, Price: "
                + price + ", CourseNumber: " + course + ", Options: [], Modifiers: [], TextFreeModifier: ''}", dst.net.jsonObj.FreezeSalesOrderLine.class);
    }

    /** Table 1 holds a cola and a soup not yet sent (and these lines); Marta opens it. */
    private ShowRegisterAct colaAndSoup(dst.net.jsonObj.FreezeSalesOrderLine... more) {
        Sale sale = tableSale(1, line(1, 102, "Cola", 2.0, 1), line(2, 201, "Soup", 5.0, 1));
        for (dst.net.jsonObj.FreezeSalesOrderLine line : more)
            sale.Lines.add(line);
        // The cola's article starts with 1.0 sold, its one line; cancelling the sale brings it
        // back to 0.0.
        server.restaurant().Sold.put(102, 1.0);
        ShowRegisterAct register = openTable("3333", 1);
        // Only the start of the rows is checked because extra lines passed in are added after the
        // cola and soup.
        waitFor(() -> rows(register).startsWith("1.00 Cola 2.00\n1.00 Soup 5.00\n"));
        later();
        return register;
    }

    private List<String> printed(String printer) {
        synchronized (server.restaurant()) {
            // A printer that has received nothing gives an empty list instead of null.
            return server.restaurant().Printed.getOrDefault(printer, List.of());
        }
    }

    /** Taps the register's options button and the item of the list with this title. */
    protected static void option(ShowRegisterAct register, int title) {
        later();
        click(register, R.id.regtxtOptions);
        // The options button opens a popup window; the item is searched for in its views by the
        // resource title.
        PopupWindow list = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        View item = find(list.getContentView(), register.getString(title));
        assertTrue("no option " + register.getString(title), item != null);
        item.performClick();
        waitFor(() -> true);
    }

    private static View find(View view, String text) {
        // Searches depth-first and returns the first TextView whose whole text equals the title,
        // or null.
        if (view instanceof TextView && ((TextView) view).getText().toString().equals(text)) return view;
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = find(((ViewGroup) view).getChildAt(i), text);
                if (found != null) return found;
            }
        return null;
    }

    /** Answers Yes to the dialog that asks this. */
    private void yes(int question) {
        String text = context.getString(question);
        // Waits for the dialog whose message is exactly this question, so an older dialog still
        // recorded as latest is not answered.
        waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null
                && text.equals(String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage())));
        ShadowAlertDialog.getLatestAlertDialog().getButton(android.app.AlertDialog.BUTTON_POSITIVE).performClick();
        waitFor(() -> true);
    }

    @Test
    public void goSendsAndStaysSendSendsTheRestWithTheTipAndCloses() {
        androidx.preference.PreferenceManager.getDefaultSharedPreferences(context).edit()
                .putBoolean("showofficialtip", true).commit();
        ShowRegisterAct register = colaAndSoup();

        // Go sends without closing: the cola goes to Bar and the soup to Kitchen, one job each.
        click(register, R.id.regbtnGo);
        waitFor(() -> printed("Kitchen").size() == 1);
        assertEquals(List.of("Table 1\n1 x Cola"), printed("Bar"));
        assertEquals(List.of("Table 1\n1 x Soup"), printed("Kitchen"));
        assertFalse(register.isFinishing());

        click(register, R.id.regbtnBut3);
        // The tap adds a third row, a cola, which is the only unsent line when Send runs.
        waitFor(() -> rows(register).endsWith("Soup 5.00\n1.00 Cola 2.00\n"));
        later();
        click(register, R.id.checkBoxOT);
        // Send prints the new cola, stores the official tip that the checkbox turned on, unlocks
        // the sale, marks every line as printed and closes the register with RESULT_OK.
        click(register, R.id.regbtnSend);
        waitFor(register::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(register).getResultCode());
        assertEquals(List.of("Table 1\n1 x Cola", "Table 1\n1 x Cola"), printed("Bar"));
        Sale sale = server.restaurant().sale(Sale.Holder.TABLE, 1, 0, 0);
        assertTrue(sale.ApplyOfficialTip);
        assertNull(sale.LockedBy);
        assertTrue(sale.Lines.stream().allMatch(line -> line.PrintedInKitchen));
    }

    @Test
    public void anArticleOverItsLimitBlocksTheSend() {
        ShowRegisterAct register = colaAndSoup();
        // A limit of 1 against 2.0 sold puts the cola over its limit; the dialog reads "name: sold
        // / limit".
        server.restaurant().article(102).SalesCount = 1;
        server.restaurant().Sold.put(102, 2.0);

        click(register, R.id.regbtnSend);
        assertEquals("Cola: 2.0 / 1", dialogText());
        assertFalse(register.isFinishing());
        click(register, R.id.regbtnGo);
        assertEquals("Cola: 2.0 / 1", dialogText());
        assertTrue(server.restaurant().Printed.isEmpty());
    }

    @Test
    public void repeatTheKitchenList() {
        ShowRegisterAct register = colaAndSoup();
        // Nothing has been sent yet, so repeating the kitchen list prints nothing.
        option(register, R.string.MenuKitchen);
        waitFor(() -> true);
        assertTrue(printed("Bar").isEmpty());

        click(register, R.id.regbtnGo);
        waitFor(() -> printed("Bar").size() == 1);
        option(register, R.string.MenuKitchen);
        waitFor(() -> printed("Bar").size() == 2);
        // After Go, the repeat sends each printer its lines again under a REPEAT heading.
        assertEquals("Table 1\nREPEAT\n1 x Cola", printed("Bar").get(1));
        assertEquals("Table 1\nREPEAT\n1 x Soup", printed("Kitchen").get(1));
    }

    @Test
    public void goCoursesSendsAndMovesTheCourseOnOrBack() {
        ShowRegisterAct register = colaAndSoup(line(3, 202, "Salad", 6.5, 3), line(4, 101, "Espresso", 1.2, 2));
        option(register, R.string.MenuGoCourses);
        GoCoursesAct courses = started(register, GoCoursesAct.class);
        assertEquals(View.INVISIBLE, courses.findViewById(R.id.btngcDin4).getVisibility());
        click(courses, R.id.btngcDin3);
        click(courses, R.id.btngcDin1);
        waitFor(courses::isFinishing);
        Sale sale = server.restaurant().sale(Sale.Holder.TABLE, 1, 0, 0);
        assertEquals(3, sale.Course);
        assertEquals(3, AndroidOperations.CurrentTableDiner);
        // The kitchen job holds the soup and the salad, and the sale's course becomes 3.
        assertEquals("Table 1\n1 x Soup\n1 x Salad", printed("Kitchen").get(0));

        option(register, R.string.MenuGoCourses);
        GoCoursesAct back = started(register, GoCoursesAct.class);
        ((android.widget.CheckBox) back.findViewById(R.id.gcChkCancelCourse)).setChecked(true);
        click(back, R.id.btngcDin3);
        waitFor(back::isFinishing);
        assertEquals(2, sale.Course);
        assertEquals(2, AndroidOperations.CurrentTableDiner);
    }

    @Test
    public void anEmptyReplyForThePrintersClosesTheKitchenMessage() {
        ShowRegisterAct register = colaAndSoup();
        // The server answers GetPrinters with nothing, and the message screen closes itself with
        // RESULT_CANCELED.
        server.on("GetPrinters", call -> null);
        option(register, R.string.KitchenMessageMenu);
        KitchenMessageAct message = started(register, KitchenMessageAct.class);
        waitFor(message::isFinishing);
        assertEquals(Activity.RESULT_CANCELED, shadowOf(message).getResultCode());
    }

    @Test
    public void kitchenMessageToTheTickedPrintersThenTheSaleIsSent() {
        ShowRegisterAct register = colaAndSoup();
        // With the lite license, the option shows the license text and starts no screen; the flag
        // is switched back for the rest of the test.
        Parameters.LiteLicense = true;
        option(register, R.string.KitchenMessageMenu);
        assertEquals(context.getString(R.string.LicenseDescription), dialogText());
        assertNull(shadowOf(register).peekNextStartedActivity());
        Parameters.LiteLicense = false;

        option(register, R.string.KitchenMessageMenu);
        KitchenMessageAct message = started(register, KitchenMessageAct.class);
        android.widget.CheckBox kitchen = message.findViewById(R.id.chkKm1);
        waitFor(() -> kitchen.getText().toString().equals("Kitchen"));
        click(message, R.id.btkmPred);
        android.widget.ListView texts = message.findViewById(R.id.lstKmPred);
        // Picks the predefined text at position 1; it is printed to Kitchen before the soup, after
        // which the sale is sent.
        texts.performItemClick(null, 1, 1);
        kitchen.setChecked(true);
        click(message, R.id.btKmAccept);
        waitFor(message::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(message).getResultCode());
        assertEquals(List.of("Table 1\nAllergy: gluten", "Table 1\n1 x Soup"), printed("Kitchen"));
        assertEquals(List.of("Table 1\n1 x Cola"), printed("Bar"));
    }

    /** Native graphics, so that the drawing is in the image's pixels. */
    @Test
    @org.robolectric.annotation.GraphicsMode(org.robolectric.annotation.GraphicsMode.Mode.NATIVE)
    public void aFingerDrawingIsFaxedToTheTickedPrinters() throws Exception {
        ShowRegisterAct register = colaAndSoup();
        option(register, R.string.MenuFax);
        FaxPrinterAct fax = started(register, FaxPrinterAct.class);
        android.widget.CheckBox office = fax.findViewById(R.id.chkKm1);
        waitFor(() -> office.getText().toString().equals("Office"));
        View drawing = ((ViewGroup) fax.findViewById(R.id.FaxPaintLayout)).getChildAt(0);
        float w = drawing.getWidth(), h = drawing.getHeight();
        // A horizontal stroke across the drawing's middle, from a quarter to three quarters of its
        // width, as down, move and up events 10 ms apart.
        float[][] stroke = {{w / 4, h / 2}, {w / 2, h / 2}, {3 * w / 4, h / 2}};
        int[] actions = {android.view.MotionEvent.ACTION_DOWN, android.view.MotionEvent.ACTION_MOVE, android.view.MotionEvent.ACTION_UP};
        for (int i = 0; i < 3; i++)
            drawing.dispatchTouchEvent(android.view.MotionEvent.obtain(0, i * 10, actions[i], stroke[i][0], stroke[i][1], 0));
        office.setChecked(true);
        click(fax, R.id.btFaxAccept);
        waitFor(fax::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(fax).getResultCode());
        assertTrue(printed("Delivery").isEmpty());
        byte[] png = net.iharder.Base64.decode(printed("Office").get(0));
        android.graphics.Bitmap sent = android.graphics.BitmapFactory.decodeByteArray(png, 0, png.length);
        // The faxed image is 200 by 270 pixels; its corner stays white, and the scan of column 100
        // over rows 130 to 139, around the middle row 135, must find a red value under 128.
        assertEquals(200, sent.getWidth());
        assertEquals(270, sent.getHeight());
        assertEquals(android.graphics.Color.WHITE, sent.getPixel(10, 10));
        int darkest = 255;
        for (int y = 130; y < 140; y++)
            darkest = Math.min(darkest, android.graphics.Color.red(sent.getPixel(100, y)));
        assertTrue("the stroke is in the image", darkest < 128);
    }

    @Test
    public void cancelTheSaleWithAReason() {
        ShowRegisterAct register = colaAndSoup();
        option(register, R.string.ShowRegisterAskCancelMenu);
        // Cancelling asks for confirmation and then for a reason; the sale moves to Cancelled with
        // that reason, the table has no sale and the cola's sold count is back to 0.0.
        yes(R.string.ShowRegisterAskCancel);
        PredefinedTextsAct reason = started(register, PredefinedTextsAct.class);
        type(reason, R.id.txtKmMessage, "Customer left");
        click(reason, R.id.btKmAccept);
        returnTo(register, reason);
        waitFor(register::isFinishing);
        Sale sale = server.restaurant().Cancelled.get(0);
        assertEquals("Customer left", sale.CancelReason);
        assertNull(server.restaurant().sale(Sale.Holder.TABLE, 1, 0, 0));
        assertEquals(0.0, server.restaurant().Sold.get(102), 0);
    }

    @Test
    public void recoverAPreOrderIntoTheSale() {
        ShowRegisterAct register = colaAndSoup();
        option(register, R.string.ShowRegisterRecoverSale);
        RecoverSaleAct recover = started(register, RecoverSaleAct.class);
        android.widget.ListView list = recover.findViewById(R.id.lstroList);
        assertShown("2025-06-14 20:30", texts(list.getAdapter().getView(0, null, list)));
        // Accept with no pre-order chosen opens nothing, since the next screen checked is the
        // preview after a choice.
        click(recover, R.id.btroAccept); // nothing chosen yet
        list.performItemClick(null, 0, 0);
        click(recover, R.id.btroAccept);
        RecoverSalePreviewAct preview = started(recover, RecoverSalePreviewAct.class);
        assertShown("22.00", texts(preview.findViewById(R.id.roTxtPaidAmount)));
        click(preview, R.id.btroPrvAccept);
        returnTo(recover, preview);
        returnTo(register, recover);
        // The pre-order adds two pizzas at 18.00 and two colas at 4.00, so the total is 2.00 +
        // 5.00 + 18.00 + 4.00 = 29.00.
        waitFor(() -> rows(register).equals("1.00 Cola 2.00\n1.00 Soup 5.00\n2.00 Pizza 18.00\n2.00 Cola 4.00\n"));
        assertTrue(server.restaurant().PreOrders.isEmpty());
        waitFor(() -> total(register).endsWith("29.00"));
    }

    @Test
    public void subOrderTableNameAndDinersFromTheOptionsList() {
        ShowRegisterAct register = colaAndSoup();
        option(register, R.string.ShowRegisterTableName);
        AskTableNameAct name = started(register, AskTableNameAct.class);
        type(name, R.id.textTableName, "window");
        click(name, R.id.buttonAcceptTableName);
        returnTo(register, name);
        // The name is typed as "window" and stored as "Window".
        assertEquals("Window", sale().Name);

        option(register, R.string.MenuDinerNum);
        AskTableMembersAct diners = started(register, AskTableMembersAct.class);
        type(diners, R.id.textTableMembers, "5");
        click(diners, R.id.buttonAcceptTableMembers);
        returnTo(register, diners);
        // The diners reach the server later than the screen closes, so the count is waited for.
        waitFor(() -> sale().Members == 5);

        option(register, R.string.MenuSubOrder);
        // Creating a sub-order sends the unsent kitchen line under a heading with the table's
        // name, closes the register and sets the next sub-order number to 1.
        yes(R.string.ShowRegisterAskCreateSubOrder);
        waitFor(register::isFinishing);
        assertEquals(1, AndroidOperations.CreateNewSubOrderNumber);
        assertEquals(List.of("Table 1 Window\n1 x Soup"), printed("Kitchen"));
    }

    @Test
    public void theHardwareMenuDoesWhatTheOptionsListDoes() {
        ShowRegisterAct register = colaAndSoup();
        int[][] items = {{R.id.regOpt9Fax}, {R.id.regOpt10KitchenMessage}, {R.id.regOpt6DinersNums}};
        Class<?>[] screens = {FaxPrinterAct.class, KitchenMessageAct.class, AskTableMembersAct.class};
        for (int i = 0; i < items.length; i++) {
            // Each hardware menu item must start its screen; getNextStartedActivity removes that
            // launch so the next round waits for a new one.
            shadowOf(register).clickMenuItem(items[i][0]);
            waitFor(() -> shadowOf(register).peekNextStartedActivity() != null);
            assertEquals(screens[i].getName(), shadowOf(register).getNextStartedActivity().getComponent().getClassName());
        }
        // With the static order type set to 1, the sub-order item only shows NotApplicable.
        AndroidOperations.OrderType = 1;
        shadowOf(register).clickMenuItem(R.id.regOpt8SubOrder);
        assertEquals(context.getString(R.string.NotApplicable), dialogText());
    }
}
