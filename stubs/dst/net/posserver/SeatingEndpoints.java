// Stand-in for the restaurant's POS server: the endpoints of signing in and of choosing a table, sub-order, room or customer to sell to.
package dst.net.posserver;

import static dst.net.posserver.SendEndpoints.result;

import dst.net.jsonObj.Customer;
import dst.net.jsonObj.GenericResult;
import dst.net.jsonObj.GenericResultInt;
import dst.net.jsonObj.Table;
import dst.net.jsonObj.TableSubOrder;

import java.util.ArrayList;
import java.util.List;

/**
 * Selecting a table (sub-order), room or customer opens its sale and locks it to the device;
 * FreeTableLock lets it go. A refusal answers Result or Number 0 with the reason in Description.
 */
final class SeatingEndpoints {
    private SeatingEndpoints() {
    }

    static void register(PosServer server) {
        server.on("GetEmployeeList", SeatingEndpoints::getEmployeeList);
        server.on("SelectEmployee", call -> signIn(call, employeeByCode(call.restaurant(), call.text("number"))));
        server.on("SelectEmployeeFromList", call -> signIn(call, call.restaurant().employee(call.integer("number"))));
        server.on("SelectTypeHasp", SeatingEndpoints::selectTypeHasp);
        server.on("GetFloorList", SeatingEndpoints::getFloorList);
        server.on("GetTableList", call -> tableRows(call, call.integer("floor")));
        server.on("GetOpenTableList", call -> tableRows(call, null));
        server.on("SelectTableToSale", SeatingEndpoints::selectTableToSale);
        server.on("SelectSubOrderSale", SeatingEndpoints::selectSubOrderSale);
        server.on("SelectTableAndSubToSale", call -> openTable(call, call.integer("number"), call.integer("suborder")));
        server.on("FreeTableLock", SeatingEndpoints::freeTableLock);
        server.on("GetRoomList", SeatingEndpoints::getRoomList);
        server.on("SelectRoomToSale", SeatingEndpoints::selectRoomToSale);
        server.on("GetUsualCustomersList", SeatingEndpoints::getUsualCustomersList);
        server.on("SelectCustomerToSale", SeatingEndpoints::selectCustomerToSale);
    }

    private static Object getEmployeeList(PosServer.Call call) {
        List<GenericResult> employees = new ArrayList<>();
        for (Restaurant.Employee employee : call.restaurant().Employees)
            employees.add(result(call, employee.Number, employee.Description));
        return employees;
    }

    private static Restaurant.Employee employeeByCode(Restaurant restaurant, String code) {
        for (Restaurant.Employee employee : restaurant.Employees)
            if (employee.Code.equals(code.trim()))
                return employee;
        return null;
    }

    /** Result is the employee's Number and Description the name; 0 and the reason for no employee. */
    private static Object signIn(PosServer.Call call, Restaurant.Employee employee) {
        if (employee == null)
            return result(call, 0, "Unknown employee");
        call.device().Employee = employee.Number;
        return result(call, employee.Number, employee.Description);
    }

    private static Object selectTypeHasp(PosServer.Call call) {
        GenericResult result = result(call, 1, "");
        result.HotelOk = call.restaurant().Hotel;
        return result;
    }

    private static Object getFloorList(PosServer.Call call) {
        List<GenericResult> floors = new ArrayList<>();
        for (Restaurant.Floor floor : call.restaurant().Floors)
            floors.add(result(call, floor.Number, floor.Description));
        return floors;
    }

    /**
     * A row per table of the floor, or of every floor when floor is null: Result is the table's
     * Number, Value 0 free, 1 occupied, 2 packing slip printed. An occupied table gives a row per
     * sub-order, and the open-table list gives only those rows.
     */
    private static Object tableRows(PosServer.Call call, Integer floor) {
        Restaurant restaurant = call.restaurant();
        List<GenericResultInt> rows = new ArrayList<>();
        for (Restaurant.DiningTable table : restaurant.Tables) {
            if (floor != null && table.Floor != floor)
                continue;
            List<Sale> sales = restaurant.sales(Sale.Holder.TABLE, table.Number);
            if (sales.isEmpty() && floor != null)
                rows.add(row(call, table.Number, table.Description, 0, 0));
            for (Sale sale : sales)
                rows.add(row(call, table.Number, table.Description, sale.SlipPrinted ? 2 : 1, sale.SubOrder));
        }
        return rows;
    }

    /**
     * A table that has sub-orders answers HasSubOrder and is remembered for SelectSubOrderSale;
     * the app then picks one with SelectTableAndSubToSale. Any other table opens its sale.
     */
    private static Object selectTableToSale(PosServer.Call call) {
        int number = call.integer("number");
        Restaurant.DiningTable table = call.restaurant().table(number);
        if (table == null)
            return tableAnswer(call, "Table " + number + " does not exist");
        List<Sale> sales = call.restaurant().sales(Sale.Holder.TABLE, number);
        if (sales.isEmpty() || sales.size() == 1 && sales.get(0).SubOrder == 0)
            return openTable(call, number, 0);
        call.restaurant().free(call.device());
        call.device().Table = number;
        Table answer = tableAnswer(call, table.Description);
        answer.Number = number;
        answer.Tariff = table.Tariff;
        answer.HasSubOrder = true;
        return answer;
    }

