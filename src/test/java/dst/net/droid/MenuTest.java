/*
 * Exercises menus on the register: composing a daily menu through its shortcut, editing it later
 * from its line, and moving units of ordinary lines into and out of it. Each test sets the
 * restaurant's configuration, opens a table, then walks the screens by tapping views and passing
 * results back with started and returnTo. The private helpers reach rows through the list adapters
 * and the options popup; menuLines renders a menu screen as text so one assertion checks quantity,
 * description with options and modifiers, and course together. Results are checked twice, as the
 * register's rows and as the server's lines, the latter read under the restaurant's monitor.
 */
package dst.net.droid;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.widget.LinearLayout;
import android.widget.ListView;

import org.junit.Test;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** Menus: composing one from the register, editing it from its line, assigning free lines to it. */
public class MenuTest extends RegisterTest {

    /** Taps the daily menu's shortcut, asking for this many menus. */
    private <T extends Activity> T openMenu(ShowRegisterAct register, String quantity, Class<T> screen) {
        later();
        // The shortcut on regbtnBut5 opens AskQuantityAct; the quantity typed there is the number
        // of menus, so "2" later gives "2.00 Daily menu 30.00" at 15.00 each.
        click(register, R.id.regbtnBut5);
        AskQuantityAct ask = started(register, AskQuantityAct.class);
        type(ask, R.id.askTxtQty, quantity);
        click(ask, R.id.askbtnAcceptQty);
        returnTo(register, ask);
        // Two menu screens exist; the caller names the one it expects, MenuActionHelperAct when
        // MenuConfig is 1 as in the edit test, MenuActionAct in the other tests.
        return started(register, screen);
    }

    /** Long-presses the register's row and picks this entry of its menu. */
    private static void longPress(ShowRegisterAct register, int row, int entry) {
        ListView lines = register.findViewById(R.id.regLines);
        // The row is built through the adapter rather than read from the list's children, so it
        // exists whether or not the list has laid its rows out; the long click goes to its
        // description view.
        lines.getAdapter().getView(row, null, lines).findViewById(R.id.reglinDescription).performLongClick();
        // The chosen entry is passed straight to onContextItemSelected as an item carrying only
        // the entry's title.
        register.onContextItemSelected(new RoboMenuItem().setTitle(register.getString(entry)));
    }

    /** Taps the menu screen's row, then the button. */
    private static void onRow(Activity screen, int list, int row, int button) {
        ListView lines = screen.findViewById(list);
        // The tap goes to the row's price view, which chooses that line for the button tapped
        // next.
        lines.getAdapter().getView(row, null, lines).findViewById(R.id.regTxtPriceLine).performClick();
        click(screen, button);
    }

    /** The menu screen's lines as "quantity description course". */
    private static String menuLines(Activity screen, int list) {
        ListView lines = screen.findViewById(list);
        StringBuilder out = new StringBuilder();
        // Each row gives amount, description and course separated by spaces, with newlines inside
        // the description turned into '+', so a steak with an option and a modifier reads "1.00
        // Steak   +Rar+Gre Mains".
        for (int i = 0; i < lines.getAdapter().getCount(); i++) {
            android.view.View row = lines.getAdapter().getView(i, null, lines);
            out.append(texts(row.findViewById(R.id.regTxtAmount)).trim()).append(' ')
                    .append(texts(row.findViewById(R.id.reglinDescription)).trim().replace('\n', '+')).append(' ')
                    .append(texts(row.findViewById(R.id.regTxtDiner)).trim()).append('\n');
        }
        // Every row, the last included, ends in '\n', so split("\n").length counts the rows.
        return out.toString();
    }

