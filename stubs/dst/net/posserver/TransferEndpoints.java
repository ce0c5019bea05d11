// Stand-in for the restaurant's POS server: moving a sale's lines, or all of them, to another table, a sub-order or a customer.
package dst.net.posserver;

import static dst.net.posserver.SendEndpoints.find;
import static dst.net.posserver.SendEndpoints.price;
import static dst.net.posserver.SendEndpoints.priceLine;

import com.google.gson.reflect.TypeToken;

import dst.net.jsonObj.Customer;
import dst.net.jsonObj.FreezeSalesOrderLine;
import dst.net.jsonObj.FreezeSalesOrderLineModifier;
import dst.net.jsonObj.FreezeSalesOrderLineOption;
import dst.net.jsonObj.ItemDataNode;
import dst.net.jsonObj.TableTransfer;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The lines come from the sale that the device holds; when the app has selected the destination
 * customer's sale first (SelectCustomerToSale), from the sale it held before. Each step answers
 * the first question that applies, or moves the lines and answers Result 1. Step 1 asks for the
 * password of the waiter whose sale the destination is (CheckPermission, with DestHasLines as below;
 * once it is given, the app asks itself whether to join the destination's lines and goes on with
 * step 2), then whether to join a destination that has lines and no sub-orders (DestHasLines).
 * Steps 1 and 2 ask which sub-order of a table that has them (HasSubOrder); steps 1 to 3 whether
 * to take another tariff (DiffTariff). Step 3 moves to the chosen sub-order (a new one at the
 * tariff sent), step 4 at the destination's tariff. A refusal is Result -1 with the reason. After
 * a move the device lets go of what it holds.
 */
final class TransferEndpoints {
    private TransferEndpoints() {
    }

    static void register(PosServer server) {
        for (int step = 1; step <= 4; step++) {
            int number = step;
            server.on(step == 1 ? "MakeTransfer" : "MakeTransferStep" + step, call -> transfer(call, number));
        }
    }

    private static Object transfer(PosServer.Call call, int step) {
        Restaurant restaurant = call.restaurant();
        Restaurant.Device device = call.device();
        int customer = call.has("customer") ? call.integer("customer") : 0;
        int establishment = customer > 0 ? call.integer("customerEstablishment") : 0;
        int table = call.integer("destTable");
        int subOrder = call.has("suborder") ? call.integer("suborder") : 0;
        Sale.Holder holder = customer > 0 ? Sale.Holder.CUSTOMER : Sale.Holder.TABLE;
        int number = customer > 0 ? customer : table;
        String name;
        int tariff;
        if (customer > 0) {
            Customer known = restaurant.customer(customer, establishment);
            if (known == null)
                return answer(call, -1, "Customer " + customer + " does not exist");
            name = known.Description;
            tariff = known.Tariff;
        } else {
            Restaurant.DiningTable known = restaurant.table(table);
            if (known == null)
                return answer(call, -1, "Table " + table + " does not exist");
            name = known.Description;
            tariff = step == 3 && call.has("tariff") ? call.integer("tariff") : known.Tariff;
        }
        Sale destination = restaurant.sale(holder, number, establishment, subOrder);
        Sale origin = destination != null && device.Sale == destination ? device.Previous : device.Sale;
        if (origin == null || origin == destination || !restaurant.Sales.contains(origin))
            return answer(call, -1, "There is no sale to transfer");
        if (destination != null && destination.lockedByOther(device))
            return answer(call, -1, name + " is open on another device");
        if (destination != null)
            tariff = destination.Tariff;

        boolean hasSubOrders = false;
        for (Sale sale : restaurant.sales(Sale.Holder.TABLE, table))
            hasSubOrders |= sale.SubOrder > 0;
        if (step == 1 && destination != null && destination.Employee != 0 && destination.Employee != device.Employee) {
            TableTransfer ask = answer(call, 0, restaurant.employee(destination.Employee).Password);
            ask.CheckPermission = true;
            ask.DestHasLines = !destination.isEmpty() && !hasSubOrders;
            return ask;
        }
        if (step == 1 && destination != null && !destination.isEmpty() && !hasSubOrders) {
            TableTransfer ask = answer(call, 0, name);
            ask.DestHasLines = true;
            return ask;
        }
        if (step <= 2 && hasSubOrders) {
            device.Table = table; // SelectSubOrderSale lists this table's sub-orders
            TableTransfer ask = answer(call, 0, name);
            ask.HasSubOrder = true;
            return ask;
        }
        if (step <= 3 && tariff != origin.Tariff) {
            TableTransfer ask = answer(call, 0, name);
            ask.DiffTariff = true;
            return ask;
        }

        List<FreezeSalesOrderLine> moved = take(origin, call.text("lines"));
        if (step == 4)
            reprice(restaurant, moved, origin.Lines, tariff);
        restaurant.free(device);
        if (origin.isEmpty() && origin.LockedBy == null)
            restaurant.Sales.remove(origin);
        destination = restaurant.open(device, holder, number, establishment, subOrder, tariff);
        place(destination, moved);
        int members = call.has("desTableMembers") ? call.integer("desTableMembers") : 0;
        if (members > 0)
            destination.Members = members;
        else if (origin.isEmpty())
            destination.Members += origin.Members;
        destination.TransferReason = call.text("reason");
        restaurant.free(device);
        return answer(call, 1, name);
    }

