/*
 * Each test opens table 1 on the register through RegisterTest's helpers and taps article tiles
 * until an article's prompt activity starts. It then fills in that activity, accepts, and hands
 * its result back to the register. The test then waits for the sale on the server to reach the
 * expected number of lines, and compares the server's lines with the rows the register shows.
 * Before each test, after AppTest has started the server, the server's configuration stops asking
 * for the number of diners, so opening a table leads straight to the register.
 */
package dst.net.droid;

import static org.junit.Assert.assertEquals;

import org.junit.Before;
import org.junit.Test;

/** Job 3: the prompts an article asks on its way into the sale. */
public class ArticlePromptsTest extends RegisterTest {
    private static final int GRID = R.id.gridviewArticles;

    @Before
    public void noDinersPrompt() {
        // Runs after the superclass's @Before, so the server already exists when its configuration
        // is changed.
        server.restaurant().Configuration.RequestTableMember = false;
    }

    @Test
    public void priceTextKilogramsAndLitres() {
        ShowRegisterAct register = openTable("3333", 1);
        tile(register, GRID, 1);
        // After these taps, the article that was reached asks for its price.
        tile(register, GRID, 5);
        AskPriceAct price = started(register, AskPriceAct.class);
        type(price, R.id.askPriceTxtAmount, "14.5");
        click(price, R.id.askPriceBtnAccept);
        returnTo(register, price);

        tile(register, GRID, 8);
        AskTextAct text = started(register, AskTextAct.class);
        type(text, R.id.askTextTxtText, "No salt");
        click(text, R.id.askTextBtnAccept);
        returnTo(register, text);

        tile(register, GRID, 4);
        AskKilogramSelectAct grams = started(register, AskKilogramSelectAct.class);
        type(grams, R.id.askKGTxtAmount, "250");
        click(grams, R.id.askKGBtnAccept);
        returnTo(register, grams);

        // After Home, the taps below are counted from the grid's start again.
        click(register, R.id.regbtnHome);
        tile(register, GRID, 0);
        tile(register, GRID, 0);
        tile(register, GRID, 0);
        AskLitreSelectAct litres = started(register, AskLitreSelectAct.class);
        type(litres, R.id.askLTTxtAmount, "0.5");
        click(litres, R.id.askLTBtnAccept);
        returnTo(register, litres);

        // Lines reach the server asynchronously, so the test waits for all four before reading
        // them.
        waitFor(() -> sale().Lines.size() == 4);
        // The typed price 14.5 replaces the article's price, and the typed text becomes the
        // description of the 12.0 line.
        assertEquals("1.0 Market fish 14.5\n1.0 No salt 12.0\n1.0 Sea bass 10.0\n1.0 House wine 6.0\n", serverLines());
        // The third line keeps the 250 typed in the kilogram prompt as its Weight.
        assertEquals(250, sale().Lines.get(2).Weight);
        // The register shows quantity and line total to two decimals, so 14.5 appears as 14.50.
        waitFor(() -> rows(register).equals("1.00 Market fish 14.50\n1.00 No salt 12.00\n1.00 Sea bass 10.00\n1.00 House wine 6.00\n"));
    }

