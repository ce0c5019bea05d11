/*
 * Keeps app-wide session state in static fields, such as the current table, employee, customer,
 * order data and menu lines. It also offers helpers used across activities: dialogs, keyboard
 * control, dp-to-pixel conversion, order-line matching, permission checks, a two-file rolling log,
 * reflective copying and option and modifier summaries. Instance methods work against the Context
 * given at construction, and MakeActionPaymentStep1 swaps in the paying activity. Payment runs in
 * two steps: step 1 checks lends and, offline, refreshes the lines memory; step 2 fetches the
 * order total and opens the payment or ticket screen.
 */
package dst.net.droid;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.util.TypedValue;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.TextView;

import com.google.gson.Gson;

import dst.net.jsonObj.Customer;
import dst.net.jsonObj.EmployeePermission;
import dst.net.jsonObj.FreezeSalesOrderLine;
import dst.net.jsonObj.FreezeSalesOrderLineModifier;
import dst.net.jsonObj.FreezeSalesOrderLineOption;
import dst.net.jsonObj.GenericResultDouble;
import dst.net.jsonObj.ItemDataNode;
import dst.net.jsonObj.ModifierInfoData;
import dst.net.jsonObj.OptionInfoData;
import dst.net.jsonObj.Promotion;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

public class AndroidOperations {

	public static boolean CacheCleared = false;
	public static int versionCode;
	public static int CurrentTable;
	public static int CurrentTableSubOrder;
	public static int CreateNewSubOrderNumber = -1;
	public static int CurrentEmployee;
	public static String CurrentEmployeeName;
	public static ArrayList<FreezeSalesOrderLine> itemsSelected;
	public static Customer CurrentCustomer;
	/**
	 * Rebuilt from scratch by StartMenuTransaction, and it holds clones rather than the lines of
	 * OrderData.SaleLines themselves.
	 */
	public static ArrayList<FreezeSalesOrderLine> LinesInMenu;
	public static List<Integer> CurrentMenuAvailableDiners;
	public static boolean HasLends = false;
	public static boolean HasPrepays = false;
	public static String DeviceID;
	public static int CurrentTableDiner = 1;
 	public static int CurrentTableTariff;
	public static String TableName = "";
	public static String RoomName;
	public static int LineNumberRoom;
	/**
	 * Set by CheckPermission before the password screen starts, so the callback is still reachable
	 * once that screen reports back.
	 */
	public static PermissionResult PermissionResultCallBack;
	public static int desTableMembers = 0;
	public static int OrderType = 0;
	/**
	 * StartMenuTransaction reads SaleLines from here, so it must be filled before a menu
	 * transaction starts.
	 */
	public static SaleData OrderData = new SaleData();
	public static List<Promotion> CurrentArticlePromos;
	public static boolean CurrentExpandMode = true;

	/**
	 * Captured once at construction; replacing _context in MakeActionPaymentStep1 does not change
	 * it, so GetRealPixel keeps the first context's display metrics.
	 */
	private final Resources _resources;
	private Context _context;

	public interface ResultInterface {
		void ResultOk();
	}
	
	public interface PermissionResult {
		void Ok();
		void NotOk();
	}
	
	public AndroidOperations(Context context) {
		_context = context;
		_resources = context.getResources();
	}
	
	/**
	 * Uses _context, which is the paying activity after MakeActionPaymentStep1 has run.
	 */
	public void ShowMessage(String title, String message) {
		ShowMessage(_context, title, message);
	}
	
	/**
	 * The dialog cannot be cancelled by back or outside taps, and its Ok button only dismisses it.
	 * show() returns at once, so callers carry on without waiting for the user.
	 */
	public void ShowMessage(Context context, String title, String message) {
		new AlertDialog.Builder(context)
		.setTitle(title)
		.setIcon(R.drawable.ic_dialog_icon)
		.setMessage(message)
		.setCancelable(false)
		.setNeutralButton("Ok", (dialog, which) -> {
	    })
	   .show();
	}
	
