/*
 * Plain data holder for an article number, a quantity and a sales count.
 */
package dst.net.jsonObj;

public class ArticleLimitData {
	public int Article;
	public double Quantity;
	public int SalesCount;
}
