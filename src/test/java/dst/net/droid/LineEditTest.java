/*
 * Each test seeds a table's sale on the server with tableSale, using lines built by line(), then
 * opens the table on the register. It edits lines by tapping a field of a row (row) or an entry of
 * the row's long-press menu (menu). Each prompt activity that starts on the way is filled in,
 * accepted and returned, including the password and predefined-reason activities that stand in
 * front of protected actions. The tests end by checking the server's sale: its lines, its Deleted
 * records and its InviteReasons, as well as the rows or total the register shows.
 */
package dst.net.droid;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.content.DialogInterface;
import android.widget.ListView;

import com.google.gson.Gson;

import dst.net.jsonObj.FreezeSalesOrderLine;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;

/** Job 4: editing a line from its row and from its long-press menu, with the permissions on the way. */
public class LineEditTest extends RegisterTest {

    @Before
    public void noDinersPrompt() {
        server.restaurant().Configuration.RequestTableMember = false;
    }

    private static FreezeSalesOrderLine line(String json) {
        // Gson reads this unquoted, single-quoted JSON leniently. The defaults come first and the
        // caller's fields after them, so a repeated key overrides its default: the Cake line's
        // PromoHeader 2 replaces -1.
        return new Gson().fromJson("{PromoHeader: -1, CourseNumber: 1, Options: [], Modifiers: [], " + json + "}", FreezeSalesOrderLine.class);
    }

    /** Picks the predefined text at this position as the reason. */
    private void reason(Activity parent, int position) {
        // Clicks the list item built by the adapter at this position, then accepts and hands the
        // chosen text back to the parent.
        PredefinedTextsAct texts = started(parent, PredefinedTextsAct.class);
        ListView list = texts.findViewById(R.id.lstKmPred);
        list.performItemClick(list.getAdapter().getView(position, null, list), position, position);
        click(texts, R.id.btKmAccept);
        returnTo(parent, texts);
    }

    /**
     * Works for any parent, so it can answer a password prompt that another prompt activity
     * opened.
     */
    private void password(Activity parent, String password) {
        RequestAccessPasswordAct access = started(parent, RequestAccessPasswordAct.class);
        type(access, R.id.pwdTxtPwd, password);
        click(access, R.id.pwdbtnAcceptPwd);
        returnTo(parent, access);
    }

    @Test
    public void quantityWeightLitresPriceAndCourseFromTheRow() {
        // Three lines on table 1: one by units, one by weight with a WeightPrice, one by volume
        // with a LitrePrice.
        tableSale(1, line("IdLine: 1, Article: 102, Description: 'Cola', Quantity: 1, Price: 2.0"),
                line("IdLine: 2, Article: 205, Description: 'Sea bass', Quantity: 1, Price: 10.0, Weight: 250, WeightPrice: 40.0"),
                line("IdLine: 3, Article: 111, Description: 'House wine', Quantity: 1, Price: 6.0, Litre: 0.5, LitrePrice: 12.0"));
        ShowRegisterAct register = openTable("3333", 1);

        // The same amount field opens a different prompt per line: quantity for the Cola,
        // kilograms for the Sea bass, litres for the House wine.
        row(register, 0, R.id.regTxtAmount);
        AskQuantityAct quantity = started(register, AskQuantityAct.class);
        type(quantity, R.id.askTxtQty, "3");
        click(quantity, R.id.askbtnAcceptQty);
        returnTo(register, quantity);

        row(register, 1, R.id.regTxtAmount);
        AskKilogramSelectAct grams = started(register, AskKilogramSelectAct.class);
        type(grams, R.id.askKGTxtAmount, "500");
        click(grams, R.id.askKGBtnAccept);
        returnTo(register, grams);

        row(register, 2, R.id.regTxtAmount);
        AskLitreSelectAct litres = started(register, AskLitreSelectAct.class);
        type(litres, R.id.askLTTxtAmount, "0.75");
        click(litres, R.id.askLTBtnAccept);
        returnTo(register, litres);

        row(register, 0, R.id.regTxtPriceLine);
        AskPriceAct price = started(register, AskPriceAct.class);
        type(price, R.id.askPriceTxtAmount, "1.75");
        click(price, R.id.askPriceBtnAccept);
        returnTo(register, price);

        row(register, 1, R.id.regTxtDiner);
        SelectDinnerPassAct course = started(register, SelectDinnerPassAct.class);
        click(course, R.id.btnSelectDin2);
        returnTo(register, course);

        later();
        // 500 g at 40.0 per kilo gives 20.0, and 0.75 l at 12.0 per litre gives 9.0. The Cola
        // keeps quantity 3 at the new price 1.75.
        assertEquals("3.0 Cola 1.75\n1.0 Sea bass 20.0\n1.0 House wine 9.0\n", serverLines());
        assertEquals(500, sale().Lines.get(1).Weight);
        assertEquals(0.75, sale().Lines.get(2).Litre, 0);
        // The course picked from the row's diner field moves the Sea bass to course 2.
        assertEquals(2, sale().Lines.get(1).CourseNumber);
        // 3 × 1.75 = 5.25 for the Cola row.
        waitFor(() -> rows(register).equals("3.00 Cola 5.25\n1.00 Sea bass 20.00\n1.00 House wine 9.00\n"));
    }

