/*
 * Runs the register with the "offlinemode" preference on and checks that the lines stay on the
 * device until Send, then travel in the MakeSend call. offline() sets the preference, installs a
 * MakeSend handler that keeps the call's "lines" text and answers SerialIdOk, and returns the
 * reference that text lands in. The tests decode that text with Gson as an array of
 * FreezeSalesOrderLine and check the IDs the device gave the lines.
 */
package dst.net.droid;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.google.gson.Gson;

import dst.net.jsonObj.FreezeSalesOrderLine;
import dst.net.jsonObj.GenericResultInt;

import java.util.concurrent.atomic.AtomicReference;

import org.junit.Test;

/** Job 5: offline, the lines are kept and numbered on the device and go to the server with the sale. */
public class OfflineOrderTest extends RegisterTest {

    /** Offline mode; the lines that MakeSend is sent go into the answer. */
    private AtomicReference<String> offline() {
        androidx.preference.PreferenceManager.getDefaultSharedPreferences(context).edit().putBoolean("offlinemode", true).commit();
        server.restaurant().Configuration.RequestTableMember = false;
        AtomicReference<String> sent = new AtomicReference<>();
        // The handler keeps only the last MakeSend; each test sends once, so the reference stays
        // null until that send and the wait after Send ends on it.
        server.on("MakeSend", call -> {
            sent.set(call.text("lines"));
            GenericResultInt reply = new GenericResultInt();
            reply.SerialIdOk = true;
            return reply;
        });
        return sent;
    }

    @Test
    public void linesAreNumberedOnTheDeviceAndSentWithTheSale() {
        AtomicReference<String> sent = offline();
        ShowRegisterAct register = openTable("3333", 1);
        int grid = R.id.gridviewArticles;

        // Tile 0 opens the drinks folder; the two colas at tile 2 merge into one line and the beer
        // at tile 3 is another.
        tile(register, grid, 0);
        tile(register, grid, 2);
        tile(register, grid, 2);
        tile(register, grid, 3);
        click(register, R.id.regbtnHome);
        // Tile 1 and then tile 4 reach the sea bass, sold by weight, which asks for 250 through
        // AskKilogramSelectAct.
        tile(register, grid, 1);
        tile(register, grid, 4);
        AskKilogramSelectAct grams = started(register, AskKilogramSelectAct.class);
        type(grams, R.id.askKGTxtAmount, "250");
        click(grams, R.id.askKGBtnAccept);
        returnTo(register, grams);

        // Tapping the amount of row 2 opens the weight screen again; 500 replaces 250 and the row
        // shows 20.00.
        row(register, 2, R.id.regTxtAmount);
        AskKilogramSelectAct weight = started(register, AskKilogramSelectAct.class);
        type(weight, R.id.askKGTxtAmount, "500");
        click(weight, R.id.askKGBtnAccept);
        returnTo(register, weight);

        assertEquals("2.00 Cola 4.00\n1.00 Beer 2.50\n1.00 Sea bass 20.00\n", rows(register));
        // 4.00 + 2.50 + 20.00 = 26.50.
        assertTrue(total(register).endsWith("26.50"));
        // The server's sale is still empty before Send.
        assertTrue(sale().Lines.isEmpty());

        click(register, R.id.regbtnSend);
        waitFor(() -> sent.get() != null);
        FreezeSalesOrderLine[] lines = new Gson().fromJson(sent.get(), FreezeSalesOrderLine[].class);
        assertEquals(3, lines.length);
        // The IDs sent are 1, 2 and 4, so a gap in the numbering is kept, and the merged cola line
        // keeps quantity 2.0 under ID 1.
        assertEquals("1 Cola 2.0, 2 Beer 1.0, 4 Sea bass 1.0", lines[0].IdLine + " " + lines[0].Description + " " + lines[0].Quantity + ", "
                + lines[1].IdLine + " " + lines[1].Description + " " + lines[1].Quantity + ", "
                + lines[2].IdLine + " " + lines[2].Description + " " + lines[2].Quantity);
        // The weight sent is the last one typed, 500, while Quantity stays 1.0.
        assertEquals(500, lines[2].Weight);
    }

    @Test
    public void aPromotionsPriceStaysWithItsArticleAndAnOptionAndModifierTakeTheirLinesId() {
        AtomicReference<String> sent = offline();
        ShowRegisterAct register = openTable("3333", 1);
        int grid = R.id.gridviewArticles;

        espressoWithCake(register);
        click(register, R.id.regbtnHome);
        tile(register, grid, 1);
        tile(register, grid, 2);
        secondOptionAndModifier(register);
        click(register, R.id.regbtnHome);
        tile(register, grid, 0);
        tile(register, grid, 1); // the promotion's price stays with the promotion's article
        assertEquals("1.00 Espresso 1.20\n1.00 Cake 2.00\n1.00 Steak 18.50\n1.00 Espresso 1.20\n", rows(register));

        click(register, R.id.regbtnSend);
        waitFor(() -> sent.get() != null);
        // Index 2 of the sent lines is the steak; its first option and first modifier carry the
        // steak line's own IdLine.
        FreezeSalesOrderLine steak = new Gson().fromJson(sent.get(), FreezeSalesOrderLine[].class)[2];
        assertEquals(steak.IdLine + " " + steak.IdLine, steak.Options[0].IdLine + " " + steak.Modifiers[0].IdLine);
    }
}
