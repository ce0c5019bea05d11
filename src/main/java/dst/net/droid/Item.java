/*
 * Caches article folders by id and builds them through ItemData. One constructor seeds folder 0
 * from a supplied node list. GetFolder loads any other folder on first request, and on every call
 * rebuilds the visible list from NodesOriginal, so time-based sellability is checked again.
 * Lookups by article number search every cached folder, and static helpers build option and piece
 * lists and read raw or rendered image files into byte arrays.
 */
package dst.net.droid;

import android.app.Activity;
import android.util.Log;

import dst.net.jsonObj.ItemDataNode;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

public class Item {
    /**
     * Maps folder id to loaded folder. Entries are added here but never removed.
     */
    private final Map<Integer, ItemData> _items = new HashMap<>();
    public int GetTotalItems() {
        return _items.size();
    }

    public Item(){

    }


    /**
     * Clones each node into NodesOriginal and adds the clone to Nodes only if CanSellOnTime.
     * NodesOriginal.get(i) is the clone just added, because each pass adds exactly one. Unlike
     * GetFolder, this keeps hidden nodes. The result is stored as folder 0.
     */
    public Item(List<ItemDataNode> nodeData) throws IOException {
        ItemData data = new ItemData(0, 0);
        for (int i = 0; i < nodeData.size(); i++)
        {
            data.NodesOriginal.add(nodeData.get(i).clone());
            if (data.NodesOriginal.get(i).CanSellOnTime())
                data.Nodes.add(data.NodesOriginal.get(i));
        }
        for (int i = 0; i < data.Nodes.size(); i++)
            data.MapNodes.put(data.Nodes.get(i).Number, data.Nodes.get(i));

        _items.put(0, data);
    }

    public ItemData GetFolder(int id) throws IOException {
        ItemData tempItem = _items.get(id);
        if (tempItem == null)
        {
            // Mode 1 fills only NodesOriginal, so the visible list and map are built below.
            ItemData loaded = new ItemData(id, 1);

            loaded.Nodes.clear();
            loaded.MapNodes.clear();
            // The else binds to the inner if. A sellable node is shown when it is not hidden, or
            // when it is hidden but is a folder; unsellable nodes are dropped either way.
            for (int i = 0; i < loaded.NodesOriginal.size(); i++)
                if (loaded.NodesOriginal.get(i).CanSellOnTime())
                    if (!loaded.NodesOriginal.get(i).Hidden)
                        loaded.Nodes.add(loaded.NodesOriginal.get(i));
                    else
                    if (loaded.NodesOriginal.get(i).IsFolder)
                        loaded.Nodes.add(loaded.NodesOriginal.get(i));

            for (int i = 0; i < loaded.Nodes.size(); i++)
                loaded.MapNodes.put(loaded.Nodes.get(i).Number, loaded.Nodes.get(i));

            _items.put(id, loaded);
            return loaded;
        }
        else
        {
            // Rebuilt in place, so callers already holding this ItemData see the refreshed lists.
            tempItem.Nodes.clear();
            tempItem.MapNodes.clear();
            for(int i = 0; i<tempItem.NodesOriginal.size(); i++)
            {
                if (tempItem.NodesOriginal.get(i).CanSellOnTime())
                if (!tempItem.NodesOriginal.get(i).Hidden)
                    tempItem.Nodes.add(tempItem.NodesOriginal.get(i));
                else
                if (tempItem.NodesOriginal.get(i).IsFolder)
                    tempItem.Nodes.add(tempItem.NodesOriginal.get(i));
            }
            for (int i = 0; i < tempItem.Nodes.size(); i++)
                tempItem.MapNodes.put(tempItem.Nodes.get(i).Number, tempItem.Nodes.get(i));

            return tempItem;
        }
    }

    /**
     * Returns the Root of a cached folder whose visible map holds number, or -1 if none does. If
     * several folders hold it, HashMap iteration order decides which one wins.
     */
    public int GetParent(int number)
    {
        for (ItemData folder: _items.values())
        {
            if (folder.GetArticle(number) != null)
                return folder.Root;
        }
        return -1;
    }

    /**
     * Returns the first visible node with this number found across cached folders, or null.
     */
    public ItemDataNode GetArticle(int number)
    {
        for (ItemData folder: _items.values())
        {
            ItemDataNode node = folder.GetArticle(number);
            if (node != null)
                return node;
        }
        return null;
    }

    public static ItemData GetOptionals(int id, int optionNumber, boolean menu, Activity a, AndroidOperations.ResultInterface ri) throws IOException{

        // mode 2: optional articles
        return new ItemData(id, menu, 2,optionNumber, a, ri);
    }

    public static ItemData GetPieces(int number, boolean menu, Activity a, AndroidOperations.ResultInterface ri) throws IOException {
        // mode 3: pieces of an article
        return new ItemData(number, menu, 3,-1, a, ri);
    }

    /**
     * Reads the raw article image from Parameters.FileImagePath plus number plus .jpg. Returns
     * null when the file cannot be opened or read.
     */
    public static byte[] GetImage(int number) {
        String path = Parameters.FileImagePath + number + ".jpg";
        try (FileInputStream fis = new FileInputStream(path)) {
//reading the image in byte[] array
            BufferedInputStream bif = new BufferedInputStream(fis);
            DataInputStream dis = new DataInputStream(bif);
            return toByteArray(dis);
        } catch (IOException e) {
            Log.i("Error", Objects.requireNonNull(e.getMessage()));
            return null;
        }
    }

    public static byte[] toByteArray(InputStream input) throws IOException
    {
        ByteArrayOutputStream output = new ByteArrayOutputStream();
        copy(input, output);
        return output.toByteArray();
    }

    private static final int BUFFER_SIZE = 4096;

    /**
     * Copies in 4096-byte chunks until read returns -1. Neither stream is closed here.
     */
    public static void copy(InputStream input, OutputStream output) throws IOException
    {
        byte[] buffer = new byte[BUFFER_SIZE];
        int count;
        while ((count = input.read(buffer)) != -1)
            output.write(buffer, 0, count);
    }

    /**
     * Reads the cached rendered image of a node.
     * @param node node whose rendered image is read
     * @return the image bytes, or null if it cannot be read
     */
    public static byte[] GetRenderImage(ItemDataNode node) {
        // Uses the same name rule as ImagePromoAdapter.SaveRenderImage. For example, Number 12
        // with descriptions A/B, C and two empty strings gives 12_ABC.jpg under
        // FileImagePathRender.
        String path = Parameters.FileImagePathRender + node.Number + "_" + node.Description1.replace("/","") + node.Description2.replace("/","") + node.Description3.replace("/","") + node.Description4.replace("/","") + ".jpg";
        try (FileInputStream fis = new FileInputStream(path)) {
//reading the image in byte[] array
            BufferedInputStream bif = new BufferedInputStream(fis);
            DataInputStream dis = new DataInputStream(bif);
            return toByteArray(dis);
        } catch (IOException e) {
            return null;
        }
    }

}
