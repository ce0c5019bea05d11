/*
 * Drives the app's screens under Robolectric as a user would, from the start button through
 * sign-in and table number to the register, and reads back both what the register shows and what
 * the in-process server holds. started() takes the intent an activity last launched, checks its
 * target class and sets up a controller, which SHOWN keeps until returnTo() hands the child's
 * result to its parent and tears the child down. later() and the waits inside the helpers let
 * delayed main-looper work and server calls finish before a tap or a read. Reads and edits of
 * server state lock the restaurant object.
 */
package dst.net.droid;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import dst.net.jsonObj.FreezeSalesOrderLine;
import dst.net.posserver.Restaurant;
import dst.net.posserver.Sale;

import java.time.Duration;
import java.util.HashMap;
import java.util.Map;

import org.junit.After;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

/** The register as the app opens it: start-up, an employee's code, a table's number, ShowRegisterAct. */
public abstract class RegisterTest extends AppTest {

    /** Starts the app and signs in with the code; the screen that follows is of this type. */
    protected <T extends Activity> T signIn(String employee, Class<T> next) {
        // Each started() call asserts the class of the screen that opens, so a flow that goes
        // elsewhere fails at the step where it leaves the expected path.
        MainActivity main = startMain();
        main.findViewById(R.id.btnStart).performClick();
        SelectEmployeeAct employees = started(main, SelectEmployeeAct.class);
        type(employees, R.id.textEmployee, employee);
        employees.findViewById(R.id.buttonAcceptEmployee).performClick();
        return started(employees, next);
    }

    /** Signs in with the code and opens the table's sale on the register. */
    protected ShowRegisterAct openTable(String employee, int table) {
        SelectTableNumberAct tables = signIn(employee, SelectTableNumberAct.class);
        type(tables, R.id.textTableNumber, String.valueOf(table));
        tables.findViewById(R.id.buttonAcceptTable).performClick();
        return started(tables, ShowRegisterAct.class);
    }

    /**
     * Maps each activity built by started() to its controller so that returnTo() can run that
     * activity's pause, stop and destroy; it is static because the helpers are static, and it is
     * emptied after every test so no activity outlives its test.
     */
    private static final Map<Activity, ActivityController<?>> SHOWN = new HashMap<>();

    @After
    public void forgetScreens() {
        SHOWN.clear();
    }

    /** Waits until the activity has started another of this type, and builds and shows it. */
    protected static <T extends Activity> T started(Activity from, Class<T> type) {
        // Peeking leaves the intent in place while waiting; getNextStartedActivity then removes
        // it, so the next call sees the launch after this one.
        waitFor(() -> shadowOf(from).peekNextStartedActivity() != null);
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertEquals(type.getName(), intent.getComponent().getClassName());
        // setup() takes the activity through create, start and resume with the launch intent
        // itself, so the extras the app put there reach the new screen.
        ActivityController<T> controller = Robolectric.buildActivity(type, intent).setup();
        SHOWN.put(controller.get(), controller);
        return controller.get();
    }

    /** Hands a finished screen's result back to the screen that started it; the finished screen goes away. */
    protected static void returnTo(Activity parent, Activity child) {
        waitFor(child::isFinishing);
        // The child's own launch intent is passed so the shadow can match it to the request and
        // the parent's onActivityResult receives the code and data the child set before finishing.
        shadowOf(parent).receiveResult(child.getIntent(), shadowOf(child).getResultCode(), shadowOf(child).getResultIntent());
        // The child must have been built by started(); any other activity has no entry here, so
        // remove() returns null and this line throws.
        SHOWN.remove(child).pause().stop().destroy();
        waitFor(() -> true);
    }

    protected static void type(Activity screen, int field, String text) {
        ((TextView) screen.findViewById(field)).setText(text);
    }

    protected static void click(Activity screen, int id) {
        screen.findViewById(id).performClick();
    }

    /**
     * Lets the screens' delayed work run (they pause taps for a few hundred milliseconds), then
     * waits for the calls; the register also for a folder that it is still loading.
     */
    protected static void later() {
        try {
            Thread.sleep(300); // the register's total waits for 250 ms of wall-clock time without adds
        } catch (InterruptedException e) {
            throw new AssertionError(e);
        }
        // Sleeping covers delays measured on the wall clock; idling the paused main looper for one
        // second of its own clock runs posted work delayed by up to a second.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        waitFor(() -> true);
    }

