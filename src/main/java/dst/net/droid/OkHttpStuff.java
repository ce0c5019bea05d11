/*
 * Wraps an OkHttpClient bound to one base URL to call web service methods by name. GET calls
 * append the map as a URL-encoded query string, and POST calls send it as a flat JSON object of
 * strings. The async pair enqueue the request, optionally show a progress dialog, report through
 * CallbackResult, and offer a retry dialog on transport failure. The sync pair block the calling
 * thread and return the body text, or null on any problem. The URL is always webServiceUrl
 * followed directly by methodName, so any separator must already be in one of them.
 */
package dst.net.droid;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.SocketTimeoutException;
import java.net.URLEncoder;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.TimeUnit;

import okhttp3.Call;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.json.JSONException;
import org.json.JSONObject;

public class OkHttpStuff {

    /**
     * CallbackOk receives the body text, or null when the server declares a zero-length body, plus
     * the objectReturn the caller passed in, handed back unchanged; CallbackFailure carries no
     * detail, and the reason only goes to AndroidOperations.AppendLog.
     */
    public interface CallbackResult{
        void CallbackOk(String returnVal, Object objectReturn);
        void CallbackFailure();
    }

    OkHttpClient httpClient;
    String webServiceUrl;

    /**
     * Content type of every POST body; the charset travels in the Content-Type header.
     */
    MediaType JSON = MediaType.parse("application/json; charset=utf-8");

    /**
     * Only the connect timeout is set, in milliseconds; read and write timeouts keep OkHttp's
     * defaults.
     */
    public OkHttpStuff(String wsUrl, int timeOut){
        httpClient = new OkHttpClient.Builder()
                .connectTimeout(timeOut, TimeUnit.MILLISECONDS)
                .build();

        webServiceUrl = wsUrl;
    }

    /**
     * Uses the app-wide Parameters.WcfTimeOut as the connect timeout.
     */
    public OkHttpStuff(String wsUrl){
        this(wsUrl, Parameters.WcfTimeOut);
    }

    /**
     * Shorthand with dialogs on and no objectReturn.
     */
    public void asyncGet(String methodName, Map<String, String> lstParam, final CallbackResult callback, final Context context) {
        asyncGet(methodName,lstParam,callback,context,true, null);
    }

    public void asyncGet(String methodName, Map<String, String> lstParam,  final CallbackResult callback, final Context context, Object objectReturn) {
        asyncGet(methodName,lstParam,callback,context, true, objectReturn);
    }

