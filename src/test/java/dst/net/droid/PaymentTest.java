/*
 * Covers paying a register sale: packing slips, payment methods and currencies with their limits,
 * tips and change, customer discounts, room charges, prepaid amounts, and the card paths behind
 * Parameters.PaytefDevice and Parameters.DojoDevice. Helpers open a table with beers at 2.50, open
 * the payment screen, pick a currency from a popup and pay by typing an amount and tapping a
 * method, waiting for the new pay row. Static switches on Parameters are set inside a test and put
 * back in finally, as statics outlive each test in the same JVM. Prints are read from the lists
 * that the server's TicketPrinters and the device printers collect, and assertFree checks that a
 * paid table left no sale.
 */
package dst.net.droid;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TableLayout;
import android.widget.TextView;

import dst.net.jsonObj.EmployeePermission;
import dst.net.posserver.Restaurant;
import dst.net.posserver.Sale;

import java.util.List;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

/** Issue 8: paying the register's sale, its tickets and packing slips. */
public class PaymentTest extends RegisterTest {

    /** As on a fresh device: the start-up loads the employees, with their permissions, from this test's server. */
    @org.junit.Before
    public void forgetEmployees() {
        // Both are statics that would otherwise still hold what an earlier test loaded.
        Employee.EmployeeImageMap = null;
        AndroidOperations.CurrentCustomer = null;
    }

    /** Opens the payment screen for the register's sale. */
    protected ShowPaymentAct payment(ShowRegisterAct register) {
        click(register, R.id.regbtnPay);
        SelectPaymentAct select = started(register, SelectPaymentAct.class);
        click(select, R.id.spaybtnAccept);
        ShowPaymentAct payment = started(select, ShowPaymentAct.class);
        waitFor(() -> !label(payment, R.id.paytxtTotal).isEmpty()); // the form is filled once ClearPays answers
        return payment;
    }

    /** Opens the table and adds this many beers (2.50 each) from the Drinks folder. */
    protected ShowRegisterAct registerWithBeers(int table, int beers) {
        server.restaurant().Configuration.RequestTableMember = false;
        return withBeers(openTable("3333", table), beers);
    }

    private ShowRegisterAct withBeers(ShowRegisterAct register, int beers) {
        // Tile 0 opens the drinks folder and tile 3 is the beer.
        tile(register, R.id.gridviewArticles, 0);
        for (int i = 0; i < beers; i++)
            tile(register, R.id.gridviewArticles, 3);
        later();
        // Repeated taps merge into a single line, so the wait is for one line with the full
        // quantity; 4 beers give one line of 4 at 10.00.
        waitFor(() -> sale().Lines.size() == 1 && sale().Lines.get(0).Quantity == beers);
        return register;
    }

    protected List<String> printed(int printer) {
        // Prints are kept per printer Number, in the order they were printed.
        for (Restaurant.Printer ticketPrinter : server.restaurant().TicketPrinters)
            if (ticketPrinter.Number == printer)
                return ticketPrinter.Printed;
        // An unknown printer number fails the test rather than reading as nothing printed.
        throw new AssertionError("no printer " + printer);
    }

