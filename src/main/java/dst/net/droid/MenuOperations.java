/*
 * Checks quantity limits on menu lines using order state in AndroidOperations and the course-type
 * table Parameters.ECDinnerType, indexed by course number minus one. The first two checks average
 * the quantities in LinesInMenu over every available course of the article's type and compare that
 * with a maximum. The third stops a menu's parent line from dropping below the per-turn child
 * quantity for types 0, 1 and 2.
 */
package dst.net.droid;

import android.widget.ListView;

import dst.net.jsonObj.FreezeSalesOrderLine;
import dst.net.jsonObj.FreezeSalesOrderLineModifier;
import dst.net.jsonObj.ItemDataNode;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class MenuOperations
{
    public static FreezeSalesOrderLineModifier[] CurrentModifiers = null;
    
    /**
     * This operation makes a control about if we can add another article in a menu
     */
    public static boolean CanAddArticle(ItemDataNode item, double quantity, double maxQuantity)
    {
    	//Locate type for current article
    	int course = item.CourseNumber;
    	int type = Parameters.ECDinnerType[course - 1];
    	
    	// Example: two available courses of this type hold 1 and 2 units; adding 1 with a maximum
    	// of 2 gives (3+1)/2 = 2, allowed, while adding 2 gives 2.5, rejected. With no course of
    	// this type the add is allowed.
    	double amount = 0;
    	int courses = 0;
    	for (int i = 0; i < AndroidOperations.CurrentMenuAvailableDiners.size(); i++)
    	{
    		int cour = AndroidOperations.CurrentMenuAvailableDiners.get(i);
    		int loopType = Parameters.ECDinnerType[cour - 1];
    		if (loopType == type)
    		{
    			for (int p = 0; p < AndroidOperations.LinesInMenu.size(); p++)
    			{
    				FreezeSalesOrderLine sol = AndroidOperations.LinesInMenu.get(p);
    				if (sol.CourseNumber == cour)
    				{
    					amount += sol.Quantity;
    				}
    			}
    			courses++;
    		}
    	}
    	if (courses > 0)
    	{
    		if (((amount + quantity) / courses) > maxQuantity)
    		{
    			return false;
    		}
    		return true;
    	}
    	return true;
    }
    
    
    public static boolean CanChangeAmountInsideMenu(FreezeSalesOrderLine line, double quantity, double maxQuantity)
    {
    	//Locate type for current article
    	int course = line.CourseNumber;
    	int type = Parameters.ECDinnerType[course - 1];
    	
    	double amount = 0;
    	int courses = 0;
    	for (int i = 0; i < AndroidOperations.CurrentMenuAvailableDiners.size(); i++)
    	{
    		int cour = AndroidOperations.CurrentMenuAvailableDiners.get(i);
    		int loopType = Parameters.ECDinnerType[cour -1];
    		if (loopType == type)
    		{
    			for (int p = 0; p < AndroidOperations.LinesInMenu.size(); p++)
    			{
    				FreezeSalesOrderLine sol = AndroidOperations.LinesInMenu.get(p);
    				if (sol.CourseNumber == cour)
    				{
    					amount += sol.Quantity;
    				}
    			}
    			courses++;
    		}
    	}
    	// When the line is in LinesInMenu its quantity is already in amount, so the new quantity
    	// becomes a change: raising a line from 2 to 3 adds only 1.
    	quantity = quantity - line.Quantity;
    	if (courses > 0)
    	{
    		if (((amount + quantity) / courses) > maxQuantity)
    		{
    			return false;
    		}
    		return true;
    	}
    	return true;
    }
    
    
    public static boolean CanChangeAmountArticleFatherOfMenu(FreezeSalesOrderLine line, double quantity, ListView lv) throws IOException
    {
    	//Eliminate non menus and set quantity on a bigger figure
    	if (line.Menu <= 0 || line.MenuPart || quantity >= line.Quantity)
    		return true;
    	
    	//Scan all turns for this article
    	List<Integer> numIds = GetNumIds(line.Article);
    	
    	// Lowering is rejected if the new quantity falls below any type's per-turn child average;
    	// two type-0 turns holding 2 units each give 2, so reducing the parent to 1 fails.
    	double amount = GetSumPlate(0, numIds, line, lv);
    	if (quantity < amount)
    		return false;
    	amount = GetSumPlate(1, numIds, line, lv);
    	if (quantity < amount)
    		return false;
    	amount = GetSumPlate(2, numIds, line, lv);
    	if (quantity < amount)
    		return false;
    	return true;
    }
    
    
    /**
     * Averages the quantities of same-menu child lines in the list view over the turns of the
     * given kind; no turn of that kind returns 0, which never blocks.
     */
    private static double GetSumPlate(int kind, List<Integer> numIds, FreezeSalesOrderLine line, ListView lv)
    {
    	double amount = 0.0;
    	int turns = 0;
    	for (int i = 0; i < numIds.size(); i++)
    	{
    		int num = numIds.get(i);
    		if (Parameters.ECDinnerType[num - 1] == kind)
    		{
    			for (int p = 0; p < lv.getCount(); p++)
    			{
    				FreezeSalesOrderLine child = (FreezeSalesOrderLine)lv.getItemAtPosition(p);
    				if (child.CourseNumber == num && child.Menu == line.Menu && child.MenuPart)
    				{
    					amount += child.Quantity;
    				}
    			}
    			turns++;
    		}
    	}
    	
    	if (turns == 0)
    		return 0.0;
    	return (amount/turns);
    }
    
    
    /** Get the turns that a menu offer*/
    private static List<Integer> GetNumIds(int article) throws IOException
    {
    	// Offline, the distinct course numbers of the article's menu lines are gathered in
    	// first-seen order; online, the server supplies them, and an IOException reaches the
    	// caller.
    	if (Parameters.ModeOffline)
    	{
    		ItemDataNode node = Parameters.ItemNormal.GetArticle(article);
    		ItemDataNode[] innerMenu = node.MenuLines;
    		List<Integer> numIds = new ArrayList<>();
    		for (ItemDataNode item : innerMenu)
    			if (!numIds.contains(item.CourseNumber))
    				numIds.add(item.CourseNumber);
    		return numIds;
    	}
    	else
    	{
    		WcfOperations wcf = new WcfOperations();
    		return wcf.GetNumIdsMenu(article);
    	}
    }
}