    @Test
    public void composeAMenuByCourseWithCapacityOptionsModifiersAndForcedCompletion() {
        // RequestTableMember off opens the table without asking for diners; ForceCompleteMenu
        // makes OK refuse a menu with a course left unfilled.
        server.restaurant().Configuration.RequestTableMember = false;
        server.restaurant().Configuration.ForceCompleteMenu = true;
        ShowRegisterAct register = openTable("3333", 1);
        MenuActionAct menu = openMenu(register, "2", MenuActionAct.class);
        int grid = R.id.gridviewMenuArticles;
        // The course buttons are children of menuLinearDiners in order: 0 is Starters and 1 is
        // Mains, as the tiles shown after each tap confirm.
        LinearLayout courses = menu.findViewById(R.id.menuLinearDiners);

        // a steak left at its modifiers leaves its option behind
        courses.getChildAt(1).performClick();
        tile(menu, grid, 0);
        SingleOptionalAct left = started(menu, SingleOptionalAct.class);
        tile(left, R.id.singleOptGridView, 1);
        returnTo(menu, left);
        ModifiersSelectAct leftModifiers = started(menu, ModifiersSelectAct.class);
        click(leftModifiers, R.id.modifiersCancel);
        returnTo(menu, leftModifiers);
        courses.getChildAt(0).performClick();

        // Course 0 offers only the starters.
        assertEquals("Soup, Salad", tiles(menu, grid));
        tile(menu, grid, 0);
        // With only the soup chosen, OK is refused with the ForceCompleteMenu toast and the screen
        // stays open.
        click(menu, R.id.regbtnMenuOk);
        assertEquals(context.getString(R.string.ForceCompleteMenu), ShadowToast.getTextOfLatestToast());
        tile(menu, grid, 1);
        // The first salad tap is taken; the second is over the starters course's room and is
        // refused with CannotAddDinnerType.
        tile(menu, grid, 1);
        assertEquals(context.getString(R.string.CannotAddDinnerType), ShadowToast.getTextOfLatestToast());

        courses.getChildAt(1).performClick();
        assertEquals("Steak, Pizza", tiles(menu, grid));
        tile(menu, grid, 0);
        // secondOptionAndModifier answers the steak's option and modifier screens; the lines below
        // show them as "Rar" and "Gre".
        secondOptionAndModifier(menu);
        tile(menu, grid, 1);
        // The pizza opens the multiple-option screen, and OK with nothing picked leaves it as
        // "Whole/ Pizza".
        MultiOptionalAct extras = started(menu, MultiOptionalAct.class);
        click(extras, R.id.multiOptBtnOk);
        returnTo(menu, extras);
        assertEquals("1.00 Soup Starters\n1.00 Salad Starters\n1.00 Steak   +Rar+Gre Mains\n1.00 Whole/ Pizza Mains\n",
                menuLines(menu, R.id.menuLines));

        // After OK the register gets the header and one line per dish: the header is 2 × 15.00 =
        // 30.00, the dishes are free, and the steak carries only its extra.
        click(menu, R.id.regbtnMenuOk);
        returnTo(register, menu);
        waitFor(() -> rows(register).split("\n").length == 5);
        assertEquals("2.00 Daily menu 30.00\n1.00 Soup 0.00\n1.00 Salad 0.00\n1.00 Steak    2.50\n1.00 Whole/ Pizza  0.00\n", rows(register));
        // On the server the header keeps its unit price 15.0, and the steak's 2.50 splits into 2.0
        // for the steak and 0.5 for the green salad modifier line.
        assertServerLines("2.0 Daily menu 15.0\n1.0 Soup 0.0\n1.0 Salad 0.0\n1.0 Steak    2.0 +Green salad 0.5 [Rare ]\n1.0 Whole/ Pizza  0.0\n");
        // The total is 30.00 + 2.50 = 32.50.
        waitFor(() -> total(register).endsWith("32.50"));
    }

