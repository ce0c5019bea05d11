// Stand-in for the restaurant's POS server: sending the held sale to the kitchen, its messages and faxes, courses, cancelling, pre-orders and sub-order numbers.
package dst.net.posserver;

import com.google.gson.reflect.TypeToken;

import dst.net.jsonObj.FreezeSalesOrderLine;
import dst.net.jsonObj.GenericResult;
import dst.net.jsonObj.GenericResultInt;
import dst.net.jsonObj.ItemDataNode;
import dst.net.jsonObj.PreOrderInfo;
import dst.net.jsonObj.Tar;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The kitchen and fax printers are printers: what each was sent is kept, by its Description or
 * name, in Restaurant.Printed. A line goes to the kitchen printer whose folders hold its article.
 */
final class SendEndpoints {
    private SendEndpoints() {
    }

    static void register(PosServer server) {
        server.on("MakeSend", SendEndpoints::makeSend);
        server.on("MakeRepeatListToKitchen", SendEndpoints::repeatListToKitchen);
        server.on("SetCurrentDiner", SendEndpoints::setCurrentDiner);
        server.on("GetKitchenPredefined", call -> call.restaurant().KitchenTexts);
        server.on("GetPrinters", SendEndpoints::getPrinters);
        server.on("PrintKitchenMessage", call -> printMessage(call, label(call.restaurant(), call.device().sale()) + "\n" + call.text("message")));
        server.on("GetFaxPrinters", call -> call.restaurant().FaxPrinters);
        server.on("PrintFaxMessage", call -> printMessage(call, call.text("message")));
        server.on("CancelSaleStep1", call -> result(call, call.device().sale().isEmpty() ? 1 : 0, ""));
        server.on("CancelSaleStep2", SendEndpoints::cancelSale);
        server.on("GetCurrentPreorders", SendEndpoints::getCurrentPreorders);
        server.on("GetPreFreezeOrder", call -> preOrderLines(call, preOrder(call)));
        server.on("AddPreOrderToLines", SendEndpoints::addPreOrderToLines);
        server.on("GetLinesInMemory", call -> call.device().sale().Lines);
        server.on("GetLastSubOrderNumber", SendEndpoints::getLastSubOrderNumber);
    }

    /**
     * Offline, the device's lines come along and become the sale's. The lines not yet printed
     * go to their kitchen printers. createSubOrder answers Value 1, so that the app opens the
     * table's next sub-order; emptySaleAfter unlocks the sale.
     */
    private static Object makeSend(PosServer.Call call) {
        Restaurant restaurant = call.restaurant();
        Sale sale = call.device().sale();
        String lines = call.has("lines") ? call.text("lines") : "";
        if (!lines.isBlank()) {
            List<FreezeSalesOrderLine> sent = PosServer.GSON.fromJson(lines, new TypeToken<List<FreezeSalesOrderLine>>() {
            }.getType());
            sale.Lines.clear();
            sale.Lines.addAll(sent);
        }
        sale.ApplyOfficialTip = call.flag("applyOfficialTip");
        List<FreezeSalesOrderLine> toPrint = new ArrayList<>();
        for (FreezeSalesOrderLine line : sale.Lines)
            if (!line.PrintedInKitchen) {
                toPrint.add(line);
                line.PrintedInKitchen = true;
            }
        printToKitchen(restaurant, sale, toPrint, "");
        // The device keeps it for the calls that follow (GoCoursesAct's SetCurrentDiner), unlocked.
        if (call.flag("emptySaleAfter"))
            sale.LockedBy = null;
        GenericResultInt result = new GenericResultInt();
        result.Result = 1;
        result.Value = call.flag("createSubOrder") ? 1 : 0;
        result.SerialIdOk = call.licensed();
        return result;
    }

    private static Object repeatListToKitchen(PosServer.Call call) {
        Sale sale = call.device().sale();
        List<FreezeSalesOrderLine> printed = new ArrayList<>();
        for (FreezeSalesOrderLine line : sale.Lines)
            if (line.PrintedInKitchen)
                printed.add(line);
        printToKitchen(call.restaurant(), sale, printed, "REPEAT\n");
        return result(call, 1, "");
    }

