/*
 * Drives the sale-change screen end to end under Robolectric against the test server. Each test
 * seeds sales on the server's restaurant, opens table 1 on the register and walks the destination
 * screens. It then reads the server's sales back to check which lines moved, at what price, and
 * that locks were released. Each child screen must be started, finished and handed back to its
 * parent with returnTo before the parent's next step can run. lines() prints a whole sale as one
 * string, so a single assertion checks it.
 */
package dst.net.droid;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.view.View;
import android.widget.ListView;
import android.widget.RadioGroup;

import dst.net.jsonObj.FreezeSalesOrderLine;
import dst.net.posserver.Restaurant;
import dst.net.posserver.Sale;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

/** Change sale (TableTransferAct): chosen units or the whole table to a table, a customer or a sub-order. */
public class TransferTest extends RegisterTest {

    /**
     * Runs before each test. Table sales skip the diners prompt, and the static CurrentCustomer is
     * cleared so no customer carries over from an earlier test.
     */
    @Before
    public void tableSaleWithoutDiners() {
        server.restaurant().Configuration.RequestTableMember = false;
        AndroidOperations.CurrentCustomer = null;
    }

    /** Table 1 holds 3 colas and a soup; Marta opens it, asks to change the sale and gives the reason. */
    private TableTransferAct changeSale(String reason) {
        // line() builds each line with quantity 1, so the cola line is raised to 3 afterwards;
        // every test starts from "3.0 Cola 2.0" and "1.0 Soup 5.0".
        tableSale(1, SendTest.line(1, 102, "Cola", 2.0, 1), SendTest.line(2, 201, "Soup", 5.0, 1)).Lines.get(0).Quantity = 3;
        ShowRegisterAct register = openTable("3333", 1);
        // The table's lines reach the register after it opens; the menu is used only once the last
        // line, Soup, is shown.
        waitFor(() -> rows(register).contains("Soup"));
        SendTest.option(register, R.string.MenuChangeSale);
        PredefinedTextsAct reasons = started(register, PredefinedTextsAct.class);
        type(reasons, R.id.txtKmMessage, reason);
        click(reasons, R.id.btKmAccept);
        // Handing the reason screen's result back is what makes the register start
        // TableTransferAct.
        returnTo(register, reasons);
        return started(register, TableTransferAct.class);
    }

    /** Shows the destination list and taps the row of the origin list once for each unit. */
    private static void pick(TableTransferAct transfer, int row, int units) {
        // Pressed only while enabled, so a second pick on the same screen does not press it again.
        if (transfer.findViewById(R.id.btnSelectArticle).isEnabled())
            click(transfer, R.id.btnSelectArticle);
        ListView lines = transfer.findViewById(R.id.listArticlesTable);
        // Each tap on the row's description moves one unit. For example, row 0 with units 2 takes
        // two of the three colas, leaving "1.0 Cola" on table 1.
        for (int i = 0; i < units; i++)
            lines.getAdapter().getView(row, null, lines).findViewById(R.id.reglinDescription).performClick();
    }

    /** The screen closed with OK and its parents did in turn, up to the register. */
    private static void done(Activity screen, TableTransferAct transfer) {
        waitFor(screen::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(screen).getResultCode());
        // The child's result must reach the transfer screen before it can finish, so its checks
        // come after returnTo.
        returnTo(transfer, screen);
        assertTrue(transfer.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(transfer).getResultCode());
    }

    /** Answers Yes to the shown dialog that asks this. */
    private void yes(int question) {
        String text = context.getString(question);
        // A one-slot array, because the lambda can only capture an effectively final variable.
        android.app.AlertDialog[] asked = new android.app.AlertDialog[1];
        waitFor(() -> {
            // Matches on the message text of a showing AlertDialog; when several match, the last
            // one in the list is kept.
            for (android.app.Dialog dialog : ShadowDialog.getShownDialogs())
                if (dialog.isShowing() && dialog instanceof android.app.AlertDialog
                        && text.equals(String.valueOf(shadowOf((android.app.AlertDialog) dialog).getMessage())))
                    asked[0] = (android.app.AlertDialog) dialog;
            return asked[0] != null;
        });
        asked[0].getButton(android.app.AlertDialog.BUTTON_POSITIVE).performClick();
        waitFor(() -> true);
    }

    private static String lines(Sale sale) {
        StringBuilder out = new StringBuilder();
        for (FreezeSalesOrderLine line : sale.Lines)
            out.append(line.IdLine).append(' ').append(line.Quantity).append(' ').append(line.Description).append(' ').append(line.Price).append('\n');
        return out.toString();
    }

    /** Another waiter's sale of the table's sub-order, with these lines. */
    /** Sends the whole sale to the customers' list and accepts the first one (Acme) once the list has come. */
    private static SelectCustomerAct firstCustomerAccepted(TableTransferAct transfer) {
        click(transfer, R.id.btnSendTransferCustomer);
        SelectCustomerAct customers = started(transfer, SelectCustomerAct.class);
        ListView list = customers.findViewById(R.id.lstCustomers);
        // Accept is pressed only once the list holds exactly three entries; the accepted
        // customer's sale is then found as CUSTOMER 1.
        waitFor(() -> list.getAdapter() != null && list.getAdapter().getCount() == 3);
        click(customers, R.id.btnAccept);
        return customers;
    }

