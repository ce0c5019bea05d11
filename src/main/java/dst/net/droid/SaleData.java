/*
 * Holds one sale's lines, customer prepaid entries, TableMembers count (1 by default) and
 * official-tip flag, plus two checks over the lines' weight fields.
 */
package dst.net.droid;

import dst.net.jsonObj.FreezeCustomerPrepaid;
import dst.net.jsonObj.FreezeSalesOrderLine;

import java.util.ArrayList;

public class SaleData {
    public ArrayList<FreezeSalesOrderLine> SaleLines;
    public ArrayList<FreezeCustomerPrepaid> CustomerPrepaid;

    public int TableMembers;
    public boolean ApplyOfficialTip;

    public SaleData(){
        TableMembers = 1;
    }

    /**
     * Both checks need SaleLines set, since a null list throws; an empty list gives false.
     */
    public boolean HasWeightLinesNoSetted() {
        for (FreezeSalesOrderLine line : SaleLines) {
            if (line.Weight == 1)
                return true;
        }
        return false;
    }

    public boolean HasWeight0Lines() {
        for (FreezeSalesOrderLine line : SaleLines) {
            if (line.Weight == 0 && line.WeightPrice > 0)
                return true;
        }
        return false;
    }
}
