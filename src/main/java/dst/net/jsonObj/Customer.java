/*
 * Plain data holder for a customer with a tariff, a discount percentage, identifiers and state
 * flags.
 */
package dst.net.jsonObj;

public class Customer {
	public int Number;
	public int Establishment;
	public int Tariff;
	public double DiscountPercentage;
	public String Description;
	public String IDNumber;
	public String FiscalNumber;
	public boolean InUse;
	public boolean NewSale;
	public boolean SerialIdOk;
}