	/**
	 * Any editor action, not only Done, moves focus to the button and clicks it. Returning true
	 * consumes the event, so the keyboard's own action does not run as well. This replaces any
	 * listener already set on the field.
	 */
	public void performClickOnDone(TextView editText, View button) {
        editText.setOnEditorActionListener((v, actionId, event) -> {
            button.requestFocus();
            button.performClick();
            return true;
        });
    }
	
	/**
	 * Lines match only when the guest flag, article, course number and price are equal and both
	 * modifiers and options match. A null on either side gives false, even when both are null.
	 */
	public boolean CompareLines(FreezeSalesOrderLine l1, FreezeSalesOrderLine l2) {
		
		if (l1 == null)
			return false;
		if (l2 == null)
			return false;
		
		if (l1.Invited != l2.Invited ||
			l1.Article != l2.Article ||
			l1.CourseNumber != l2.CourseNumber ||
			l1.Price != l2.Price ||			 
			!CompareModifiers(l1.Modifiers, l2.Modifiers) ||
			!CompareOptions(l1.Options, l2.Options))
			return false;
		
		return true;
	}
	
	/**
	 * Two null arrays match, and a single null does not. With equal lengths, each modifier of m1
	 * only needs some entry in m2 with the same Modifier number, so order does not matter.
	 */
	private boolean CompareModifiers(FreezeSalesOrderLineModifier[] m1, FreezeSalesOrderLineModifier[] m2) {
		
		if (m1 == null && m2 == null)
			return true;
		if (m1 == null || m2 == null)
			return false;
		if (m1.length != m2.length)
			return false;
		else {
			for (FreezeSalesOrderLineModifier mod1 : m1) {
				boolean ok = false;
				for (FreezeSalesOrderLineModifier mod2 : m2) {
					if (mod1.Modifier == mod2.Modifier) {
						ok = true;
						break;
					}
				}
				if (!ok)
					return false;
			}
		}
		
		return true;		
	}
	
	/**
	 * Pairs options one to one. Each option of options1 claims the first unclaimed index in
	 * options2 with the same Article and Price, and compareCheckLine records the claimed indices.
	 * For example, [A at 1, A at 1] against [A at 1, B at 1]: the first A claims index 0, the
	 * second finds nothing unclaimed, so the result is false.
	 */
	private boolean CompareOptions(FreezeSalesOrderLineOption[] options1, FreezeSalesOrderLineOption[] options2) {
		
		Map<Integer, Integer> compareCheckLine = new HashMap<>();
		
		if (options1 == null && options2 == null)
			return true;
		if (options1 == null || options2 == null)
			return false;
		if (options1.length != options2.length)
			return false;
		else {
			for (FreezeSalesOrderLineOption option1 : options1) {
				boolean ok = false;
				for (int i = 0; i < options2.length; i++) {
					if (option1.Article == options2[i].Article && option1.Price == options2[i].Price && compareCheckLine.get(i) == null) {
						compareCheckLine.put(i, i);
						ok = true;
						break;
					}
				}
				if (!ok)
					return false;
			}
		}	
		return true;
	}
	
