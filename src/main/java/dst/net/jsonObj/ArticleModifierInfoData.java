/*
 * Plain data holder for one modifier entry, the element type of ModifierInfoData.Articles.
 */
package dst.net.jsonObj;

public class ArticleModifierInfoData {
	public int Number;
	public String Description1;
	public String Description2;
	public boolean UseWithWithout;
}