    @Test
    public void pieceWithMultipleOptionsTheirLimitsAndPrices() {
        ShowRegisterAct register = openTable("3333", 1);
        tile(register, GRID, 1);
        tile(register, GRID, 3);
        AskPiecesAct pieces = started(register, AskPiecesAct.class);
        // The piece picked here puts "Half/ " in front of the description.
        tile(pieces, R.id.askPiecesGridView, 1);
        returnTo(register, pieces);

        MultiOptionalAct options = started(register, MultiOptionalAct.class);
        tile(options, R.id.multiOptGridView, 0);
        tile(options, R.id.multiOptGridView, 0);
        tile(options, R.id.multiOptGridView, 0);
        // The third tap on the same option goes over its per-option limit and is refused with this
        // dialog. The two accepted taps appear on the server as two Extra cheese entries.
        assertEquals(context.getString(R.string.NumMaxOptionsEach), dialogText());
        tile(options, R.id.multiOptGridView, 1);
        // 4.8 + 0.0 + 0.5 (the second cheese) + 0.6 (ham) = 5.90.
        assertEquals("5.90", ((android.widget.TextView) options.findViewById(R.id.multiOptTxtTotalPrice)).getText().toString());
        tile(options, R.id.multiOptGridView, 2);
        // A third different option goes over the total limit and is refused in the same way.
        assertEquals(context.getString(R.string.NumMaxOptions), dialogText());
        click(options, R.id.multiOptBtnOk);
        returnTo(register, options);

        waitFor(() -> sale().Lines.size() == 1);
        assertEquals("1.0 Half/ Pizza 4.8 +Extra cheese 0.0 +Extra cheese 0.5 +Ham 0.6\n", serverLines());
        waitFor(() -> rows(register).equals("1.00 Half/ Pizza 5.90\n"));
    }

    @Test
    public void singleOptionAndModifiersWithAndWithout() {
        ShowRegisterAct register = openTable("3333", 1);
        tile(register, GRID, 1);
        tile(register, GRID, 2);
        SingleOptionalAct option = started(register, SingleOptionalAct.class);
        tile(option, R.id.singleOptGridView, 1);
        returnTo(register, option);

        ModifiersSelectAct modifiers = started(register, ModifiersSelectAct.class);
        click(modifiers, R.id.modifiersAccept);
        // Accepting before any modifier is picked is refused when modifiers are mandatory.
        assertEquals(context.getString(R.string.MandatoryModifiers), dialogText());
        tile(modifiers, R.id.modifiersGridView, 2);
        click(modifiers, R.id.AllModifiers);
        click(modifiers, R.id.radioButtonWithout);
        // With Without selected, the modifier tapped next is recorded as "Onion without".
        tile(modifiers, R.id.modifiersGridView, 1);
        click(modifiers, R.id.modifiersAccept);
        returnTo(register, modifiers);

        waitFor(() -> sale().Lines.size() == 1);
        assertEquals("1.0 Steak 18.0 +Green salad 0.5 [Medium] [Onion without]\n", serverLines());
        // 18.0 for the steak plus 0.5 for the green salad option gives the 18.50 row.
        waitFor(() -> rows(register).equals("1.00 Steak 18.50\n"));
    }

    @Test
    public void courseAndPromotion() {
        // With DinnerMode off on the server, adding the article below opens the course picker.
        server.restaurant().Configuration.DinnerMode = false;
        ShowRegisterAct register = openTable("3333", 1);
        tile(register, GRID, 0);
        tile(register, GRID, 0);
        tile(register, GRID, 1);
        SelectDinnerPassAct course = started(register, SelectDinnerPassAct.class);
        click(course, R.id.btnSelectDin3);
        returnTo(register, course);
        waitFor(() -> sale().Lines.size() == 1);
        // The course button pressed above (btnSelectDin3) becomes CourseNumber 3 on the line.
        assertEquals(3, sale().Lines.get(0).CourseNumber);

        click(register, R.id.regbtnPrev);
        tile(register, GRID, 1);
        PromotionSelectAct promotion = started(register, PromotionSelectAct.class);
        tile(promotion, R.id.gridviewAdPromoArticles, 1);
        returnTo(register, promotion);

        waitFor(() -> sale().Lines.size() == 3);
        assertEquals("1.0 Rioja bottle 18.0\n1.0 Espresso 1.2\n1.0 Cake 2.0\n", serverLines());
        // The promoted line points to the line before it, whose IdLine acts as the promotion's
        // header.
        assertEquals(sale().Lines.get(1).IdLine, sale().Lines.get(2).PromoHeader);
        waitFor(() -> rows(register).equals("1.00 Rioja bottle 18.00\n1.00 Espresso 1.20\n1.00 Cake 2.00\n"));
    }
}
