/*
 * Talks to a local HTTP service at localhost:8887 that drives a card pinpad and its printer. Each
 * public method builds its own OkHttpStuff client, posts to one endpoint, logs the raw reply when
 * Parameters.ExtendedLog is on, and turns the JSON body into one of the nested response classes
 * with Gson. The nested classes only mirror the JSON shapes, and no state is kept between calls
 * beyond the two constants. Start asks for the polling execution method, and Poll is the call that
 * returns the transaction status, approval flag and receipts.
 */
package dst.net.droid;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.io.IOException;
import java.lang.reflect.Type;
import java.util.HashMap;
import java.util.Map;

public class PaytefStuff {

	// STATUS
	public static class ResultResponse
	{
		public boolean success;
	}

	public static class StatusResponse
	{
		public ResultResponse result;
	}

	// START
	public static class TransactStartInfo
	{
		public boolean started;
	}

	public static class TransactStartResponse
	{
		public TransactStartInfo info;
	}
	
	// CANCEL
	public static class TransactCancelInfo
	{
		public boolean success;
	}

	public static class TransactCancelResponse
	{
		public TransactCancelInfo info;
	}

	// TRANSACT POLL
	public static class TransactPollInfo
	{
		public String transactionStatus;
	}

	public static class TransactPollReceipts
	{
		public String clientReceipt;
		public String merchantReceipt;
	}

	/**
	 * Filled from the "result" object of a poll reply; approved and receipts are read together
	 * with the status string in info.
	 */
	public static class TransactPollResult
	{
		public boolean approved;
		public long paytefOperationNumber;
		public TransactPollReceipts receipts;
	}

	public static class TransactPollResponse
	{
		public TransactPollInfo info;
		public TransactPollResult result;
	}

	// PRINTER STATUS
	public static class PrinterStatusInfo
	{
		public String state;
	}

	public static class PrinterStatusResponse
	{
		public PrinterStatusInfo info;
	}

	// PRINT
	public static class PrintResultResponse
	{
		public boolean success;
	}

	public static class PrintResponse
	{
		public PrintResultResponse result;
	}

	// PAYTEFDATA
	public static class PaymentGatewayData
	{
		/**
		 * Field names are capitalised, and Gson maps fields by their exact names by default, so
		 * the JSON keys must be capitalised the same way.
		 */
		public String Id;
		public String TicketPrintMerchant;
		public String TicketPrint;
	}

