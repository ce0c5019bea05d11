/*
 * Plain data holder for one modifier placed in the Modifiers array of FreezeSalesOrderLine.
 */
package dst.net.jsonObj;

public class FreezeSalesOrderLineModifier {
	public int IdLine;
	public int Modifier;
	public String Description;
	public boolean IsWith;
	public boolean UseWithWithout;
	public int GroupId;
}
