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

/**
 * Cache of folder contents keyed by folder id. Id 0 holds the root built by the list constructor.
 */
public class Item {
    private final Map<Integer, ItemData> _items = new HashMap<>();
    public int GetTotalItems() {
        return _items.size();
    }

    public Item(){

    }


    /**
     * Clones each node, so edits do not reach the caller's list. NodesOriginal keeps every node;
     * Nodes and MapNodes keep only those sellable now. With duplicate Numbers, the last one wins
     * in MapNodes.
     */
    public Item(List<ItemDataNode> nodeData) throws IOException {
        ItemData data = new ItemData(0, 0);
        for (int i = 0; i < nodeData.size(); i++)
        {
            data.NodesOriginal.add(nodeData.get(i).clone());
            // Index i lines up because every node is appended to NodesOriginal before this check.
            if (data.NodesOriginal.get(i).CanSellOnTime())
                data.Nodes.add(data.NodesOriginal.get(i));
        }
        for (int i2 = 0; i2 < data.Nodes.size(); i2++)
            data.MapNodes.put(data.Nodes.get(i2).Number, data.Nodes.get(i2));

        _items.put(0, data);
    }

    public ItemData GetFolder(int id) throws IOException {
        ItemData tempItem = _items.get(id);
        if (tempItem == null)
        {
            ItemData ip = new ItemData(id, 1);

            ip.Nodes.clear();
            ip.MapNodes.clear();
            // On first load, keeps nodes sellable now, and keeps a hidden one only if it is a
            // folder.
            for (int i = 0; i < ip.NodesOriginal.size(); i++)
                if (ip.NodesOriginal.get(i).CanSellOnTime())
                    if (!ip.NodesOriginal.get(i).Hidden)
                        ip.Nodes.add(ip.NodesOriginal.get(i));
                    else
                    if (ip.NodesOriginal.get(i).IsFolder)
                        ip.Nodes.add(ip.NodesOriginal.get(i));

            for (int i2 = 0; i2 < ip.Nodes.size(); i2++)
                ip.MapNodes.put(ip.Nodes.get(i2).Number, ip.Nodes.get(i2));

            _items.put(id, ip);
            return ip;
        }
        else
        {
            // Filtering again on each call makes time-limited articles appear or vanish without
            // reloading.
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
            for (int i2 = 0; i2 < tempItem.Nodes.size(); i2++)
                tempItem.MapNodes.put(tempItem.Nodes.get(i2).Number, tempItem.Nodes.get(i2));

            return tempItem;
        }
    }

    /**
     * Returns the id of the folder holding the article, or -1. Map iteration order is unspecified,
     * so with a number in several folders the match is arbitrary.
     */
    public int GetParent(int number)
    {
        for (ItemData art: _items.values())
        {
            if (art.GetArticle(number) != null)
                return art.Root;
        }
        return -1;
    }

    public ItemDataNode GetArticle(int number)
    {
        for (ItemData art: _items.values())
        {
            ItemDataNode f = art.GetArticle(number);
            if (f != null)
                return f;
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
     * Reads the raw picture named by article number. Returns null when the file is missing or
     * unreadable.
     */
    public static byte[] GetImage(int number) {
        String path = Parameters.FileImagePath + number + ".jpg";
        try (FileInputStream fis = new FileInputStream(path)) {
//reading the image in byte[] array
            BufferedInputStream bif = new BufferedInputStream(fis);
            DataInputStream dis = new DataInputStream(bif);
            byte[] imgbyte = toByteArray(dis);
            return imgbyte;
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
     * Copies to end of stream in 4096-byte chunks. Neither stream is closed.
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
     * @param Item_ node whose rendered image is read
     * @return the image bytes, or null if it cannot be read
     */
    public static byte[] GetRenderImage(ItemDataNode Item_) {
        String path = Parameters.FileImagePathRender + Item_.Number + "_" + Item_.Description1.replace("/","") + Item_.Description2.replace("/","") + Item_.Description3.replace("/","") + Item_.Description4.replace("/","") + ".jpg";
        try (FileInputStream fis = new FileInputStream(path)) {
//reading the image in byte[] array
            BufferedInputStream bif = new BufferedInputStream(fis);
            DataInputStream dis = new DataInputStream(bif);
            byte[] imgbyte = toByteArray(dis);
            return imgbyte;
        } catch (IOException e) {
            return null;
        }
    }

}
