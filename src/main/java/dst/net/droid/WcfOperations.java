/*
 * Wraps the device's calls to the point-of-sale web service. Each request method builds a new
 * OkHttpStuff for Parameters.WcfUrl, puts AndroidOperations.DeviceID under "deviceid", adds its
 * own arguments as string pairs and sends them to one named endpoint. The loaders near the top use
 * the blocking syncGet, decode the JSON reply with Gson, and either return it or store it in
 * static state such as Parameters.ShortCutsList, Parameters.CurrencyList,
 * Employee.EmployeeImageMap or the sold counts of the article tree. The order and payment
 * operations use asyncGet or asyncPost and return at once, so the caller's CallbackResult receives
 * the reply later. Several requests read shared state set elsewhere (Parameters.ModifiersArticle,
 * Parameters.OptionsArticle, AndroidOperations.OrderData.SaleLines, the current table, sub-order
 * and employee), so that state must be filled before those requests are made.
 */
package dst.net.droid;

import android.content.Context;
import android.util.Log;
import android.util.SparseArray;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import dst.net.jsonObj.Article;
import dst.net.jsonObj.ArticleLimitData;
import dst.net.jsonObj.ArticleShortCut;
import dst.net.jsonObj.Currencies;
import dst.net.jsonObj.EmployeeImage;
import dst.net.jsonObj.FreezeSalesOrderLine;
import dst.net.jsonObj.FreezeSalesOrderLineOption;
import dst.net.jsonObj.ItemDataNode;
import dst.net.jsonObj.ModifierInfoData;
import dst.net.jsonObj.OptionInfoData;
import dst.net.jsonObj.PreOrderInfo;
import net.iharder.Base64;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

/**
 * The class has no fields, so an instance carries nothing from one call to the next and can be
 * created wherever a request is needed; all shared state lives in static fields of Parameters,
 * AndroidOperations and Employee.
 */
public class WcfOperations {
    /**
     * Blocks until the server replies, then reads the whole reply as one JSON boolean. The
     * caller's timeOut goes to the OkHttpStuff constructor, while most other blocking calls here
     * use the constructor without one.
     */
    public boolean CheckToLoadImages(int timeOut) {
        OkHttpStuff okHttpStuff = new OkHttpStuff(Parameters.WcfUrl, timeOut);
        String value;
        Map<String, String> pairs = new HashMap<>();
        pairs.put("deviceid", AndroidOperations.DeviceID);
        value = okHttpStuff.syncGet("CheckToLoadImages/", pairs);
        // The reply must be a bare JSON literal such as true or false; Gson throws
        // JsonSyntaxException on malformed text.
        return new Gson().fromJson(value, boolean.class);
    }

    /**
     * Returns the integers the server lists for one menu article; a reply of [3,7] becomes a
     * two-element list holding 3 and 7.
     */
    public List<Integer> GetNumIdsMenu(int menuArticle) {
        OkHttpStuff okHttpStuff = new OkHttpStuff(Parameters.WcfUrl);
        String value;
        Map<String, String> pairs = new HashMap<>();
        pairs.put("deviceid", AndroidOperations.DeviceID);
        pairs.put("menuArticle", String.valueOf(menuArticle));

        value = okHttpStuff.syncGet("GetNumIdsMenu/", pairs);
        // The anonymous TypeToken subclass keeps the full List<Integer> type at run time; with a
        // raw List, Gson would build the numbers as Double rather than Integer.
        Type listType = new TypeToken<List<Integer>>() {
        }.getType();
        return new Gson().fromJson(value, listType);
    }

    /**
     * Tells the server that this device has loaded its articles. The reply is parsed, but the
     * boolean result is thrown away.
     */
    public void SetArticlesLoaded(int timeOut) {
        OkHttpStuff okHttpStuff = new OkHttpStuff(Parameters.WcfUrl, timeOut);
        String value;
        Map<String, String> pairs = new HashMap<>();
        pairs.put("deviceid", AndroidOperations.DeviceID);
        value = okHttpStuff.syncGet("SetArticlesLoaded/", pairs);
        // The parse still runs, so a malformed reply surfaces as a Gson exception to the caller
        // even though the value itself is ignored.
        new Gson().fromJson(value, boolean.class);
    }


    /**
     * Sends Parameters.Password under the "message" key and returns the server's boolean verdict.
     */
    public boolean CheckPassword(int timeOut) {
        OkHttpStuff okHttpStuff = new OkHttpStuff(Parameters.WcfUrl, timeOut);
        String value;
        Map<String, String> pairs = new HashMap<>();
        pairs.put("deviceid", AndroidOperations.DeviceID);
        pairs.put("message", Parameters.Password);
        value = okHttpStuff.syncGet("CheckPassword/", pairs);
        return new Gson().fromJson(value, boolean.class);
    }

    /**
     * Fetches the child nodes of one article folder. The boolean offline flag is sent as the text
     * "true" or "false" from String.valueOf.
     */
    public List<ItemDataNode> GetArticleFolder(int folder) {
        OkHttpStuff okHttpStuff = new OkHttpStuff(Parameters.WcfUrl);
        String value;
        Map<String, String> pairs = new HashMap<>();
        pairs.put("deviceid", AndroidOperations.DeviceID);
        pairs.put("folder", String.valueOf(folder));
        pairs.put("modeoffline", String.valueOf(Parameters.ModeOffline));
        value = okHttpStuff.syncGet("GetArticleFolder/", pairs);
        Type listType = new TypeToken<List<ItemDataNode>>() {
        }.getType();
        return new Gson().fromJson(value, listType);
    }

    /**
     * Replaces Parameters.ShortCutsList with the decoded list instead of returning it, so callers
     * read the static field afterwards.
     */
    public void GetShortCuts(int timeOut) {
        OkHttpStuff okHttpStuff = new OkHttpStuff(Parameters.WcfUrl, timeOut);
        String value;
        Map<String, String> pairs = new HashMap<>();
        pairs.put("deviceid", AndroidOperations.DeviceID);
        pairs.put("modeoffline", String.valueOf(Parameters.ModeOffline));
        value = okHttpStuff.syncGet("GetShortCuts/", pairs);
        Type listType = new TypeToken<List<ArticleShortCut>>() {
        }.getType();
        Parameters.ShortCutsList = new Gson().fromJson(value, listType);
    }

