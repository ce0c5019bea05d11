// Stand-in for the restaurant's POS server: the endpoints of the register on the sale that the device holds.
package dst.net.posserver;

import static dst.net.posserver.SendEndpoints.find;
import static dst.net.posserver.SendEndpoints.price;
import static dst.net.posserver.SendEndpoints.priceLine;
import static dst.net.posserver.SendEndpoints.result;
import static dst.net.posserver.SendEndpoints.sold;

import dst.net.jsonObj.ArticleLimitData;
import dst.net.jsonObj.ArticleOptionInfoData;
import dst.net.jsonObj.FreezeCustomerPrepaid;
import dst.net.jsonObj.FreezeSalesOrderLine;
import dst.net.jsonObj.FreezeSalesOrderLineModifier;
import dst.net.jsonObj.FreezeSalesOrderLineOption;
import dst.net.jsonObj.FreezeSalesOrderState;
import dst.net.jsonObj.GenericResultDouble;
import dst.net.jsonObj.ItemDataNode;
import dst.net.jsonObj.ArticleModifierInfoData;
import dst.net.jsonObj.ModifierInfoData;
import dst.net.jsonObj.OptionInfoData;
import dst.net.jsonObj.PieceOptionInfoData;
import dst.net.jsonObj.Tar;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * What the register reads when it opens (the held sale's lines, state and total) and what it
 * changes: lines added with their prices worked out here from the sale's tariff, the piece, the
 * weight or litres, the options and the invitation; edits and deletions of lines; the sales limits.
 * A line that the sale does not have is answered with Result 0 and a Description.
 */
final class OrderEndpoints {
    private OrderEndpoints() {
    }

    static void register(PosServer server) {
        server.on("GetFreezeOrder", OrderEndpoints::getFreezeOrder);
        server.on("GetFreezeOrderState", OrderEndpoints::getFreezeOrderState);
        server.on("GetFreezeCustomerPrepaid", OrderEndpoints::getFreezeCustomerPrepaid);
        server.on("GetOrderTotal", OrderEndpoints::getOrderTotal);
        server.on("GetQuantityAll", OrderEndpoints::getQuantityAll);
        server.on("CheckAvailability", OrderEndpoints::checkAvailability);
        server.on("AddFreezeArticle", OrderEndpoints::addFreezeArticle);
        server.on("DoChangeQuantity", OrderEndpoints::doChangeQuantity);
        server.on("DoChangeWeight", OrderEndpoints::doChangeWeight);
        server.on("DoChangeLitre", OrderEndpoints::doChangeLitre);
        server.on("DoChangeCourse", call -> withLine(call, "lineid", (sale, line) -> line.CourseNumber = call.integer("newcourse")));
        server.on("ChangePrice", OrderEndpoints::changePrice);
        server.on("ChangeText", call -> withLine(call, "lineid", (sale, line) -> {
            line.Description = call.text("newText");
            line.NewText = true;
        }));
        server.on("UpdateModifiers", OrderEndpoints::updateModifiers);
        server.on("UpdateOptionals", OrderEndpoints::updateOptionals);
        server.on("InviteLine", OrderEndpoints::inviteLine);
        server.on("DeleteLine", OrderEndpoints::deleteLine);
        server.on("GetArticleInfo", OrderEndpoints::getArticleInfo);
        server.on("GetArticlePieces", call -> nodes(article(call, "article").Pieces));
        server.on("GetPromoArticles", call -> nodes(article(call, "promoArticle").Promotions));
        server.on("SetTableMembers", OrderEndpoints::setTableMembers);
        server.on("SetTableName", call -> {
            call.device().sale().Name = call.text("tablename");
            return result(call, 1, "");
        });
    }

    private static Object getFreezeOrder(PosServer.Call call) {
        List<FreezeSalesOrderLine> lines = new ArrayList<>();
        for (FreezeSalesOrderLine line : call.device().sale().Lines) {
            FreezeSalesOrderLine copy = PosServer.copy(line, FreezeSalesOrderLine.class);
            copy.SerialIdOk = call.licensed();
            lines.add(copy);
        }
        return lines;
    }

    private static Object getFreezeOrderState(PosServer.Call call) {
        Sale sale = call.device().sale();
        FreezeSalesOrderState state = new FreezeSalesOrderState();
        state.TableMembers = sale.Members;
        state.TableName = sale.Name;
        state.ApplyOfficialTip = sale.ApplyOfficialTip;
        state.HasPrepays = !sale.Prepaids.isEmpty();
        state.SerialIdOk = call.licensed();
        return state;
    }

    private static Object getFreezeCustomerPrepaid(PosServer.Call call) {
        List<FreezeCustomerPrepaid> prepaids = new ArrayList<>();
        for (FreezeCustomerPrepaid prepaid : call.device().sale().Prepaids) {
            FreezeCustomerPrepaid copy = PosServer.copy(prepaid, FreezeCustomerPrepaid.class);
            copy.SerialIdOk = call.licensed();
            prepaids.add(copy);
        }
        return prepaids;
    }

    private static Object getOrderTotal(PosServer.Call call) {
        GenericResultDouble total = new GenericResultDouble();
        total.Value = call.device().sale().total();
        total.Result = 1;
        total.SerialIdOk = call.licensed();
        return total;
    }

    /** Every article with a sales limit: what all sales have taken of it and its limit. */
    private static Object getQuantityAll(PosServer.Call call) {
        List<ArticleLimitData> limits = new ArrayList<>();
        for (ItemDataNode article : call.restaurant().Articles)
            if (article.SalesCount > 0) {
                ArticleLimitData limit = new ArticleLimitData();
                limit.Article = article.Number;
                limit.Quantity = call.restaurant().Sold.getOrDefault(article.Number, 0.0);
                limit.SalesCount = article.SalesCount;
                limits.add(limit);
            }
        return limits;
    }

    /** Empty when the sale can go on; else which of its articles went over its limit. */
    private static Object checkAvailability(PosServer.Call call) {
        StringBuilder message = new StringBuilder();
        Restaurant restaurant = call.restaurant();
        for (FreezeSalesOrderLine line : call.device().sale().Lines) {
            ItemDataNode article = restaurant.article(line.Article);
            double sold = restaurant.Sold.getOrDefault(line.Article, 0.0);
            if (!line.PrintedInKitchen && article != null && article.SalesCount > 0 && sold > article.SalesCount
                    && message.indexOf(article.TicketText + ":") < 0)
                message.append(article.TicketText).append(": ").append(sold).append(" / ").append(article.SalesCount).append('\n');
        }
        return message.toString().trim();
    }

    private static Object addFreezeArticle(PosServer.Call call) {
        Sale sale = call.device().sale();
        Restaurant restaurant = call.restaurant();
        ItemDataNode article = article(call, "article");
        FreezeSalesOrderLine line = new FreezeSalesOrderLine(0, article, call.decimal("quantity"));
        for (FreezeSalesOrderLine other : sale.Lines)
            sale.LastLineId = Math.max(sale.LastLineId, other.IdLine);
        line.IdLine = ++sale.LastLineId;
        String text = call.text("newText");
        line.Description = text.isEmpty() || text.equals("null") ? article.TicketText : text;
        line.NewText = !line.Description.equals(article.TicketText);
        line.TextFreeModifier = call.text("freetext");
        line.Piece = call.integer("piece");
        line.Weight = call.integer("weight");
        line.Litre = call.decimal("litre");
        int course = call.integer("forcedinnermode");
        if (course > 0)
            line.CourseNumber = course;

        Tar[] tariffs = article.Tar;
        ItemDataNode piece = find(article.Pieces, line.Piece, null);
        if (piece != null) {
            tariffs = piece.Tar;
            line.PieceDiscount = piece.PieceDiscount;
        }
        if (call.flag("fromPromotion"))
            for (int i = sale.Lines.size() - 1; i >= 0; i--) {
                ItemDataNode header = restaurant.article(sale.Lines.get(i).Article);
                ItemDataNode promotion = header == null ? null : find(header.Promotions, article.Number, null);
                if (promotion != null) {
                    tariffs = promotion.Tar;
                    line.PromoHeader = sale.Lines.get(i).IdLine;
                    break;
                }
            }
        priceLine(line, article, article.AskPrice ? call.decimal("price") : price(tariffs, sale.Tariff));
        line.Modifiers = modifiers(restaurant, article, line.IdLine, call.text("modifiers"), "", line.TextFreeModifier);
        line.Options = options(restaurant, article, line.IdLine, line.Piece, call.text("options"), sale.Tariff);
        sale.Lines.add(line);
        sold(restaurant, line, line.Quantity);
        return result(call, line.IdLine, "");
    }

    private static Object doChangeQuantity(PosServer.Call call) {
        double quantity = call.decimal("newquantity");
        return withLine(call, "lineid", (sale, line) -> {
            sold(call.restaurant(), line, quantity - line.Quantity);
            line.Quantity = quantity;
        });
    }

    private static Object doChangeWeight(PosServer.Call call) {
        int weight = call.integer("newweight");
        return withLine(call, "lineid", (sale, line) -> {
            line.Weight = weight;
            line.Price = line.WeightPrice * weight / 1000.0;
        });
    }

    private static Object doChangeLitre(PosServer.Call call) {
        double litre = call.decimal("newlitre");
        return withLine(call, "lineid", (sale, line) -> {
            line.Litre = litre;
            line.Price = line.LitrePrice * litre;
        });
    }

    private static Object changePrice(PosServer.Call call) {
        return withLine(call, "lineid", (sale, line) -> {
            line.Price = call.decimal("newprice");
            line.Piece = 0;
            line.SetZeroPriceOptions();
        });
    }

    private static Object updateModifiers(PosServer.Call call) {
        return withLine(call, "lineid", (sale, line) -> line.Modifiers = modifiers(call.restaurant(),
                call.restaurant().article(line.Article), line.IdLine, call.text("modifiers"), call.text("isWith"), call.text("freetext")));
    }

    private static Object updateOptionals(PosServer.Call call) {
        return withLine(call, "lineid", (sale, line) -> line.Options = options(call.restaurant(),
                call.restaurant().article(line.Article), line.IdLine, call.integer("piece"), call.text("options"), sale.Tariff));
    }

    /** A menu's head line invites or uninvites its whole menu. */
    private static Object inviteLine(PosServer.Call call) {
        boolean invite = call.flag("state");
        String reason = call.text("reason");
        return withLine(call, "lineNumber", (sale, line) -> {
            for (FreezeSalesOrderLine other : sale.Lines)
                if (other == line || (line.Menu > 0 && !line.MenuPart && other.Menu == line.Menu)) {
                    other.Invited = invite;
                    if (invite)
                        sale.InviteReasons.put(other.IdLine, reason);
                    else
                        sale.InviteReasons.remove(other.IdLine);
                }
        });
    }

    /**
     * Takes amountToDelete off the line, or the whole line (a menu's head line with its menu) when
     * that is 0 or all of it. Units not yet sent to the kitchen go back to the sales limit.
     */
    private static Object deleteLine(PosServer.Call call) {
        double amount = call.decimal("amountToDelete");
        String reason = call.text("reason");
        return withLine(call, "lineNumber", (sale, line) -> {
            double taken = amount <= 0 || amount >= line.Quantity ? line.Quantity : amount;
            sale.Deleted.add(new Sale.Deleted(line, taken, reason));
            if (!line.PrintedInKitchen)
                sold(call.restaurant(), line, -taken);
            if (taken < line.Quantity)
                line.Quantity -= taken;
            else if (line.Menu > 0)
                sale.Lines.removeIf(other -> other.Menu == line.Menu);
            else
                sale.Lines.remove(line);
        });
    }

    /** The article as a promotion of articleSource sells it: with that promotion's tariffs. */
    private static Object getArticleInfo(PosServer.Call call) {
        ItemDataNode article = StartEndpoints.node(article(call, "article"), false);
        ItemDataNode source = call.restaurant().article(call.integer("articleSource"));
        ItemDataNode promotion = source == null ? null : find(source.Promotions, article.Number, null);
        if (promotion != null) {
            article.Tar = promotion.Tar;
            article.PromotionNumber = promotion.PromotionNumber;
        }
        article.Price = price(article.Tar, call.device().sale().Tariff);
        return article;
    }

    /** A new sale gets back the articles that go once per diner. */
    private static Object setTableMembers(PosServer.Call call) {
        Sale sale = call.device().sale();
        sale.Members = call.integer("tablemembers");
        List<ItemDataNode> perDiner = new ArrayList<>();
        if (call.flag("newsale"))
            for (ItemDataNode article : call.restaurant().Articles)
                if (article.DefaultProductPerCustomer)
                    perDiner.add(StartEndpoints.node(article, false));
        return perDiner;
    }

    private interface LineChange {
        void apply(Sale sale, FreezeSalesOrderLine line);
    }

    private static Object withLine(PosServer.Call call, String idName, LineChange change) {
        Sale sale = call.device().sale();
        int id = call.integer(idName);
        for (FreezeSalesOrderLine line : sale.Lines)
            if (line.IdLine == id) {
                change.apply(sale, line);
                return result(call, 1, "");
            }
        return result(call, 0, "The sale has no line " + id);
    }

    private static ItemDataNode article(PosServer.Call call, String name) {
        ItemDataNode article = call.restaurant().article(call.integer(name));
        if (article == null)
            throw new IllegalArgumentException("no article " + call.text(name));
        return article;
    }

    private static List<ItemDataNode> nodes(ItemDataNode[] children) {
        List<ItemDataNode> nodes = new ArrayList<>();
        if (children != null)
            for (ItemDataNode child : children)
                nodes.add(PosServer.copy(child, ItemDataNode.class));
        return nodes;
    }

    private static int[] numbers(String list) {
        if (list.isBlank())
            return new int[0];
        String[] parts = list.split(",");
        int[] numbers = new int[parts.length];
        for (int i = 0; i < parts.length; i++)
            numbers[i] = Integer.parseInt(parts[i].trim());
        return numbers;
    }

    /** Modifier -1 is the free text; isWith, when given, holds 1 or 0 for each modifier. */
    private static FreezeSalesOrderLineModifier[] modifiers(Restaurant restaurant, ItemDataNode article, int idLine,
                                                            String list, String isWith, String freeText) {
        int[] numbers = numbers(list);
        String[] withs = isWith.isBlank() ? new String[0] : isWith.split(",");
        FreezeSalesOrderLineModifier[] modifiers = new FreezeSalesOrderLineModifier[numbers.length];
        for (int i = 0; i < numbers.length; i++) {
            FreezeSalesOrderLineModifier modifier = new FreezeSalesOrderLineModifier();
            modifier.IdLine = idLine;
            modifier.Modifier = numbers[i];
            modifier.IsWith = i < withs.length && withs[i].trim().equals("1");
            modifier.Description = freeText;
            for (ModifierInfoData group : restaurant.ModifierLists)
                for (ArticleModifierInfoData entry : group.Articles)
                    if (entry.Number == numbers[i]) {
                        modifier.Description = (entry.Description1 + " " + entry.Description2).trim();
                        modifier.UseWithWithout = entry.UseWithWithout;
                        if (contains(article.ChildModifiers, group.Number) || modifier.GroupId == 0)
                            modifier.GroupId = group.Number;
                    }
            modifiers[i] = modifier;
        }
        return modifiers;
    }

    /**
     * The options in the order chosen: each of the article's option lists gives its first
     * NumFreeOptions free, and the rest cost their tariff (the piece's, for a piece).
     */
    private static FreezeSalesOrderLineOption[] options(Restaurant restaurant, ItemDataNode article, int idLine,
                                                        int piece, String list, int tariff) {
        int[] numbers = numbers(list);
        Map<Integer, Integer> takenByList = new HashMap<>();
        FreezeSalesOrderLineOption[] options = new FreezeSalesOrderLineOption[numbers.length];
        for (int i = 0; i < numbers.length; i++) {
            FreezeSalesOrderLineOption option = new FreezeSalesOrderLineOption();
            option.IdLine = idLine;
            option.Number = i;
            option.Article = numbers[i];
            for (OptionInfoData group : restaurant.OptionLists) {
                if (!contains(article.ChildOptions, group.Number))
                    continue;
                for (ArticleOptionInfoData entry : group.Articles)
                    if (entry.Number == numbers[i] && option.Description == null) {
                        option.Description = entry.TicketText;
                        option.tariff = entry.Tariffs;
                        if (entry.Pieces != null)
                            for (PieceOptionInfoData pieceTariffs : entry.Pieces)
                                if (pieceTariffs.Number == piece)
                                    option.tariff = pieceTariffs.Tariffs;
                        int taken = takenByList.merge(group.Number, 1, Integer::sum);
                        option.Price = taken <= group.NumFreeOptions ? 0 : price(option.tariff, tariff);
                    }
            }
            if (option.Description == null)
                throw new IllegalArgumentException("article " + article.Number + " has no option " + numbers[i]);
            options[i] = option;
        }
        return options;
    }

    private static boolean contains(int[] numbers, int number) {
        if (numbers != null)
            for (int n : numbers)
                if (n == number)
                    return true;
        return false;
    }
}