    /** Ana's password on the screen that asks it, then yes to joining the destination's lines. */
    private void anasPasswordThenJoin(Activity screen) {
        // The password screen is a child of the destination screen, and its result must reach that
        // screen before the join question appears.
        RequestAccessPasswordAct password = started(screen, RequestAccessPasswordAct.class);
        type(password, R.id.pwdTxtPwd, "1357");
        click(password, R.id.pwdbtnAcceptPwd);
        returnTo(screen, password);
        yes(R.string.AskTableChangeDestLines);
    }

    /**
     * Opens the sale from a separate device set to that employee, at the table's tariff, adds the
     * lines, then frees that device. In these tests employee 0's table asks no password and
     * employee 1's does.
     */
    private Sale waiterSale(int table, int subOrder, int employee, FreezeSalesOrderLine... lines) {
        Restaurant restaurant = server.restaurant();
        Restaurant.Device other = restaurant.device("waiter-" + employee);
        other.Employee = employee;
        Sale sale = restaurant.open(other, Sale.Holder.TABLE, table, 0, subOrder, restaurant.table(table).Tariff);
        sale.Lines.addAll(java.util.List.of(lines));
        restaurant.free(other);
        return sale;
    }

    @Test
    public void chosenUnitsGoToATableWithLinesAtItsTariffWithTheReason() {
        waiterSale(21, 0, 0, SendTest.line(1, 104, "Beer", 3.0, 1));
        TableTransferAct transfer = changeSale("Moved outside");
        // Two of the three colas on row 0.
        pick(transfer, 0, 2);
        click(transfer, R.id.btnSendTransfer);
        SelectTableNumberAct tables = started(transfer, SelectTableNumberAct.class);
        // Accepting with no table typed must show the invalid-destination message before a valid
        // number is tried.
        click(tables, R.id.buttonAcceptTable);
        waitFor(() -> context.getString(R.string.AskTableChangeDestInvalid).equals(dialogMessage()));
        type(tables, R.id.textTableNumber, "21");
        click(tables, R.id.buttonAcceptTable);
        // Table 21 already holds a beer, so the join question is asked, and then the tariff
        // question.
        yes(R.string.AskTableChangeDestLines);
        yes(R.string.AskTableChangeTariff);
        done(tables, transfer);

        Sale terrace = server.restaurant().sale(Sale.Holder.TABLE, 21, 0, 0);
        assertEquals("1 1.0 Beer 3.0\n2 2.0 Cola 2.5\n", lines(terrace));
        assertEquals("Moved outside", terrace.TransferReason);
        Sale left = server.restaurant().sale(Sale.Holder.TABLE, 1, 0, 0);
        assertEquals("1 1.0 Cola 2.0\n2 1.0 Soup 5.0\n", lines(left));
        // The origin sale is left unlocked once the transfer is done.
        assertNull(left.LockedBy);
        assertNull(sale());
    }

    /** SelectCustomerAct opens the customer's sale before MakeTransfer: the lines still come from the table. */
    @Test
    public void theWholeTableGoesToACustomer() {
        TableTransferAct transfer = changeSale("Invoice");
        // Nothing is picked, so the whole sale moves.
        SelectCustomerAct customers = firstCustomerAccepted(transfer);
        done(customers, transfer);

        Sale acme = server.restaurant().sale(Sale.Holder.CUSTOMER, 1, 0, 0);
        // Line ids and prices are kept as they were on table 1, and table 1's sale is gone
        // afterwards.
        assertEquals("1 3.0 Cola 2.0\n2 1.0 Soup 5.0\n", lines(acme));
        assertNull(acme.LockedBy);
        assertNull(server.restaurant().sale(Sale.Holder.TABLE, 1, 0, 0));
    }

    @Test
    public void chosenUnitsGoToANewSubOrderOfTheTable() {
        TableTransferAct transfer = changeSale("Separate bill");
        // Row 1 is the soup; one unit.
        pick(transfer, 1, 1);
        // The sub-order button must be visible once a unit is picked.
        assertEquals(View.VISIBLE, transfer.findViewById(R.id.btnSendTransferSubOrder).getVisibility());
        click(transfer, R.id.btnSendTransferSubOrder);
        RequestSubOrderAct subOrders = started(transfer, RequestSubOrderAct.class);
        click(subOrders, R.id.subrdNew);
        waitFor(subOrders::isFinishing);
        returnTo(transfer, subOrders);
        // After the new sub-order is chosen, the transfer screen starts the table screen on its
        // own, and that screen finishes with no number typed.
        done(started(transfer, SelectTableNumberAct.class), transfer);

        // The soup goes to sub-order 1 of table 1, and sub-order 0 keeps the three colas.
        assertEquals("1 1.0 Soup 5.0\n", lines(server.restaurant().sale(Sale.Holder.TABLE, 1, 0, 1)));
        assertEquals("1 3.0 Cola 2.0\n", lines(server.restaurant().sale(Sale.Holder.TABLE, 1, 0, 0)));
    }

