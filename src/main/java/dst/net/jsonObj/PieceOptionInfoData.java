/*
 * Pairs an option number with its array of tariff prices.
 */
package dst.net.jsonObj;

public class PieceOptionInfoData
{
    public  int  Number;

    public Tar[] Tariffs;
}