    @Test
    public void editAMenuFromItsLineWithTheDinerHelper() {
        server.restaurant().Configuration.RequestTableMember = false;
        // MenuConfig 1 brings up MenuActionHelperAct, whose views use ids ending in H.
        server.restaurant().Configuration.MenuConfig = 1;
        ShowRegisterAct register = openTable("3333", 1);
        MenuActionHelperAct menu = openMenu(register, "1", MenuActionHelperAct.class);
        int grid = R.id.gridviewMenuArticlesH, list = R.id.menuLinesH;
        // Before any course tap the grid shows the starters, so tile 0 is the soup seen on the
        // server lines below.
        tile(menu, grid, 0);
        ((LinearLayout) menu.findViewById(R.id.menuLinearDinersH)).getChildAt(1).performClick();
        assertEquals("Steak, Pizza", tiles(menu, grid));
        tile(menu, grid, 0);
        SingleOptionalAct option = started(menu, SingleOptionalAct.class);
        tile(option, R.id.singleOptGridView, 0);
        returnTo(menu, option);
        ModifiersSelectAct modifiers = started(menu, ModifiersSelectAct.class);
        // AllModifiers shows every modifier and Without marks the next picks as removals; the two
        // tiles become the two bracketed modifiers on the steak's server line, "No Onion  without"
        // among them.
        click(modifiers, R.id.AllModifiers);
        click(modifiers, R.id.radioButtonWithout);
        tile(modifiers, R.id.modifiersGridView, 1);
        tile(modifiers, R.id.modifiersGridView, 4);
        click(modifiers, R.id.modifiersAccept);
        returnTo(menu, modifiers);
        click(menu, R.id.regbtnMenuOkH);
        returnTo(register, menu);
        waitFor(() -> rows(register).split("\n").length == 3);
        assertServerLines("1.0 Daily menu 15.0\n1.0 Soup 0.0\n1.0 Steak 2.0 +Fries 0.0 [No Onion  without] [Rare ]\n");

        // Long-pressing row 0, the header, and choosing MenuMenu opens the same helper screen with
        // the menu's current lines.
        longPress(register, 0, R.string.MenuMenu);
        MenuActionHelperAct edit = started(register, MenuActionHelperAct.class);
        later();
        assertEquals("1.00 Soup Starters\n1.00 Steak+No +Rar+Fri Mains\n", menuLines(edit, list));
        // Asking for 2 soups in a menu of one is refused with CannotAddDinnerType, and the soup
        // keeps its quantity.
        onRow(edit, list, 0, R.id.menuActQtyH);
        AskQuantityAct quantity = started(edit, AskQuantityAct.class);
        type(quantity, R.id.askTxtQty, "2");
        click(quantity, R.id.askbtnAcceptQty);
        returnTo(edit, quantity);
        assertEquals(context.getString(R.string.CannotAddDinnerType), ShadowToast.getTextOfLatestToast());
        // Delete asks for confirmation; after the positive button only the steak is left.
        onRow(edit, list, 0, R.id.menuActDeleteH);
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor(() -> menuLines(edit, list).split("\n").length == 1);

        onRow(edit, list, 0, R.id.menuActModH);
        modifiers = started(edit, ModifiersSelectAct.class);
        later();
        android.widget.GridView modifierGrid = modifiers.findViewById(R.id.modifiersGridView);
        // The modifier screen opens with the steak's current modifier already checked at tile 1;
        // tapping it unchecks it and tile 3 is added, which leaves "Wel" as the modifier shown
        // below.
        assertEquals(true, ((android.widget.ToggleButton) modifierGrid.getChildAt(1)).isChecked());
        tile(modifiers, R.id.modifiersGridView, 1);
        tile(modifiers, R.id.modifiersGridView, 3);
        click(modifiers, R.id.modifiersAccept);
        returnTo(edit, modifiers);
        onRow(edit, list, 0, R.id.menuActOptH);
        option = started(edit, SingleOptionalAct.class);
        // Option tile 2 replaces the fries with rice.
        tile(option, R.id.singleOptGridView, 2);
        returnTo(edit, option);
        ListView rows = edit.findViewById(list);
        // Tapping the row's course cell opens SelectDinnerPassAct, and its third button moves the
        // steak to course 3, Desserts.
        rows.getAdapter().getView(0, null, rows).findViewById(R.id.regTxtDiner).performClick();
        SelectDinnerPassAct course = started(edit, SelectDinnerPassAct.class);
        click(course, R.id.btnSelectDin3);
        returnTo(edit, course);
        assertEquals("1.00 Steak+Wel+Ric Desserts\n", menuLines(edit, list));

        // Cancel with changes asks MenuActionAskSave, and the positive answer keeps them, so this
        // Cancel still saves.
        click(edit, R.id.regbtnMenuCancelH);
        AlertDialog keep = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(context.getString(R.string.MenuActionAskSave), String.valueOf(shadowOf(keep).getMessage()));
        keep.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        returnTo(register, edit);
        // The soup line is gone from the sale and the steak is left with its new option and
        // modifier.
        waitFor(() -> rows(register).split("\n").length == 2);
        assertEquals("1.00 Daily menu 15.00\n1.00 Steak 2.00\n", rows(register));
        assertServerLines("1.0 Daily menu 15.0\n1.0 Steak 2.0 +Rice 0.0 [Well done ]\n");
        // The server's sale is read while holding the restaurant's monitor; its second line, the
        // steak, now has course 3.
        synchronized (server.restaurant()) {
            assertEquals(3, sale().Lines.get(1).CourseNumber);
        }
    }

