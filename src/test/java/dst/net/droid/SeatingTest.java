/*
 * Runs the seating flows screen by screen against the in-process server: sign-in by code and from
 * the employee grid, tables by number, floor plan and open list with a sub-order choice, rooms by
 * floor, customers by letter and by search, and password checks. Screens are left through
 * onBackPressed and returnTo, after which each test waits for the device to hold no sale. Sales of
 * other waiters are seeded by otherSale under the restaurant's lock and left unlocked. Static
 * session fields are reset before each test because they would otherwise carry a sub-order, a
 * customer or employee images from the test before.
 */
package dst.net.droid;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TabHost;
import android.widget.TextView;

import dst.net.jsonObj.EmployeePermission;
import dst.net.jsonObj.FreezeSalesOrderLine;
import dst.net.jsonObj.GenericResultInt;
import dst.net.posserver.Restaurant;
import dst.net.posserver.Sale;

import com.google.gson.Gson;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;

/** Signing in and choosing a table, sub-order, room or customer, through the real screens. */
public class SeatingTest extends AppTest {

    /** Robolectric keeps the app's static session state from test to test; a new process starts without it. */
    @Before
    public void freshSession() {
        // Null and zero are the values a new process starts with; a leftover sub-order or customer
        // would decide which sale the next register opens.
        Employee.EmployeeImageMap = null;
        AndroidOperations.CurrentTableSubOrder = 0;
        AndroidOperations.CurrentCustomer = null;
    }

    /** Waits until the activity has started another of this type, and builds it. */
    private <T extends Activity> T started(Activity from, Class<T> type) {
        // next(), from the base class, is called only once the launch exists, so it never runs
        // before the app has started the screen.
        waitFor(() -> shadowOf(from).peekNextStartedActivity() != null);
        return next(from, type);
    }

    private SelectEmployeeAct employeeScreen() {
        MainActivity main = startMain();
        main.findViewById(R.id.btnStart).performClick();
        return started(main, SelectEmployeeAct.class);
    }

    private static void type(Activity screen, int field, String text) {
        ((TextView) screen.findViewById(field)).setText(text);
    }

