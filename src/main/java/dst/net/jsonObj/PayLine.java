/*
 * One payment entry of a sale: method, currency with its rate and decimals, amount, and flags for
 * room charge and tip.
 */
package dst.net.jsonObj;

public class PayLine
{
    public boolean IsPrepaid = false;
    public String PayMethod;
    public String PayCurrency;
    public String PayCurrencyDescription;
    public double PayCurrencyRate;
    public int PayDecimals;
    public double PayAmount;
    public boolean PayChargeToRoom;
    public boolean PayExceedToTip;
}
