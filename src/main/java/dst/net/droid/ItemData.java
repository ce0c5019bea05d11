/*
 * Holds one list of article nodes plus a number-to-node map for lookups, filled by a constructor
 * that switches on mode. Mode 0 starts empty, and mode 1 loads a folder's articles through
 * WcfOperations into NodesOriginal only, leaving filtering to the caller. Mode 2 builds nodes from
 * the option lists attached to an article, and mode 3 takes an article's pieces from memory or
 * from the server. When mode 3 asks the server, the lists are filled later in a callback, so
 * callers must wait for ResultInterface.ResultOk before reading them.
 */
package dst.net.droid;

import android.app.Activity;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import dst.net.jsonObj.ArticleOptionInfoData;
import dst.net.jsonObj.ItemDataNode;
import dst.net.jsonObj.OptionInfoData;

import java.io.IOException;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ItemData {
    /**
     * Visible nodes. Mode 3 may replace this with a fixed-size list from Arrays.asList, which
     * rejects add and remove.
     */
    public List<ItemDataNode> Nodes = new ArrayList<>();
    public Map<Integer, ItemDataNode> MapNodes = new HashMap<>();
    /**
     * Id this data was built for: a folder id or an article number.
     */
    public int Root;
    /**
     * Unfiltered nodes, set only in modes 0 and 1 and null otherwise.
     */
    public List<ItemDataNode> NodesOriginal;
    /**
     * Option articles used as the source, set only in mode 2.
     */
    public List<ArticleOptionInfoData> OptNodes;


    public ItemDataNode GetArticle(int number)
    {return MapNodes.get(number);}

    /**
     * Only numbers in the visible map yield an image; unknown numbers give null.
     */
    public byte[] GetImageByNumber(int number)
    {
        if(MapNodes==null)
            return null;
        ItemDataNode item = MapNodes.get(number);
        if(item!= null)
            return Item.GetImage(item.Number);
        return null;
    }
    public byte[] GetImageRendered(int number)
    {
        ItemDataNode item=MapNodes.get(number);
        if (item != null)
            return Item.GetRenderImage(item);
        return null;
    }

    public ItemData(int id, boolean menu, int mode, int optionNumber, Activity a, AndroidOperations.ResultInterface ri) throws IOException
    {
        Root = id;

        if (mode == 0)//empty root
            NodesOriginal = new ArrayList<ItemDataNode>();
        else if (mode == 1)//GetChildFolder
        {
            WcfOperations wcp = new WcfOperations();
            NodesOriginal = wcp.GetArticleFolder(id);
        }
        else if (mode == 2)//optional articles
        {
            OptNodes = new ArrayList<ArticleOptionInfoData>();
            // Looks up the article in the menu or normal catalogue; it must exist there. Every
            // option list whose Number matches one of its ChildOptions contributes all its
            // articles, in ChildOptions order.
            ItemDataNode article = menu ? Parameters.ItemMenu.GetArticle(id) : Parameters.ItemNormal.GetArticle(id);

            int[] optionNumbers = article.ChildOptions;
            for (int i = 0; i < optionNumbers.length; i++)
            {
                for (OptionInfoData opt : Parameters.OptionLists)
                {
                    if (opt.Number == optionNumbers[i])
                    {
                        OptNodes.addAll(Arrays.asList(opt.Articles));
                    }
                }
            }

            for (int i = 0; i < OptNodes.size(); i++)
            {
                ItemDataNode node = new ItemDataNode();
                node.Number = OptNodes.get(i).Number;
                node.Description1 = OptNodes.get(i).Description1;
                node.Description2 = OptNodes.get(i).Description2;
                node.Description3 = OptNodes.get(i).Description3;
                node.Description4 = OptNodes.get(i).Description4;
                // Uses the current table tariff when that index is in range, else the first
                // tariff. For example, three tariffs with tariff index 5 give Tariffs[0]. With no
                // tariffs, Price keeps its default.
                if(OptNodes.get(i).Tariffs.length>0) {
                    if (AndroidOperations.CurrentTableTariff >= 0 && AndroidOperations.CurrentTableTariff < OptNodes.get(i).Tariffs.length) {
                        node.Price = OptNodes.get(i).Tariffs[AndroidOperations.CurrentTableTariff].Price;
                    } else {
                        node.Price = OptNodes.get(i).Tariffs[0].Price;
                    }
                }
                node.TextColor = OptNodes.get(i).TextColor;
                node.BackColor = OptNodes.get(i).BackColor;
                node.TicketText = OptNodes.get(i).TicketText;
                node.Tar = OptNodes.get(i).Tariffs;
                Nodes.add(node);
                // Nodes.get(i) is the node just added, since each pass adds one. A repeated Number
                // keeps only the last node in the map, while Nodes keeps both.
                MapNodes.put(Nodes.get(i).Number, Nodes.get(i));
            }
            if (ri != null)
                ri.ResultOk();
        }
        else if (mode == 3)//pieces
        {
            // Offline, pieces come from the in-memory catalogue. A missing article or null Pieces
            // leaves both lists empty, and ResultOk is still called.
            if (Parameters.ModeOffline)
            {
                ItemDataNode pie =menu ? Parameters.ItemMenu.GetArticle(id) : Parameters.ItemNormal.GetArticle(id);
                if (pie != null)
                {
                    if (pie.Pieces != null)
                    {
                        Nodes = Arrays.asList(pie.Pieces);
                        for (int i = 0; i < Nodes.size(); i++)
                            MapNodes.put(Nodes.get(i).Number, Nodes.get(i));
                    }
                }
                if (ri != null)
                    ri.ResultOk();
            }
            else
            {

                // Online, menu articles still read pieces from memory; only normal articles ask
                // the server.
                if (menu)
                {
                    ItemDataNode tempItem = Parameters.ItemMenu.GetArticle(id);

                    if (tempItem != null)
                        if (tempItem.Pieces != null)
                        {
                            Nodes = Arrays.asList(tempItem.Pieces);
                            for (int i = 0; i < Nodes.size(); i++)
                                MapNodes.put(Nodes.get(i).Number, Nodes.get(i));
                        }
                    if (ri != null)
                        ri.ResultOk();
                }
                else
                {
                    WcfOperations wcp = new WcfOperations();
                    wcp.GetArticlePieces(id, new OkHttpStuff.CallbackResult() {
                        @Override
                        public void CallbackOk(String callbackMessage, Object customObject) {
                            // A null reply or a failed request cancels and finishes the calling
                            // activity, and ResultOk is not called.
                            if (callbackMessage == null)
                            {
                                a.setResult(Activity.RESULT_CANCELED);
                                a.finish();
                            }
                            else
                            {
                                Type itemsListType = new TypeToken<List<ItemDataNode>>() {
                                }.getType();
                                // Nodes is replaced by the parsed JSON list and then mapped,
                                // before ResultOk reports that the data is ready.
                                Nodes = new Gson().fromJson(callbackMessage, itemsListType);
                                for (int i = 0; i < Nodes.size(); i++)
                                    MapNodes.put(Nodes.get(i).Number, Nodes.get(i));
                                if (ri != null)
                                    ri.ResultOk();
                            }
                        }

                        @Override
                        public void CallbackFailure() {
                            a.setResult(Activity.RESULT_CANCELED);
                            a.finish();
                        }
                    }, a);
                }
            }
        }
    }

    /**
     * Passes no activity and no callback; modes 0 and 1 use neither.
     */
    public ItemData(int id,  int mode) throws IOException
    {this(id, false, mode,-1, null, null);}

}