    /** Waits for a dialog and answers its text. */
    private static String dialogText() {
        // A progress dialog is also an AlertDialog and may be the latest one shown while data
        // loads; skipping it keeps its loading message from being read as the answer.
        waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null && !(ShadowAlertDialog.getLatestAlertDialog() instanceof ProgressDialog)
                && ShadowAlertDialog.getLatestAlertDialog().isShowing());
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        String text = shadowOf(dialog).getMessage().toString();
        dialog.dismiss();
        return text;
    }

    /** Signs in by code from the employee screen that MainActivity opens. */
    private <T extends Activity> T signIn(String code, Class<T> next) {
        SelectEmployeeAct screen = employeeScreen();
        type(screen, R.id.textEmployee, code);
        screen.findViewById(R.id.buttonAcceptEmployee).performClick();
        return started(screen, next);
    }

    /** Another waiter's sale with one line, left unlocked. */
    private Sale otherSale(Sale.Holder holder, int number, int subOrder) {
        Restaurant restaurant = server.restaurant();
        synchronized (restaurant) {
            Restaurant.Device other = restaurant.device("other-device");
            Sale sale = restaurant.open(other, holder, number, 0, subOrder, 0);
            // Gson reads the lenient JSON with unquoted names, giving one line for article 101 at
            // price 1.2 in course 4.
            sale.Lines.add(new Gson().fromJson("{IdLine: 1, Article: 101, Description: Espresso, CourseNumber: 4, Quantity: 1, Price: 1.2, Options: [], Modifiers: []}", FreezeSalesOrderLine.class));
            // Freeing the other device's lock is what lets the app open this sale; table 1's sale
            // below is never freed and so reports the table as open on another device.
            restaurant.free(other);
            return sale;
        }
    }

    private Sale held() {
        return server.restaurant().device(DEVICE).Sale;
    }

    private static String title(ShowRegisterAct register) {
        return ((TextView) register.findViewById(R.id.regtxtTable)).getText().toString();
    }

    @Test
    public void signInByCodeAndFromTheGridLeadsToTheRightScreen() {
        SelectEmployeeAct byCode = employeeScreen();
        // The same screen is reused after the error: code "9" is refused, then "1111" signs in as
        // employee 1.
        type(byCode, R.id.textEmployee, "9");
        byCode.findViewById(R.id.buttonAcceptEmployee).performClick();
        assertEquals("Unknown employee", dialogText());
        type(byCode, R.id.textEmployee, "1111");
        byCode.findViewById(R.id.buttonAcceptEmployee).performClick();
        started(byCode, SelectTableNumberAct.class);
        assertEquals(1, server.restaurant().device(DEVICE).Employee);

        // With Hotel set, the grid's sign-in leads to the table-or-room choice instead of the
        // table number screen.
        server.restaurant().Hotel = true;
        SelectEmployeeListAct grid = Robolectric.buildActivity(SelectEmployeeListAct.class,
                new Intent(context, SelectEmployeeListAct.class).putExtra("autologin", false)).setup().get();
        GridView employees = grid.findViewById(R.id.employeeGrid);
        waitFor(() -> employees.getAdapter() != null);
        // Clicks grid position 2 with id 3, which signs in employee 3.
        employees.performItemClick(null, 2, 3);
        grid.findViewById(R.id.buttonAcceptEmployeeList).performClick();
        started(grid, SelectTableRoomAct.class);
        assertEquals(3, server.restaurant().device(DEVICE).Employee);
    }

    @Test
    public void openTablesByNumberFromThePlanAndFromTheOpenList() {
        server.restaurant().Configuration.RequestTableMember = false; // a new sale's register would ask the diners, later
        otherSale(Sale.Holder.TABLE, 2, 0);
        otherSale(Sale.Holder.TABLE, 4, 0);
        // Table 4 gets sub-orders 0 and 1, so the open list shows it once and the sub-order screen
        // offers two choices.
        otherSale(Sale.Holder.TABLE, 4, 1);
        SelectTableNumberAct tables = signIn("1111", SelectTableNumberAct.class);

        type(tables, R.id.textTableNumber, "99");
        tables.findViewById(R.id.buttonAcceptTable).performClick();
        assertEquals("Table 99 does not exist", dialogText());
        synchronized (server.restaurant()) {
            // busy-device opens table 1 and never frees it, which is what makes the next try
            // report the table as busy.
            server.restaurant().open(server.restaurant().device("busy-device"), Sale.Holder.TABLE, 1, 0, 0, 0);
        }
        type(tables, R.id.textTableNumber, "1");
        tables.findViewById(R.id.buttonAcceptTable).performClick();
        assertEquals("Table 1 is open on another device", dialogText());

        type(tables, R.id.textTableNumber, "3");
        tables.findViewById(R.id.buttonAcceptTable).performClick();
        ShowRegisterAct register = started(tables, ShowRegisterAct.class);
        assertEquals("Table 3", title(register));
        // Table 3 has no sale yet, so the register is told it starts a new one.
        assertTrue(register.getIntent().getBooleanExtra("newsale", false));
        assertEquals(3, held().Number);
        // Leaving a new sale without lines leaves nothing on the server: after the device lets go,
        // table 3 has no sales.
        register.onBackPressed();
        returnTo(tables, register);
        waitFor(() -> held() == null);
        assertTrue(server.restaurant().sales(Sale.Holder.TABLE, 3).isEmpty());

        // the floor plan: tables 1 and 2 occupied, 3 free
        ((TabHost) tables.findViewById(R.id.hosttablenumber)).setCurrentTab(1);
        GridView plan = tables.findViewById(R.id.gridViewTables);
        // The plan holds four tables; Value 1 marks an occupied table and 0 a free one, matching
        // tables 1 and 2 held and 3 free.
        waitFor(() -> plan.getAdapter() != null && plan.getChildCount() == 4);
        assertEquals("1\n2\n3\n4\n", texts(plan));
        assertEquals(1, ((GenericResultInt) plan.getAdapter().getItem(0)).Value);
        assertEquals(1, ((GenericResultInt) plan.getAdapter().getItem(1)).Value);
        assertEquals(0, ((GenericResultInt) plan.getAdapter().getItem(2)).Value);
        // Child 1 is table 2, which already has a sale, so the register is not told to start a new
        // one.
        plan.getChildAt(1).performClick();
        register = started(tables, ShowRegisterAct.class);
        assertFalse(register.getIntent().getBooleanExtra("newsale", true));
        assertEquals(2, held().Number);
        register.onBackPressed();
        returnTo(tables, register);
        waitFor(() -> held() == null);

        // the open tables: 1, 2 and 4, which has two sub-orders
        ((TabHost) tables.findViewById(R.id.hosttablenumber)).setCurrentTab(2);
        GridView open = tables.findViewById(R.id.GridOpenTables);
        waitFor(() -> open.getAdapter() != null && open.getChildCount() == 3);
        assertEquals("1\n2\n4\n", texts(open));
        // Child 2 is table 4; having two sub-orders, it opens the sub-order choice instead of the
        // register.
        open.getChildAt(2).performClick();
        RequestSubOrderAct subOrders = started(tables, RequestSubOrderAct.class);
        RadioGroup choices = subOrders.findViewById(R.id.SubOrdRadGrp);
        assertEquals("Table 4\nTable 4/2\n", texts(choices));
        ((RadioButton) choices.getChildAt(1)).setChecked(true);
        subOrders.findViewById(R.id.subrdOK).performClick();
        waitFor(subOrders::isFinishing);
        returnTo(tables, subOrders);
        register = started(tables, ShowRegisterAct.class);
        // The label counts from one while SubOrder counts from zero, so choice 1 shows as 4/2 and
        // stores SubOrder 1.
        assertEquals("Table 4/2", title(register));
        assertEquals(1, held().SubOrder);
    }

    @Test
    public void roomsByFloorOpenTheRegisterInRoomMode() {
        server.restaurant().Hotel = true;
        SelectTableRoomAct choice = signIn("1111", SelectTableRoomAct.class);
        choice.findViewById(R.id.btnRooms).performClick();
        ShowSelectRoomAct rooms = started(choice, ShowSelectRoomAct.class);
        GridView floors = rooms.findViewById(R.id.listViewFloorsRoom);
        GridView grid = rooms.findViewById(R.id.gridViewRooms);
        // Waits for both grids, because the floors and the rooms of the first floor arrive as
        // separate loads.
        waitFor(() -> grid.getChildCount() == 2 && floors.getChildCount() == 2);
        assertEquals("1\n2\n", texts(floors));
        assertEquals("101\n102\n", texts(grid));
        assertEquals(1, ((GenericResultInt) grid.getAdapter().getItem(0)).Occupied);
        assertEquals(0, ((GenericResultInt) grid.getAdapter().getItem(1)).Occupied);

        // Tapping the second floor keeps two rooms, so the wait is on their texts, not on the
        // child count.
        floors.getChildAt(1).performClick();
        waitFor(() -> "201\n202\n".equals(texts(grid)));
        grid.getChildAt(1).performClick();
        ShowRegisterAct register = started(rooms, ShowRegisterAct.class);
        assertEquals("Room 202", title(register));
        assertEquals(5, AndroidOperations.OrderType);
        assertEquals(Sale.Holder.ROOM, held().HeldBy);
        assertEquals(202, held().Number);
        // a new sale asks the diners
        started(register, AskTableMembersAct.class);
    }

    @Test
    public void customersByLetterAndBySearchOpenTheirSale() {
        // With this preference on, the sign-in asserts SelectTableCustomerAct as the next screen.
        androidx.preference.PreferenceManager.getDefaultSharedPreferences(context).edit().putBoolean("tablecustomersel", true).commit();
        SelectTableCustomerAct choice = signIn("2222", SelectTableCustomerAct.class);
        choice.findViewById(R.id.btnCustomers).performClick();
        SelectCustomerAct customers = started(choice, SelectCustomerAct.class);
        ListView list = customers.findViewById(R.id.lstCustomers);
        waitFor(() -> list.getChildCount() == 3);
        // Each letter button filters the loaded list: CD leaves one customer, AB two.
        customers.findViewById(R.id.btnCD).performClick();
        waitFor(() -> list.getChildCount() == 1);
        assertEquals("Carlos Ruiz  22222222J\n", texts(list));
        customers.findViewById(R.id.btnAB).performClick();
        waitFor(() -> list.getChildCount() == 2);
        assertEquals("Acme Ltd  ESB12345678\nBerta Gomez  11111111H\n", texts(list));

        customers.findViewById(R.id.btnFind).performClick();
        FindCustomerAct find = started(customers, FindCustomerAct.class);
        // the search works on the list once it has come
        waitFor(() -> !ShadowAlertDialog.getLatestAlertDialog().isShowing());
        type(find, R.id.textFindCustomer, "2222");
        ListView found = find.findViewById(R.id.lstCustomers);
        waitFor(() -> found.getChildCount() == 1);
        assertEquals("Carlos Ruiz  22222222J\n", texts(found));
        find.findViewById(R.id.btnAccept).performClick();
        ShowRegisterAct register = started(find, ShowRegisterAct.class);
        assertEquals("Carlos Ruiz", title(register));
        assertEquals(Sale.Holder.CUSTOMER, held().HeldBy);
        // The customer's number and tariff come from the server's customer data and are held on
        // the sale.
        assertEquals(3, held().Number);
        assertEquals(1, held().Tariff);

        // leaving the register without a sale lets the customer go
        register.onBackPressed();
        // The screens are handed back in reverse order, register to search and then search to
        // list, since each returnTo needs the child already finishing.
        returnTo(find, register);
        returnTo(customers, find);
        waitFor(() -> held() == null);
        assertTrue(server.restaurant().Sales.isEmpty());
    }

    /** Taps while the customer list is on its way (the server holds it): letters and Accept wait for it, and a search is made when it comes. */
    @Test
    public void customerScreensTakeTapsBeforeTheirListHasCome() {
        androidx.preference.PreferenceManager.getDefaultSharedPreferences(context).edit().putBoolean("tablecustomersel", true).commit();
        SelectTableCustomerAct choice = signIn("2222", SelectTableCustomerAct.class);
        SelectCustomerAct customers;
        // Holding the restaurant's lock keeps the customer list from arriving, so the letter and
        // Accept taps happen before it has come.
        synchronized (server.restaurant()) {
            choice.findViewById(R.id.btnCustomers).performClick();
            customers = started(choice, SelectCustomerAct.class);
            customers.findViewById(R.id.btnAB).performClick();
            customers.findViewById(R.id.btnAccept).performClick();
            // Accept with no customer chosen shows SelectCustomerInvalid instead of opening a
            // register.
            assertEquals(context.getString(R.string.SelectCustomerInvalid), dialogText());
        }
        ListView list = customers.findViewById(R.id.lstCustomers);
        // Once the lock is released the full list of three arrives.
        waitFor(() -> list.getChildCount() == 3);
        FindCustomerAct find;
        synchronized (server.restaurant()) {
            customers.findViewById(R.id.btnFind).performClick();
            find = started(customers, FindCustomerAct.class);
            // The search text is typed before the list exists; after the lock is released the
            // search runs on the arriving list and finds one customer.
            type(find, R.id.textFindCustomer, "2222");
        }
        ListView found = find.findViewById(R.id.lstCustomers);
        waitFor(() -> found.getChildCount() == 1);
        assertEquals("Carlos Ruiz  22222222J\n", texts(found));
    }

    /** Opens table 4's second sub-order from the choice screen and leaves it again. */
    private void openAndLeaveTableFourSubOrderTwo(Activity choice) {
        // Opens table 4's sub-order 1, which sets the app's current sub-order, so the later
        // customer and room registers show whether it carries over.
        choice.findViewById(R.id.btnTables).performClick();
        SelectTableNumberAct tables = started(choice, SelectTableNumberAct.class);
        type(tables, R.id.textTableNumber, "4");
        tables.findViewById(R.id.buttonAcceptTable).performClick();
        RequestSubOrderAct subOrders = started(tables, RequestSubOrderAct.class);
        RadioGroup choices = subOrders.findViewById(R.id.SubOrdRadGrp);
        waitFor(() -> choices.getChildCount() == 2);
        ((RadioButton) choices.getChildAt(1)).setChecked(true);
        subOrders.findViewById(R.id.subrdOK).performClick();
        waitFor(subOrders::isFinishing);
        returnTo(tables, subOrders);
        ShowRegisterAct register = started(tables, ShowRegisterAct.class);
        assertEquals("Table 4/2", title(register));
        register.onBackPressed();
        returnTo(tables, register);
        waitFor(() -> held() == null);
    }

    @Test
    public void aTableSubOrderDoesNotFollowIntoACustomerOrARoomSale() {
        otherSale(Sale.Holder.TABLE, 4, 0);
        otherSale(Sale.Holder.TABLE, 4, 1);
        androidx.preference.PreferenceManager.getDefaultSharedPreferences(context).edit().putBoolean("tablecustomersel", true).commit();
        SelectTableCustomerAct choice = signIn("2222", SelectTableCustomerAct.class);
        openAndLeaveTableFourSubOrderTwo(choice);
        choice.findViewById(R.id.btnCustomers).performClick();
        SelectCustomerAct customers = started(choice, SelectCustomerAct.class);
        ListView list = customers.findViewById(R.id.lstCustomers);
        customers.findViewById(R.id.btnAB).performClick();
        waitFor(() -> "Acme Ltd  ESB12345678\nBerta Gomez  11111111H\n".equals(texts(list)));
        customers.findViewById(R.id.btnAccept).performClick();
        ShowRegisterAct register = started(customers, ShowRegisterAct.class);
        // The title is the customer's name alone, with no "/2" from the table's sub-order.
        assertEquals("Acme Ltd", title(register));
        register.onBackPressed();
        returnTo(customers, register);
        waitFor(() -> held() == null);

        server.restaurant().Hotel = true;
        // Built directly, without signing in again; the device is still signed in from earlier in
        // the test.
        SelectTableRoomAct rooms = Robolectric.buildActivity(SelectTableRoomAct.class).setup().get();
        openAndLeaveTableFourSubOrderTwo(rooms);
        rooms.findViewById(R.id.btnRooms).performClick();
        ShowSelectRoomAct roomList = started(rooms, ShowSelectRoomAct.class);
        GridView grid = roomList.findViewById(R.id.gridViewRooms);
        waitFor(() -> grid.getChildCount() == 2);
        grid.getChildAt(1).performClick();
        // The room's title has no sub-order suffix either.
        assertEquals("Room 102", title(started(roomList, ShowRegisterAct.class)));
    }

    @Test
    public void aNewSubOrderAsksThePasswordAndARoleIsCheckedByTheServer() {
        // Ana needs a password for a new sub-order (permission 70)
        server.restaurant().employee(1).EmployeeNotPermissions = new Gson().fromJson(
                "[{RightGroup: 1, Permission: 70, NeedPassword: true, Password: '1234', Type: 1}]", EmployeePermission[].class);
        otherSale(Sale.Holder.TABLE, 4, 0);
        otherSale(Sale.Holder.TABLE, 4, 1);
        SelectTableNumberAct tables = signIn("1111", SelectTableNumberAct.class);
        type(tables, R.id.textTableNumber, "4");
        tables.findViewById(R.id.buttonAcceptTable).performClick();
        RequestSubOrderAct subOrders = started(tables, RequestSubOrderAct.class);
        // Creating a new sub-order needs the restricted permission, so the password screen opens
        // before anything is created.
        subOrders.findViewById(R.id.subrdNew).performClick();
        RequestAccessPasswordAct password = started(subOrders, RequestAccessPasswordAct.class);
        type(password, R.id.pwdTxtPwd, "1");
        password.findViewById(R.id.pwdbtnAcceptPwd).performClick();
        assertEquals(context.getString(R.string.WrongPassword), dialogText());
        type(password, R.id.pwdTxtPwd, "1234");
        password.findViewById(R.id.pwdbtnAcceptPwd).performClick();
        // The accepted password finishes the password screen; its result lets the sub-order screen
        // finish and create the sale.
        returnTo(subOrders, password);
        waitFor(subOrders::isFinishing);
        returnTo(tables, subOrders);
        ShowRegisterAct register = started(tables, ShowRegisterAct.class);
        // Two sub-orders already exist, so the new one is the third: shown as 4/3 and stored as
        // SubOrder 2.
        assertEquals("Table 4/3", title(register));
        assertEquals(2, held().SubOrder);

        // a type-3 permission: a member of the right group (2, Marta) authorises with her own password
        RequestAccessPasswordAct role = Robolectric.buildActivity(RequestAccessPasswordAct.class, new Intent(context, RequestAccessPasswordAct.class)
                .putExtra("password", "2").putExtra("type", 3).putExtra("rightGroup", 2)).setup().get();
        type(role, R.id.pwdTxtPwd, "1357");
        role.findViewById(R.id.pwdbtnAcceptPwd).performClick();
        // The first password is refused and the screen stays open; the second is accepted and the
        // screen finishes with RESULT_OK.
        assertFalse(role.isFinishing());
        type(role, R.id.pwdTxtPwd, "9999");
        role.findViewById(R.id.pwdbtnAcceptPwd).performClick();
        assertTrue(role.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(role).getResultCode());
    }
}
