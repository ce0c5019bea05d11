// Stand-in for the restaurant's POS server: the restaurant it serves, seeded from restaurant.json, and what each device holds.
package dst.net.posserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import dst.net.jsonObj.ArticleOptionInfoData;
import dst.net.jsonObj.ConfigurationData;
import dst.net.jsonObj.Currencies;
import dst.net.jsonObj.Customer;
import dst.net.jsonObj.EmployeePermission;
import dst.net.jsonObj.ItemDataNode;
import dst.net.jsonObj.ModifierInfoData;
import dst.net.jsonObj.OptionInfoData;
import dst.net.jsonObj.PaymentMethodLine;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The fields carry the data file's names, which are the app's own where a dst.net.jsonObj class
 * fits. State that the endpoints build up (sales, locks, pays) goes beside it at run time.
 */
public class Restaurant {
    public String MasterPassword;
    /** The open cash session's number; 0 when none is open. */
    public int Session;
    public boolean Hotel;
    /** StartApplication compares the app's versionapk with these. */
    public int LatestVersion;
    public int RequiredVersion;
    /** Without the licence fields, which the server sets per device in each reply. */
    public ConfigurationData Configuration;
    /** The dinner-pass courses, in order: course 1 is the first. */
    public List<Course> Courses;
    public List<Employee> Employees;
    /** Folders and articles together; Parent is the folder's Number, -1 for the top level. */
    public List<ItemDataNode> Articles;
    /** Article number to an image file beside the data file. */
    public Map<Integer, String> ArticleImages;
    public List<OptionInfoData> OptionLists;
    public List<ModifierInfoData> ModifierLists;
    public List<ShortCut> ShortCuts;
    public List<Floor> Floors;
    public List<DiningTable> Tables;
    public List<Room> Rooms;
    public List<Customer> Customers;
    public List<PaymentMethodLine> PaymentMethods;
    public List<Currencies> Currencies;
    public List<Printer> KitchenPrinters;
    public List<Printer> TicketPrinters;
    public List<String> FaxPrinters;
    public List<String> KitchenTexts;
    public List<String> CancelTexts;
    public List<String> InviteTexts;
    public List<String> DiscountTexts;
    public List<PreOrder> PreOrders;

    /** The folder of the data file, where the images are. */
    public transient Path Folder;
    public final transient Map<String, Device> Devices = new HashMap<>();
    /** The open sales, whichever table, room or customer holds them. */
    public final transient List<Sale> Sales = new ArrayList<>();
    private transient int lastSaleId;
    /** The sales that ProcessPayment closed, in order. */
    public final transient List<Sale> Closed = new ArrayList<>();
    /** Units sold of each article with a sales limit (SalesCount), by article Number. */
    public final transient Map<Integer, Double> Sold = new HashMap<>();
    /** What each kitchen or fax printer was sent, in order, by its Description or name. */
    public final transient Map<String, List<String>> Printed = new HashMap<>();
    /** The sales cancelled with CancelSaleStep2, each with its CancelReason. */
    public final transient List<Sale> Cancelled = new ArrayList<>();

    public static class Course {
        public String Name;
        /** The plate type that menus count per course (the app's ECDinnerType). */
        public int Plate;
    }

    public static class Employee {
        public int Number;
        /** What the waiter types to sign in. */
        public String Code;
        public String Description;
        /** An image file beside the data file, or none for a tile in BackColor. */
        public String Photo;
        public String BackColor;
        public String TextColor;
        /** CheckRolePassword lets a group's member authorise with this password. */
        public int RightGroup;
        public String Password;
        public EmployeePermission[] EmployeeNotPermissions;
    }

    public static class ShortCut {
        public int Position;
        public int Article;
        public String Description1;
        public String Description2;
    }

    public static class Floor {
        public int Number;
        public String Description;
    }

    public static class DiningTable {
        public int Number;
        public int Floor;
        public String Description;
        public int Tariff;
    }

    public static class Room {
        public int Number;
        public String Description;
        public String Guest;
        public int Tariff;
    }

