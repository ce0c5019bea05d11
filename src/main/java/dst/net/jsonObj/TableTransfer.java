/*
 * Outcome of a table transfer, with flags for sub-orders, tariff difference and lines at the
 * destination.
 */
package dst.net.jsonObj;

public class TableTransfer
{
    public int Result;
    public boolean HasSubOrder;
    public boolean SerialIdOk;
    public String Description;
    public boolean DiffTariff;
    public boolean DestHasLines;
    public boolean CheckPermission;
}
