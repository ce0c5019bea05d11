/*
 * Plain data holder for one option on a line; FreezeSalesOrderLine sums its Price into the totals.
 */
package dst.net.jsonObj;

public class FreezeSalesOrderLineOption {
	public int IdLine;
	public int Number;
	public int Article;
	public double Price;
	public String Description;
	public Tar[] tariff;
}