    public static class Printer {
        public int Number;
        public String Description;
        /** The article folders whose lines this kitchen printer prints. */
        public int[] Folders;
        /** What a ticket printer printed, in order. */
        public final transient List<String> Printed = new ArrayList<>();
    }

    public static class PreOrder {
        public int TableId2;
        public int OrderType;
        public String OrderDate;
        public int Customer;
        public List<PreOrderLine> Lines;
    }

    public static class PreOrderLine {
        public int Article;
        public double Quantity;
    }

    /** What one device holds, by its deviceid. */
    public static class Device {
        public final String Id;
        /** Set by SetArticlesLoaded; CheckToLoadImages asks for the images until then. */
        public boolean ArticlesLoaded;
        /** The signed-in employee's Number, 0 for none. */
        public int Employee;
        /** The sale this device has open (locked), or null. */
        public Sale Sale;
        /** The sale it held before it took this one; a transfer to a customer selects the customer's sale first. */
        public Sale Previous;
        /** The table it last asked for; SelectSubOrderSale lists that table's sub-orders. */
        public int Table;

        public Device(String id) {
            Id = id;
        }

        /** The sale that this device's register works on; a call without one is answered 400. */
        public Sale sale() {
            if (Sale == null)
                throw new IllegalArgumentException("this device has no sale open");
            return Sale;
        }

        /** ExitApplication: the device lets go of what it holds. */
        public void leave() {
            Employee = 0;
            if (Sale != null)
                Sale.LockedBy = null;
            Sale = null;
        }
    }

    /**
     * The entries of an article's MenuLines and Promotions name an article by Number and give
     * what differs (course, tariffs, promotion); the rest is copied from that article.
     */
    public static Restaurant load(Path dataFile) throws IOException {
        JsonObject root = JsonParser.parseString(Files.readString(dataFile, StandardCharsets.UTF_8)).getAsJsonObject();
        Map<Integer, JsonObject> byNumber = new HashMap<>();
        for (JsonElement article : root.getAsJsonArray("Articles"))
            byNumber.put(article.getAsJsonObject().get("Number").getAsInt(), article.getAsJsonObject());
        for (JsonObject article : byNumber.values()) {
            completeEntries(article, "MenuLines", byNumber);
            completeEntries(article, "Promotions", byNumber);
        }

        Restaurant restaurant = PosServer.GSON.fromJson(root, Restaurant.class);
        restaurant.Folder = dataFile.toAbsolutePath().getParent();
        for (ItemDataNode article : restaurant.Articles) {
            fillBlanks(article);
            restaurant.autoShow(article);
        }
        for (OptionInfoData list : restaurant.OptionLists)
            for (ArticleOptionInfoData option : list.Articles) {
                option.Description1 = blankIfNull(option.Description1);
                option.Description2 = blankIfNull(option.Description2);
                option.Description3 = blankIfNull(option.Description3);
                option.Description4 = blankIfNull(option.Description4);
            }
        return restaurant;
    }

    private static void completeEntries(JsonObject article, String member, Map<Integer, JsonObject> byNumber) {
        JsonArray entries = article.getAsJsonArray(member);
        if (entries == null)
            return;
        for (int i = 0; i < entries.size(); i++) {
            JsonObject entry = entries.get(i).getAsJsonObject();
            JsonObject source = byNumber.get(entry.get("Number").getAsInt());
            if (source == null)
                throw new IllegalArgumentException(member + " of article " + article.get("Number") + " names no article " + entry.get("Number"));
            JsonObject complete = source.deepCopy();
            complete.remove("MenuLines");
            complete.remove("Promotions");
            for (Map.Entry<String, JsonElement> field : entry.entrySet())
                complete.add(field.getKey(), field.getValue());
            entries.set(i, complete);
        }
    }

    /** The app draws every description and loops over the child lists without null checks. */
    private static void fillBlanks(ItemDataNode node) {
        node.Description1 = blankIfNull(node.Description1);
        node.Description2 = blankIfNull(node.Description2);
        node.Description3 = blankIfNull(node.Description3);
        node.Description4 = blankIfNull(node.Description4);
        node.DescriptionPieceMenu = blankIfNull(node.DescriptionPieceMenu);
        node.TicketText = node.TicketText == null ? node.Description1 : node.TicketText;
        if (node.ChildOptions == null)
            node.ChildOptions = new int[0];
        if (node.ChildModifiers == null)
            node.ChildModifiers = new int[0];
        for (ItemDataNode[] children : new ItemDataNode[][]{node.Pieces, node.MenuLines, node.Promotions})
            if (children != null)
                for (ItemDataNode child : children)
                    fillBlanks(child);
    }

