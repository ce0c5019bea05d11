/*
 * Plain data holder for one currency; Rate is a boxed Double and may be null.
 */
package dst.net.jsonObj;

public class Currencies {
	public String Code;
	public String AbbrSymbol;
	public String Description;
	public Double Rate;
	public int Decimals;
	public boolean MainCurrency;
}
