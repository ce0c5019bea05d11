/*
 * Status holder with a result code, text and integer value, occupied and sub-order counts.
 */
package dst.net.jsonObj;

public class GenericResultInt {
	public int Result;
	public String Description;
	public boolean SerialIdOk;
	public int Value;
	public int Occupied;
	public int SubOrder;

	public String toString() {
		return ("Result: " + Result + " Text: " + Description);
	}

}
