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

/**
 * Nodes of one folder, option set or piece list. MapNodes indexes Nodes by Number.
 */
public class ItemData {
    public List<ItemDataNode> Nodes = new ArrayList<>();
    public Map<Integer, ItemDataNode> MapNodes = new HashMap<>();
    public int Root;
    public List<ItemDataNode> NodesOriginal;
    public List<ArticleOptionInfoData> OptNodes;


    public ItemDataNode GetArticle(int number)
    {return MapNodes.get(number);}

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

    /**
     * Only modes 0 and 1 fill NodesOriginal. ri fires only in modes 2 and 3. Online, for a
     * non-menu article, mode 3 fires ri later from the network callback, so Nodes is still empty
     * when the constructor returns.
     */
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
            // The article must exist in the chosen catalogue, or the next line throws.
            ItemDataNode ttmp2 = menu ? Parameters.ItemMenu.GetArticle(id) : Parameters.ItemNormal.GetArticle(id);

            int[] lop = ttmp2.ChildOptions;
            // Option lists are matched by number. A number repeated in ChildOptions adds its
            // articles twice.
            for (int i = 0; i < lop.length; i++)
            {
                for (OptionInfoData opt : Parameters.OptionLists)
                {
                    if (opt.Number == lop[i])
                    {
                        OptNodes.addAll(Arrays.asList(opt.Articles));
                    }
                }
            }

            for (int i2 = 0; i2 < OptNodes.size(); i2++)
            {
                ItemDataNode dn = new ItemDataNode();
                dn.Number = OptNodes.get(i2).Number;
                dn.Description1 = OptNodes.get(i2).Description1;
                dn.Description2 = OptNodes.get(i2).Description2;
                dn.Description3 = OptNodes.get(i2).Description3;
                dn.Description4 = OptNodes.get(i2).Description4;
                // Uses the current table tariff when it is a valid index, otherwise the first
                // tariff. For example, tariff 2 with two tariffs falls back to index 0. No tariffs
                // leave Price at its default.
                if(OptNodes.get(i2).Tariffs.length>0) {
                    if (AndroidOperations.CurrentTableTariff >= 0 && AndroidOperations.CurrentTableTariff < OptNodes.get(i2).Tariffs.length) {
                        dn.Price = OptNodes.get(i2).Tariffs[AndroidOperations.CurrentTableTariff].Price;
                    } else {
                        dn.Price = OptNodes.get(i2).Tariffs[0].Price;
                    }
                }
                dn.TextColor = OptNodes.get(i2).TextColor;
                dn.BackColor = OptNodes.get(i2).BackColor;
                dn.TicketText = OptNodes.get(i2).TicketText;
                dn.Tar = OptNodes.get(i2).Tariffs;
                Nodes.add(dn);
                // With duplicate option numbers, Nodes keeps all of them and MapNodes keeps the
                // last.
                MapNodes.put(Nodes.get(i2).Number, Nodes.get(i2));
            }
            if (ri != null)
                ri.ResultOk();
        }
        else if (mode == 3)//pieces
        {
            if (Parameters.ModeOffline)
            {
                ItemDataNode pie =menu ? Parameters.ItemMenu.GetArticle(id) : Parameters.ItemNormal.GetArticle(id);
                if (pie != null)
                {
                    if (pie.Pieces != null)
                    {
                        // Arrays.asList gives a fixed-size view of Pieces. Adding or removing
                        // throws, and setting an element writes into the article's array.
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

                // Menu articles carry their pieces locally, so only non-menu articles query the
                // server.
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
                            // A null response closes the calling activity with RESULT_CANCELED,
                            // the same as a failure.
                            if (callbackMessage == null)
                            {
                                a.setResult(Activity.RESULT_CANCELED);
                                a.finish();
                            }
                            else
                            {
                                Type itemsListType = new TypeToken<List<ItemDataNode>>() {
                                }.getType();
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
     * Passes a null activity and callback; modes 0 and 1 use neither.
     */
    public ItemData(int id,  int mode) throws IOException
    {this(id, false, mode,-1, null, null);}

}