    /** What an article's option and modifier lists say: shown on adding it, most options, mandatory modifiers. */
    private void autoShow(ItemDataNode article) {
        for (OptionInfoData list : OptionLists)
            for (int number : article.ChildOptions)
                if (list.Number == number) {
                    article.HasOptionsAutoShow |= list.AutoShowOptionals;
                    article.NumMaxOptions = Math.max(article.NumMaxOptions, list.NumMaxOptions);
                    article.OptionalDescType = Math.max(article.OptionalDescType, list.OptionalDescType);
                }
        for (ModifierInfoData list : ModifierLists)
            for (int number : article.ChildModifiers)
                if (list.Number == number) {
                    article.HasModifiersAutoShow |= list.AutoShowModifiers;
                    article.NumMandatoryModifiers = Math.max(article.NumMandatoryModifiers, list.NumMandatoryModifiers);
                }
    }

    private static String blankIfNull(String text) {
        return text == null ? "" : text;
    }

    public Device device(String deviceId) {
        return Devices.computeIfAbsent(deviceId, Device::new);
    }

    public DiningTable table(int number) {
        for (DiningTable table : Tables)
            if (table.Number == number)
                return table;
        return null;
    }

    public Room room(int number) {
        for (Room room : Rooms)
            if (room.Number == number)
                return room;
        return null;
    }

    public Customer customer(int number, int establishment) {
        for (Customer customer : Customers)
            if (customer.Number == number && customer.Establishment == establishment)
                return customer;
        return null;
    }

    public Employee employee(int number) {
        for (Employee employee : Employees)
            if (employee.Number == number)
                return employee;
        return null;
    }

    /** The sale of this table sub-order, room or customer, or null. */
    public Sale sale(Sale.Holder holder, int number, int establishment, int subOrder) {
        for (Sale sale : Sales)
            if (sale.HeldBy == holder && sale.Number == number && sale.Establishment == establishment && sale.SubOrder == subOrder)
                return sale;
        return null;
    }

    /** The occupied sales of this table, room or customer, by sub-order. */
    public List<Sale> sales(Sale.Holder holder, int number) {
        List<Sale> sales = new ArrayList<>();
        for (Sale sale : Sales)
            if (sale.HeldBy == holder && sale.Number == number && sale.isOccupied())
                sales.add(sale);
        sales.sort(Comparator.comparingInt(sale -> sale.SubOrder));
        return sales;
    }

    /**
     * The device lets go of the sale it holds and takes this one (new, with the given tariff, when
     * there is none), locked to it. The caller has checked that no other device holds it.
     */
    public Sale open(Device device, Sale.Holder holder, int number, int establishment, int subOrder, int tariff) {
        Sale sale = sale(holder, number, establishment, subOrder);
        if (sale != device.Sale) {
            device.Previous = device.Sale;
            free(device);
        }
        if (sale == null) {
            sale = new Sale(++lastSaleId, holder, number, establishment, subOrder);
            sale.Tariff = tariff;
            sale.Employee = device.Employee;
            Sales.add(sale);
        }
        sale.LockedBy = device;
        device.Sale = sale;
        return sale;
    }

    /** FreeTableLock: the device lets go of its sale, which is forgotten if nothing is in it. */
    public void free(Device device) {
        Sale sale = device.Sale;
        device.Sale = null;
        if (sale == null)
            return;
        sale.LockedBy = null;
        if (sale.isEmpty())
            Sales.remove(sale);
    }

    public void print(String printer, String text) {
        Printed.computeIfAbsent(printer, name -> new ArrayList<>()).add(text);
    }

    public ItemDataNode article(int number) {
        for (ItemDataNode article : Articles)
            if (article.Number == number)
                return article;
        return null;
    }
}