	/**
	 * Converts density-independent pixels to real pixels with the screen density, and the cast
	 * truncates. For example, 10 dp at density 1.5 gives 15 px, and 7 dp at 1.5 gives 10 px, not
	 * 10.5.
	 */
	public int GetRealPixel(int valor) {
		valor = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, valor, _resources.getDisplayMetrics());
		return valor;
	}
	
	/**
	 * Stores act as _context so that ShowMessage dialogs appear over the paying activity.
	 * Outstanding lends block payment with a message. In offline mode step 2 runs only after
	 * UpdateLinesMemory succeeds; on failure act finishes with RESULT_FIRST_USER.
	 */
	public void MakeActionPaymentStep1(Activity act, AndroidOperations.ResultInterface resultFunc, int screenHotel) {
		_context = act;
		if (HasLends) {
			ShowMessage(act.getString(R.string.SelectPayment), act.getString(R.string.ShowRegisterCantSaleLends));
			return;
		}
		if (Parameters.ModeOffline) {
			OkHttpStuff.CallbackResult result = new OkHttpStuff.CallbackResult() {
				@Override
				public void CallbackOk(String result, Object o) {
					MakeActionPaymentStep2(act, resultFunc, screenHotel);
				}
				@Override
				public void CallbackFailure() {
					AppendLog("ShowRegisterAct - DISCONNECT");
					act.setResult(Activity.RESULT_FIRST_USER);
					act.finish();
				}
			};
			WcfOperations wcf = new WcfOperations();
			wcf.UpdateLinesMemory(result, act, true, false);
		} else {
			MakeActionPaymentStep2(act, resultFunc, screenHotel);
		}
	}
	
	/**
	 * An empty reply or a failed call finishes act with RESULT_FIRST_USER. A reply with SerialIdOk
	 * false does the same and also clears Parameters.SerialOk. Otherwise the total opens
	 * ShowPaymentAct (request 1) when payment methods are enabled, or ShowSelectTicketAct in
	 * direct-payment mode (request 5). resultFunc runs right after the start call, before that
	 * screen returns.
	 */
	private void MakeActionPaymentStep2(Activity act, AndroidOperations.ResultInterface resultFunc, int screenHotel) {

		OkHttpStuff.CallbackResult result = new OkHttpStuff.CallbackResult() {
			@Override
			public void CallbackOk(String result, Object o) {
				if (result == null || result.isEmpty()) {
					act.setResult(Activity.RESULT_FIRST_USER);
					act.finish();
					return;
				}
				final Gson gson = new Gson();
				GenericResultDouble grd = gson.fromJson(result, GenericResultDouble.class);				
				if (!grd.SerialIdOk) {
					Parameters.SerialOk = false;
					act.setResult(Activity.RESULT_FIRST_USER);
					act.finish();
				} else {	
					double orderTotal = grd.Value;					
					Intent intent;
					if (Parameters.UsePaymentMethods) {
						intent = new Intent(act, ShowPaymentAct.class);
						intent.putExtra("orderTotal", orderTotal);
						intent.putExtra("screenHotel", screenHotel);
						act.startActivityForResult(intent, 1);
					}
					else {
						intent = new Intent(act, ShowSelectTicketAct.class);
						intent.putExtra("directPayment", true);
						intent.putExtra("orderTotal", orderTotal);
						act.startActivityForResult(intent, 5);
					}
					if (resultFunc != null)
						resultFunc.ResultOk();
				}
			}

			@Override
			public void CallbackFailure() {
				AppendLog("AndroidOperations - (MakeActionPaymentStep2) DISCONNECT");
				act.setResult(Activity.RESULT_FIRST_USER);
				act.finish();
			}
		};
		// The server call is posted to MainActivity's UI thread, whatever thread step 2 was called
		// from.
		MainActivity.getInstance().runOnUiThread(() -> {	
			WcfOperations wcf = new WcfOperations();
			wcf.GetOrderTotal(result, act);
		});		
	}

	
	/**
	 * toggleSoftInput toggles, so calling this while the keyboard is already showing hides it.
	 */
	public static void showInputMethod(Activity act)
	{
		InputMethodManager inputMethodManager = (InputMethodManager) act.getSystemService(Context.INPUT_METHOD_SERVICE);       
		inputMethodManager.toggleSoftInput(InputMethodManager.SHOW_FORCED, 0);
	}

	/**
	 * When Employee.GetPermission returns null, Ok runs at once. A rule that needs a password
	 * opens RequestAccessPasswordAct with request code 1011, passing its password, type and right
	 * group. A rule without a password shows an access-denied message and calls NotOk.
	 */
	public static void CheckPermission(final Activity activity, PermissionResult permissionCallBack, int permission) {
		PermissionResultCallBack = permissionCallBack;
		EmployeePermission emp = Employee.GetPermission(permission);
		if (emp != null) {
			if (emp.NeedPassword) {
				Intent intent = new Intent(activity, RequestAccessPasswordAct.class);
				intent.putExtra("password", emp.Password);
				intent.putExtra("type", emp.Type);
				intent.putExtra("rightGroup", emp.RightGroup);
				activity.startActivityForResult(intent, 1011);
			} else {
				AndroidOperations andOp = new AndroidOperations(activity);
				andOp.ShowMessage(activity.getString(R.string.Permissions), activity.getString(R.string.AccessDenied));
				permissionCallBack.NotOk();
			}
		} else {
			permissionCallBack.Ok();
		}
	}
	
	/**
	 * A null view is ignored, because the window token comes from the view.
	 */
	public static void hideInputMethod(Activity act, View v) {
		if (v != null) {
			InputMethodManager inputMethodManager = (InputMethodManager) act.getSystemService(Context.INPUT_METHOD_SERVICE);       
			inputMethodManager.hideSoftInputFromWindow(v.getWindowToken(), 0);
		}
	}
	
	/**
	 * Writes to dstdroidlog_0.txt or dstdroidlog_1.txt in the app's external files directory,
	 * chosen by the parity of the current week of the year; week 14 gives dstdroidlog_0.txt. An
	 * existing file is appended to when its last change falls in a week of the same parity.
	 * Otherwise it is deleted and recreated. Every exception is dropped, so logging never throws
	 * to the caller.
	 */
	public static void AppendLog(String message)
	{
		try {
			int currentWeek = GregorianCalendar.getInstance().get(Calendar.WEEK_OF_YEAR);
			int weekParity = currentWeek % 2;			
			File file = new File(Objects.requireNonNull(MainActivity.getInstance().getExternalFilesDir(null)).getAbsolutePath() + "/dstdroidlog_" + weekParity + ".txt");
	
			if (!file.exists())
			{	
				try { 
					if (file.createNewFile()){
						BufferedWriter buf = new BufferedWriter(new FileWriter(file, true));
						buf.append((new Date()).toString()).append(" - ").append(message);
						buf.newLine();
						buf.close();
					}
				}
				catch (IOException e) { }  
			}
			else
			{						
				Calendar cal = Calendar.getInstance();
				cal.setTimeInMillis(file.lastModified());	
				if (weekParity == (cal.get(Calendar.WEEK_OF_YEAR) % 2)) {				
					BufferedWriter buf = new BufferedWriter(new FileWriter(file, true));
					buf.append((new Date()).toString()).append(" - ").append(message);
					buf.newLine();
					buf.close();
				} else {		
					if (file.delete()) {	
						if (file.createNewFile())
						{
							BufferedWriter buf = new BufferedWriter(new FileWriter(file, true));
							buf.append((new Date()).toString()).append(" - ").append(message);
							buf.newLine();
							buf.close();
						}
					}
				}			
			}
		} catch (Exception e) {
		}
	}
	
	/**
	 * Upper-cases the first character and each character that follows whitespace, and leaves the
	 * rest as they are. For example, "table two" becomes "Table Two" and "mIXED" becomes "MIXED".
	 * A null or empty string is returned unchanged.
	 */
	public static String AsUpperCaseFirstChar(String str) {
		if (str != null && !str.isEmpty()) {	
			char[] arr = str.toCharArray();
			boolean capitalizeNext = true;
			
			int length = str.length();
			for (int i = 0; i < length; i++) {				
				if (Character.isWhitespace(arr[i])) {
					capitalizeNext = true; 
				} else if (capitalizeNext) { 
			        arr[i] = Character.toUpperCase(arr[i]);
			        capitalizeNext = false; 
			    }
			}			
			str = new String(arr);
		}
		
		return str;
	}

	/**
	 * Finds the line with the given IdLine and collects clones of every MenuPart line that shares
	 * its Menu number. If no line matches, LinesInMenu stays empty. Each further line with the
	 * same IdLine adds the menu lines again.
	 */
	public static void StartMenuTransaction(int idLine) {
		LinesInMenu = new ArrayList<>();
	
		FreezeSalesOrderLine linea, lineaColocar;
		for (int r = 0; r < OrderData.SaleLines.size(); r++) {
			linea = OrderData.SaleLines.get(r);			
			if (linea.IdLine == idLine) {
				for (int i = 0; i < OrderData.SaleLines.size(); i++) {
					lineaColocar = OrderData.SaleLines.get(i);
					if (lineaColocar.MenuPart && lineaColocar.Menu == linea.Menu) {
						LinesInMenu.add(lineaColocar.clone());
					}
				}
			}
		}
	}
	
    /**
     * Builds a new instance through the no-argument constructor and walks the fields declared on
     * the runtime class only. Null and final fields are skipped, so they keep the constructor's
     * values. Primitives, Strings, direct Number subclasses and Boolean are copied as they are. A
     * field pointing to the object itself points to the clone, and any other field is cloned
     * recursively. Any exception yields null.
     */
    public static Object cloneObject(Object o) {
    	try { 
    		Object clone = o.getClass().newInstance();
    		for (Field field : o.getClass().getDeclaredFields()) {
    			field.setAccessible(true);
    			if (field.get(o) == null || Modifier.isFinal(field.getModifiers())) 
    			{
    				
    			}else {    			 
    				if (field.getType().isPrimitive() || field.getType().equals(String.class) || Objects.equals(field.getType().getSuperclass(), Number.class) || field.getType().equals(Boolean.class)) 
    					field.set(clone, field.get(o));    				
    				else {  					
    					if(field.get(o) == o) 
    						field.set(clone, clone);
    					else 
    						field.set(clone, cloneObject(field.get(o))); 
    				} 
    			} 
    		}
    		return clone; 
    	} catch (Exception e) { 
    		return null; 
    	} 
    }
	
	/**
	 * For each node, looks up every child option and modifier list in Parameters. A list with
	 * auto-show on sets the node's auto-show flag. NumMaxOptions, OptionalDescType and
	 * NumMandatoryModifiers only rise to the largest value found, so existing values act as a
	 * floor. For example, option lists with maxima 2 and 3 give 3.
	 */
	public static void getOptModInfo(List<ItemDataNode> elements) {
		for (ItemDataNode element : elements) {
			for (int i : element.ChildOptions) {
				for (OptionInfoData op : Parameters.OptionLists) {
					if (op.Number == i) {						
						if (op.AutoShowOptionals)
							element.HasOptionsAutoShow = true;	
						
						if (element.NumMaxOptions < op.NumMaxOptions)
							element.NumMaxOptions = op.NumMaxOptions;
						if (element.OptionalDescType < op.OptionalDescType)
							element.OptionalDescType = op.OptionalDescType;
					}
				}
			}
			
			for (int i : element.ChildModifiers) {
				for (ModifierInfoData modInfo : Parameters.ModifierLists) {
					if (modInfo.Number == i) {
						if (modInfo.AutoShowModifiers)
							element.HasModifiersAutoShow = true;
						
						if (element.NumMandatoryModifiers < modInfo.NumMandatoryModifiers)
							element.NumMandatoryModifiers = modInfo.NumMandatoryModifiers;
					}
				}
			}
		}
	}
	
    /**
     * Adds up NumMaxOptions over the node's option lists, where 2 and 3 give 5. A matching list
     * with 0 returns 0 at once, so 2 and 0 give 0. Ids with no matching list add nothing. Unlike
     * getOptModInfo, this sums rather than takes the largest.
     */
    public static int GetNumMaxOptions(ItemDataNode item) {    	 	
    	int total = 0;
    	
    	for (int childOptions = 0; childOptions < item.ChildOptions.length; childOptions++) {
    		for (OptionInfoData opInfo : Parameters.OptionLists) {
    			if (opInfo.Number == item.ChildOptions[childOptions]) {
    				if (opInfo.NumMaxOptions == 0)
    					return 0;
    				else
    				    total += opInfo.NumMaxOptions;
    				// Only the first list in Parameters.OptionLists with a given number counts.
    				break;
    			}
    		}
    	}
    	
    	return total;
	}
}
