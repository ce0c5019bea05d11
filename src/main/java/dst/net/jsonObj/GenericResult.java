/*
 * Status holder with a result code and text; toString prints only those two.
 */
package dst.net.jsonObj;

public class GenericResult {
	public int Result;
	public String Description;
	public boolean SerialIdOk;
	public boolean HotelOk;

	public String toString() {
		return ("Result: " + Result + " Text: " + Description);
	}
}