    /** Picks this entry of the register's options list. */
    private static void option(ShowRegisterAct register, int entry) {
        // regtxtOptions opens a popup whose content's first child holds one TextView per entry.
        click(register, R.id.regtxtOptions);
        // The entry whose text equals the string is clicked; if none matches, nothing is clicked
        // and the started call that follows finds no screen.
        android.view.ViewGroup list = (android.view.ViewGroup) ((android.view.ViewGroup) shadowOf(register.getApplication())
                .getLatestPopupWindow().getContentView()).getChildAt(0);
        for (int i = 0; i < list.getChildCount(); i++)
            if (((android.widget.TextView) list.getChildAt(i)).getText().toString().equals(register.getString(entry)))
                list.getChildAt(i).performClick();
    }

    @Test
    public void aMenuFreesThePerDinerUnitsOfEachLineInTurn() {
        server.restaurant().Configuration.RequestTableMember = false;
        com.google.gson.Gson gson = new com.google.gson.Gson();
        // Both bread lines come from one JSON string that differs only in IdLine, 1 and 2; each is
        // a 1.0 bread marked DefaultProductPerCustomer.
        String bread = "{Article: 210, Description: 'Bread', Quantity: 1, Price: 1.0, CourseNumber: 1, DefaultProductPerCustomer: true, Options: [], Modifiers: [], IdLine: ";
        tableSale(2, gson.fromJson(bread + "1}", dst.net.jsonObj.FreezeSalesOrderLine.class),
                gson.fromJson(bread + "2}", dst.net.jsonObj.FreezeSalesOrderLine.class));
        ShowRegisterAct register = openTable("3333", 2);
        // Two menus on a table of two take one bread each.
        MenuActionAct menu = openMenu(register, "2", MenuActionAct.class);
        later();
        click(menu, R.id.regbtnMenuOk);
        returnTo(register, menu);
        waitFor(() -> rows(register).contains("Daily menu"));
        // Each bread line drops from 1.00 to 0.00 while the header is 2 × 15.00 = 30.00.
        assertEquals("2.00 Daily menu 30.00\n1.00 Bread 0.00\n1.00 Bread 0.00\n", rows(register));
    }

