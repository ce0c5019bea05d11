/*
 * Plain data holder pairing an integer number with an image string.
 */
package dst.net.jsonObj;

public class Article {
	public int Number;
	public String Image;
}
