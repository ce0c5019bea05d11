/*
 * A payment method code with flags for room charge, excess handling and gateway use.
 */
package dst.net.jsonObj;

public class PaymentMethodLine
{
    public String Code;
    public boolean ChargeToRoom;
    public boolean ExceedToTip;
    public boolean ExceedTotal;
    public boolean PaymentGateway;
    public boolean SerialIdOk;
}