    private static void later(Activity screen) {
        later();
        // Only the register exposes AcceptArticleClicks; the loop advances the looper in 100 ms
        // steps until the register takes article taps again.
        if (screen instanceof ShowRegisterAct)
            waitFor(() -> {
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
                return ((ShowRegisterAct) screen).AcceptArticleClicks;
            });
    }

    /** Taps the grid's tile at this position once the grid shows it and takes taps. */
    protected static void tile(Activity screen, int grid, int position) {
        GridView view = screen.findViewById(grid);
        later(screen);
        // position is zero-based, so tapping position 1 waits until the adapter holds at least two
        // tiles.
        waitFor(() -> view.getAdapter() != null && view.getAdapter().getCount() > position);
        later();
        int first = view.getFirstVisiblePosition();
        // A tile already on screen is clicked through its own child view, e.g. first visible 0 and
        // six children puts position 1 at child 1; off screen, a fresh view is built from the
        // adapter instead.
        View shown = position >= first && position - first < view.getChildCount() ? view.getChildAt(position - first) : null;
        (shown != null ? shown : view.getAdapter().getView(position, null, view)).performClick();
        waitFor(() -> true);
    }

    /** The descriptions of the articles that the grid shows. */
    protected static String tiles(Activity screen, int grid) {
        later(screen);
        android.widget.Adapter adapter = ((GridView) screen.findViewById(grid)).getAdapter();
        StringBuilder out = new StringBuilder();
        // Joins the first descriptions with ", " and adds none after the last, so three tiles give
        // "A, B, C" and an empty grid gives an empty string; every item must be an ItemDataNode.
        for (int i = 0; i < adapter.getCount(); i++)
            out.append(((dst.net.jsonObj.ItemDataNode) adapter.getItem(i)).Description1).append(i + 1 < adapter.getCount() ? ", " : "");
        return out.toString();
    }