    /** The sale's first line was deleted, so the header's IdLine is no position in the list. */
    @Test
    public void aPromotionLineKeepsNoMoreUnitsThanItsHeader() {
        // Espresso, with IdLine 2, is the header at list position 0, and Cake names it through
        // PromoHeader 2.
        tableSale(4, line("IdLine: 2, Article: 101, Description: 'Espresso', Quantity: 1, Price: 1.2"),
                line("IdLine: 3, Article: 208, Description: 'Cake', Quantity: 1, Price: 2.0, PromoHeader: 2"));
        ShowRegisterAct register = openTable("3333", 4);
        row(register, 1, R.id.regTxtAmount);
        AskQuantityAct quantity = started(register, AskQuantityAct.class);
        type(quantity, R.id.askTxtQty, "2");
        click(quantity, R.id.askbtnAcceptQty);
        returnTo(register, quantity);
        // Raising the promoted line to 2 while its header holds 1 unit is refused, and the
        // server's lines stay unchanged.
        assertEquals(context.getString(R.string.CantChangePromo), dialogText());
        assertEquals("1.0 Espresso 1.2\n1.0 Cake 2.0\n", serverLines());
    }

    @Test
    public void textOptionsModifiersAndInvitationFromTheLongPressMenu() {
        tableSale(2, line("IdLine: 1, Article: 203, Description: 'Steak', Quantity: 1, Price: 18.0,"
                        + " Options: [{IdLine: 1, Article: 401, Description: 'Fries', Price: 0.0}], Modifiers: [{IdLine: 1, Modifier: 511, Description: 'Rare'}]"),
                line("IdLine: 2, Article: 202, Description: 'Salad', Quantity: 1, Price: 6.5, Modifiers: [{IdLine: 2, Modifier: -1, Description: 'No ice'}]"));
        server.restaurant().OptionLists.get(0).Articles[0].BackColor = ""; // its tile cannot be drawn: it stays empty
        ShowRegisterAct register = openTable("3333", 2);

        // The text entered from this menu entry replaces the line's description, giving "Steak for
        // two".
        menu(register, 0, R.string.MenuText);
        AskTextAct text = started(register, AskTextAct.class);
        type(text, R.id.askTextTxtText, "Steak for two");
        click(text, R.id.askTextBtnAccept);
        returnTo(register, text);

        menu(register, 0, R.string.MenuOptions);
        SingleOptionalAct option = started(register, SingleOptionalAct.class);
        // The option picked here replaces the line's Fries with Green salad at 0.5.
        tile(option, R.id.singleOptGridView, 1);
        returnTo(register, option);

        // the line's free text stays one entry when the list is shown whole; a with or without
        // modifier taken back leaves nothing behind
        menu(register, 1, R.string.MenuModifiers);
        ModifiersSelectAct modifiers = started(register, ModifiersSelectAct.class);
        click(modifiers, R.id.AllModifiers);
        tile(modifiers, R.id.modifiersGridView, 2);
        // The second tap on the same modifier takes back the one added by the first tap.
        tile(modifiers, R.id.modifiersGridView, 2);
        click(modifiers, R.id.radioButtonWithout);
        tile(modifiers, R.id.modifiersGridView, 1);
        click(modifiers, R.id.modifiersAccept);
        returnTo(register, modifiers);

        menu(register, 1, R.string.ShowRegisterInvite);
        reason(register, 0);
        // Inviting the salad with reason 0 marks it Invited and stores "House offer" under 2, the
        // salad line's IdLine.
        waitFor(() -> sale().Lines.get(1).Invited);
        assertEquals("House offer", sale().InviteReasons.get(2));
        // With the salad invited, the total is the steak's 18.0 + 0.5 only.
        waitFor(() -> total(register).endsWith("18.50"));
        // The same menu entry on an invited line takes the invitation back without asking for a
        // reason.
        menu(register, 1, R.string.ShowRegisterInvite);
        waitFor(() -> !sale().Lines.get(1).Invited);

        later();
        assertEquals("1.0 Steak for two 18.0 +Green salad 0.5 [Rare]\n1.0 Salad 6.5 [No ice] [Onion without]\n", serverLines());
        // With the invitation gone, 18.50 + 6.50 = 25.00.
        waitFor(() -> total(register).endsWith("25.00"));
    }

