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
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import dst.net.jsonObj.FreezeSalesOrderLine;
import dst.net.jsonObj.GenericResultInt;
import dst.net.posserver.Restaurant;
import dst.net.posserver.Sale;

import com.google.gson.Gson;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;

/** Signing in and choosing a table, sub-order, room or customer, through the real screens. */
public class SeatingTest extends AppTest {

    /** Waits until the activity has started another of this type, and builds it. */
    private <T extends Activity> T started(Activity from, Class<T> type) {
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
        waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null && !(ShadowAlertDialog.getLatestAlertDialog() instanceof ProgressDialog)
                && ShadowAlertDialog.getLatestAlertDialog().isShowing());
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        String text = shadowOf(dialog).getMessage().toString();
        dialog.dismiss();
        return text;
    }

    @Test
    public void signInByCodeAndFromTheGridLeadsToTheRightScreen() {
        SelectEmployeeAct byCode = employeeScreen();
        type(byCode, R.id.textEmployee, "9");
        byCode.findViewById(R.id.buttonAcceptEmployee).performClick();
        assertEquals("Unknown employee", dialogText());
        type(byCode, R.id.textEmployee, "1111");
        byCode.findViewById(R.id.buttonAcceptEmployee).performClick();
        started(byCode, SelectTableNumberAct.class);
        assertEquals(1, server.restaurant().device(DEVICE).Employee);

        server.restaurant().Hotel = true;
        SelectEmployeeListAct grid = Robolectric.buildActivity(SelectEmployeeListAct.class,
                new Intent(context, SelectEmployeeListAct.class).putExtra("autologin", false)).setup().get();
        GridView employees = grid.findViewById(R.id.employeeGrid);
        waitFor(() -> employees.getAdapter() != null);
        employees.performItemClick(null, 2, 3);
        grid.findViewById(R.id.buttonAcceptEmployeeList).performClick();
        started(grid, SelectTableRoomAct.class);
        assertEquals(3, server.restaurant().device(DEVICE).Employee);
    }

    /** Signs in by code from the employee screen that MainActivity opens. */
    private <T extends Activity> T signIn(String code, Class<T> next) {
        long t0 = System.currentTimeMillis();
        SelectEmployeeAct screen = employeeScreen();
        System.err.println("TIMING employee screen " + (System.currentTimeMillis() - t0));
        type(screen, R.id.textEmployee, code);
        screen.findViewById(R.id.buttonAcceptEmployee).performClick();
        return started(screen, next);
    }

    /** Hands a finished child's result back to the screen that started it. */
    private static void returnTo(Activity parent, Activity child) {
        assertTrue(child.isFinishing());
        shadowOf(parent).receiveResult(child.getIntent(), shadowOf(child).getResultCode(), shadowOf(child).getResultIntent());
    }

    /** Another waiter's sale with one line, left unlocked. */
    private Sale otherSale(Sale.Holder holder, int number, int subOrder) {
        Restaurant restaurant = server.restaurant();
        synchronized (restaurant) {
            Restaurant.Device other = restaurant.device("other-device");
            Sale sale = restaurant.open(other, holder, number, 0, subOrder, 0);
            sale.Lines.add(new Gson().fromJson("{IdLine: 1, Article: 101, Description: Espresso, CourseNumber: 4, Quantity: 1, Price: 1.2, Options: [], Modifiers: []}", FreezeSalesOrderLine.class));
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
    public void openTablesByNumberFromThePlanAndFromTheOpenList() {
        otherSale(Sale.Holder.TABLE, 2, 0);
        otherSale(Sale.Holder.TABLE, 4, 0);
        otherSale(Sale.Holder.TABLE, 4, 1);
        SelectTableNumberAct tables = signIn("1111", SelectTableNumberAct.class);

        type(tables, R.id.textTableNumber, "99");
        tables.findViewById(R.id.buttonAcceptTable).performClick();
        assertEquals("Table 99 does not exist", dialogText());

        type(tables, R.id.textTableNumber, "3");
        tables.findViewById(R.id.buttonAcceptTable).performClick();
        ShowRegisterAct register = started(tables, ShowRegisterAct.class);
        assertEquals("Table 3", title(register));
        assertTrue(register.getIntent().getBooleanExtra("newsale", false));
        assertEquals(3, held().Number);
        register.onBackPressed();
        returnTo(tables, register);
        waitFor(() -> held() == null);
        assertTrue(server.restaurant().sales(Sale.Holder.TABLE, 3).isEmpty());

        // the floor plan: table 2 occupied, the others free
        ((android.widget.TabHost) tables.findViewById(R.id.hosttablenumber)).setCurrentTab(1);
        GridView plan = tables.findViewById(R.id.gridViewTables);
        waitFor(() -> plan.getAdapter() != null && plan.getChildCount() == 4);
        assertEquals("1\n2\n3\n4\n", texts(plan));
        assertEquals(1, ((GenericResultInt) plan.getAdapter().getItem(1)).Value);
        assertEquals(0, ((GenericResultInt) plan.getAdapter().getItem(2)).Value);
        plan.getChildAt(1).performClick();
        register = started(tables, ShowRegisterAct.class);
        assertFalse(register.getIntent().getBooleanExtra("newsale", true));
        assertEquals(2, held().Number);
        register.onBackPressed();
        returnTo(tables, register);
        waitFor(() -> held() == null);

        // the open tables: 2 and 4, which has two sub-orders
        ((android.widget.TabHost) tables.findViewById(R.id.hosttablenumber)).setCurrentTab(2);
        GridView open = tables.findViewById(R.id.GridOpenTables);
        waitFor(() -> open.getAdapter() != null && open.getChildCount() == 2);
        assertEquals("2\n4\n", texts(open));
        open.getChildAt(1).performClick();
        RequestSubOrderAct subOrders = started(tables, RequestSubOrderAct.class);
        RadioGroup choices = subOrders.findViewById(R.id.SubOrdRadGrp);
        assertEquals("Table 4\nTable 4/2\n", texts(choices));
        ((RadioButton) choices.getChildAt(1)).setChecked(true);
        subOrders.findViewById(R.id.subrdOK).performClick();
        waitFor(subOrders::isFinishing);
        returnTo(tables, subOrders);
        register = started(tables, ShowRegisterAct.class);
        assertEquals("Table 4/2", title(register));
        assertEquals(1, held().SubOrder);
    }
}