    /**
     * Loads every employee picture and indexes it by employee Number in Employee.EmployeeImageMap
     * for later lookups.
     */
    public void GetEmployeeImages(int timeOut) {
        OkHttpStuff okHttpStuff = new OkHttpStuff(Parameters.WcfUrl, timeOut);
        String value;
        Map<String, String> pairs = new HashMap<>();
        pairs.put("deviceid", AndroidOperations.DeviceID);
        value = okHttpStuff.syncGet("GetEmployees/", pairs);
        Type listType = new TypeToken<List<EmployeeImage>>() {
        }.getType();
        // The decoded list is stored first in Employee.EmployeeImage, and the loop below walks
        // that same static list.
        Employee.EmployeeImage = new Gson().fromJson(value, listType);
        // A new SparseArray replaces the previous map each time this runs, so employees missing
        // from the latest reply disappear from the map.
        Employee.EmployeeImageMap = new SparseArray<>();
        for (int i = 0; i < Employee.EmployeeImage.size(); i++) {
            // A failure decoding one employee is logged and only that employee is left out; the
            // loop carries on with the rest.
            try {
                EmployeeImage emp = Employee.EmployeeImage.get(i);
                // Turns the Base64 text in Image into raw bytes held on the same object.
                emp.ImageBytes = Base64.decode(emp.Image);
                // SparseArray.put replaces any earlier entry, so if two employees share a Number,
                // the later one in the list wins.
                Employee.EmployeeImageMap.put(emp.Number, emp);
            } catch (Exception e) {
                Log.i("Error", Objects.requireNonNull(e.getMessage()));
            }
        }
        // Empties the list but keeps the same list object, so Employee.EmployeeImage is empty
        // rather than null. The image objects stay reachable through EmployeeImageMap.
        Employee.EmployeeImage.clear();
    }

    /**
     * Optionally empties both image folders, asks the server which articles have images, then
     * downloads each image and writes it as <Number>.jpg under Parameters.FileImagePath. Progress
     * on the task rises by 40 in total, spread evenly across the articles. For example, with
     * startValue 50 and 8 articles, addPer is 5 and the updates are 55, 60, up to 90.
     */
    public void ReadArticlesImages(MainActivity.LoadViewTask task, int startValue, boolean clearFiles, int timeOut) {
        try {
            // Only the direct entries of each folder are deleted. File.delete returns false for a
            // subdirectory that still holds files, and that subdirectory stays.
            if (clearFiles) {
                String dirPath;
                dirPath = Parameters.FileImagePath;
                File dir = new File(dirPath);
                if (dir.isDirectory()) {
                    String[] children = dir.list();
                    for (String child : children) {
                        new File(dir, child).delete();
                    }
                }

                // The render folder is cleared as well, although this method writes its downloads
                // only to FileImagePath.
                dirPath = Parameters.FileImagePathRender;
                dir = new File(dirPath);
                if (dir.isDirectory()) {
                    String[] children = dir.list();
                    for (String child : children) {
                        new File(dir, child).delete();
                    }
                }
            }


            // This one OkHttpStuff serves the list request and every image request that follows.
            OkHttpStuff okHttpStuff = new OkHttpStuff(Parameters.WcfUrl, timeOut);
            String value;
            Map<String, String> pairs = new HashMap<>();
            pairs.put("deviceid", AndroidOperations.DeviceID);
            value = okHttpStuff.syncGet("GetArticleImagesList/", pairs);
            double progCount = 0;
            double addPer;

            Type listType = new TypeToken<List<Integer>>() {
            }.getType();
            List<Integer> articles = new Gson().fromJson(value, listType);
            // The guard keeps addPer finite; 40D / 0 would give Infinity rather than throw, and
            // with an empty list the loop below does not run anyway.
            if (!(articles.isEmpty()))
                addPer = 40D / articles.size();
            else
                addPer = 0;
            for (int i = 0; i < articles.size(); i++) {
                // Runtime.gc is only a hint that the VM may ignore. Each loop pass otherwise
                // leaves a reply string and a decoded byte array waiting for collection.
                Runtime.getRuntime().gc();
                // Progress advances before the download, so the update at the end of the pass
                // counts this article even when its download fails.
                progCount += addPer;
                // The same map is reused for each image. Clearing it drops the previous article
                // number, and deviceid has to be put back.
                pairs.clear();
                pairs.put("deviceid", AndroidOperations.DeviceID);
                pairs.put("article", String.valueOf(articles.get(i)));
                String response = okHttpStuff.syncGet("GetArticleImage/", pairs);

                BufferedOutputStream bos = null;
                // Each article gets its own try block, so one bad reply or write failure is logged
                // and the loop moves on to the next article.
                try {
                    Article article = new Gson().fromJson(response, Article.class);
                    // The file name comes from the Number in the reply, not from the id that was
                    // requested.
                    final String fileName = Parameters.FileImagePath + article.Number + ".jpg";
                    byte[] buffer = Base64.decode(article.Image);
                    File f = new File(fileName);
                    // createNewFile returns false when the file already exists; the
                    // FileOutputStream that follows truncates it anyway, so a re-download
                    // overwrites the old image.
                    f.createNewFile();
                    FileOutputStream fos = new FileOutputStream(f);
                    bos = new BufferedOutputStream(fos);
                    bos.write(buffer, 0, buffer.length);
                } catch (Exception e) {
                    Log.i("Error", Objects.requireNonNull(e.getMessage()));
                } finally {
                    // bos is still null when the failure happened before the stream was opened; in
                    // that case nothing is closed here.
                    if (bos != null) {
                        bos.close();
                    }
                }
                // A null task is allowed and only skips reporting. The value sent is startValue
                // plus progCount with its fraction truncated.
                if (task != null) task.Update(startValue + (int) progCount);
            }
        } catch (Exception e) {
            Log.i("Error", Objects.requireNonNull(e.getMessage()));
        }
    }

    /**
     * Returns the sale lines the server currently holds in memory for this device, decoded from a
     * JSON array.
     */
    public List<FreezeSalesOrderLine> GetLinesInMemory() throws IOException {
        OkHttpStuff okHttpStuff = new OkHttpStuff(Parameters.WcfUrl);
        String value;
        Map<String, String> pairs = new HashMap<>();
        pairs.put("deviceid", AndroidOperations.DeviceID);
        value = okHttpStuff.syncGet("GetLinesInMemory/", pairs);
        Type listType = new TypeToken<List<FreezeSalesOrderLine>>() {
        }.getType();
        return new Gson().fromJson(value, listType);
    }

    /**
     * Calls the GetCurrentPreorders endpoint and returns its list of pre-orders.
     */
    public List<PreOrderInfo> GetPreorderList() {
        OkHttpStuff okHttpStuff = new OkHttpStuff(Parameters.WcfUrl);
        String value;
        Map<String, String> pairs = new HashMap<>();
        pairs.put("deviceid", AndroidOperations.DeviceID);
        value = okHttpStuff.syncGet("GetCurrentPreorders/", pairs);
        Type listType = new TypeToken<List<PreOrderInfo>>() {
        }.getType();
        return new Gson().fromJson(value, listType);
    }