    private static Object selectSubOrderSale(PosServer.Call call) {
        Restaurant.DiningTable table = call.restaurant().table(call.device().Table);
        List<TableSubOrder> subOrders = new ArrayList<>();
        if (table == null)
            return subOrders;
        for (Sale sale : call.restaurant().sales(Sale.Holder.TABLE, table.Number)) {
            TableSubOrder subOrder = new TableSubOrder();
            subOrder.SubOrderNumber = sale.SubOrder;
            subOrder.ManualTariff = sale.Tariff;
            subOrder.Description = !sale.Name.isEmpty() ? sale.Name
                    : sale.SubOrder > 0 ? table.Description + "/" + (sale.SubOrder + 1) : table.Description;
            subOrder.SerialIdOk = call.licensed();
            subOrders.add(subOrder);
        }
        return subOrders;
    }

    private static Object openTable(PosServer.Call call, int number, int subOrder) {
        Restaurant.DiningTable table = call.restaurant().table(number);
        if (table == null)
            return tableAnswer(call, "Table " + number + " does not exist");
        call.device().Table = number;
        return open(call, Sale.Holder.TABLE, number, 0, subOrder, table.Tariff, table.Description);
    }

    private static Object freeTableLock(PosServer.Call call) {
        call.restaurant().free(call.device());
        return result(call, 1, "");
    }

    /** Value is the room's Number and Result the number to sell to; Occupied 1 with a guest or a sale. */
    private static Object getRoomList(PosServer.Call call) {
        List<GenericResultInt> rows = new ArrayList<>();
        for (Restaurant.Room room : call.restaurant().Rooms) {
            boolean guest = room.Guest != null && !room.Guest.isEmpty();
            boolean occupied = guest || !call.restaurant().sales(Sale.Holder.ROOM, room.Number).isEmpty();
            GenericResultInt row = row(call, room.Number, guest ? room.Guest : room.Description, 0, 0);
            row.Value = room.Number;
            row.Occupied = occupied ? 1 : 0;
            rows.add(row);
        }
        return rows;
    }

    private static Object selectRoomToSale(PosServer.Call call) {
        int number = call.integer("number");
        Restaurant.Room room = call.restaurant().room(number);
        if (room == null)
            return tableAnswer(call, "Room " + number + " does not exist");
        return open(call, Sale.Holder.ROOM, number, 0, 0, room.Tariff, room.Description);
    }

    /** InUse marks a customer whose sale is open. */
    private static Object getUsualCustomersList(PosServer.Call call) {
        List<Customer> customers = new ArrayList<>();
        for (Customer entry : call.restaurant().Customers) {
            Customer customer = PosServer.copy(entry, Customer.class);
            customer.InUse = !call.restaurant().sales(Sale.Holder.CUSTOMER, customer.Number).isEmpty();
            customer.SerialIdOk = call.licensed();
            customers.add(customer);
        }
        return customers;
    }

    private static Object selectCustomerToSale(PosServer.Call call) {
        int number = call.integer("number");
        int establishment = call.integer("establishment");
        Customer customer = call.restaurant().customer(number, establishment);
        Customer answer = customer == null ? new Customer() : PosServer.copy(customer, Customer.class);
        answer.SerialIdOk = call.licensed();
        if (customer == null) {
            answer.Description = "Customer " + number + " does not exist";
            return answer;
        }
        Table table = open(call, Sale.Holder.CUSTOMER, number, establishment, 0, customer.Tariff, customer.Description);
        if (table.Number == 0) {
            answer.Number = 0;
            answer.Description = table.Description;
        }
        answer.NewSale = table.NewSale;
        return answer;
    }

    /** Opens and locks the sale unless another device has it open. */
    private static Table open(PosServer.Call call, Sale.Holder holder, int number, int establishment, int subOrder, int tariff, String description) {
        Restaurant.Device device = call.device();
        Sale existing = call.restaurant().sale(holder, number, establishment, subOrder);
        if (existing != null && existing.lockedByOther(device))
            return tableAnswer(call, description + " is open on another device");
        Sale sale = call.restaurant().open(device, holder, number, establishment, subOrder, tariff);
        Table answer = tableAnswer(call, description);
        answer.Number = number;
        answer.NewSale = sale.isEmpty();
        answer.Tariff = sale.Tariff;
        answer.SubOrder = sale.SubOrder;
        answer.CurrentTableDiner = sale.Course;
        return answer;
    }

    /** A Table answer with Number 0 (refused) and the reason, or the name for the caller to fill. */
    private static Table tableAnswer(PosServer.Call call, String description) {
        Table table = new Table();
        table.Description = description;
        table.SerialIdOk = call.licensed();
        return table;
    }

    private static GenericResultInt row(PosServer.Call call, int result, String description, int value, int subOrder) {
        GenericResultInt row = new GenericResultInt();
        row.Result = result;
        row.Description = description;
        row.Value = value;
        row.SubOrder = subOrder;
        row.SerialIdOk = call.licensed();
        return row;
    }
}
