// Stand-in for the restaurant's POS server: a menu article's choices, its courses, and the whole order sent back as lines.
package dst.net.posserver;

import static dst.net.posserver.SendEndpoints.sold;

import com.google.gson.reflect.TypeToken;

import dst.net.jsonObj.FreezeSalesOrderLine;
import dst.net.jsonObj.ItemDataNode;

import java.util.ArrayList;
import java.util.List;

/**
 * A menu article's MenuLines are what its menu offers, each in its course and with its menu
 * tariffs. The register composes menus on the device and sends the held sale's lines back whole
 * with UpdateLinesMemory, which then become the sale's lines.
 */
final class MenuEndpoints {
    private MenuEndpoints() {
    }

    static void register(PosServer server) {
        server.on("GetMenuArticles", call -> menuLines(call, "menuarticle"));
        server.on("GetNumIdsMenu", MenuEndpoints::getNumIdsMenu);
        server.on("UpdateLinesMemory", MenuEndpoints::updateLinesMemory);
    }

    private static List<ItemDataNode> menuLines(PosServer.Call call, String name) {
        ItemDataNode menu = call.restaurant().article(call.integer(name));
        if (menu == null || menu.MenuLines == null)
            throw new IllegalArgumentException("no menu article " + call.text(name));
        List<ItemDataNode> lines = new ArrayList<>();
        for (ItemDataNode line : menu.MenuLines)
            lines.add(PosServer.copy(line, ItemDataNode.class));
        return lines;
    }

    /** The courses that the menu offers, each once, in the order of its lines. */
    private static List<Integer> getNumIdsMenu(PosServer.Call call) {
        List<Integer> courses = new ArrayList<>();
        for (ItemDataNode line : menuLines(call, "menuArticle"))
            if (!courses.contains(line.CourseNumber))
                courses.add(line.CourseNumber);
        return courses;
    }

    /**
     * The lines replace the held sale's lines; their units count against the sales limits as the
     * old ones did. With renewlines the device has numbered them anew, so new lines number on
     * from the highest of these. With returnlines the reply is the sale's lines as now held.
     */
    private static Object updateLinesMemory(PosServer.Call call) {
        Sale sale = call.device().sale();
        List<FreezeSalesOrderLine> lines = PosServer.GSON.fromJson(call.text("lines"),
                new TypeToken<List<FreezeSalesOrderLine>>() {
                }.getType());
        Restaurant restaurant = call.restaurant();
        for (FreezeSalesOrderLine line : sale.Lines)
            if (!line.PrintedInKitchen)
                sold(restaurant, line, -line.Quantity);
        sale.Lines.clear();
        if (call.flag("renewlines"))
            sale.LastLineId = 0;
        for (FreezeSalesOrderLine line : lines) {
            sale.Lines.add(line);
            sale.LastLineId = Math.max(sale.LastLineId, line.IdLine);
            if (!line.PrintedInKitchen)
                sold(restaurant, line, line.Quantity);
        }
        return call.flag("returnlines") ? sale.Lines : null;
    }
}
