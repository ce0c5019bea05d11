/*
 * Plain data holder joining display fields, image data and an EmployeePermission array.
 */
package dst.net.jsonObj;

public class EmployeeImage {
	public int Number;
	public String Image;
	public String Description;
	public String BackColor;
	public String TextColor;
	public byte[] ImageBytes;
	public EmployeePermission EmployeeNotPermissions[];
}