    /** Table 3 is Ana's, with two sub-orders: her password, then which sub-order. */
    @Test
    public void anotherWaitersTableAsksHerPasswordThenTheSubOrder() {
        // Both sub-orders belong to employee 1, so the register must give that waiter's password.
        waiterSale(3, 0, 1, SendTest.line(1, 104, "Beer", 2.5, 1));
        waiterSale(3, 1, 1, SendTest.line(1, 201, "Soup", 5.0, 1));
        TableTransferAct transfer = changeSale("Joined");
        click(transfer, R.id.btnSendTransfer);
        SelectTableNumberAct tables = started(transfer, SelectTableNumberAct.class);
        type(tables, R.id.textTableNumber, "3");
        click(tables, R.id.buttonAcceptTable);
        anasPasswordThenJoin(tables);
        RequestSubOrderAct subOrders = started(tables, RequestSubOrderAct.class);
        RadioGroup choices = subOrders.findViewById(R.id.SubOrdRadGrp);
        // One choice for each existing sub-order; child 1 selects sub-order 1.
        assertEquals(2, choices.getChildCount());
        choices.getChildAt(1).performClick();
        click(subOrders, R.id.subrdOK);
        waitFor(subOrders::isFinishing);
        returnTo(tables, subOrders);
        done(tables, transfer);

        // The moved lines are renumbered 2 and 3 after the line already there, and keep their
        // prices; sub-order 0 is untouched.
        assertEquals("1 1.0 Soup 5.0\n2 3.0 Cola 2.0\n3 1.0 Soup 5.0\n", lines(server.restaurant().sale(Sale.Holder.TABLE, 3, 0, 1)));
        assertEquals("1 1.0 Beer 2.5\n", lines(server.restaurant().sale(Sale.Holder.TABLE, 3, 0, 0)));
        assertNull(server.restaurant().sale(Sale.Holder.TABLE, 1, 0, 0));
    }

    /** Acme's sale is Ana's and has lines: her password comes first, then whether to join them. */
    @Test
    public void anotherWaitersCustomerWithLinesAsksHerPasswordFirst() {
        Restaurant restaurant = server.restaurant();
        Restaurant.Device ana = restaurant.device("waiter-1");
        ana.Employee = 1;
        // Opened at tariff 0 with one beer, so the join question follows the password.
        restaurant.open(ana, Sale.Holder.CUSTOMER, 1, 0, 0, 0).Lines.add(SendTest.line(1, 104, "Beer", 2.5, 1));
        restaurant.free(ana);
        TableTransferAct transfer = changeSale("Invoice");
        SelectCustomerAct customers = firstCustomerAccepted(transfer);
        anasPasswordThenJoin(customers);
        done(customers, transfer);

        assertEquals("1 1.0 Beer 2.5\n2 3.0 Cola 2.0\n3 1.0 Soup 5.0\n", lines(restaurant.sale(Sale.Holder.CUSTOMER, 1, 0, 0)));
    }

    /** Offline, the sale is sent first, and only then is the typed table asked for: no refusal of a destination not yet read. */
    @Test
    public void offlineTheTableIsTakenOnceTheSaleIsSent() {
        // commit writes synchronously, so the flag is set before the register opens.
        androidx.preference.PreferenceManager.getDefaultSharedPreferences(context).edit().putBoolean("offlinemode", true).commit();
        TableTransferAct transfer = changeSale("Moved");
        click(transfer, R.id.btnSendTransfer);
        SelectTableNumberAct tables = started(transfer, SelectTableNumberAct.class);
        type(tables, R.id.textTableNumber, "4");
        click(tables, R.id.buttonAcceptTable);
        // Table 4 has no sale yet, and offline it must not be refused as invalid.
        assertNotEquals(context.getString(R.string.AskTableChangeDestInvalid), dialogMessage());
        done(tables, transfer);

        assertEquals("1 3.0 Cola 2.0\n2 1.0 Soup 5.0\n", lines(server.restaurant().sale(Sale.Holder.TABLE, 4, 0, 0)));
    }

    /** A server that lists no sub-order: the picker offers the first one, and Ok takes it. */
    @Test
    public void anEmptySubOrderListOffersTheFirstSubOrder() {
        // The server answers the sub-order query with an empty list.
        server.on("SelectSubOrderSale", call -> new java.util.ArrayList<>());
        TableTransferAct transfer = changeSale("Separate bill");
        click(transfer, R.id.btnSendTransferSubOrder);
        RequestSubOrderAct subOrders = started(transfer, RequestSubOrderAct.class);
        click(subOrders, R.id.subrdOK);
        waitFor(subOrders::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(subOrders).getResultCode());
        // The default of -1 would show a missing extra; OK must return sub-order 0.
        assertEquals(0, shadowOf(subOrders).getResultIntent().getIntExtra("resultSubOrder", -1));
    }
}
