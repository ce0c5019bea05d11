/*
 * Drives a register screen against a test server: it opens table 3333 with one diner, browses the
 * folder grid, adds articles by tile, by multiplier and by shortcut button, and checks both the
 * on-screen rows and the lines the server records. Server-side settings must be in place before
 * openTable, since the register loads them when it opens.
 */
package dst.net.droid;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Job 2: folders, the shortcut bar, adding by tile and by shortcut with the multiplier, the sales limits. */
public class RegisterAddTest extends RegisterTest {

    @Test
    public void browseAndAddByTileAndShortcutWithinTheSalesLimit() {
        server.restaurant().Configuration.RequestTableMember = false;
        server.restaurant().Configuration.QtyArticleMode = true;
        // Article 104 may sell four in total and one is already sold, so only three Beers fit
        // before the limit.
        server.restaurant().article(104).SalesCount = 4;
        server.restaurant().Sold.put(104, 1.0); // another waiter has sold one
        server.restaurant().article(11).Hidden = true; // a hidden subfolder stays on every load of its folder
        ShowRegisterAct register = openTable("3333", 1);
        int grid = R.id.gridviewArticles;

        assertEquals("Drinks, Food, Menus", tiles(register, grid));
        tile(register, grid, 0);
        assertEquals("Wines, Espresso, Cola, Beer", tiles(register, grid));
        tile(register, grid, 0);
        assertEquals("House wine, Rioja", tiles(register, grid));
        click(register, R.id.regbtnPrev);
        assertEquals("Wines, Espresso, Cola, Beer", tiles(register, grid));
        click(register, R.id.regbtnHome);
        assertEquals("Drinks, Food, Menus", tiles(register, grid));
        tile(register, grid, 0);

        // The multiplier is set before the tap, so the first Beer tap adds two at 2.50 each
        // (5.00).
        click(register, R.id.regtxtAmountArticle);
        AskQuantityAct multiplier = started(register, AskQuantityAct.class);
        type(multiplier, R.id.askTxtQty, "2");
        click(multiplier, R.id.askbtnAcceptQty);
        returnTo(register, multiplier);
        assertEquals("2.0x", ((android.widget.TextView) register.findViewById(R.id.regtxtAmountArticle)).getText().toString());
        tile(register, grid, 3);
        waitFor(() -> rows(register).equals("2.00 Beer 5.00\n"));
        // The second tap adds one Beer, showing the multiplier covers a single add; three plus the
        // earlier one reaches the limit of four.
        tile(register, grid, 3);
        waitFor(() -> rows(register).equals("3.00 Beer 7.50\n"));
        waitFor(() -> Parameters.ItemNormal.GetArticle(104).Forbidden);
        // With the Beer marked Forbidden, a further tap shows the limit dialog instead of adding a
        // row.
        tile(register, grid, 3);
        assertEquals(context.getString(R.string.LimitInfo), dialogText());

        click(register, R.id.regbtnBut3);
        waitFor(() -> rows(register).equals("3.00 Beer 7.50\n1.00 Cola 2.00\n"));
        later();
        // After sending, the server holds 1 + 3 = 4 sold, and the total is 7.50 + 2.00 = 9.50.
        assertEquals("3.0 Beer 2.5\n1.0 Cola 2.0\n", serverLines());
        assertEquals(4.0, server.restaurant().Sold.get(104), 0);
        assertTrue(total(register).endsWith("9.50"));
    }

    @Test
    public void aPromotionArticleCountsAgainstItsOwnLimit() {
        server.restaurant().Configuration.RequestTableMember = false;
        // A limit of one lets exactly one of article 208 be sold.
        server.restaurant().article(208).SalesCount = 1;
        ShowRegisterAct register = openTable("3333", 1);
        int grid = R.id.gridviewArticles;
        tile(register, grid, 1);
        // Waiting for the folder to finish loading keeps the Home click from racing the load.
        waitFor(() -> tiles(register, grid).endsWith("Bread"));
        click(register, R.id.regbtnHome);
        espressoWithCake(register);
        waitFor(() -> rows(register).equals("1.00 Espresso 1.20\n1.00 Cake 2.00\n"));

        click(register, R.id.regbtnHome);
        tile(register, grid, 1);
        tile(register, grid, 7);
        // The limit dialog appears, and the server lines stay as they were, so nothing was added.
        assertEquals(context.getString(R.string.LimitInfo), dialogText());
        assertEquals("1.0 Espresso 1.2\n1.0 Cake 2.0\n", serverLines());
    }
}