    /** Takes the sent units out of the origin's lines (every line when none are sent). */
    private static List<FreezeSalesOrderLine> take(Sale origin, String sent) {
        List<FreezeSalesOrderLine> moved = new ArrayList<>();
        if (sent.isBlank()) {
            moved.addAll(origin.Lines);
            origin.Lines.clear();
            return moved;
        }
        List<FreezeSalesOrderLine> units = PosServer.GSON.fromJson(sent, new TypeToken<List<FreezeSalesOrderLine>>() {
        }.getType());
        List<FreezeSalesOrderLine> lines = new ArrayList<>();
        for (FreezeSalesOrderLine unit : units) {
            FreezeSalesOrderLine line = null;
            for (FreezeSalesOrderLine held : origin.Lines)
                if (held.IdLine == unit.IdLine)
                    line = held;
            if (line == null || unit.Quantity <= 0 || unit.Quantity > line.Quantity)
                throw new IllegalArgumentException("no " + unit.Quantity + " units of line " + unit.IdLine + " to transfer");
            lines.add(line);
        }
        for (int i = 0; i < units.size(); i++) {
            FreezeSalesOrderLine line = lines.get(i);
            FreezeSalesOrderLine part = PosServer.copy(line, FreezeSalesOrderLine.class);
            part.Quantity = units.get(i).Quantity;
            line.Quantity -= part.Quantity;
            if (line.Quantity == 0)
                origin.Lines.remove(line);
            moved.add(part);
        }
        return moved;
    }

    /** The lines number on from the destination's: IdLine, their menus and their promotion headers. */
    private static void place(Sale destination, List<FreezeSalesOrderLine> lines) {
        int menu = 0;
        for (FreezeSalesOrderLine line : destination.Lines) {
            destination.LastLineId = Math.max(destination.LastLineId, line.IdLine);
            menu = Math.max(menu, line.Menu);
        }
        Map<Integer, Integer> ids = new HashMap<>();
        Map<Integer, Integer> menus = new HashMap<>();
        for (FreezeSalesOrderLine line : lines) {
            ids.put(line.IdLine, ++destination.LastLineId);
            if (line.Menu > 0 && !menus.containsKey(line.Menu))
                menus.put(line.Menu, ++menu);
        }
        for (FreezeSalesOrderLine line : lines) {
            line.IdLine = ids.get(line.IdLine);
            line.Menu = menus.getOrDefault(line.Menu, line.Menu);
            if (line.PromoHeader > 0)
                line.PromoHeader = ids.getOrDefault(line.PromoHeader, -1);
            if (line.Options != null)
                for (FreezeSalesOrderLineOption option : line.Options)
                    option.IdLine = line.IdLine;
            if (line.Modifiers != null)
                for (FreezeSalesOrderLineModifier modifier : line.Modifiers)
                    modifier.IdLine = line.IdLine;
            destination.Lines.add(line);
        }
    }

    /**
     * Step 4: the moved lines cost what the tariff says; a price that was asked for stays. A menu
     * part and a promotion line cost what their header's article offers them for.
     */
    private static void reprice(Restaurant restaurant, List<FreezeSalesOrderLine> lines, List<FreezeSalesOrderLine> left, int tariff) {
        List<FreezeSalesOrderLine> headers = new ArrayList<>(lines);
        headers.addAll(left);
        for (FreezeSalesOrderLine line : lines) {
            ItemDataNode article = restaurant.article(line.Article);
            if (article == null || article.AskPrice)
                continue;
            ItemDataNode priced = find(article.Pieces, line.Piece, article);
            for (FreezeSalesOrderLine header : headers) {
                ItemDataNode offer = restaurant.article(header.Article);
                if (line.MenuPart && !header.MenuPart && header.Menu == line.Menu && offer != null)
                    priced = find(offer.MenuLines, line.Article, priced);
                if (line.PromoHeader > 0 && header.IdLine == line.PromoHeader && offer != null)
                    priced = find(offer.Promotions, line.Article, priced);
            }
            priceLine(line, article, price(priced.Tar, tariff));
            if (line.Options != null)
                for (FreezeSalesOrderLineOption option : line.Options)
                    if (option.Price != 0)
                        option.Price = price(option.tariff, tariff);
        }
    }

    private static TableTransfer answer(PosServer.Call call, int result, String description) {
        TableTransfer answer = new TableTransfer();
        answer.Result = result;
        answer.Description = description;
        answer.SerialIdOk = call.licensed();
        return answer;
    }
}