    /**
     * Stores the currency table in Parameters.CurrencyList instead of returning it, replacing
     * whatever was there before.
     */
    public void GetCurrencyList(int timeOut) {
        OkHttpStuff okHttpStuff = new OkHttpStuff(Parameters.WcfUrl, timeOut);
        String value;
        Map<String, String> pairs = new HashMap<>();
        pairs.put("deviceid", AndroidOperations.DeviceID);
        value = okHttpStuff.syncGet("GetCurrencyList/", pairs);
        Type listType = new TypeToken<List<Currencies>>() {
        }.getType();
        Parameters.CurrencyList = new Gson().fromJson(value, listType);
    }

    /**
     * Stores the modifier lists in Parameters.ModifierLists, replacing the previous value.
     */
    public void GetModifierLists(int timeOut) {
        OkHttpStuff okHttpStuff = new OkHttpStuff(Parameters.WcfUrl, timeOut);
        String value;
        Map<String, String> pairs = new HashMap<>();
        pairs.put("deviceid", AndroidOperations.DeviceID);
        value = okHttpStuff.syncGet("GetModifierLists/", pairs);
        Type listType = new TypeToken<List<ModifierInfoData>>() {
        }.getType();
        Parameters.ModifierLists = new Gson().fromJson(value, listType);
    }

    /**
     * Stores the option lists in Parameters.OptionLists, replacing the previous value.
     */
    public void GetOptionLists(int timeOut) {
        OkHttpStuff okHttpStuff = new OkHttpStuff(Parameters.WcfUrl, timeOut);
        String value;
        Map<String, String> pairs = new HashMap<>();
        pairs.put("deviceid", AndroidOperations.DeviceID);
        value = okHttpStuff.syncGet("GetOptionLists/", pairs);
        Type listType = new TypeToken<List<OptionInfoData>>() {
        }.getType();
        Parameters.OptionLists = new Gson().fromJson(value, listType);
    }

    /**
     * Copies the server's sold quantities and sales limits onto the matching nodes of
     * Parameters.ItemNormal and marks which articles can no longer be sold.
     */
    public void GetQuantityAll() throws IOException {
        OkHttpStuff okHttpStuff = new OkHttpStuff(Parameters.WcfUrl);
        String value;
        Map<String, String> pairs = new HashMap<>();
        pairs.put("deviceid", AndroidOperations.DeviceID);
        value = okHttpStuff.syncGet("GetQuantityAll/", pairs);

        Type listType = new TypeToken<List<ArticleLimitData>>() {
        }.getType();
        List<ArticleLimitData> objQuantity = new Gson().fromJson(value, listType);

        // A null or empty reply returns early and leaves every node exactly as it was.
        if (objQuantity == null || objQuantity.isEmpty()) return;
        for (int i = 0; i <= objQuantity.size() - 1; i++) {
            // Article numbers not found in Parameters.ItemNormal return null and are skipped.
            ItemDataNode node = Parameters.ItemNormal.GetArticle(objQuantity.get(i).Article);
            if (node != null) {
                node.SoldAmount = objQuantity.get(i).Quantity;
                node.SalesCount = objQuantity.get(i).SalesCount;
                // A limit applies only when SalesCount is positive. With SalesCount 10, SoldAmount
                // 10 sets Forbidden and SoldAmount 9 clears it; with SalesCount 0 the article is
                // never forbidden. The flag is recomputed on every call, so it can also change
                // from true back to false.
                node.Forbidden = node.SalesCount > 0 && node.SoldAmount >= node.SalesCount;
            }
        }
    }

    /**
     * The reply is decoded as a JSON string, so a reply of "ok" in quotes comes back as ok without
     * the quotes. TypeToken<String> here acts the same as String.class.
     */
    public String CheckAvailability(int timeOut) throws IOException {
        OkHttpStuff okHttpStuff = new OkHttpStuff(Parameters.WcfUrl, timeOut);
        String value;
        Map<String, String> pairs = new HashMap<>();
        pairs.put("deviceid", AndroidOperations.DeviceID);
        value = okHttpStuff.syncGet("CheckAvailability/", pairs);
        Type listType = new TypeToken<String>() {
        }.getType();
        return new Gson().fromJson(value, listType);
    }

    /**
     * From here on, requests go through asyncGet or asyncPost. The method returns at once, and the
     * reply reaches the given callback with the given context.
     */
    public void GetFaxPrinters(OkHttpStuff.CallbackResult callback, Context context) {
        OkHttpStuff okHttpStuff = new OkHttpStuff(Parameters.WcfUrl);

        Map<String, String> pairs = new HashMap<>();
        pairs.put("deviceid", AndroidOperations.DeviceID);
        okHttpStuff.asyncGet("GetFaxPrinters/", pairs, callback, context);
    }

    public void GetCurrentSession(OkHttpStuff.CallbackResult callback, Context context) {
        OkHttpStuff okHttpStuff = new OkHttpStuff(Parameters.WcfUrl);

        Map<String, String> pairs = new HashMap<>();
        pairs.put("deviceid", AndroidOperations.DeviceID);
        okHttpStuff.asyncGet("GetCurrentSession/", pairs, callback, context);
    }

    /**
     * Printer names are joined with commas and sent under "printers". For example, P1 and P2
     * become "P1,P2", and an empty list becomes an empty string.
     */
    public void PrintFaxMessage(final ArrayList<String> printers, final String message, OkHttpStuff.CallbackResult callback, Context context) {
        OkHttpStuff okHttpStuff = new OkHttpStuff(Parameters.WcfUrl);

        Map<String, String> pairs = new HashMap<>();
        pairs.put("deviceid", AndroidOperations.DeviceID);
        pairs.put("message", message);

        StringBuilder prnNames = new StringBuilder();
        for (int i = 0; i < printers.size(); i++) {
            prnNames.append(printers.get(i));
            prnNames.append(",");
        }
        // Drops the trailing comma left by the loop; the length check keeps substring away from an
        // empty builder.
        if (prnNames.length() > 0)
            prnNames = new StringBuilder(prnNames.substring(0, prnNames.length() - 1));
        pairs.put("printers", prnNames.toString());
        okHttpStuff.asyncGet("PrintFaxMessage/", pairs, callback, context);
    }

    public void GetEmployeeList(OkHttpStuff.CallbackResult callback, Context context) {
        OkHttpStuff okHttpStuff = new OkHttpStuff(Parameters.WcfUrl);

        Map<String, String> pairs = new HashMap<>();
        pairs.put("deviceid", AndroidOperations.DeviceID);
        okHttpStuff.asyncGet("GetEmployeeList/", pairs, callback, context);
    }

