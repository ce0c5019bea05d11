// Stand-in for the restaurant's POS server: payment methods, the held sale's pays, packing slips, tickets and prepaid amounts.
package dst.net.posserver;

import static dst.net.posserver.SendEndpoints.result;

import dst.net.jsonObj.FreezeCustomerPrepaid;
import dst.net.jsonObj.FreezeSalesOrderLine;
import dst.net.jsonObj.GenericResultDouble;
import dst.net.jsonObj.PaymentMethodLine;

import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Pays are added to the device's sale one by one (ClearPays starts again); ProcessPayment closes the
 * sale when they cover its total and tip, and frees the table. printTicket / printTo 1 and 2 print on
 * the server's ticket printers of that Number, 1000 answers the text in Description for the device's
 * own printer, 0 prints nothing. A ticket ends with a QR code line of the sale and its total.
 */
final class PaymentEndpoints {
    private static final int INTERNAL_PRINTER = 1000;
    /** The printers' line markers: a big line, and a QR code's data between the two. */
    private static final String BIG = "~12\u00A8", QR = "~14\u00A8~28\u00A8", QR_END = "~29\u00A8~13\u00A8";

    private PaymentEndpoints() {
    }

    /** One pay of a sale: in its currency, rate to the main currency. */
    static final class Pay {
        String Method;
        double Amount;
        boolean ChargeToRoom;
        String Currency;
        double Rate;
        boolean Prepaid;

        double main() {
            return Amount * Rate;
        }
    }

    static void register(PosServer server) {
        server.on("GetPaymentMethods", PaymentEndpoints::getPaymentMethods);
        server.on("ClearPays", call -> {
            call.device().sale().Pays.clear();
            return result(call, 1, "");
        });
        server.on("AddOrderPay", PaymentEndpoints::addOrderPay);
        server.on("MakePackingslip", PaymentEndpoints::makePackingSlip);
        server.on("ProcessPayment", PaymentEndpoints::processPayment);
        server.on("AddPrepaid", PaymentEndpoints::addPrepaid);
        server.on("DeletePrepaid", PaymentEndpoints::deletePrepaid);
    }

    private static Object getPaymentMethods(PosServer.Call call) {
        List<PaymentMethodLine> methods = new ArrayList<>();
        for (PaymentMethodLine method : call.restaurant().PaymentMethods) {
            PaymentMethodLine copy = PosServer.copy(method, PaymentMethodLine.class);
            copy.SerialIdOk = call.licensed();
            methods.add(copy);
        }
        return methods;
    }

    private static Object addOrderPay(PosServer.Call call) {
        Pay pay = new Pay();
        pay.Method = call.text("method");
        pay.Amount = call.decimal("amount");
        pay.ChargeToRoom = call.flag("chargeToRoom");
        pay.Currency = call.text("currency");
        pay.Rate = call.decimal("currencyRate");
        pay.Prepaid = call.flag("isPrepaid");
        call.device().sale().Pays.add(pay);
        return result(call, 1, "");
    }

    private static Object makePackingSlip(PosServer.Call call) {
        Sale sale = call.device().sale();
        double total = sale.total() * (1 - call.decimal("discountPercentage") / 100);
        StringBuilder slip = new StringBuilder(BIG + "PACKING SLIP\n");
        lines(slip, sale);
        slip.append(String.format(Locale.ROOT, "TOTAL %.2f\n", total));
        sale.SlipPrinted = true;
        return result(call, 1, print(call, call.integer("printTo"), slip.toString()));
    }