    /**
     * Builds the query, shows a modal progress dialog when showMessageOnError is set, and enqueues
     * the call. OkHttp runs both callbacks on its own worker thread, so results from onResponse
     * reach the caller off the UI thread, while those from the retry dialog's buttons arrive on
     * it.
     */
    public void asyncGet(final String methodName, final Map<String, String> lstParam, final CallbackResult callBackFunc, final Context context, final boolean showMessageOnError, final Object objectReturn) {

        final ProgressDialog pDialog = new ProgressDialog(context);
        StringBuilder queryUrl = new StringBuilder(webServiceUrl + methodName);

        // i counts parameters already written, so only the first gets '?'. Keys are written raw
        // and values are UTF-8 form-encoded, in the map's iteration order. Example: {q="a b",
        // n="1"} gives base+method?q=a+b&n=1; an empty map adds no query at all.
        int i = 0;
        for (Map.Entry<String, String> param : lstParam.entrySet()) {
            if (i==0)
                queryUrl.append("?");
            else
                queryUrl.append("&");
            try {
                queryUrl.append(param.getKey());
                queryUrl.append("=");
                queryUrl.append(URLEncoder.encode(param.getValue(), "UTF-8"));
                i++;
            } catch (UnsupportedEncodingException e) {
                AndroidOperations.AppendLog("OkHttp: asyncGet(getting URL) -> " + e.getMessage());
                callBackFunc.CallbackFailure();
                return;
            }catch (Exception e) {
                callBackFunc.CallbackFailure();
                return;
            }
        }

        Request request = new Request.Builder()
                .url(queryUrl.toString())
                .build();

        // The dialog is created for every call but only shown, and later dismissed, when
        // showMessageOnError is set.
        if (showMessageOnError) {
            pDialog.setMessage(context.getText(R.string.Processing));
            pDialog.setIndeterminate(true);
            pDialog.setCancelable(false);
            pDialog.show();
        }

        httpClient.newCall(request).enqueue(new okhttp3.Callback() {
            @Override
            public void onFailure(Call call, final IOException e) {

                AndroidOperations.AppendLog("OkHttp: asyncGet(OnFailure) ->  " + e.getMessage() + " " + queryUrl);

                // With showMessageOnError false, a transport failure is only logged and neither
                // callback method runs.
                if (showMessageOnError) {
                        pDialog.dismiss();
                        // The alert is built on the UI thread through MainActivity's instance,
                        // because this callback runs on an OkHttp thread.
                        MainActivity.getInstance().runOnUiThread(() -> {
                            AlertDialog.Builder builder = new AlertDialog.Builder(context);
                            builder.setTitle(context.getString(R.string.Warning));

                            // Any failure whose message is not "timeout" offers a retry, and Yes
                            // re-issues the same call with its dialogs. A timeout only offers OK,
                            // which reports failure. A failure with no message offers the retry.
                            if (!"timeout".equalsIgnoreCase(e.getMessage())) {
                                builder.setMessage(context.getString(R.string.NoConnectServer));
                                builder.setCancelable(false);
                                builder.setPositiveButton(context.getString(R.string.Yes), (dialog, which) -> asyncGet(methodName, lstParam, callBackFunc, context, true, objectReturn));
                                builder.setNegativeButton(context.getString(R.string.No), (dialog, which) -> callBackFunc.CallbackFailure());
                            }else{
                                builder.setMessage(context.getString(R.string.NoConnectServer2));
                                builder.setPositiveButton("OK", (dialog, which) -> callBackFunc.CallbackFailure());
                            }
                            builder.show();
                        });
                    }
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {

                if (showMessageOnError)
                    pDialog.dismiss();

                // Any status outside 200-299 is logged with its body text and reported as failure.
                if (!response.isSuccessful()) {
                    AndroidOperations.AppendLog("OkHttp: asyncGet(onResponse) -> " + response.code() + " " + Objects.requireNonNull(response.body()).string());
                    callBackFunc.CallbackFailure();
                    return;
                }

                //Se esta enviando un valor de retorno por parametro
                if (Objects.requireNonNull(response.body()).contentLength()==0){
                    // Reached only when the server declares a zero length; an unknown length of -1
                    // skips this branch, so an empty body of unknown length arrives as an empty
                    // string, not null.
                    callBackFunc.CallbackOk(null, objectReturn);
                    return;
                }

                String content = Objects.requireNonNull(response.body()).string();
                callBackFunc.CallbackOk(content, objectReturn);
            }
        });
    }

    public void asyncPost(String methodName, Map<String, String> lstParam,  final CallbackResult callback, final Context context) {
        asyncPost(methodName,lstParam,callback,context,true, null);
    }

    /**
     * Same dialog, retry and callback flow as asyncGet, but the map goes as a JSON body to the
     * bare method URL.
     */
    public void asyncPost(final String methodName, final Map<String, String> lstParam, final CallbackResult callBackFunc, final Context context, final boolean showMessageOnError, final Object objectReturn) {

        final ProgressDialog pDialog = new ProgressDialog(context);
        JSONObject datos = new JSONObject();

        // Every value is sent as a JSON string, so {id="5"} becomes {"id":"5"}; an entry that
        // JSONObject rejects is logged and left out, and the request still goes ahead.
        for (Map.Entry<String, String> param : lstParam.entrySet()) {
            try {
                datos.put(param.getKey(), param.getValue());
            } catch (JSONException e) {
                AndroidOperations.AppendLog("OkHTTP: AsyncPost(JSONException) -> " + e.getMessage());
            }
        }

        RequestBody body = RequestBody.create(String.valueOf(datos), JSON);
        // creating request object
        Request request = new Request.Builder()
                .url(webServiceUrl + methodName)
                .post(body)
                .build();

            if (showMessageOnError){
                pDialog.setMessage(context.getText(R.string.Processing));
                pDialog.setIndeterminate(true);
                pDialog.setCancelable(false);
                pDialog.show();
            }

            httpClient.newCall(request).enqueue(new okhttp3.Callback() {
                @Override
                public void onFailure(Call call, final IOException e) {
                    AndroidOperations.AppendLog("OkHttp: asyncPost(OnFailure) ->  " + e.getMessage());

                    if (showMessageOnError) {
                            pDialog.dismiss();
                            MainActivity.getInstance().runOnUiThread(() -> {
                                AlertDialog.Builder builder = new AlertDialog.Builder(context);
                                builder.setTitle(context.getString(R.string.Warning));

                                if (!"timeout".equalsIgnoreCase(e.getMessage())) {
                                    builder.setMessage(context.getString(R.string.NoConnectServer));
                                    builder.setCancelable(false);
                                    builder.setPositiveButton(context.getString(R.string.Yes),(dialog, which) -> asyncPost(methodName, lstParam, callBackFunc, context, true, objectReturn));
                                    builder.setNegativeButton(context.getString(R.string.No), (dialog, which) -> callBackFunc.CallbackFailure());
                                }else{
                                    builder.setMessage(context.getString(R.string.NoConnectServer2));
                                    builder.setPositiveButton("OK", (dialog, which) -> callBackFunc.CallbackFailure());
                                }
                                builder.show();
                            });
                        }
                }

                @Override
                public void onResponse(Call call, Response response) throws IOException {

                    if (showMessageOnError)
                        pDialog.dismiss();

                    if (!response.isSuccessful()) {
                        AndroidOperations.AppendLog("OkHttp: asyncPos(onResponse) -> " + response.code() + " " + Objects.requireNonNull(response.body()).string());
                        callBackFunc.CallbackFailure();
                        return;
                    }

                    //Se esta enviando un valor de retorno por parametro
                    if (Objects.requireNonNull(response.body()).contentLength()==0){
                        callBackFunc.CallbackOk(null, objectReturn);
                        return;
                    }

                    String content = Objects.requireNonNull(response.body()).string();
                    callBackFunc.CallbackOk(content, objectReturn);
                }
            });
    }

    /**
     * Blocking GET on the calling thread, so it can't run on Android's main thread. It builds the
     * query as asyncGet does and returns the body text. It returns null for a null or unencodable
     * value, a declared zero length, or any exception. The status code is not checked, so an error
     * response's body comes back like a normal one.
     */
    public String syncGet(String methodName, Map<String, String> lstParam) {

        StringBuilder queryUrl = new StringBuilder(webServiceUrl + methodName);

        int i = 0;
        for (Map.Entry<String, String> param : lstParam.entrySet()) {

            if (i==0)
                queryUrl.append("?");
            else
                queryUrl.append("&");

            try {
                queryUrl.append(param.getKey());
                queryUrl.append("=");
                queryUrl.append(URLEncoder.encode(param.getValue(), "UTF-8"));
                i++;
            } catch (UnsupportedEncodingException e) {
                AndroidOperations.AppendLog("OkHttp: syncGet(encoding URL) -> " + e.getMessage());
                return null;
            }catch (Exception e) {
                AndroidOperations.AppendLog("OkHttp: syncGet(getting URL) -> " + e.getMessage());
                return null;
            }
        }

        Request request = new Request.Builder()
                .url(queryUrl.toString())
                .build();

            // try-with-resources closes the response on every path, including the early null
            // return.
            try(Response response = httpClient.newCall(request).execute()){

                if (Objects.requireNonNull(response.body()).contentLength()==0){
                    return null;
                }

                return Objects.requireNonNull(response.body()).string();

            }catch (IOException e) {
                AndroidOperations.AppendLog("OkHttp: syncGet(response IO) -> " + e.getMessage());
                return null;
            }catch (Exception e){
                AndroidOperations.AppendLog("OkHttp: syncGet(response) -> " + e.getMessage());
                return null;
            }
    }

    /**
     * Serialises the map the same way as asyncPost and forwards the text to the string overload.
     */
    public String syncPost(String methodName, Map<String, String> lstParam) {
        JSONObject datos = new JSONObject();

        for (Map.Entry<String, String> param : lstParam.entrySet()) {
            try {
                datos.put(param.getKey(), param.getValue());
            } catch (JSONException e) {
                AndroidOperations.AppendLog("OkHTTP: syncPost(JSONException) -> " + e.getMessage());
            }
        }

        return syncPost(methodName, datos.toString());
    }

    //Para enviar strings en lugar de hacer objetos
    public String syncPost(String methodName, String jsonParam) {

        // jsonParam goes out verbatim with the JSON media type; it is not parsed first, so
        // malformed text reaches the server as is.
        RequestBody body = RequestBody.create(jsonParam, JSON);
        Request request = new Request.Builder()
                .url(webServiceUrl + methodName)
                .post(body)
                .build();

            // Like syncGet, it ignores the status code, and any body whose length is not declared
            // as 0 is returned. A socket timeout logs the exception message and any other failure
            // logs its full toString; both return null, so null does not tell a failure from an
            // empty reply.
            try(Response response = httpClient.newCall(request).execute()) {

                if (Objects.requireNonNull(response.body()).contentLength()==0)
                    return null;
                else
                    return Objects.requireNonNull(response.body()).string();

            }catch (SocketTimeoutException e){
                AndroidOperations.AppendLog("OkHttp: syncPost(" + methodName + ") -> " + e.getMessage());
                return null;
            }catch (Exception e) {
                AndroidOperations.AppendLog("OkHttp: syncPost(" + methodName + ") -> " + e);
                return null;
            }
    }
}
