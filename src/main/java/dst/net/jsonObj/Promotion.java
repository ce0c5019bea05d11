/*
 * A promotion number paired with its price.
 */
package dst.net.jsonObj;

public class Promotion
{
    public int Number;
    public double Price;
}
