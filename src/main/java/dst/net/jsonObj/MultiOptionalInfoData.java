/*
 * Turns the option lists named by an item into one flat record per offered article. Each record
 * carries the article's number, the option list number as its group, and that list's minimum,
 * maximum, per-article maximum and free counts. The two lookups scan such a flattened list in
 * order and return the first match, or null when nothing matches.
 */
package dst.net.jsonObj;

import dst.net.droid.Parameters;

import java.util.ArrayList;
import java.util.List;

public class MultiOptionalInfoData
{
    public int OptNumber = 0;
    public int GroupId = 0;
    public int NumMaxOptions = 0;
    public int NumMaxOptionsEach = 0;
    public int NumMinOptions = 0;
    public int NumFreeOptions = 0;

    public static List<MultiOptionalInfoData> FillMultiOptionalInfoData(ItemDataNode CurItem)
    {
        List<MultiOptionalInfoData> opcionales=new ArrayList<>();
        for (int ChildOpt:CurItem.ChildOptions)
        {
            // Lists are searched in the shared Parameters.OptionLists, so a child number with no
            // matching list adds no records.
            for (OptionInfoData UnOpc:Parameters.OptionLists)
            {
                if (UnOpc.Number==ChildOpt)
                {
                    for (ArticleOptionInfoData UnaOptVal:UnOpc.Articles)
                    {
                        MultiOptionalInfoData OpcMulLogic=new MultiOptionalInfoData();
                        OpcMulLogic.OptNumber=UnaOptVal.Number;
                        OpcMulLogic.GroupId=ChildOpt;

                        OpcMulLogic.NumMaxOptions=UnOpc.NumMaxOptions;
                        OpcMulLogic.NumMaxOptionsEach=UnOpc.NumMaxOptionsEach;
                        OpcMulLogic.NumMinOptions=UnOpc.NumMinOptions;
                        OpcMulLogic.NumFreeOptions=UnOpc.NumFreeOptions;

                        opcionales.add(OpcMulLogic);
                    }
                    // Stops at the first list with this number, so a later list with the same
                    // number is ignored.
                    break;
                }
            }
        }
        return  opcionales;
    }

    public static MultiOptionalInfoData GetInfoByNumber(int number, List<MultiOptionalInfoData> lst)
    {
        for (MultiOptionalInfoData mlDo:lst)
        {
            if (mlDo.OptNumber==number)
                return mlDo;
        }
        return null;
    }

    /**
     * Within one filled list, every record of a group copies the same limits, so the first match
     * is enough to read them.
     */
    public static MultiOptionalInfoData GetInfoByGroup(int groupId, List<MultiOptionalInfoData> lst)
    {
        for (MultiOptionalInfoData mlDo:lst)
        {
            if (mlDo.GroupId==groupId)
                return mlDo;
        }
        return null;
    }
}
