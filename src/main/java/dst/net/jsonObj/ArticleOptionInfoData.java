/*
 * Plain data holder for one option with four descriptions, a Tar array, colours, piece entries and
 * ticket text.
 */
package dst.net.jsonObj;

public class ArticleOptionInfoData {
	public String Description1;
	public String Description2;
	public String Description3;
	public String Description4;
	public int Number;
	public Tar[] Tariffs;
	public String BackColor;
	public String TextColor;
	public PieceOptionInfoData[] Pieces;
	public String TicketText;
}