    /**
     * Calls the course to the kitchen; in cancel mode the sale goes back to the course before
     * it among its lines' courses (or stays at the first).
     */
    private static Object setCurrentDiner(PosServer.Call call) {
        Sale sale = call.device().sale();
        int course = call.integer("nextcourse");
        if (call.flag("cancelmode")) {
            int previous = 0;
            for (FreezeSalesOrderLine line : sale.Lines)
                if (line.CourseNumber < course && line.CourseNumber > previous)
                    previous = line.CourseNumber;
            course = previous > 0 ? previous : course;
        }
        sale.Course = course;
        List<FreezeSalesOrderLine> ofCourse = new ArrayList<>();
        for (FreezeSalesOrderLine line : sale.Lines)
            if (line.CourseNumber == course)
                ofCourse.add(line);
        List<Restaurant.Course> courses = call.restaurant().Courses;
        String name = course >= 1 && course <= courses.size() ? courses.get(course - 1).Name : String.valueOf(course);
        printToKitchen(call.restaurant(), sale, ofCourse, (call.flag("cancelmode") ? "BACK TO: " : "GO: ") + name + "\n");
        return result(call, 1, "");
    }

    /** Value is the printer's Number (its box in the app) and Description its name. */
    private static Object getPrinters(PosServer.Call call) {
        List<GenericResultInt> printers = new ArrayList<>();
        for (Restaurant.Printer printer : call.restaurant().KitchenPrinters) {
            GenericResultInt row = new GenericResultInt();
            row.Value = printer.Number;
            row.Description = printer.Description;
            row.Result = 1;
            row.SerialIdOk = call.licensed();
            printers.add(row);
        }
        return printers;
    }

    /** The message to each of the named printers; a name that is no printer is answered 0. */
    private static Object printMessage(PosServer.Call call, String message) {
        Restaurant restaurant = call.restaurant();
        List<String> names = new ArrayList<>();
        for (Restaurant.Printer printer : restaurant.KitchenPrinters)
            names.add(printer.Description);
        names.addAll(restaurant.FaxPrinters);
        String[] printers = call.text("printers").split(",");
        for (String printer : printers)
            if (!names.contains(printer.trim()))
                return result(call, 0, "No printer " + printer);
        for (String printer : printers)
            restaurant.print(printer.trim(), message);
        return result(call, 1, "");
    }

    private static Object cancelSale(PosServer.Call call) {
        Restaurant restaurant = call.restaurant();
        Sale sale = call.device().sale();
        for (FreezeSalesOrderLine line : sale.Lines)
            if (!line.PrintedInKitchen)
                sold(restaurant, line, -line.Quantity);
        sale.CancelReason = call.text("reason");
        restaurant.Cancelled.add(sale);
        restaurant.Sales.remove(sale);
        restaurant.free(call.device());
        return result(call, 1, "");
    }

    private static Object getCurrentPreorders(PosServer.Call call) {
        List<PreOrderInfo> infos = new ArrayList<>();
        for (Restaurant.PreOrder preOrder : call.restaurant().PreOrders) {
            PreOrderInfo info = new PreOrderInfo();
            info.TableId2 = preOrder.TableId2;
            info.OrderType = preOrder.OrderType;
            info.OrderDate = preOrder.OrderDate;
            for (FreezeSalesOrderLine line : preOrderLines(call, preOrder))
                info.Amount += line.GetTotalLine();
            infos.add(info);
        }
        return infos;
    }

    private static Restaurant.PreOrder preOrder(PosServer.Call call) {
        int number = call.integer("tableNumber");
        int type = call.integer("orderType");
        for (Restaurant.PreOrder preOrder : call.restaurant().PreOrders)
            if (preOrder.TableId2 == number && preOrder.OrderType == type)
                return preOrder;
        throw new IllegalArgumentException("no pre-order " + number + " of type " + type);
    }

    /** Priced at the tariff of the sale that the device holds (0 without one). */
    private static List<FreezeSalesOrderLine> preOrderLines(PosServer.Call call, Restaurant.PreOrder preOrder) {
        Sale sale = call.device().Sale;
        List<FreezeSalesOrderLine> lines = new ArrayList<>();
        for (Restaurant.PreOrderLine entry : preOrder.Lines) {
            ItemDataNode article = call.restaurant().article(entry.Article);
            FreezeSalesOrderLine line = new FreezeSalesOrderLine(0, article, entry.Quantity);
            line.Price = price(article.Tar, sale == null ? 0 : sale.Tariff);
            line.TextFreeModifier = "";
            lines.add(line);
        }
        return lines;
    }