    /** Waits for a dialog, dismisses it and answers its message. */
    protected static String dialogText() {
        waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null && ShadowAlertDialog.getLatestAlertDialog().isShowing());
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // String.valueOf turns a dialog with no message into the text "null" instead of throwing.
        String text = String.valueOf(shadowOf(dialog).getMessage());
        dialog.dismiss();
        return text;
    }

    /** From the top folder: Drinks, then Espresso, and Cake from the promotion that it offers. */
    protected static void espressoWithCake(ShowRegisterAct register) {
        // The second tap runs only after tile() has waited for the register to take taps again, by
        // which time the Drinks folder has loaded and Espresso is at position 1.
        tile(register, R.id.gridviewArticles, 0);
        tile(register, R.id.gridviewArticles, 1);
        PromotionSelectAct promotion = started(register, PromotionSelectAct.class);
        tile(promotion, R.id.gridviewAdPromoArticles, 1);
        returnTo(register, promotion);
    }

    /** On the option and modifier screens that the tapped article opens from screen: the second of each, accepted. */
    protected static void secondOptionAndModifier(Activity screen) {
        // The order is fixed: started() asserts the class, so if the article opened the modifier
        // screen first this line would fail.
        SingleOptionalAct option = started(screen, SingleOptionalAct.class);
        tile(option, R.id.singleOptGridView, 1);
        returnTo(screen, option);
        ModifiersSelectAct modifiers = started(screen, ModifiersSelectAct.class);
        tile(modifiers, R.id.modifiersGridView, 1);
        click(modifiers, R.id.modifiersAccept);
        returnTo(screen, modifiers);
    }

    /** The register's rows as shown: quantity, description, price. */
    protected static String rows(ShowRegisterAct register) {
        ListView lines = register.findViewById(R.id.regLines);
        StringBuilder out = new StringBuilder();
        for (int i = 0; i < lines.getAdapter().getCount(); i++) {
            // Rows are built from the adapter with no recycled view, so every row is read,
            // including those scrolled out of sight; each gives "quantity description price" and a
            // newline.
            View row = lines.getAdapter().getView(i, null, lines);
            out.append(((TextView) row.findViewById(R.id.regTxtAmount)).getText()).append(' ')
                    .append(((TextView) ((android.view.ViewGroup) row.findViewById(R.id.reglinDescription)).getChildAt(0)).getText()).append(' ')
                    .append(((TextView) row.findViewById(R.id.regTxtPriceLine)).getText()).append('\n');
        }
        return out.toString();
    }

    /** Shows the lines and taps this part (R.id.regTxtAmount, regTxtPriceLine, regTxtDiner) of the row. */
    protected static void row(ShowRegisterAct register, int row, int part) {
        rowView(register, row).findViewById(part).performClick();
        waitFor(() -> true);
    }

    /** Long-presses the row and picks the item with this title from the register's context menu. */
    protected static void menu(ShowRegisterAct register, int row, int title) {
        // The long press opens the context menu as an alert dialog; its items are compared with
        // the resource title, and the first match is clicked.
        rowView(register, row).findViewById(R.id.reglinDescription).performLongClick();
        AlertDialog menu = ShadowAlertDialog.getLatestAlertDialog();
        android.widget.ListAdapter items = menu.getListView().getAdapter();
        for (int i = 0; i < items.getCount(); i++)
            if (((android.view.MenuItem) items.getItem(i)).getTitle().toString().equals(register.getString(title))) {
                shadowOf(menu).clickOnItem(i);
                waitFor(() -> true);
                return;
            }
        throw new AssertionError("no menu item " + register.getString(title));
    }

    private static View rowView(ShowRegisterAct register, int row) {
        // The lines button is tapped only while it is enabled, and the list is then waited for
        // until it has at least one child.
        if (register.findViewById(R.id.regbtnLines).isEnabled())
            click(register, R.id.regbtnLines);
        later();
        ListView lines = register.findViewById(R.id.regLines);
        waitFor(() -> lines.getChildCount() > 0);
        // A row outside the visible range is scrolled to first; the child index is the row minus
        // the first visible position, e.g. row 5 with row 3 on top is child 2.
        if (row < lines.getFirstVisiblePosition() || row > lines.getLastVisiblePosition()) {
            lines.setSelection(row);
            later();
        }
        return lines.getChildAt(row - lines.getFirstVisiblePosition());
    }

    protected static String total(ShowRegisterAct register) {
        return ((TextView) register.findViewById(R.id.regtxtTotal)).getText().toString();
    }

    /** The sale this device holds on the server. */
    protected Sale sale() {
        return server.restaurant().device(DEVICE).Sale;
    }

    /** The server's lines once the app's last call has reached it (UpdateLinesMemory goes after the rows change). */
    protected void assertServerLines(String expected) {
        // Polls for up to 20 seconds of wall-clock time, running later() each round, and asserts
        // at the end so a failure reports the last lines the server held.
        for (long end = System.currentTimeMillis() + 20000; !expected.equals(serverLines()) && System.currentTimeMillis() < end; )
            later();
        assertEquals(expected, serverLines());
    }

    /** The server's lines of the held sale: quantity, description, price, then +options and [modifiers]. */
    protected String serverLines() {
        StringBuilder out = new StringBuilder();
        synchronized (server.restaurant()) {
            for (FreezeSalesOrderLine line : sale().Lines) {
                out.append(line.Quantity).append(' ').append(line.Description).append(' ').append(line.Price);
                for (dst.net.jsonObj.FreezeSalesOrderLineOption option : line.Options)
                    out.append(" +").append(option.Description).append(' ').append(option.Price);
                for (dst.net.jsonObj.FreezeSalesOrderLineModifier modifier : line.Modifiers)
                    out.append(" [").append(modifier.Description).append(modifier.UseWithWithout ? modifier.IsWith ? " with]" : " without]" : "]");
                out.append('\n');
            }
        }
        return out.toString();
    }

    /** Another waiter's unlocked sale on the table, with these lines. */
    protected Sale tableSale(int table, FreezeSalesOrderLine... lines) {
        Restaurant restaurant = server.restaurant();
        synchronized (restaurant) {
            // A device other than DEVICE opens the sale and then frees it, so the sale exists with
            // its lines but carries no lock that would stop the app from opening it.
            Restaurant.Device other = restaurant.device("other-device");
            Sale sale = restaurant.open(other, Sale.Holder.TABLE, table, 0, 0, 0);
            for (FreezeSalesOrderLine line : lines)
                sale.Lines.add(line);
            restaurant.free(other);
            return sale;
        }
    }

    protected static void assertShown(String expected, String actual) {
        // Checks containment, not equality, so the shown text may carry more around the expected
        // part.
        assertTrue("expected to contain <" + expected + "> in <" + actual + ">", actual.contains(expected));
    }
}