    @Test
    public void assignUnitsOfAFreeLineToAMenuCancelAndTakeOneOut() {
        server.restaurant().Configuration.RequestTableMember = false;
        ShowRegisterAct register = openTable("3333", 1);
        // Tile 1 opens the starters folder and the two soup taps merge into one line, 2 × 5.00 =
        // 10.00.
        tile(register, R.id.gridviewArticles, 1);
        tile(register, R.id.gridviewArticles, 0);
        tile(register, R.id.gridviewArticles, 0);
        waitFor(() -> rows(register).equals("2.00 Soup 10.00\n"));
        MenuActionAct menu = openMenu(register, "1", MenuActionAct.class);
        later();
        click(menu, R.id.regbtnMenuOk);
        returnTo(register, menu);
        waitFor(() -> rows(register).equals("2.00 Soup 10.00\n1.00 Daily menu 15.00\n"));

        ListView lines = register.findViewById(R.id.regLines);
        // A plain tap on the header row chooses it, and AssignToMenu in the options popup opens
        // the assignment screen for that menu.
        lines.getAdapter().getView(1, null, lines).findViewById(R.id.reglinDescription).performClick();
        option(register, R.string.AssignToMenu);
        AssignToMenuActionAct assign = started(register, AssignToMenuActionAct.class);
        later();
        // Adding one unit of the free soup line, row 0 of linesH, puts it under the menu's
        // starters, next to the header's own line.
        onRow(assign, R.id.linesH, 0, R.id.regbtnAddUnit);
        AskQuantityAct units = started(assign, AskQuantityAct.class);
        type(units, R.id.askTxtQty, "1");
        click(units, R.id.askbtnAcceptQty);
        returnTo(assign, units);
        assertEquals("1.00 Daily menu Starters\n1.00 Soup Starters\n", menuLines(assign, R.id.menuH));
        // Cancel drops the assignment, so the register shows the same two rows as before.
        click(assign, R.id.regbtnMenuCancelH);
        returnTo(register, assign);
        later();
        assertEquals("2.00 Soup 10.00\n1.00 Daily menu 15.00\n", rows(register));

        lines.getAdapter().getView(1, null, lines).findViewById(R.id.reglinDescription).performClick();
        option(register, R.string.AssignToMenu);
        assign = started(register, AssignToMenuActionAct.class);
        later();
        onRow(assign, R.id.linesH, 0, R.id.regbtnAddUnit);
        units = started(assign, AskQuantityAct.class);
        type(units, R.id.askTxtQty, "1");
        click(units, R.id.askbtnAcceptQty);
        returnTo(assign, units);
        // A second soup unit is over the starters course's room and is refused with a dialog here,
        // not a toast.
        onRow(assign, R.id.linesH, 0, R.id.regbtnAddUnit);
        assertEquals(context.getString(R.string.CannotAddDinnerType), dialogText());
        click(assign, R.id.regbtnMenuOkH);
        returnTo(register, assign);
        // OK splits the soup line: one unit stays at 5.00 and the other becomes a new 0.00 line
        // after the header.
        waitFor(() -> rows(register).equals("1.00 Soup 5.00\n1.00 Daily menu 15.00\n1.00 Soup 0.00\n"));
        assertServerLines("1.0 Soup 5.0\n1.0 Daily menu 15.0\n1.0 Soup 0.0\n");
        synchronized (server.restaurant()) {
            // The split-off unit is a line of its own, IdLine 3, flagged as MenuPart.
            assertEquals(3, sale().Lines.get(2).IdLine);
            assertEquals(true, sale().Lines.get(2).MenuPart);
        }

        // taking the unit out keeps the free lines
        lines.getAdapter().getView(1, null, lines).findViewById(R.id.reglinDescription).performClick();
        option(register, R.string.AssignToMenu);
        assign = started(register, AssignToMenuActionAct.class);
        later();
        // Removing row 1 of the menu list, the soup, gives the unit back as a free line at 5.00,
        // beside the other soup rather than merged into it.
        onRow(assign, R.id.menuH, 1, R.id.regbtnRemoveUnit);
        click(assign, R.id.regbtnMenuOkH);
        returnTo(register, assign);
        assertServerLines("1.0 Soup 5.0\n1.0 Soup 5.0\n1.0 Daily menu 15.0\n");
    }

    @Test
    public void addingTheLastFreeLineLeavesNoneSelectedAndBackKeepsTheSaleAsItWas() {
        server.restaurant().Configuration.RequestTableMember = false;
        // The sale already holds a soup (IdLine 2), a salad (3) and a header with Menu set (5), so
        // the header is the third row, row 2.
        dst.net.jsonObj.FreezeSalesOrderLine header = SendTest.line(5, 301, "Daily menu", 15.0, 1);
        header.Menu = 1;
        tableSale(1, SendTest.line(2, 201, "Soup", 5.0, 1), SendTest.line(3, 202, "Salad", 6.5, 1), header);
        ShowRegisterAct register = openTable("3333", 1);
        waitFor(() -> rows(register).split("\n").length == 3);
        ListView lines = register.findViewById(R.id.regLines);
        lines.getAdapter().getView(2, null, lines).findViewById(R.id.reglinDescription).performClick();
        option(register, R.string.AssignToMenu);
        AssignToMenuActionAct assign = started(register, AssignToMenuActionAct.class);
        later();
        // Row 1 of the free lines is the salad; once it is added no free line stays chosen, so a
        // second Add shows SelectLine instead of adding the soup.
        onRow(assign, R.id.linesH, 1, R.id.regbtnAddUnit);
        click(assign, R.id.regbtnAddUnit);
        assertEquals(context.getString(R.string.SelectLine), dialogText());
        // The call count is taken before Back, so the wait below looks only at the calls made
        // after it.
        int calls = server.calls(DEVICE).size();
        // Back sends UpdateLinesMemory and leaves the server's lines as they were before the
        // screen opened, the header keeping IdLine 5.
        assign.onBackPressed();
        returnTo(register, assign);
        waitFor(() -> server.calls(DEVICE).subList(calls, server.calls(DEVICE).size()).contains("UpdateLinesMemory"));
        assertServerLines("1.0 Soup 5.0\n1.0 Salad 6.5\n1.0 Daily menu 15.0\n");
        synchronized (server.restaurant()) {
            assertEquals(5, sale().Lines.get(2).IdLine);
        }
    }
}
