/*
 * Holds one modifier choice with a selection flag; clone copies it through
 * AndroidOperations.cloneObject.
 */
package dst.net.jsonObj;

import dst.net.droid.AndroidOperations;

public class ItemDataModifier {
	public int Modifier;
	public String Description;
	public boolean UseWithWithout;
	public boolean Selected;

	public ItemDataModifier clone()
	{
		return (ItemDataModifier) AndroidOperations.cloneObject(this);
	}

}