    /** Taps Pay on the register again once it takes taps again (two seconds on), for the payment screen anew. */
    protected SelectPaymentAct payAgain(ShowRegisterAct register) {
        shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(2));
        click(register, R.id.regbtnPay);
        return started(register, SelectPaymentAct.class);
    }

    protected static void pick(Activity screen, int button, int position) {
        click(screen, button);
        // The popup's content holds the choices in its first child; in these tests position 0 is
        // the euro and position 1 the currency shown as "$".
        ViewGroup track = (ViewGroup) ((ViewGroup) shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView()).getChildAt(0);
        track.getChildAt(position).performClick();
    }

    /** Types the amount and taps the method in the list. */
    protected static void tapMethod(ShowPaymentAct screen, String amount, String method) {
        type(screen, R.id.payaskTxtPay, amount);
        ListView methods = screen.findViewById(R.id.payMethodlistView);
        // The method is found by the adapter item's text; a name not in the list taps nothing.
        waitFor(() -> methods.getAdapter() != null);
        for (int i = 0; i < methods.getAdapter().getCount(); i++)
            if (methods.getAdapter().getItem(i).equals(method))
                methods.performItemClick(null, i, i);
        later();
    }

    /** Pays the amount with the method; waits for the server's answer, the pay's row (the list takes no tap before it). */
    protected static void pay(ShowPaymentAct screen, String amount, String method) {
        TableLayout pays = screen.findViewById(R.id.payTablePays);
        // The row count is read before the tap so the wait ends on the new row; a pay that is
        // refused never adds one, which is why such a case calls tapMethod instead.
        int rows = pays.getChildCount();
        tapMethod(screen, amount, method);
        waitFor(() -> pays.getChildCount() > rows);
    }

    protected static String label(Activity screen, int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    protected static void assertFree(Restaurant restaurant, int table) {
        // Both reads are made while holding the restaurant's monitor.
        synchronized (restaurant) {
            assertTrue(restaurant.sales(Sale.Holder.TABLE, table).isEmpty());
            assertNull(restaurant.device(DEVICE).Sale);
        }
    }

    @Test
    public void payWithMethodsCurrenciesTipAndTicket() {
        // Employee 3 has permission 43 withheld unless the password "43" is typed, so Accept on
        // the payment choice first opens RequestAccessPasswordAct.
        EmployeePermission payPermission = new EmployeePermission();
        payPermission.Permission = 43;
        payPermission.NeedPassword = true;
        payPermission.Password = "43";
        payPermission.Type = 1;
        server.restaurant().employee(3).EmployeeNotPermissions = new EmployeePermission[]{payPermission};
        // A cash limit of 8 stands against the 10.00 sale below.
        server.restaurant().Configuration.MaxAmountCashMethod = 8;
        // Four beers: 4 × 2.50 = 10.00.
        ShowRegisterAct register = registerWithBeers(1, 4);

        click(register, R.id.regbtnPay);
        SelectPaymentAct select = started(register, SelectPaymentAct.class);
        // The packing slip prints on printer 1, the choice screen closes with RESULT_OK, and the
        // sale is marked SlipPrinted.
        click(select, R.id.spaybtnPackingSlip);
        waitFor(select::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(select).getResultCode());
        assertTrue(printed(1).get(0).contains("PACKING SLIP\n4.00 Beer 10.00\nTOTAL 10.00"));
        assertTrue(sale().SlipPrinted);
        SelectPaymentAct select2 = payAgain(register);
        // The second packing-slip button prints on printer 2.
        click(select2, R.id.spaybtnPackingSlip2);
        waitFor(() -> printed(2).size() == 1);

        select = payAgain(register);
        click(select, R.id.spaybtnAccept);
        RequestAccessPasswordAct password = started(select, RequestAccessPasswordAct.class);
        type(password, R.id.pwdTxtPwd, "43");
        click(password, R.id.pwdbtnAcceptPwd);
        returnTo(select, password);
        ShowPaymentAct payment = started(select, ShowPaymentAct.class);
        ListView methods = payment.findViewById(R.id.payMethodlistView);
        // Five methods are listed once the adapter is filled, VOUCHER being the third.
        waitFor(() -> methods.getAdapter() != null && methods.getAdapter().getCount() == 5);
        assertEquals("VOUCHER", methods.getAdapter().getItem(2));
        TableLayout pays = payment.findViewById(R.id.payTablePays);

        // A voucher of 12 against a 10.00 sale adds no pay row.
        tapMethod(payment, "12", "VOUCHER");
        assertEquals(0, pays.getChildCount());
        // Cash of 9 is taken as a row, but Accept refuses it as over the limit of 8.
        pay(payment, "9", "EFECT");
        assertEquals(1, pays.getChildCount());
        click(payment, R.id.payBtnAccept);
        assertEquals(context.getString(R.string.MaxCashAmountReached), dialogText());
        // Remove clears the pay, and CHANGE1 shows 10.00 again.
        click(payment, R.id.payBtnRemove);
        later();
        assertEquals(0, pays.getChildCount());
        assertEquals("10.00", label(payment, R.id.paytxtCHANGE1));

        // Setting the total's picker to the second currency shows 10.00 / 1.1 = 9.09 in dollars.
        pick(payment, R.id.regtxtCur1, 1);
        assertEquals("$ 9.09", label(payment, R.id.paytxtTotal));
        // With the pay picker on dollars, 5 in cash counts as 5 × 1.1 = 5.50 paid.
        pick(payment, R.id.regtxtCur2, 1);
        pay(payment, "5", "EFECT");
        assertEquals("5.50", label(payment, R.id.paytxtPAYS1));
        // Back in euros, 6 by card brings the paid sum to 5.50 + 6.00 = 11.50.
        pick(payment, R.id.regtxtCur2, 0);
        pay(payment, "6", "CARD");
        assertEquals("11.50", label(payment, R.id.paytxtPAYS1));
        // The 1.50 paid over the 10.00 total is shown as tip.
        assertEquals("1.50", label(payment, R.id.paytxtTotalTip));
        // With the change picker on dollars, the same 1.50 shows as -1.50 / 1.1 ≈ -1.36.
        pick(payment, R.id.regtxtCur3, 1);
        assertEquals("$ -1.36", label(payment, R.id.paytxtCHANGE1));
        // Typing a tip of 1 replaces the 1.50, which leaves 0.50 of change on the ticket.
        click(payment, R.id.regtxtTip);
        AskPriceAct tip = started(payment, AskPriceAct.class);
        type(tip, R.id.askPriceTxtAmount, "1");
        click(tip, R.id.askPriceBtnAccept);
        returnTo(payment, tip);
        assertEquals("1.00", label(payment, R.id.paytxtTotalTip));

        // Once the ticket prints, each returnTo passes the finished screen's result down to the
        // one below, back to the register, which then finishes.
        click(payment, R.id.payBtnAccept);
        ShowSelectTicketAct ticket = started(payment, ShowSelectTicketAct.class);
        click(ticket, R.id.sptbtnTicket);
        waitFor(ticket::isFinishing);
        returnTo(payment, ticket);
        returnTo(select, payment);
        returnTo(register, select);
        assertTrue(register.isFinishing());
        assertFree(server.restaurant(), 1);
        // The second print on printer 1, after the packing slip, lists each pay in its own
        // currency, 5.00 USD and 6.00 EUR.
        String text = printed(1).get(1);
        assertTrue(text, text.contains("TOTAL 10.00\nEFECT 5.00 USD\nCARD 6.00 EUR\nTIP 1.00\nCHANGE 0.50"));
    }

    /** 4.60 USD at rate 1.1 is 5.06 of a 5.00 sale: over a cash limit of 5, and enough by card. */
    @Test
    public void acceptCountsPaysInAnotherCurrencyAtTheirRate() {
        // Two beers make a 5.00 sale against a cash limit of 5.
        server.restaurant().Configuration.MaxAmountCashMethod = 5;
        ShowPaymentAct payment = payment(registerWithBeers(1, 2));
        pick(payment, R.id.regtxtCur2, 1);
        pay(payment, "4.6", "EFECT");
        click(payment, R.id.payBtnAccept);
        assertEquals(context.getString(R.string.MaxCashAmountReached), dialogText());
        // After Remove the pay picker is back on the euro, so it is set to dollars again before
        // the card pay.
        click(payment, R.id.payBtnRemove);
        later();
        pick(payment, R.id.regtxtCur2, 1);
        pay(payment, "4.6", "CARD");
        assertEquals("5.06", label(payment, R.id.paytxtPAYS1));
        click(payment, R.id.payBtnAccept);
        // Accept going on to the ticket screen shows 5.06 covers the 5.00 sale.
        started(payment, ShowSelectTicketAct.class);
    }

    /** New pays take the currency that the pay picker shows: not the change picker's, and the first again after Remove. */
    @Test
    public void paysTakeTheCurrencyThatThePayPickerShows() {
        ShowPaymentAct payment = payment(registerWithBeers(1, 2));
        // The change picker is set to dollars, yet 2 by card is still taken as 2.00 euros.
        pick(payment, R.id.regtxtCur3, 1);
        pay(payment, "2", "CARD");
        assertEquals("2.00", label(payment, R.id.paytxtPAYS1));
        // The pay picker is set to dollars, but Remove puts it back on the first currency, so the
        // next 2 is again 2.00 rather than 2.20.
        pick(payment, R.id.regtxtCur2, 1);
        click(payment, R.id.payBtnRemove);
        later();
        pay(payment, "2", "CARD");
        assertEquals("2.00", label(payment, R.id.paytxtPAYS1));
    }

    @Test
    public void aRoomChargeBeforeAnotherMethodStillAsksTheRoom() {
        ShowPaymentAct payment = payment(registerWithBeers(2, 2));
        // ROOM takes 3 first and the rest goes to cash; Accept still asks for the room.
        pay(payment, "3", "ROOM");
        pay(payment, "", "EFECT");
        click(payment, R.id.payBtnAccept);
        started(payment, ShowSelectRoomAct.class);
    }

    /** Signs Ana in to the choice of a table's or a customer's sale; no diners are asked. */
    private SelectTableCustomerAct tablesOrCustomers() {
        // "tablecustomersel" puts the choice between a table and a customer after sign-in.
        server.restaurant().Configuration.RequestTableMember = false;
        androidx.preference.PreferenceManager.getDefaultSharedPreferences(context).edit().putBoolean("tablecustomersel", true).commit();
        return signIn("3333", SelectTableCustomerAct.class);
    }

    /** From the choice screen, picks Berta Gomez (5 % discount) and accepts her for a sale. */
    private static SelectCustomerAct bertaChosen(SelectTableCustomerAct choice) {
        click(choice, R.id.btnCustomers);
        SelectCustomerAct customers = started(choice, SelectCustomerAct.class);
        ListView list = customers.findViewById(R.id.lstCustomers);
        // Three children mean the customer list has loaded; the second is the customer with the 5
        // % discount.
        waitFor(() -> list.getChildCount() == 3);
        list.getChildAt(1).performClick();
        click(customers, R.id.btnAccept);
        return customers;
    }

    @Test
    public void aCustomersDiscountIsTakenOffTheTotalToPay() {
        ShowRegisterAct register = started(bertaChosen(tablesOrCustomers()), ShowRegisterAct.class);
        // Tile 0 opens the drinks folder; two colas at 2.00 and two beers at 2.50 make 9.00 before
        // the discount.
        tile(register, R.id.gridviewArticles, 0);
        for (int article : new int[]{2, 2, 3, 3})
            tile(register, R.id.gridviewArticles, article);
        later();
        waitFor(() -> total(register).endsWith("9.00"));
        // 5 % off 9.00 is 9.00 × 0.95 = 8.55.
        assertEquals("€ 8.55", label(payment(register), R.id.paytxtTotal));
    }

    /** A customer's register left with Back: a table's sale after it gets no discount. */
    @Test
    public void aTableSaleAfterACustomersLeftSaleAsksTheFullTotal() {
        SelectTableCustomerAct choice = tablesOrCustomers();
        SelectCustomerAct customers = bertaChosen(choice);
        ShowRegisterAct left = started(customers, ShowRegisterAct.class);
        // Back leaves the customer's register without a sale and hands its result to the customer
        // list.
        left.onBackPressed();
        returnTo(customers, left);
        // Table 4 with two beers asks the full 5.00, so no discount carries over from the
        // customer's register.
        click(choice, R.id.btnTables);
        SelectTableNumberAct tables = started(choice, SelectTableNumberAct.class);
        type(tables, R.id.textTableNumber, "4");
        click(tables, R.id.buttonAcceptTable);
        ShowRegisterAct register = withBeers(started(tables, ShowRegisterAct.class), 2);
        assertEquals("€ 5.00", label(payment(register), R.id.paytxtTotal));
    }

    /** With the pin-pad's service down, each ticket button warns and can be tapped again; once it is up, Ticket 2 pays. */
    @Test
    public void ticketButtonsStayUsableAfterTheGatewayWarning() throws Exception {
        // pinPad stays null until it is started, so finally stops it only when it exists.
        dst.net.posserver.PinPad pinPad = null;
        String warning = "Pasarela de pago no disponible! Por favor, reinicie el terminal o abra el servicio manualmente.";
        ShowRegisterAct register = registerWithBeers(4, 2);
        // These are set after the register opens, so they take effect on the ticket buttons.
        Parameters.PaymentGatewayLicense = true;
        Parameters.PaytefDevice = true;
        try {
            ShowSelectTicketAct ticket = ticketWithCardPart(register);
            assertEquals(warning, dialogText());
            // Ticket 2 and No ticket each show the same warning and leave the screen open for
            // another tap.
            click(ticket, R.id.sptbtnTicket2);
            assertEquals(warning, dialogText());
            click(ticket, R.id.sptbnNoTicket);
            assertEquals(warning, dialogText());
            // With the pin-pad service started, Ticket 2 goes through: one sale of 400 cents, the
            // 5.00 sale less the 1.00 in cash.
            pinPad = new dst.net.posserver.PinPad().start();
            click(ticket, R.id.sptbtnTicket2);
            waitFor(ticket::isFinishing);
            assertEquals(Activity.RESULT_OK, shadowOf(ticket).getResultCode());
            assertEquals(List.of("sale 400"), pinPad.Transactions);
        } finally {
            if (pinPad != null) pinPad.stop();
            Parameters.PaymentGatewayLicense = false;
            Parameters.PaytefDevice = false;
        }
    }

    /** On a PAX terminal whose pin-pad service does not answer, the ticket buttons warn and register nothing without the card. */
    @Test
    public void aPinPadServiceDownOnAPaxTerminalPaysNothing() {
        String warning = "Servicio PAYTEF no disponible! Por favor, reinicie el terminal o abra el servicio manualmente.";
        ShowRegisterAct register = registerWithBeers(4, 2);
        // DeviceBrand is saved here and put back in finally.
        String brand = Parameters.DeviceBrand;
        Parameters.DeviceBrand = "PAX";
        Parameters.PaymentGatewayLicense = true;
        Parameters.PaytefDevice = true;
        try {
            ShowSelectTicketAct ticket = ticketWithCardPart(register);
            assertEquals(warning, dialogText());
            click(ticket, R.id.sptbnNoTicket);
            assertEquals(warning, dialogText());
            // Even after pending work runs, the screen stays open and no sale is closed.
            later();
            assertTrue(!ticket.isFinishing() && server.restaurant().Closed.isEmpty());
        } finally {
            Parameters.DeviceBrand = brand;
            Parameters.PaymentGatewayLicense = false;
            Parameters.PaytefDevice = false;
        }
    }

    @Test
    public void directPaymentWithoutPaymentMethodsAndNoTicket() {
        // With "usepaymethods" off, Pay goes straight to the ticket choice and skips the method
        // screens.
        androidx.preference.PreferenceManager.getDefaultSharedPreferences(context).edit().putBoolean("usepaymethods", false).commit();
        ShowRegisterAct register = registerWithBeers(3, 3);
        Sale sale = sale();

        click(register, R.id.regbtnPay);
        ShowSelectTicketAct ticket = started(register, ShowSelectTicketAct.class);
        // The packing-slip button is offered on the ticket screen in this mode.
        assertTrue(ticket.findViewById(R.id.sptbtnPackingSlip).isShown());
        click(ticket, R.id.sptbnNoTicket);
        returnTo(register, ticket);
        assertTrue(register.isFinishing());
        assertFree(server.restaurant(), 3);
        // The closed sale is the same object the table held.
        assertEquals(sale, server.restaurant().Closed.get(0));
        // No ticket means neither printer printed, not even a slip.
        assertTrue(printed(1).isEmpty() && printed(2).isEmpty());
    }

    /** Ticket 2 prints on ticket printer 1 on a Sunmi device, which the stand-in printer makes this one. */
    @Test
    public void chargeToARoomWithTicket2() {
        ShowRegisterAct register = registerWithBeers(2, 2);
        click(register, R.id.regbtnPay);
        SelectPaymentAct select = started(register, SelectPaymentAct.class);
        click(select, R.id.spaybtnAccept);
        ShowPaymentAct payment = started(select, ShowPaymentAct.class);
        // An empty amount puts the whole 5.00 on ROOM, as the printed "ROOM 5.00 EUR" shows.
        pay(payment, "", "ROOM");
        click(payment, R.id.payBtnAccept);
        ShowSelectRoomAct rooms = started(payment, ShowSelectRoomAct.class);
        // The second room tile needs the dialog's positive answer; 102 below is the room it
        // charges.
        tile(rooms, R.id.gridViewRooms, 1);
        later();
        waitFor(() -> org.robolectric.shadows.ShadowAlertDialog.getLatestAlertDialog() != null);
        org.robolectric.shadows.ShadowAlertDialog.getLatestAlertDialog().getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
        ShowSelectTicketAct ticket = started(rooms, ShowSelectTicketAct.class);
        click(ticket, R.id.sptbtnTicket2);
        returnTo(rooms, ticket);
        returnTo(payment, rooms);
        returnTo(select, payment);
        returnTo(register, select);
        assertTrue(register.isFinishing());
        assertFree(server.restaurant(), 2);
        assertEquals(102, server.restaurant().Closed.get(0).ChargedToRoom);
        assertTrue(printed(1).get(0).contains("ROOM 5.00 EUR"));
    }

    /** Table 2 with two colas (4.00), and its prepaid amounts from the register's options list. */
    protected ShowPrepaidAct openPrepaid() {
        // One line of two colas at 2.00 makes a 4.00 sale on table 2.
        tableSale(2, new com.google.gson.Gson().fromJson("{IdLine: 1, Article: 102, Description: 'Cola', Quantity: 2, Price: 2.0, CourseNumber: 1, Options: [], Modifiers: []}",
                dst.net.jsonObj.FreezeSalesOrderLine.class));
        ShowRegisterAct register = openTable("3333", 2);
        later();
        click(register, R.id.regtxtOptions);
        // The Prepaid entry is found by its text among the options popup's entries.
        ViewGroup track = (ViewGroup) ((ViewGroup) shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView()).getChildAt(0);
        for (int i = 0; i < track.getChildCount(); i++)
            if (((TextView) track.getChildAt(i)).getText().toString().equals(context.getString(R.string.Prepaid)))
                track.getChildAt(i).performClick();
        return started(register, ShowPrepaidAct.class);
    }

    /** Adds the amount with the method through AskPricePayMethodAct. */
    protected void addPrepaid(ShowPrepaidAct prepaid, String amount, String method) {
        click(prepaid, R.id.btnAdd);
        AskPricePayMethodAct ask = started(prepaid, AskPricePayMethodAct.class);
        // The amount is typed first, then the method is picked by its text, then Accept.
        type(ask, R.id.askPriceTxtAmount, amount);
        ListView methods = ask.findViewById(R.id.payMethodlistView);
        waitFor(() -> methods.getAdapter() != null);
        for (int i = 0; i < methods.getAdapter().getCount(); i++)
            if (methods.getAdapter().getItem(i).equals(method))
                methods.performItemClick(null, i, i);
        click(ask, R.id.askPriceBtnAccept);
        returnTo(prepaid, ask);
    }

    /** Selects the first prepaid amount once the list shows it, and deletes it. */
    protected static void deleteFirstPrepaid(ShowPrepaidAct prepaid) {
        later();
        ListView list = prepaid.findViewById(R.id.lstPrepaidList);
        // The list fills after the server answers, so the wait comes before performItemClick picks
        // position 0 for Delete.
        waitFor(() -> list.getAdapter() != null && list.getAdapter().getCount() > 0);
        list.performItemClick(null, 0, 0);
        click(prepaid, R.id.btnDelete);
    }

    @Test
    public void prepaidAmountsAddedAndDeleted() {
        ShowPrepaidAct prepaid = openPrepaid();
        // Each added amount prints a receipt on printer 1; 3 by card and 1 in cash cover the 4.00
        // sale.
        addPrepaid(prepaid, "3", "CARD");
        waitFor(() -> printed(1).size() == 1);
        addPrepaid(prepaid, "1", "EFECT");
        waitFor(() -> printed(1).size() == 2);
        later();
        assertTrue(label(prepaid, R.id.roTxtPaidAmount).contains("4.00"));
        assertTrue(label(prepaid, R.id.roTxtPendingAmount).contains("0.00"));
        // Deleting the first amount, the 3.00 by card, prints a refund receipt for prepaid 1 of
        // table 2.
        deleteFirstPrepaid(prepaid);
        waitFor(() -> printed(1).size() == 3);
        later();
        assertTrue(printed(1).get(2), printed(1).get(2).startsWith("PREPAID REFUND 1\nTABLE 2/0\nCARD 3.00"));
        // One prepaid amount is left: 1.00 paid and 4.00 - 1.00 = 3.00 pending.
        assertEquals(1, sale().Prepaids.size());
        assertTrue(label(prepaid, R.id.roTxtPaidAmount).contains("1.00"));
        assertTrue(label(prepaid, R.id.roTxtPendingAmount).contains("3.00"));
        assertTrue(label(prepaid, R.id.roTxtTotalAmount).contains("4.00"));
    }

    @Test
    public void internalPrinterPrintsSlipsOnSunmiAndTicketsOnDojoWithQrCode() {
        androidx.preference.PreferenceManager.getDefaultSharedPreferences(context).edit().putBoolean("internalprinter", true).commit();
        // Both device printer logs are static, so they are cleared before this test prints.
        com.sunmi.impl.V1Printer.PRINTED.clear();
        com.calmefen.sdk.printer.CsPrinter.printed.clear();
        ShowRegisterAct register = registerWithBeers(3, 2);
        click(register, R.id.regbtnPay);
        SelectPaymentAct select = started(register, SelectPaymentAct.class);
        // With "internalprinter" on, the packing slip goes to V1Printer and not to ticket printer
        // 1.
        click(select, R.id.spaybtnPackingSlip);
        waitFor(() -> com.sunmi.impl.V1Printer.PRINTED.size() == 1);
        assertTrue(com.sunmi.impl.V1Printer.PRINTED.get(0), com.sunmi.impl.V1Printer.PRINTED.get(0).startsWith("PACKING SLIP\n2.00 Beer 5.00\nTOTAL 5.00\n"));
        assertTrue(printed(1).isEmpty());

        // With DojoDevice on, the ticket goes to CsPrinter; the flag is put back in finally.
        Parameters.DojoDevice = true;
        try {
            select = payAgain(register);
            click(select, R.id.spaybtnAccept);
            ShowPaymentAct payment = started(select, ShowPaymentAct.class);
            pay(payment, "", "EFECT");
            click(payment, R.id.payBtnAccept);
            ShowSelectTicketAct ticket = started(payment, ShowSelectTicketAct.class);
            click(ticket, R.id.sptbtnTicket);
            waitFor(ticket::isFinishing);
        } finally {
            Parameters.DojoDevice = false;
        }
        List<com.calmefen.sdk.printer.CsPrinter.Printed> lines = com.calmefen.sdk.printer.CsPrinter.printed;
        // The first printed line is the ticket heading with align 2, the third is the total, and
        // an image sits three lines from the end.
        assertEquals(2, lines.get(0).align);
        assertTrue(lines.get(0).text.startsWith("    TICKET "));
        assertEquals("TOTAL 5.00", lines.get(2).text);
        assertTrue(lines.get(lines.size() - 3).bitmap != null);
        assertTrue(printed(1).isEmpty());
    }

    /** Pays 1.00 in cash and the rest with the gateway's method (PINPAD), and asks for the ticket. */
    protected ShowSelectTicketAct ticketWithCardPart(ShowRegisterAct register) {
        ShowPaymentAct payment = payment(register);
        pay(payment, "1", "EFECT");
        // An empty amount on PINPAD puts the remaining 4.00 on the card.
        pay(payment, "", "PINPAD");
        click(payment, R.id.payBtnAccept);
        ShowSelectTicketAct ticket = started(payment, ShowSelectTicketAct.class);
        click(ticket, R.id.sptbtnTicket);
        return ticket;
    }

    /** Answers the Dojo app's intent that the screen started, as that app does when the card is approved. */
    protected static void dojoApproves(Activity screen, String action, int request, int cents) {
        // The screen must have started an activity for result with this action, request code and
        // amount in cents, so 4.00 arrives as 400.
        org.robolectric.shadows.ShadowActivity.IntentForResult asked = shadowOf(screen).getNextStartedActivityForResult();
        assertEquals(action, asked.intent.getAction());
        assertEquals(request, asked.requestCode);
        assertEquals(cents, asked.intent.getIntExtra("com.dojo.extra.BASE_AMOUNT", 0));
        // The answer carries a successful result with a transaction ID, card application, label
        // and authorisation code, which the receipts then print.
        Intent answer = new Intent().putExtra("com.dojo.extra.TRANSACTION_RESULT", "SUCCESSFUL")
                .putExtra("com.dojo.extra.TRANSACTION_ID", "DJ7731904").putExtra("com.dojo.extra.BASE_AMOUNT", cents)
                .putExtra("com.dojo.extra.CARD_APPLICATION_ID", "A0000000031010").putExtra("com.dojo.extra.CARD_APPLICATION_LABEL", "VISA")
                .putExtra("com.dojo.extra.AUTH_CODE", "482911");
        // receiveResult delivers the answer to the screen's onActivityResult with RESULT_OK.
        shadowOf(screen).receiveResult(asked.intent, Activity.RESULT_OK, answer);
        waitFor(() -> true);
    }

    /**
     * The gateway licence, which the stand-in server never grants, is set here, and with it the pin-pad found at start-up.
     * The internal printer is the pin-pad's: the ticket goes to it as HTML, its QR line as an image, then the merchant's copy.
     */
    @Test
    public void cardPartOfAPaymentOnThePinPadAndTicketOnItsPrinter() throws Exception {
        dst.net.posserver.PinPad pinPad = new dst.net.posserver.PinPad().start();
        try {
            androidx.preference.PreferenceManager.getDefaultSharedPreferences(context).edit().putBoolean("internalprinter", true).commit();
            ShowRegisterAct register = registerWithBeers(4, 2);
            Parameters.PaymentGatewayLicense = true;
            Parameters.PaytefDevice = true;
            ShowSelectTicketAct ticket = ticketWithCardPart(register);
            // The client's ticket prints first; the CutPaper dialog's positive answer lets the
            // merchant's copy print and the screen finish.
            waitFor(() -> pinPad.Printed.size() == 1);
            waitFor(() -> org.robolectric.shadows.ShadowAlertDialog.getLatestAlertDialog() != null
                    && context.getString(R.string.CutPaper).equals(String.valueOf(shadowOf(org.robolectric.shadows.ShadowAlertDialog.getLatestAlertDialog()).getMessage())));
            org.robolectric.shadows.ShadowAlertDialog.getLatestAlertDialog().getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
            waitFor(ticket::isFinishing);
            assertEquals(Activity.RESULT_OK, shadowOf(ticket).getResultCode());
            // 400 cents is the 5.00 sale less the 1.00 in cash.
            assertEquals(List.of("sale 400"), pinPad.Transactions);
            String html = pinPad.Printed.get(0);
            assertTrue(html, html.startsWith("<div font-size=\"20\"><div font-size=\"40\">TICKET ")
                    && html.contains("EFECT 1.00 EUR\nPINPAD 4.00 EUR\nCHANGE 0.00\nCLIENT SALE 4.00 APPROVED\n<img src=\"data:image/png;base64,")
                    && html.contains("width=\"150\" height=\"150\"/>\n"));
            assertEquals("<div font-size=\"20\">MERCHANT SALE 4.00 APPROVED\n\n</div>", pinPad.Printed.get(1));
            // Nothing goes to ticket printer 1 when the pin-pad's printer is used.
            assertTrue(printed(1).isEmpty());
            assertFree(server.restaurant(), 4);
        } finally {
            pinPad.stop();
            Parameters.PaymentGatewayLicense = false;
            Parameters.PaytefDevice = false;
        }
    }

    @Test
    public void prepaidAmountAndItsRefundOnThePinPad() throws Exception {
        dst.net.posserver.PinPad pinPad = new dst.net.posserver.PinPad().start();
        try {
            ShowPrepaidAct prepaid = openPrepaid();
            Parameters.PaymentGatewayLicense = true;
            Parameters.PaytefDevice = true;
            // The 3.00 prepaid is a 300-cent sale on the pin-pad, and its delete a 300-cent
            // refund.
            addPrepaid(prepaid, "3", "PINPAD");
            waitFor(() -> printed(1).size() == 1);
            deleteFirstPrepaid(prepaid);
            waitFor(() -> printed(1).size() == 2);
            assertEquals(List.of("sale 300", "refund 300"), pinPad.Transactions);
            assertTrue(printed(1).get(0), printed(1).get(0).startsWith("PREPAID 1\nTABLE 2/0\nPINPAD 3.00\nCLIENT SALE 3.00 APPROVED\n"));
            assertTrue(printed(1).get(1), printed(1).get(1).startsWith("PREPAID REFUND 1\nTABLE 2/0\nPINPAD 3.00\nCLIENT REFUND 3.00 APPROVED\n"));
            // The refunded amount is removed from the sale's prepaids.
            assertTrue(sale().Prepaids.isEmpty());
        } finally {
            pinPad.stop();
            Parameters.PaymentGatewayLicense = false;
            Parameters.PaytefDevice = false;
        }
    }

    /** The Dojo app takes the card part (SALE, request 1); its answer goes with the payment onto the ticket. */
    @Test
    public void cardPartOfAPaymentThroughTheDojoApp() {
        ShowRegisterAct register = registerWithBeers(4, 2);
        Parameters.PaymentGatewayLicense = true;
        Parameters.DojoDevice = true;
        try {
            ShowSelectTicketAct ticket = ticketWithCardPart(register);
            dojoApproves(ticket, "com.dojo.action.SALE", 1, 400);
            waitFor(ticket::isFinishing);
            assertEquals(Activity.RESULT_OK, shadowOf(ticket).getResultCode());
            String text = printed(1).get(0);
            // The printed operation number is the first five characters of the transaction ID
            // "DJ7731904".
            assertTrue(text, text.contains("PINPAD 4.00 EUR\n") && text.contains("AID: A0000000031010\nVISA\nN.AUT: 482911\nN.Op.DOJO: DJ773\n")
                    && text.contains("Copia para el cliente"));
            assertFree(server.restaurant(), 4);
        } finally {
            Parameters.PaymentGatewayLicense = false;
            Parameters.DojoDevice = false;
        }
    }

    /** A prepaid amount through the Dojo app (SALE, request 2) and its refund (REFUND, request 3). */
    @Test
    public void prepaidAmountAndItsRefundThroughTheDojoApp() {
        ShowPrepaidAct prepaid = openPrepaid();
        Parameters.PaymentGatewayLicense = true;
        Parameters.DojoDevice = true;
        try {
            addPrepaid(prepaid, "3", "PINPAD");
            // The sale and the refund are asked with request codes 2 and 3, and their receipts
            // show 3.00 and -3.00 EUR.
            dojoApproves(prepaid, "com.dojo.action.SALE", 2, 300);
            waitFor(() -> printed(1).size() == 1);
            deleteFirstPrepaid(prepaid);
            dojoApproves(prepaid, "com.dojo.action.REFUND", 3, 300);
            waitFor(() -> printed(1).size() == 2);
            assertTrue(printed(1).get(0), printed(1).get(0).startsWith("PREPAID 1\nTABLE 2/0\nPINPAD 3.00\n") && printed(1).get(0).contains(": 3.00 EUR \nAID: A0000000031010\nVISA\nN.AUT: 482911\nN.Op.DOJO: DJ773\n"));
            assertTrue(printed(1).get(1), printed(1).get(1).startsWith("PREPAID REFUND 1\n") && printed(1).get(1).contains(": -3.00 EUR \n"));
            assertTrue(sale().Prepaids.isEmpty());
        } finally {
            Parameters.PaymentGatewayLicense = false;
            Parameters.DojoDevice = false;
        }
    }

    /** The Dojo app's INIT answer (request 3; the start-up asks for it on a licensed device that is no pin-pad or Sunmi) turns the Dojo device on. */
    @Test
    public void dojoInitResultTurnsTheDojoDeviceOnAndStartsTheTerminalSdk() throws Exception {
        MainActivity main = startMain();
        Intent answer = new Intent().putExtra("com.dojo.extra.INIT_RESULT", true).putExtra("com.dojo.extra.INIT_RESULT_DETAIL", "OK");
        try {
            // Request code 3 with INIT_RESULT true goes straight into the activity's result
            // handling.
            shadowOf(main).callOnActivityResult(3, Activity.RESULT_OK, answer);
            assertTrue(Parameters.DojoDevice);
            assertEquals("DOJO ON", label(main, R.id.textViewPaytefMode));
            assertTrue(com.calmefen.api.common.CalmeFenManagerApi.getService() != null);
        } finally {
            // The flag and the manager's binding are reset so later tests start without them.
            Parameters.DojoDevice = false;
            com.calmefen.api.common.CalmeFenManagerApi.bind(null, null);
        }
    }
}
