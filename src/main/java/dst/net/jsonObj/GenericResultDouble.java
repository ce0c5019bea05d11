/*
 * Status holder with a result code, text and one double value.
 */
package dst.net.jsonObj;

public class GenericResultDouble {
	public int Result;
	public String Description;
	public boolean SerialIdOk;
	public double Value;
}
