/*
 * Plain data holder for order flags, table member count and table name.
 */
package dst.net.jsonObj;

public class FreezeSalesOrderState {
	public boolean HasPrepays;
	public boolean HasLends;
	public boolean SerialIdOk;
	public int TableMembers;
	public String TableName;
	public boolean ApplyOfficialTip;
}