    /**
     * Sends the employee number as an int. SelectEmployee below sends the same "number" key from a
     * String.
     */
    public void SelectEmployeeFromList(int employeeId, OkHttpStuff.CallbackResult callback, Context context) {
        OkHttpStuff okHttpStuff = new OkHttpStuff(Parameters.WcfUrl);

        Map<String, String> pairs = new HashMap<>();
        pairs.put("deviceid", AndroidOperations.DeviceID);
        pairs.put("number", String.valueOf(employeeId));
        okHttpStuff.asyncGet("SelectEmployeeFromList/", pairs, callback, context);
    }

    /**
     * String.valueOf on a String argument returns that string unchanged; a null id goes out as the
     * text "null".
     */
    public void SelectEmployee(String employeeId, OkHttpStuff.CallbackResult callback, Context context) {
        OkHttpStuff okHttpStuff = new OkHttpStuff(Parameters.WcfUrl);

        Map<String, String> pairs = new HashMap<>();
        pairs.put("deviceid", AndroidOperations.DeviceID);
        pairs.put("number", String.valueOf(employeeId));
        okHttpStuff.asyncGet("SelectEmployee/", pairs, callback, context);
    }

    public void SelectTypeHasp(OkHttpStuff.CallbackResult callback, Context context) {
        OkHttpStuff okHttpStuff = new OkHttpStuff(Parameters.WcfUrl);

        Map<String, String> pairs = new HashMap<>();
        pairs.put("deviceid", AndroidOperations.DeviceID);
        okHttpStuff.asyncGet("SelectTypeHasp/", pairs, callback, context);
    }

    public void GetUsualCustomersList(OkHttpStuff.CallbackResult callback, Context context) {
        OkHttpStuff okHttpStuff = new OkHttpStuff(Parameters.WcfUrl);

        Map<String, String> pairs = new HashMap<>();
        pairs.put("deviceid", AndroidOperations.DeviceID);
        okHttpStuff.asyncGet("GetUsualCustomersList/", pairs, callback, context);
    }

    public void GetFloorList(OkHttpStuff.CallbackResult callback, Context context) {
        OkHttpStuff okHttpStuff = new OkHttpStuff(Parameters.WcfUrl);

        Map<String, String> pairs = new HashMap<>();
        pairs.put("deviceid", AndroidOperations.DeviceID);
        okHttpStuff.asyncGet("GetFloorList/", pairs, callback, context);
    }

    public void GetRoomList(OkHttpStuff.CallbackResult callback, Context context) {
        OkHttpStuff okHttpStuff = new OkHttpStuff(Parameters.WcfUrl);

        Map<String, String> pairs = new HashMap<>();
        pairs.put("deviceid", AndroidOperations.DeviceID);
        okHttpStuff.asyncGet("GetRoomList/", pairs, callback, context);
    }

    /**
     * Lists the tables of one floor; the floor number is sent under "floor".
     */
    public void GetTableList(int floor, OkHttpStuff.CallbackResult callback, Context context, boolean showMessageOnError) {
        OkHttpStuff okHttpStuff = new OkHttpStuff(Parameters.WcfUrl);

        Map<String, String> pairs = new HashMap<>();
        pairs.put("deviceid", AndroidOperations.DeviceID);
        pairs.put("floor", String.valueOf(floor));
        // showMessageOnError and a null state are forwarded to asyncGet as they are.
        okHttpStuff.asyncGet("GetTableList/", pairs, callback, context, showMessageOnError, null);
    }

    /**
     * Same call shape as GetTableList but for the open-tables endpoint; showMessageOnError is
     * passed through the same way.
     */
    public void GetOpenTableList(int floor, OkHttpStuff.CallbackResult callback, Context context, boolean showMessageOnError) {
        OkHttpStuff okHttpStuff = new OkHttpStuff(Parameters.WcfUrl);

        Map<String, String> pairs = new HashMap<>();
        pairs.put("deviceid", AndroidOperations.DeviceID);
        okHttpStuff.asyncGet("GetOpenTableList/", pairs, callback, context, showMessageOnError, null);
    }

    /**
     * Asks the server to release the table lock held for this device.
     */
    public void FreeTableLock(OkHttpStuff.CallbackResult callback, Context context) {
        OkHttpStuff okHttpStuff = new OkHttpStuff(Parameters.WcfUrl);

        Map<String, String> pairs = new HashMap<>();
        pairs.put("deviceid", AndroidOperations.DeviceID);
        okHttpStuff.asyncGet("FreeTableLock/", pairs, callback, context);
    }

    /**
     * Asks the AddFreezeArticle endpoint to add a line to the current order. Besides its
     * arguments, it reads the modifiers and options staged in Parameters.ModifiersArticle and
     * Parameters.OptionsArticle, so those must be set before the call. Doubles go out in Java's
     * text form, so 1 becomes "1.0".
     */
    public void AddFreezeLine(int article,
                              double quantity,
                              double price,
                              int piece,
                              int forcedInnerMode,
                              String freeText,
                              boolean fromPromotion,
                              int weight,
                              double litre,
                              String newText,
                              OkHttpStuff.CallbackResult callback,
                              Context context) {
        OkHttpStuff okHttpStuff = new OkHttpStuff(Parameters.WcfUrl);
        Map<String, String> pairs = new HashMap<>();
        pairs.put("deviceid", AndroidOperations.DeviceID);
        pairs.put("article", String.valueOf(article));
        pairs.put("quantity", String.valueOf(quantity));
        pairs.put("price", String.valueOf(price));
        pairs.put("piece", String.valueOf(piece));
        pairs.put("forcedinnermode", String.valueOf(forcedInnerMode));
        // freeText is put as given, while newText passes through String.valueOf, so a null newText
        // is sent as the text "null".
        pairs.put("freetext", freeText);
        pairs.put("fromPromotion", String.valueOf(fromPromotion));
        pairs.put("weight", String.valueOf(weight));
        pairs.put("litre", String.valueOf(litre));
        pairs.put("newText", String.valueOf(newText));

        // The key here is spelled modeOffLine, unlike modeoffline in GetArticleFolder and
        // GetShortCuts; it has to match what this endpoint expects.
        pairs.put("modeOffLine", String.valueOf(Parameters.ModeOffline));
        //Modifiers
        StringBuilder prnNames = new StringBuilder();
        // A null ModifiersArticle sends an empty "modifiers" value. Modifiers 4 and 9 are sent as
        // "4,9".
        if (Parameters.ModifiersArticle != null) {
            for (int i = 0; i < Parameters.ModifiersArticle.size(); i++) {
                prnNames.append(Parameters.ModifiersArticle.get(i).Modifier);
                prnNames.append(",");
            }
            if (prnNames.length() > 0)
                prnNames = new StringBuilder(prnNames.substring(0, prnNames.length() - 1));
        }
        pairs.put("modifiers", prnNames.toString());

        //Options
        prnNames = new StringBuilder();
        // Options are sent by their Article numbers. A null OptionsArticle sends an empty
        // "options" value.
        if (Parameters.OptionsArticle != null) {
            for (int i = 0; i < Parameters.OptionsArticle.size(); i++) {
                prnNames.append(Parameters.OptionsArticle.get(i).Article);
                prnNames.append(",");
            }
            if (prnNames.length() > 0)
                prnNames = new StringBuilder(prnNames.substring(0, prnNames.length() - 1));
        }
        pairs.put("options", prnNames.toString());

        okHttpStuff.asyncGet("AddFreezeArticle/", pairs, callback, context);
    }