    @Test
    public void deletePartAndAllWithAReasonBehindThePasswordPermission() {
        // All three lines are marked as printed in the kitchen.
        tableSale(3, line("IdLine: 1, Article: 104, Description: 'Beer', Quantity: 3, Price: 2.5, PrintedInKitchen: true"),
                line("IdLine: 2, Article: 204, Description: 'Half/ Pizza', Quantity: 1, Price: 4.8, Piece: 2, PrintedInKitchen: true,"
                        + " Options: [{IdLine: 2, Article: 411, Description: 'Extra cheese', Price: 0.0}, {IdLine: 2, Article: 412, Description: 'Ham', Price: 0.6}]"),
                line("IdLine: 3, Article: 102, Description: 'Cola', Quantity: 2, Price: 2.0, PrintedInKitchen: true"));
        ShowRegisterAct register = openTable("1111", 3);

        menu(register, 0, R.string.MenuDelete);
        // This password opens the delete action, and the quantity prompt asks for a second one
        // below before it accepts.
        password(register, "1234");
        AskQuantityAct quantity = started(register, AskQuantityAct.class);
        type(quantity, R.id.askTxtQty, "1");
        click(quantity, R.id.askbtnAcceptQty);
        password(quantity, "1234");
        returnTo(register, quantity);
        // Confirms the deletion in the dialog before the reason is asked for.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        reason(register, 0);
        // Taking 1 of the 3 beers leaves quantity 2.
        waitFor(() -> sale().Lines.get(0).Quantity == 2);

        menu(register, 1, R.string.MenuOptions);
        MultiOptionalAct options = started(register, MultiOptionalAct.class);
        later();
        ListView chosen = options.findViewById(R.id.multiOptList);
        // Selects the second chosen option (Ham) in the list of the line's options before deleting
        // it.
        chosen.performItemClick(chosen.getAdapter().getView(1, null, chosen), 1, 1);
        click(options, R.id.multiOptBtnDelete);
        password(options, "1234");
        click(options, R.id.multiOptBtnOk);
        returnTo(register, options);
        // The pizza goes from two options to one.
        waitFor(() -> sale().Lines.get(1).Options.length == 1);

        menu(register, 1, R.string.MenuDelete);
        password(register, "1234");
        // No quantity prompt comes up for the pizza here: the confirmation dialog follows the
        // password directly.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        reason(register, 1);
        waitFor(() -> sale().Lines.size() == 2);

        assertEquals("2.0 Beer 2.5\n2.0 Cola 2.0\n", serverLines());
        // The first Deleted record is the partial beer deletion: 1 unit, with reason 0.
        assertEquals("Customer left", sale().Deleted.get(0).Reason);
        assertEquals(1.0, sale().Deleted.get(0).Quantity, 0);
        assertEquals("Half/ Pizza 1.0 Wrong table", sale().Deleted.get(1).Line.Description + " " + sale().Deleted.get(1).Quantity + " " + sale().Deleted.get(1).Reason);
        // 2 × 2.5 = 5.00 for the beers and 2 × 2.0 = 4.00 for the colas.
        waitFor(() -> rows(register).equals("2.00 Beer 5.00\n2.00 Cola 4.00\n"));

        // taking away all the units asks the permission too
        menu(register, 1, R.string.MenuDelete);
        password(register, "1234");
        quantity = started(register, AskQuantityAct.class);
        type(quantity, R.id.askTxtQty, "2");
        click(quantity, R.id.askbtnAcceptQty);
        password(quantity, "1234");
        // Read before returnTo, this shows the quantity prompt has set newQty to all 2 units once
        // the second password was given.
        assertEquals(2.0, org.robolectric.Shadows.shadowOf(quantity).getResultIntent().getDoubleExtra("newQty", 0), 0);
    }
}
