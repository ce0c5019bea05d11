// Stand-in for the restaurant's POS server: the endpoints of the register on the sale that the device holds.
package dst.net.posserver;

import dst.net.jsonObj.FreezeSalesOrderLine;
import dst.net.jsonObj.FreezeSalesOrderState;
import dst.net.jsonObj.GenericResultDouble;

import java.util.ArrayList;
import java.util.List;

/** What the register reads when it opens: the held sale's lines, state and total. */
final class OrderEndpoints {
    private OrderEndpoints() {
    }

    static void register(PosServer server) {
        server.on("GetFreezeOrder", OrderEndpoints::getFreezeOrder);
        server.on("GetFreezeOrderState", OrderEndpoints::getFreezeOrderState);
        server.on("GetOrderTotal", OrderEndpoints::getOrderTotal);
        server.on("GetQuantityAll", call -> new ArrayList<>());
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
        state.SerialIdOk = call.licensed();
        return state;
    }

    private static Object getOrderTotal(PosServer.Call call) {
        GenericResultDouble total = new GenericResultDouble();
        total.Value = call.device().sale().total();
        total.Result = 1;
        total.SerialIdOk = call.licensed();
        return total;
    }
}