    /**
     * Forwards to the five-argument overload with a null state.
     */
    public void ChangeQuantity(int lineId, double quantity, OkHttpStuff.CallbackResult callback, Context context) {
        ChangeQuantity(lineId, quantity, callback, context, null);
    }

    /**
     * Sets a new quantity on one line through DoChangeQuantity. The state object goes to asyncGet
     * unchanged; this class never reads it.
     */
    public void ChangeQuantity(int lineId, double quantity, OkHttpStuff.CallbackResult callback, Context context, Object state) {
        OkHttpStuff okHttpStuff = new OkHttpStuff(Parameters.WcfUrl);
        Map<String, String> pairs = new HashMap<>();
        pairs.put("deviceid", AndroidOperations.DeviceID);
        pairs.put("lineid", String.valueOf(lineId));
        pairs.put("newquantity", String.valueOf(quantity));

        okHttpStuff.asyncGet("DoChangeQuantity/", pairs, callback, context, state);
    }

    /**
     * Asks for the current order's total; the answer comes back only through the callback.
     */
    public void GetOrderTotal(OkHttpStuff.CallbackResult callback, Context context) {
        OkHttpStuff okHttpStuff = new OkHttpStuff(Parameters.WcfUrl);
        Map<String, String> pairs = new HashMap<>();
        pairs.put("deviceid", AndroidOperations.DeviceID);

        okHttpStuff.asyncGet("GetOrderTotal/", pairs, callback, context);
    }

    /**
     * Moves order lines to another table, passing along customer and reason, with
     * Parameters.WcfTimeOut as the request timeout.
     */
    public void MakeTransfer(int destTable,
                             int desTableMembers,
                             ArrayList<FreezeSalesOrderLine> lines,
                             int customer,
                             int customerEstablishment,
                             String reason,
                             OkHttpStuff.CallbackResult callback,
                             Context context) {
        OkHttpStuff okHttpStuff = new OkHttpStuff(Parameters.WcfUrl, Parameters.WcfTimeOut);
        Map<String, String> pairs = new HashMap<>();
        pairs.put("deviceid", AndroidOperations.DeviceID);
        pairs.put("destTable", String.valueOf(destTable));
        pairs.put("desTableMembers", String.valueOf(desTableMembers));
        pairs.put("customer", String.valueOf(customer));
        pairs.put("customerEstablishment", String.valueOf(customerEstablishment));
        pairs.put("reason", reason);

        Gson gson = new Gson();
        // The lines are sent as one Gson JSON array. A null or empty list is sent as an empty
        // string rather than "[]".
        if (lines != null && !lines.isEmpty())
            pairs.put("lines", gson.toJson(lines));
        else
            pairs.put("lines", "");

        okHttpStuff.asyncGet("MakeTransfer/", pairs, callback, context);
    }

    /**
     * Settles the current order with Parameters.WcfTimeOut as the request timeout. modeTicket is
     * sent under "printTicket" and line under "lineNumber".
     */
    public void ProcessPayment(int modeTicket,
                               boolean directPayment,
                               double change,
                               String currencyCode,
                               int line,
                               OkHttpStuff.CallbackResult callback,
                               Context context,
                               PaytefStuff.PaymentGatewayData pgd,
                               double tip,
                               double discountPercentage) {
        OkHttpStuff okHttpStuff = new OkHttpStuff(Parameters.WcfUrl, Parameters.WcfTimeOut);
        Map<String, String> pairs = new HashMap<>();
        pairs.put("deviceid", AndroidOperations.DeviceID);
        pairs.put("printTicket", String.valueOf(modeTicket));
        pairs.put("directPay", String.valueOf(directPayment));
        pairs.put("change", String.valueOf(change));
        pairs.put("tip", String.valueOf(tip));
        // A null currencyCode goes out as the text "null" because of String.valueOf.
        pairs.put("currencyCode", String.valueOf(currencyCode));
        pairs.put("lineNumber", String.valueOf(line));
        pairs.put("discountPercentage", String.valueOf(discountPercentage));

        //PaymentGatewayData
        pairs.put("pgd_Id", pgd.Id != null ? pgd.Id : "");
        // pgd must not be null, since its fields are read directly. Each null gateway field is
        // sent as an empty string.
        pairs.put("pgd_TicketPrint", pgd.TicketPrint != null ? pgd.TicketPrint : "");
        pairs.put("pgd_TicketPrintMerchant", pgd.TicketPrintMerchant != null ? pgd.TicketPrintMerchant : "");

        okHttpStuff.asyncGet("ProcessPayment/", pairs, callback, context);
    }

    /**
     * Requests a packing slip with the given print target, tip flag and discount. It is sent with
     * asyncPost, to an endpoint name without the trailing slash the GET calls use.
     */
    public void MakePackingSlip(int printTo,
                                OkHttpStuff.CallbackResult callback,
                                Context context,
                                boolean applyOfficialTip,
                                double discountPercentage) {
        OkHttpStuff okHttpStuff = new OkHttpStuff(Parameters.WcfUrl);
        Map<String, String> pairs = new HashMap<>();
        pairs.put("deviceid", AndroidOperations.DeviceID);
        pairs.put("printTo", String.valueOf(printTo));
        pairs.put("applyOfficialTip", String.valueOf(applyOfficialTip));
        pairs.put("discountPercentage", String.valueOf(discountPercentage));

        // Only in offline mode are the device's own sale lines attached as JSON; online, "lines"
        // is an empty string. In offline mode, AndroidOperations.OrderData must be set.
        if (Parameters.ModeOffline) {
            pairs.put("lines", new Gson().toJson(AndroidOperations.OrderData.SaleLines));
        } else
            pairs.put("lines", "");
        okHttpStuff.asyncPost("MakePackingslip", pairs, callback, context);
    }

