/*
 * Plain data holder wrapping a FreezeSalesOrderLine with an integer type and a description.
 */
package dst.net.jsonObj;

public class ConfirmOrderLineClass {
	public int Type;
	public FreezeSalesOrderLine line;
	public String Description;
}