    /**
     * A direct payment is the whole total in cash (the configuration's cash method) less what was
     * prepaid. Pays that fall short of the total and tip leave the sale open, answered with Result 0.
     */
    private static Object processPayment(PosServer.Call call) {
        Restaurant restaurant = call.restaurant();
        Restaurant.Device device = call.device();
        Sale sale = device.sale();
        double total = sale.total() * (1 - call.decimal("discountPercentage") / 100);
        double tip = call.decimal("tip");
        if (call.flag("directPay")) {
            sale.Pays.clear();
            double prepaid = 0;
            for (FreezeCustomerPrepaid prepay : sale.Prepaids)
                prepaid += prepay.Amount;
            Pay cash = new Pay();
            cash.Method = restaurant.Configuration.CurrentCashMethod;
            cash.Amount = total - prepaid;
            cash.Currency = call.text("currencyCode");
            cash.Rate = 1;
            sale.Pays.add(cash);
            for (FreezeCustomerPrepaid prepay : sale.Prepaids) {
                Pay pay = new Pay();
                pay.Method = prepay.PaymentMethod;
                pay.Amount = prepay.Amount;
                pay.Rate = 1;
                pay.Prepaid = true;
                sale.Pays.add(pay);
            }
        }
        double paid = 0;
        boolean toRoom = false;
        for (Pay pay : sale.Pays) {
            paid += pay.main();
            toRoom |= pay.ChargeToRoom;
        }
        GenericResultDouble answer = new GenericResultDouble();
        answer.SerialIdOk = call.licensed();
        if (paid + 0.005 < total + tip) {
            answer.Description = String.format(Locale.ROOT, "The pays (%.2f) do not cover the total (%.2f)", paid, total + tip);
            return answer;
        }
        StringBuilder ticket = new StringBuilder(BIG + "TICKET " + sale.Id + "\n");
        lines(ticket, sale);
        ticket.append(String.format(Locale.ROOT, "TOTAL %.2f\n", total));
        for (Pay pay : sale.Pays)
            ticket.append(String.format(Locale.ROOT, "%s %.2f %s\n", pay.Method, pay.Amount, pay.Currency == null ? "" : pay.Currency));
        if (tip > 0)
            ticket.append(String.format(Locale.ROOT, "TIP %.2f\n", tip));
        answer.Value = paid - total - tip;
        ticket.append(String.format(Locale.ROOT, "CHANGE %.2f\n", answer.Value));
        if (toRoom)
            sale.ChargedToRoom = call.integer("lineNumber");
        if (!call.text("pgd_TicketPrint").isEmpty())
            ticket.append(call.text("pgd_TicketPrint")).append('\n');
        ticket.append(String.format(Locale.ROOT, "%sSALE %d TOTAL %.2f%s\n", QR, sale.Id, total, QR_END));
        answer.Description = print(call, call.integer("printTicket"), ticket.toString());
        answer.Result = 1;
        restaurant.Sales.remove(sale);
        restaurant.Closed.add(sale);
        sale.LockedBy = null;
        device.Sale = null;
        return answer;
    }

    private static Object addPrepaid(PosServer.Call call) {
        Sale sale = prepaidSale(call);
        FreezeCustomerPrepaid prepaid = new FreezeCustomerPrepaid();
        prepaid.Employee = call.integer("employee");
        prepaid.PaymentMethod = call.text("payMethod");
        prepaid.Amount = call.decimal("amount");
        prepaid.OrderType = new int[]{0, 5, 1}[sale.HeldBy.ordinal()];
        prepaid.TableID1 = sale.Number;
        prepaid.SubOrderNumber = sale.SubOrder;
        prepaid.PrepayDate = LocalDateTime.now().withNano(0).toString();
        for (FreezeCustomerPrepaid other : sale.Prepaids)
            prepaid.Sequence = Math.max(prepaid.Sequence, other.Sequence);
        prepaid.Sequence++;
        sale.Prepaids.add(prepaid);
        return result(call, 1, print(call, call.integer("printer"), prepaidText("PREPAID", prepaid, call.text("pgd_TicketPrint"))));
    }

    private static Object deletePrepaid(PosServer.Call call) {
        Sale sale = prepaidSale(call);
        int sequence = call.integer("sequence");
        for (FreezeCustomerPrepaid prepaid : sale.Prepaids)
            if (prepaid.Sequence == sequence) {
                sale.Prepaids.remove(prepaid);
                return result(call, 1, print(call, call.integer("printer"), prepaidText("PREPAID REFUND", prepaid, call.text("pgd_TicketPrint"))));
            }
        return result(call, 0, "No prepaid amount " + sequence);
    }

    /** The sale of the table and sub-order named, else the one the device holds. */
    private static Sale prepaidSale(PosServer.Call call) {
        Sale sale = call.restaurant().sale(Sale.Holder.TABLE, call.integer("tableID1"), 0, call.integer("subOrderNumber"));
        return sale != null ? sale : call.device().sale();
    }

    private static String prepaidText(String title, FreezeCustomerPrepaid prepaid, String gatewayTicket) {
        return String.format(Locale.ROOT, "%s %d\nTABLE %d/%d\n%s %.2f\n", title, prepaid.Sequence, prepaid.TableID1, prepaid.SubOrderNumber,
                prepaid.PaymentMethod, prepaid.Amount) + (gatewayTicket.isEmpty() ? "" : gatewayTicket + "\n");
    }

    private static void lines(StringBuilder text, Sale sale) {
        for (FreezeSalesOrderLine line : sale.Lines)
            text.append(String.format(Locale.ROOT, "%.2f %s %.2f\n", line.Quantity, line.Description, line.Invited ? 0 : line.GetTotalLine()));
    }

    /** Prints on the ticket printer of that number; the internal printer's text is answered instead. */
    private static String print(PosServer.Call call, int printer, String text) {
        if (printer == INTERNAL_PRINTER)
            return text;
        for (Restaurant.Printer ticketPrinter : call.restaurant().TicketPrinters)
            if (ticketPrinter.Number == printer)
                ticketPrinter.Printed.add(text);
        return "";
    }
}