    /**
     * Adds one payment entry to the order. Amount, rate and decimals are sent as text, and the
     * currency strings are put as given.
     */
    public void AddOrderPay(String method,
                            double amount,
                            boolean chargeToRoom,
                            String currency,
                            String currencyDescription,
                            double currencyRate,
                            int decimals,
                            boolean isPrepaid,
                            OkHttpStuff.CallbackResult callback,
                            Context context) {
        OkHttpStuff okHttpStuff = new OkHttpStuff(Parameters.WcfUrl);
        Map<String, String> pairs = new HashMap<>();
        pairs.put("deviceid", AndroidOperations.DeviceID);
        pairs.put("method", method);
        pairs.put("amount", String.valueOf(amount));
        pairs.put("chargeToRoom", String.valueOf(chargeToRoom));
        pairs.put("currency", currency);
        pairs.put("currencyDescription", currencyDescription);
        pairs.put("currencyRate", String.valueOf(currencyRate));
        pairs.put("decimals", String.valueOf(decimals));
        pairs.put("isPrepaid", String.valueOf(isPrepaid));

        okHttpStuff.asyncGet("AddOrderPay/", pairs, callback, context);
    }

    /**
     * Sends the order out, posting to MakeSend. It follows the same rule as MakePackingSlip: sale
     * lines go as JSON only in offline mode.
     */
    public void wcf_MakeSend(boolean createSubOrder,
                             boolean emptySaleAfter,
                             boolean applyOfficialTip,
                             OkHttpStuff.CallbackResult callback,
                             Context context) {
        OkHttpStuff okHttpStuff = new OkHttpStuff(Parameters.WcfUrl);
        Map<String, String> pairs = new HashMap<>();
        pairs.put("deviceid", AndroidOperations.DeviceID);
        pairs.put("createSubOrder", String.valueOf(createSubOrder));
        pairs.put("emptySaleAfter", String.valueOf(emptySaleAfter));
        pairs.put("applyOfficialTip", String.valueOf(applyOfficialTip));
        if (Parameters.ModeOffline) {
            pairs.put("lines", new Gson().toJson(AndroidOperations.OrderData.SaleLines));
        } else
            pairs.put("lines", "");

        okHttpStuff.asyncPost("MakeSend", pairs, callback, context);
    }

    /**
     * Posts only the device id; the server works out what to repeat to the kitchen.
     */
    public void MakeRepeatListToKitchen(OkHttpStuff.CallbackResult callback, Context context) {
        OkHttpStuff okHttpStuff = new OkHttpStuff(Parameters.WcfUrl);
        Map<String, String> pairs = new HashMap<>();
        pairs.put("deviceid", AndroidOperations.DeviceID);
        okHttpStuff.asyncPost("MakeRepeatListToKitchen", pairs, callback, context);
    }

    /**
     * Posts the device's sale lines as JSON whatever the offline mode, so
     * AndroidOperations.OrderData must be set. The two flags are sent as "true" or "false".
     */
    public void UpdateLinesMemory(OkHttpStuff.CallbackResult callback,
                                  Context context,
                                  boolean returnlines,
                                  boolean renewlines) {
        OkHttpStuff okHttpStuff = new OkHttpStuff(Parameters.WcfUrl);
        Map<String, String> pairs = new HashMap<>();
        pairs.put("deviceid", AndroidOperations.DeviceID);
        pairs.put("lines", new Gson().toJson(AndroidOperations.OrderData.SaleLines));
        pairs.put("returnlines", String.valueOf(returnlines));
        pairs.put("renewlines", String.valueOf(renewlines));
        okHttpStuff.asyncPost("UpdateLinesMemory", pairs, callback, context);
    }

    /**
     * Asks the server to drop the payments recorded so far for this device's order.
     */
    public void ClearPays(OkHttpStuff.CallbackResult callback, Context context) {
        OkHttpStuff okHttpStuff = new OkHttpStuff(Parameters.WcfUrl);
        Map<String, String> pairs = new HashMap<>();
        pairs.put("deviceid", AndroidOperations.DeviceID);
        okHttpStuff.asyncGet("ClearPays/", pairs, callback, context);
    }

    /**
     * Requests the available payment methods; the list arrives through the callback.
     */
    public void GetPaymentMethods(OkHttpStuff.CallbackResult callback, Context context) {
        OkHttpStuff okHttpStuff = new OkHttpStuff(Parameters.WcfUrl);
        Map<String, String> pairs = new HashMap<>();
        pairs.put("deviceid", AndroidOperations.DeviceID);
        okHttpStuff.asyncGet("GetPaymentMethods/", pairs, callback, context);
    }

    /**
     * Requests the pieces defined for one article.
     */
    public void GetArticlePieces(int article, OkHttpStuff.CallbackResult callback, Context context) {
        OkHttpStuff okHttpStuff = new OkHttpStuff(Parameters.WcfUrl);
        Map<String, String> pairs = new HashMap<>();
        pairs.put("deviceid", AndroidOperations.DeviceID);
        pairs.put("article", String.valueOf(article));
        okHttpStuff.asyncGet("GetArticlePieces/", pairs, callback, context);
    }

    /**
     * Requests the printer list.
     */
    public void GetPrinters(OkHttpStuff.CallbackResult callback, Context context) {
        OkHttpStuff okHttpStuff = new OkHttpStuff(Parameters.WcfUrl);
        Map<String, String> pairs = new HashMap<>();
        pairs.put("deviceid", AndroidOperations.DeviceID);
        okHttpStuff.asyncGet("GetPrinters/", pairs, callback, context);
    }

    /**
     * Calls the GetKitchenPredefined endpoint for the predefined kitchen messages.
     */
    public void GetPredefinedList(OkHttpStuff.CallbackResult callback, Context context) {
        OkHttpStuff okHttpStuff = new OkHttpStuff(Parameters.WcfUrl);
        Map<String, String> pairs = new HashMap<>();
        pairs.put("deviceid", AndroidOperations.DeviceID);
        okHttpStuff.asyncGet("GetKitchenPredefined/", pairs, callback, context);
    }

