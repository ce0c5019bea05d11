package dst.net.droid;

import android.util.SparseArray;

import dst.net.jsonObj.EmployeeImage;
import dst.net.jsonObj.EmployeePermission;

import java.util.List;

public class Employee {
	public static List<EmployeeImage>	EmployeeImage;
	public static SparseArray<EmployeeImage>	EmployeeImageMap;
	
	/**
	 * Devuelve un byte[] con la imagen, en caso de no existir devuelve null
	 * @param employeeId: Id del empleado
	 */
	public static byte[] GetImage(int employeeId){
		// An image of zero length counts as no image, so callers only need to check for null.
		if (EmployeeImageMap.get(employeeId).ImageBytes.length > 0){
    		return EmployeeImageMap.get(employeeId).ImageBytes;
    	}
		return null;
	}
	
	/**
	 * Devuelve las restricciones del empleado con el el id del permiso
	 * @param permissionId: Id del permiso
	 */
	public static EmployeePermission GetPermission(int permissionId){
		// Only the current employee's entry is searched. The first entry whose Permission matches
		// is returned, or null when there is no entry or no match.
		EmployeeImage e = EmployeeImageMap.get(AndroidOperations.CurrentEmployee);
		if (e != null){			
			for (EmployeePermission ep : e.EmployeeNotPermissions)
			{
				if (ep.Permission == permissionId){
					return ep;
				}
			}
		}		
		return null;
	}
}