    /** The pre-order's lines join the held sale, and it leaves the list of pre-orders. */
    private static Object addPreOrderToLines(PosServer.Call call) {
        Restaurant.PreOrder preOrder = preOrder(call);
        Sale sale = call.device().sale();
        for (FreezeSalesOrderLine line : preOrderLines(call, preOrder)) {
            for (FreezeSalesOrderLine other : sale.Lines)
                sale.LastLineId = Math.max(sale.LastLineId, other.IdLine);
            line.IdLine = ++sale.LastLineId;
            sale.Lines.add(line);
            sold(call.restaurant(), line, line.Quantity);
        }
        call.restaurant().PreOrders.remove(preOrder);
        return result(call, 1, "");
    }

    /** The highest sub-order that the table's sales have, 0 for none. */
    private static Object getLastSubOrderNumber(PosServer.Call call) {
        int last = 0;
        for (Sale sale : call.restaurant().Sales)
            if (sale.HeldBy == Sale.Holder.TABLE && sale.Number == call.integer("table"))
                last = Math.max(last, sale.SubOrder);
        return last;
    }

    /** One ticket per kitchen printer that prints some of the lines: the sale's label, then "quantity x text" rows. */
    static void printToKitchen(Restaurant restaurant, Sale sale, List<FreezeSalesOrderLine> lines, String heading) {
        Map<Restaurant.Printer, StringBuilder> tickets = new LinkedHashMap<>();
        for (FreezeSalesOrderLine line : lines) {
            Restaurant.Printer printer = kitchenPrinter(restaurant, line.Article);
            if (printer == null)
                continue;
            StringBuilder ticket = tickets.computeIfAbsent(printer, p -> new StringBuilder(label(restaurant, sale)).append('\n').append(heading));
            ticket.append(quantity(line.Quantity)).append(" x ").append(line.Description);
            if (line.Options != null)
                for (var option : line.Options)
                    ticket.append(", ").append(option.Description);
            if (line.Modifiers != null)
                for (var modifier : line.Modifiers)
                    ticket.append(", ").append(modifier.Description);
            ticket.append('\n');
        }
        tickets.forEach((printer, ticket) -> restaurant.print(printer.Description, ticket.toString().trim()));
    }

    /** The kitchen printer of the nearest folder above the article that one of them prints. */
    private static Restaurant.Printer kitchenPrinter(Restaurant restaurant, int articleNumber) {
        ItemDataNode node = restaurant.article(articleNumber);
        while (node != null) {
            for (Restaurant.Printer printer : restaurant.KitchenPrinters)
                for (int folder : printer.Folders)
                    if (folder == node.Parent)
                        return printer;
            node = restaurant.article(node.Parent);
        }
        return null;
    }

    static String label(Restaurant restaurant, Sale sale) {
        switch (sale.HeldBy) {
            case ROOM:
                return restaurant.room(sale.Number).Description;
            case CUSTOMER:
                return restaurant.customer(sale.Number, sale.Establishment).Description;
            default:
                return restaurant.table(sale.Number).Description + (sale.SubOrder > 0 ? "/" + (sale.SubOrder + 1) : "")
                        + (sale.Name.isEmpty() ? "" : " " + sale.Name);
        }
    }

    private static String quantity(double quantity) {
        return quantity == Math.rint(quantity) ? String.valueOf((long) quantity) : String.valueOf(quantity);
    }

    /** Units of the article that a line takes from its sales limit: a piece counts its discount. */
    static void sold(Restaurant restaurant, FreezeSalesOrderLine line, double quantity) {
        double units = line.PieceDiscount > 0 ? quantity * line.PieceDiscount : quantity;
        restaurant.Sold.merge(line.Article, units, Double::sum);
    }

    static ItemDataNode find(ItemDataNode[] nodes, int number, ItemDataNode otherwise) {
        if (nodes != null)
            for (ItemDataNode node : nodes)
                if (node.Number == number)
                    return node;
        return otherwise;
    }

    /** Sets the line's price from the unit price: a weighed or measured article's unit is a kilogram or a litre. */
    static void priceLine(FreezeSalesOrderLine line, ItemDataNode article, double unit) {
        if (article.PricePerKg) {
            line.WeightPrice = unit;
            unit = unit * line.Weight / 1000.0;
        } else if (article.PricePerLt) {
            line.LitrePrice = unit;
            unit = unit * line.Litre;
        }
        line.Price = unit;
    }

    static double price(Tar[] tariffs, int tariff) {
        if (tariffs != null)
            for (Tar tar : tariffs)
                if (tar.Number == tariff)
                    return tar.Price;
        return 0;
    }

    static GenericResult result(PosServer.Call call, int value, String description) {
        GenericResult result = new GenericResult();
        result.Result = value;
        result.Description = description;
        result.SerialIdOk = call.licensed();
        return result;
    }
}
