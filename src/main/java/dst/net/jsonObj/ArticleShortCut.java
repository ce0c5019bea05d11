/*
 * Plain data holder placing an ItemDataNode at a numbered position with two descriptions.
 */
package dst.net.jsonObj;

public class ArticleShortCut {
	public int Position;
	public ItemDataNode Article;
	public String Description1;
	public String Description2;
}
