// Stand-in for the restaurant's POS server: one open sale, held by a table (and its sub-order), a room or a customer.
package dst.net.posserver;

import dst.net.jsonObj.FreezeCustomerPrepaid;
import dst.net.jsonObj.FreezeSalesOrderLine;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Restaurant.open makes or finds it and locks it to the device that selected it; Restaurant.free
 * lets it go and forgets it while it is empty. The endpoints of a device's register work on the
 * sale that the device holds (Restaurant.Device.sale()).
 */
public class Sale {
    /** What holds a sale; the app's OrderType is 0 for a table, 5 for a room and 1 for a customer. */
    public enum Holder { TABLE, ROOM, CUSTOMER }

    public final int Id;
    public final Holder HeldBy;
    /** The table's, room's or customer's Number. */
    public final int Number;
    /** The customer's establishment, 0 for a table or a room. */
    public final int Establishment;
    /** 0 for a table's first sale; other sub-orders of the same table count up from 1. */
    public final int SubOrder;
    public int Tariff;
    /** The current dinner-pass course, 1 for the first. */
    public int Course = 1;
    public int Members;
    public String Name = "";
    /** The employee who opened it. */
    public int Employee;
    public boolean ApplyOfficialTip;
    /** A packing slip was printed for it: the table plan draws the table as waiting for payment. */
    public boolean SlipPrinted;
    /** The reason given when it was cancelled. */
    public String CancelReason;
    /** The reason given when lines were last moved into it. */
    public String TransferReason;
    /** The lines, numbered by IdLine. */
    public final List<FreezeSalesOrderLine> Lines = new ArrayList<>();
    /** The highest IdLine given so far; AddFreezeArticle numbers on from it. */
    public int LastLineId;
    /** What DeleteLine took out, with the reason given. */
    public final List<Deleted> Deleted = new ArrayList<>();
    /** The reason given for each invited line, by IdLine. */
    public final Map<Integer, String> InviteReasons = new HashMap<>();
    /** Amounts paid in advance on this sale. */
    public final List<FreezeCustomerPrepaid> Prepaids = new ArrayList<>();
    /** What is paid so far, by method and currency (PaymentEndpoints). */
    final List<PaymentEndpoints.Pay> Pays = new ArrayList<>();
    /** The room that a paid sale was charged to, 0 for none. */
    public int ChargedToRoom;
    /** The device that has it open, or null. */
    public Restaurant.Device LockedBy;

    public Sale(int id, Holder holder, int number, int establishment, int subOrder) {
        Id = id;
        HeldBy = holder;
        Number = number;
        Establishment = establishment;
        SubOrder = subOrder;
    }

    /** Nothing in it to keep: a freed empty sale is forgotten, and a selected one is new. */
    public boolean isEmpty() {
        return Lines.isEmpty();
    }

    /** Shown as taken in the lists: it has something in it, or a device has it open. */
    public boolean isOccupied() {
        return !isEmpty() || LockedBy != null;
    }

    public boolean lockedByOther(Restaurant.Device device) {
        return LockedBy != null && LockedBy != device;
    }

    /** Invited lines are free; options count per unit. */
    public double total() {
        double total = 0;
        for (FreezeSalesOrderLine line : Lines)
            if (!line.Invited)
                total += line.GetTotalLine();
        return total;
    }

    /** A deleted line, or the part of it that was taken out. */
    public static class Deleted {
        public final FreezeSalesOrderLine Line;
        public final double Quantity;
        public final String Reason;

        public Deleted(FreezeSalesOrderLine line, double quantity, String reason) {
            Line = line;
            Quantity = quantity;
            Reason = reason;
        }
    }
}
