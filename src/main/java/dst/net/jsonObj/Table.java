/*
 * State of a table: number, description, tariff, sub-order data and current diner.
 */
package dst.net.jsonObj;

public class Table
{
    public int Number;
    public boolean NewSale;
    public String Description;
    public int Tariff;
    public boolean HasSubOrder;
    public int SubOrder;
    public boolean SerialIdOk;
    public int CurrentTableDiner;
}
