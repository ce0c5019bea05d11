package dst.net.droid;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.widget.LinearLayout;
import android.widget.ListView;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** Menus: composing one from the register, editing it from its line, assigning free lines to it. */
public class MenuTest extends RegisterTest {

    /** Opens table 1 and taps the daily menu in the Menus folder, asking for this many menus. */
    private MenuActionAct openMenu(ShowRegisterAct register, String quantity) {
        tile(register, R.id.gridviewArticles, 2);
        tile(register, R.id.gridviewArticles, 0);
        AskQuantityAct ask = started(register, AskQuantityAct.class);
        type(ask, R.id.askTxtQty, quantity);
        click(ask, R.id.askbtnAcceptQty);
        returnTo(register, ask);
        return started(register, MenuActionAct.class);
    }

    /** The menu screen's lines as "quantity description course". */
    private static String menuLines(Activity screen, int list) {
        ListView lines = screen.findViewById(list);
        StringBuilder out = new StringBuilder();
        for (int i = 0; i < lines.getAdapter().getCount(); i++) {
            android.view.View row = lines.getAdapter().getView(i, null, lines);
            out.append(texts(row.findViewById(R.id.regTxtAmount)).trim()).append(' ')
                    .append(texts(row.findViewById(R.id.reglinDescription)).trim().replace('\n', '+')).append(' ')
                    .append(texts(row.findViewById(R.id.regTxtDiner)).trim()).append('\n');
        }
        return out.toString();
    }

    @Test
    public void composeAMenuByCourseWithCapacityOptionsModifiersAndForcedCompletion() {
        server.restaurant().Configuration.RequestTableMember = false;
        server.restaurant().Configuration.ForceCompleteMenu = true;
        ShowRegisterAct register = openTable("3333", 1);
        MenuActionAct menu = openMenu(register, "2");
        int grid = R.id.gridviewMenuArticles;

        assertEquals("Soup, Salad", tiles(menu, grid));
        tile(menu, grid, 0);
        click(menu, R.id.regbtnMenuOk);
        assertEquals(context.getString(R.string.ForceCompleteMenu), ShadowToast.getTextOfLatestToast());
        tile(menu, grid, 1);
        tile(menu, grid, 1);
        assertEquals(context.getString(R.string.CannotAddDinnerType), ShadowToast.getTextOfLatestToast());

        LinearLayout courses = menu.findViewById(R.id.menuLinearDiners);
        courses.getChildAt(1).performClick();
        assertEquals("Steak, Pizza", tiles(menu, grid));
        tile(menu, grid, 0);
        SingleOptionalAct option = started(menu, SingleOptionalAct.class);
        tile(option, R.id.singleOptGridView, 1);
        returnTo(menu, option);
        ModifiersSelectAct modifiers = started(menu, ModifiersSelectAct.class);
        tile(modifiers, R.id.modifiersGridView, 1);
        click(modifiers, R.id.modifiersAccept);
        returnTo(menu, modifiers);
        tile(menu, grid, 1);
        MultiOptionalAct extras = started(menu, MultiOptionalAct.class);
        click(extras, R.id.multiOptBtnOk);
        returnTo(menu, extras);
        assertEquals("1.00 Soup Starters\n1.00 Salad Starters\n1.00 Steak   +Rar+Gre Mains\n1.00 Whole/ Pizza Mains\n",
                menuLines(menu, R.id.menuLines));

        click(menu, R.id.regbtnMenuOk);
        returnTo(register, menu);
        waitFor(() -> rows(register).split("\n").length == 5);
        assertEquals("2.00 Daily menu 30.00\n1.00 Soup 0.00\n1.00 Salad 0.00\n1.00 Steak    2.50\n1.00 Whole/ Pizza  0.00\n", rows(register));
        assertEquals("2.0 Daily menu 15.0\n1.0 Soup 0.0\n1.0 Salad 0.0\n1.0 Steak    2.0\n1.0 Whole/ Pizza  0.0\n", serverLines());
        waitFor(() -> total(register).endsWith("32.50"));
    }
}