	/**
	 * Base address; each method appends its own endpoint path to it.
	 */
	private final String URL = "http://localhost:8887";
	/**
	 * Passed to every OkHttpStuff client built below.
	 */
	private final int TIMEOUT = 15000;
	
	
public PaytefStuff()
{
}	


/**
 * The pinpad "*" parameter is sent the same way by every call except Start and Print. Gson returns
 * null when the reply string is null or empty, so callers must null-check the result before
 * reading result.success.
 */
public StatusResponse Connect() throws IOException
{
	StatusResponse result = null;
	String url = "/pinpad/status";
	OkHttpStuff okh = new OkHttpStuff(URL,TIMEOUT);
	Map<String,String> pars = new HashMap<String, String>();
	pars.put("pinpad", "*");
	String res = okh.syncPost(url, pars);
	
	if (Parameters.ExtendedLog)
		AndroidOperations.AppendLog("PaytefStuff - Connect(): " + url + " response = " + res);
	
	Type rtype = new TypeToken<StatusResponse>(){}.getType(); 
	Gson myGson = new Gson();
	result = myGson.fromJson(res, rtype);

	return result;
}

public TransactStartResponse Start(double amount,String opType) throws IOException
{
	TransactStartResponse result = null;
	String url = "/transaction/start";
	OkHttpStuff okh = new OkHttpStuff(URL,TIMEOUT);
	// The body is built by hand as a JSON string and sent through the String overload of syncPost,
	// unlike the other calls, which pass a map. The amount goes out as integer cents: 0.29 * 100
	// is 28.999999999999996 in double arithmetic, which a plain (int) cast would cut to 28, while
	// Math.round gives 29.
	String pars = "{ \"cardNumberHashDomain\": \"branch\", \"createReceipt\": true, \"executeOptions\": { \"method\": \"polling\" }, \"opType\": \"" + opType + "\", \"pinpad\": \"*\", \"requestedAmount\": "+(int)Math.round(amount * 100) + ", \"requireConfirmation\": false, \"showResultSeconds\": 30 }";
	String res = okh.syncPost(url, pars);
	
	if (Parameters.ExtendedLog)
		AndroidOperations.AppendLog("PaytefStuff - Start(): " + url + " response = " + res);
	
	Type rtype = new TypeToken<TransactStartResponse>(){}.getType(); 
	Gson myGson = new Gson();
	result = myGson.fromJson(res, rtype);
	
	return result;
}
	
public TransactCancelResponse Cancel() throws IOException
{
	TransactCancelResponse result = null;
	String url = "/pinpad/cancel";
	OkHttpStuff okh = new OkHttpStuff(URL,TIMEOUT);
	Map<String,String> pars = new HashMap<String, String>();
	pars.put("pinpad", "*");
	String res = okh.syncPost(url, pars);
	
	if (Parameters.ExtendedLog)
		AndroidOperations.AppendLog("PaytefStuff - Cancel(): " + url + " response = " + res);
	
	Type rtype = new TypeToken<TransactCancelResponse>(){}.getType(); 
	Gson myGson = new Gson();
	result = myGson.fromJson(res, rtype);

	return result;
}

/**
 * The reply carries both the status string in info and the outcome in result.
 */
public TransactPollResponse Poll() throws IOException
{
	TransactPollResponse result = null;
	String url = "/transaction/poll";
	OkHttpStuff okh = new OkHttpStuff(URL,TIMEOUT);
	Map<String,String> pars = new HashMap<String, String>();
	pars.put("pinpad", "*");
	String res = okh.syncPost(url, pars);
	
	if (Parameters.ExtendedLog)
		AndroidOperations.AppendLog("PaytefStuff - Poll(): " + url + " response = " + res);
	
	Type rtype = new TypeToken<TransactPollResponse>(){}.getType();
	Gson myGson = new Gson();
	result = myGson.fromJson(res, rtype);
	
	return result;
}

/**
 * Declares no IOException although it calls the same syncPost overload as Connect, so that
 * overload raises no checked IOException.
 */
public PrinterStatusResponse PrinterStatus()
{
	PrinterStatusResponse result = null;
	String url = "/printer/status";
	OkHttpStuff okh = new OkHttpStuff(URL,TIMEOUT);
	Map<String,String> pars = new HashMap<String, String>();
	pars.put("pinpad", "*");
	String res = okh.syncPost(url, pars);
	
	if (Parameters.ExtendedLog)
		AndroidOperations.AppendLog("PaytefStuff - PrinterStatus(): " + url + " response = " + res);
	
	Type rtype = new TypeToken<PrinterStatusResponse>(){}.getType(); 
	Gson myGson = new Gson();
	result = myGson.fromJson(res, rtype);

	return result;
}

/**
 * Sends the content as HTML in UTF-8 with usePrinter as the string "true"; all values travel as
 * map entries, so the flag is never sent as a JSON boolean.
 */
public PrintResponse Print(String content)
{
	PrintResponse result = null;
    String url = "/printer/print";
    OkHttpStuff okh = new OkHttpStuff(URL,TIMEOUT);
    Map<String,String> pars = new HashMap<String, String>();
    pars.put("contentCharset","UTF-8");
    pars.put("content", content);
    pars.put("contentType","html");
    pars.put("pinpad", "*");
    pars.put("usePrinter", "true");
	String res = okh.syncPost(url, pars);

	if (Parameters.ExtendedLog)
		AndroidOperations.AppendLog("PaytefStuff - Print(): " + url + " response = " + res);
	
	Type rtype = new TypeToken<PrintResponse>(){}.getType(); 
	Gson myGson = new Gson();
	result = myGson.fromJson(res, rtype);
	
	return result;
}

}