    /**
     * Replaces the modifiers on one order line using Parameters.ModifiersArticle, which must not
     * be null here because it is read without a check. Two comma lists are built in step, one
     * number and one 1 or 0 flag per entry. For example, (5, with) and (-1, "no salt", without)
     * give modifiers "5,-1", isWith "1,0" and freetext "no salt".
     */
    public void UpdateModifiers(int line, int article, OkHttpStuff.CallbackResult callback, Context context) {
        OkHttpStuff okHttpStuff = new OkHttpStuff(Parameters.WcfUrl);
        Map<String, String> pairs = new HashMap<>();
        pairs.put("deviceid", AndroidOperations.DeviceID);

        StringBuilder prnModifiers = new StringBuilder();
        StringBuilder prnWiths = new StringBuilder();
        String freeText = "";
        for (int i = 0; i < Parameters.ModifiersArticle.size(); i++) {
            prnModifiers.append(Parameters.ModifiersArticle.get(i).Modifier);
            prnModifiers.append(",");
            prnWiths.append(Parameters.ModifiersArticle.get(i).IsWith ? "1" : "0");
            prnWiths.append(",");
            // A modifier number of -1 marks the free-text entry. If several exist, the last one's
            // Description wins; if there are none, freetext stays empty.
            if (Parameters.ModifiersArticle.get(i).Modifier == -1)
                freeText = Parameters.ModifiersArticle.get(i).Description;
        }
        if (prnModifiers.length() > 0)
            prnModifiers = new StringBuilder(prnModifiers.substring(0, prnModifiers.length() - 1));
        if (prnWiths.length() > 0)
            prnWiths = new StringBuilder(prnWiths.substring(0, prnWiths.length() - 1));
        pairs.put("deviceid", AndroidOperations.DeviceID);
        pairs.put("lineid", String.valueOf(line));
        pairs.put("articleNumber", String.valueOf(article));
        pairs.put("modifiers", prnModifiers.toString());
        pairs.put("isWith", prnWiths.toString());
        pairs.put("freetext", freeText);

        okHttpStuff.asyncGet("UpdateModifiers/", pairs, callback, context);
    }

    /**
     * Unlike AddFreezeLine, the options come from the options argument, not from
     * Parameters.OptionsArticle, and are sent as comma-joined Article numbers.
     */
    public void UpdateOptionals(int line, int article, int piece, ArrayList<FreezeSalesOrderLineOption> options, OkHttpStuff.CallbackResult callback, Context context) {
        OkHttpStuff okHttpStuff = new OkHttpStuff(Parameters.WcfUrl);
        Map<String, String> pairs = new HashMap<>();
        pairs.put("deviceid", AndroidOperations.DeviceID);
        pairs.put("lineid", String.valueOf(line));
        pairs.put("article", String.valueOf(article));
        pairs.put("piece", String.valueOf(piece));

        StringBuilder prnNames = new StringBuilder();
        for (int i = 0; i < options.size(); i++) {
            prnNames.append(options.get(i).Article);
            prnNames.append(",");
        }
        if (prnNames.length() > 0)
            prnNames = new StringBuilder(prnNames.substring(0, prnNames.length() - 1));
        pairs.put("options", prnNames.toString());

        okHttpStuff.asyncGet("UpdateOptionals/", pairs, callback, context);
    }

    /**
     * Sets a new weight on one line through DoChangeWeight.
     */
    public void ChangeWeight(int line, int weight, OkHttpStuff.CallbackResult callback, Context context) {
        OkHttpStuff okHttpStuff = new OkHttpStuff(Parameters.WcfUrl);
        Map<String, String> pairs = new HashMap<>();
        pairs.put("deviceid", AndroidOperations.DeviceID);
        pairs.put("lineid", String.valueOf(line));
        pairs.put("newweight", String.valueOf(weight));
        okHttpStuff.asyncGet("DoChangeWeight/", pairs, callback, context);
    }

    /**
     * Sets a new litre amount on one line; the double is sent in Java's text form.
     */
    public void ChangeLitre(int line, double litre, OkHttpStuff.CallbackResult callback, Context context) {
        OkHttpStuff okHttpStuff = new OkHttpStuff(Parameters.WcfUrl);
        Map<String, String> pairs = new HashMap<>();
        pairs.put("deviceid", AndroidOperations.DeviceID);
        pairs.put("lineid", String.valueOf(line));
        pairs.put("newlitre", String.valueOf(litre));
        okHttpStuff.asyncGet("DoChangeLitre/", pairs, callback, context);
    }

    /**
     * Sets a new price on one line; the double is sent in Java's text form, so 2.5 is sent as
     * "2.5".
     */
    public void ChangePrice(int line, double price, OkHttpStuff.CallbackResult callback, Context context) {
        OkHttpStuff okHttpStuff = new OkHttpStuff(Parameters.WcfUrl);
        Map<String, String> pairs = new HashMap<>();
        pairs.put("deviceid", AndroidOperations.DeviceID);
        pairs.put("lineid", String.valueOf(line));
        pairs.put("newprice", String.valueOf(price));
        okHttpStuff.asyncGet("ChangePrice/", pairs, callback, context);
    }

    /**
     * Replaces a line's text; a null text is sent as the text "null".
     */
    public void ChangeText(int line, String text, OkHttpStuff.CallbackResult callback, Context context) {
        OkHttpStuff okHttpStuff = new OkHttpStuff(Parameters.WcfUrl);
        Map<String, String> pairs = new HashMap<>();
        pairs.put("deviceid", AndroidOperations.DeviceID);
        pairs.put("lineid", String.valueOf(line));
        pairs.put("newText", String.valueOf(text));
        okHttpStuff.asyncGet("ChangeText/", pairs, callback, context);
    }

    /**
     * Requests details for one article, together with the articleSource code the caller passes.
     */
    public void GetArticleInfo(int article, int articleSource, OkHttpStuff.CallbackResult callback, Context context) {
        OkHttpStuff okHttpStuff = new OkHttpStuff(Parameters.WcfUrl);
        Map<String, String> pairs = new HashMap<>();
        pairs.put("deviceid", AndroidOperations.DeviceID);
        pairs.put("article", String.valueOf(article));
        pairs.put("articleSource", String.valueOf(articleSource));
        okHttpStuff.asyncGet("GetArticleInfo/", pairs, callback, context);
    }

    /**
     * Marks or unmarks a line as invited; the boolean goes under "state" and the reason is put as
     * given.
     */
    public void LineInvite(int line, boolean invite, OkHttpStuff.CallbackResult callback, Context context, String reason) {
        OkHttpStuff okHttpStuff = new OkHttpStuff(Parameters.WcfUrl);
        Map<String, String> pairs = new HashMap<>();
        pairs.put("deviceid", AndroidOperations.DeviceID);
        pairs.put("lineNumber", String.valueOf(line));
        pairs.put("state", String.valueOf(invite));
        pairs.put("reason", reason);
        okHttpStuff.asyncGet("InviteLine/", pairs, callback, context);
    }

