/*
 * Plain data holder for a rights group, a permission number, password text and flags.
 */
package dst.net.jsonObj;

public class EmployeePermission {
	public int RightGroup;
	public int Permission;
	public String Password;
	public boolean NeedPassword;
	public int Type;
}