    /**
     * Removes quantity units from a line; text is sent as the reason and quantity as
     * "amountToDelete".
     */
    public void DeleteLine(int line, String text, double quantity, OkHttpStuff.CallbackResult callback, Context context) {
        OkHttpStuff okHttpStuff = new OkHttpStuff(Parameters.WcfUrl);
        Map<String, String> pairs = new HashMap<>();
        pairs.put("deviceid", AndroidOperations.DeviceID);
        pairs.put("lineNumber", String.valueOf(line));
        pairs.put("reason", text);
        pairs.put("amountToDelete", String.valueOf(quantity));
        okHttpStuff.asyncGet("DeleteLine/", pairs, callback, context);
    }

    /**
     * Sends a message to kitchen printers, joining the printer names with commas exactly as
     * PrintFaxMessage does.
     */
    public void PrintKitchenMessage(final ArrayList<String> printers, final String message, OkHttpStuff.CallbackResult callback, Context context) {
        OkHttpStuff okHttpStuff = new OkHttpStuff(Parameters.WcfUrl);
        Map<String, String> pairs = new HashMap<>();
        pairs.put("deviceid", AndroidOperations.DeviceID);
        pairs.put("message", message);

        StringBuilder prnNames = new StringBuilder();
        for (int i = 0; i < printers.size(); i++) {
            prnNames.append(printers.get(i));
            prnNames.append(",");
        }
        if (prnNames.length() > 0)
            prnNames = new StringBuilder(prnNames.substring(0, prnNames.length() - 1));
        pairs.put("printers", prnNames.toString());

        okHttpStuff.asyncGet("PrintKitchenMessage/", pairs, callback, context);
    }

    /**
     * Tells the server this device is leaving the application.
     */
    public void ExitApplication(OkHttpStuff.CallbackResult callback, Context context) {
        OkHttpStuff okHttpStuff = new OkHttpStuff(Parameters.WcfUrl);
        Map<String, String> pairs = new HashMap<>();
        pairs.put("deviceid", AndroidOperations.DeviceID);
        okHttpStuff.asyncGet("ExitApplication/", pairs, callback, context);
    }

    /**
     * Lists the articles of a menu; the key here is "menuarticle" in lower case, while
     * GetNumIdsMenu sends "menuArticle".
     */
    public void GetMenuArticles(int menuArticle, OkHttpStuff.CallbackResult callback, Context context) {
        OkHttpStuff okHttpStuff = new OkHttpStuff(Parameters.WcfUrl);
        Map<String, String> pairs = new HashMap<>();
        pairs.put("deviceid", AndroidOperations.DeviceID);
        pairs.put("menuarticle", String.valueOf(menuArticle));
        okHttpStuff.asyncGet("GetMenuArticles/", pairs, callback, context);
    }

    /**
     * Lists the articles that belong to one promotion article.
     */
    public void GetPromoArticles(int promoArticle, OkHttpStuff.CallbackResult callback, Context context) {
        OkHttpStuff okHttpStuff = new OkHttpStuff(Parameters.WcfUrl);
        Map<String, String> pairs = new HashMap<>();
        pairs.put("deviceid", AndroidOperations.DeviceID);
        pairs.put("promoArticle", String.valueOf(promoArticle));
        okHttpStuff.asyncGet("GetPromoArticles/", pairs, callback, context);
    }

    /**
     * Sets the next course for the current order; cancelMode is sent as "true" or "false".
     */
    public void SetCurrentDiner(int nextCourse, boolean cancelMode, OkHttpStuff.CallbackResult callback, Context context) {
        OkHttpStuff okHttpStuff = new OkHttpStuff(Parameters.WcfUrl);
        Map<String, String> pairs = new HashMap<>();
        pairs.put("deviceid", AndroidOperations.DeviceID);
        pairs.put("nextcourse", String.valueOf(nextCourse));
        pairs.put("cancelmode", String.valueOf(cancelMode));
        okHttpStuff.asyncGet("SetCurrentDiner/", pairs, callback, context);
    }

    /**
     * Moves one line to another course through the DoChangeCourse endpoint.
     */
    public void wcf_DoChangeCourse(int line, int nextCourse, OkHttpStuff.CallbackResult callback, Context context) {
        OkHttpStuff okHttpStuff = new OkHttpStuff(Parameters.WcfUrl);
        Map<String, String> pairs = new HashMap<>();
        pairs.put("deviceid", AndroidOperations.DeviceID);
        pairs.put("lineid", String.valueOf(line));
        pairs.put("newcourse", String.valueOf(nextCourse));
        okHttpStuff.asyncGet("DoChangeCourse/", pairs, callback, context);
    }

    /**
     * Deletes a prepaid entry by sequence number. The table and sub-order come from
     * AndroidOperations statics, not from arguments, so they must already point at the right
     * order. pgd must not be null.
     */
    public void DeletePrepaid(final int printer, int sequence, PaytefStuff.PaymentGatewayData pgd, OkHttpStuff.CallbackResult callback, Context context) {
        OkHttpStuff okHttpStuff = new OkHttpStuff(Parameters.WcfUrl);

        Map<String, String> pairs = new HashMap<>();
        pairs.put("deviceid", AndroidOperations.DeviceID);
        pairs.put("printer", String.valueOf(printer));
        pairs.put("tableID1", String.valueOf(AndroidOperations.CurrentTable));
        pairs.put("subOrderNumber", String.valueOf(AndroidOperations.CurrentTableSubOrder));
        pairs.put("sequence", String.valueOf(sequence));
        pairs.put("pgd_TicketPrint", pgd.TicketPrint != null ? pgd.TicketPrint : "");

        okHttpStuff.asyncGet("DeletePrepaid/", pairs, callback, context);
    }

    /**
     * Records a prepaid amount for the current table and sub-order, also taking the employee from
     * AndroidOperations.CurrentEmployee. A null ticket text in pgd is sent as an empty string.
     */
    public void AddPrepaid(final int printer, double amount, String payMethod, PaytefStuff.PaymentGatewayData pgd, OkHttpStuff.CallbackResult callback, Context context) {
        OkHttpStuff okHttpStuff = new OkHttpStuff(Parameters.WcfUrl);

        Map<String, String> pairs = new HashMap<>();
        pairs.put("deviceid", AndroidOperations.DeviceID);
        pairs.put("printer", String.valueOf(printer));
        pairs.put("tableID1", String.valueOf(AndroidOperations.CurrentTable));
        pairs.put("subOrderNumber", String.valueOf(AndroidOperations.CurrentTableSubOrder));
        pairs.put("employee", String.valueOf(AndroidOperations.CurrentEmployee));
        pairs.put("amount", String.valueOf(amount));
        pairs.put("payMethod", payMethod);
        pairs.put("pgd_TicketPrint", pgd.TicketPrint != null ? pgd.TicketPrint : "");

        okHttpStuff.asyncGet("AddPrepaid/", pairs, callback, context);
    }
}
