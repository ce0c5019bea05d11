package dst.net.droid;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.util.Log;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.widget.ListView;
import android.widget.Toast;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import dst.net.jsonObj.FreezeSalesOrderLine;
import dst.net.jsonObj.FreezeSalesOrderLineModifier;
import dst.net.jsonObj.GenericResult;
import dst.net.jsonObj.ItemDataNode;

import java.io.IOException;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

/**
 * Shows the lines of the current order and runs the register menu actions. Each
 * startActivityForResult uses its own request code so results can be told apart.
 */
public class ShowRegisterAct extends Activity {
    // Variables globales
    private AndroidOperations _andOP;
    private boolean _pressed;
    private ListView _registerLines;
    private ItemDataNode _selectedItem;
    private RegisterLinesAdapter m_adapter;

    private boolean _screenDelete = false;

    // Objetos remotos
    private WcfOperations _wcf;

    //Opciones del menu
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = new MenuInflater(this);
        inflater.inflate(R.menu.menu, menu);
        return true;
    }

    public boolean onOptionsItemSelected(MenuItem item) {

        // The helper is recreated for every menu selection so its dialogs attach to this activity.
        _andOP = new AndroidOperations(this);

        switch (item.getItemId()) {
            case R.id.regOpt1CancelSale: {
                removeSale_Step1();
                return true;
                }

            case R.id.regOpt5ChangeSale:{
                AskDoChangeTableSale();
                return true;
            }

            case R.id.regOpt6DinersNums: {
                AskTableMembers(false);
                return true;
            }

            case R.id.regOpt8SubOrder: {
                AskCreateSubOrder();
                return true;
            }

            case R.id.regOpt9Fax:{
                AskFaxPrinter();
                return true;
            }

            case R.id.regOpt10KitchenMessage:{
                AskKitchenMessage();
                return true;
            }

            // "Back" is consumed here with no further action.
            case R.id.regOpt11Back:{
                return true;
            }

            default:
                return super.onOptionsItemSelected(item);
        }
    }

    private void AskMenu() {
        // With no line at the adapter position, this returns without a message.
        if (_registerLines.getItemAtPosition(m_adapter.getPosition()) == null) {
            return;
        }
        FreezeSalesOrderLine tmpLine = (FreezeSalesOrderLine) _registerLines.getItemAtPosition(m_adapter.getPosition());
        // Menu above 0 with MenuPart false marks a menu header. Menu above 0 with MenuPart true
        // marks a part of a menu.
        if (tmpLine.Menu > 0 && !tmpLine.MenuPart) {
            // Menu selected
            ItemDataNode item = Parameters.ItemNormal.GetArticle(tmpLine.Article);
            ShowMenu(tmpLine.IdLine, item, tmpLine.Quantity);
        }else{
            // Menu part selected
            _andOP.ShowMessage(this, this.getString(R.string.EditMenuTitle),this.getString(R.string.EditMenuTitleError) );
        }
    }

    private void AskFaxPrinter(){
        Intent intent = new Intent(this, FaxPrinterAct.class);
        startActivityForResult(intent, 12);
    }


    private void AskSaleNumber(){
        Intent intent = new Intent(this, RecoverSaleAct.class);
        startActivityForResult(intent, 15);
    }


    private void AskKitchenMessage() {
        if (!Parameters.ModeOffline) {
            try {
                // A non-empty message from the availability check, with a 5000 timeout, blocks the
                // action. If the check throws IOException, the error is shown and the action
                // continues.
                String msgResponse = _wcf.CheckAvailability(5000);

                if (msgResponse != null && !msgResponse.isEmpty()) {
                    _andOP.ShowMessage(this, this.getString(R.string.Warning) + ":", msgResponse);
                    return;
                }
            } catch (IOException ex) {
                Log.i("Error", Objects.requireNonNull(ex.getMessage()));
                Toast.makeText(this, ex.getMessage(), Toast.LENGTH_LONG).show();
            }
        }
        // With a lite license, the kitchen message screen is never opened.
        if (Parameters.LiteLicense) {
            _andOP.ShowMessage(this, this.getString(R.string.LicenseTitle), this.getString(R.string.LicenseDescription));
        } else {
            Intent i = new Intent(this, KitchenMessageAct.class);
            startActivityForResult(i, 11);
        }
    }



    private void AskModifiers() {
        FreezeSalesOrderLine tmpLine;

        // The adapter position must be below the count and point at a non-null line, otherwise the
        // user is asked to select one.
        if (m_adapter.getPosition() < m_adapter.getCount() && _registerLines.getItemAtPosition(m_adapter.getPosition()) != null) {
            tmpLine = (FreezeSalesOrderLine) _registerLines.getItemAtPosition(m_adapter.getPosition());

            if (tmpLine != null) {
                FreezeSalesOrderLine orgLine = (FreezeSalesOrderLine)_registerLines.getItemAtPosition(m_adapter.getPosition());
                if (orgLine.Menu > 0 && !orgLine.MenuPart) {
                    //Si lo que se pulsa es el cabecero del menu
                    _andOP.ShowMessage(this, this.getString(R.string.EditModifiers), this.getString(R.string.EditModifiersMenu));
                    return;
                }

                // For a menu part, the header is the first line with the same Menu number and
                // MenuPart false. If none is found, nothing opens and the method just returns.
                if (orgLine.Menu > 0) { //Si es una parte del menu
                    FreezeSalesOrderLine tmpMenuHeaderLine = null;
                    for (int i = 0; i < _registerLines.getCount(); i++) {
                        FreezeSalesOrderLine tmpCurrentOrderLine = (FreezeSalesOrderLine)_registerLines.getItemAtPosition(i);
                        if (tmpCurrentOrderLine.Menu == orgLine.Menu && !tmpCurrentOrderLine.MenuPart) {
                            //Cogemos la cabecera del menu
                            tmpMenuHeaderLine = tmpCurrentOrderLine;
                            // The menu transaction is started with the header's IdLine before the
                            // menu articles are loaded.
                            AndroidOperations.StartMenuTransaction(tmpCurrentOrderLine.IdLine);
                            break;
                        }
                    }

                    if (tmpMenuHeaderLine != null) {
                        // Offline, Parameters.ItemMenu is built from the header article's local
                        // MenuLines. Online, it is fetched asynchronously from the server.
                        if (Parameters.ModeOffline) { //Lee los articulos del general que pertenecen al menu con modificadores y opcionales.

                            try {
                                // If building the Item fails, ItemMenu keeps its previous contents
                                // and step 2 still runs.
                                Parameters.ItemMenu = new Item(Arrays.asList(Parameters.ItemNormal.GetArticle(tmpMenuHeaderLine.Article).MenuLines));
                            } catch (IOException ex) {
                                Log.i("Error", Objects.requireNonNull(ex.getMessage()));
                                Toast.makeText(this, ex.getMessage(), Toast.LENGTH_LONG).show();
                            }
                            AskModifiers_Step2(orgLine,true);
                        } else { //Lee del servidor los artículos del menu con modificadores y opcionales completos.
                            OkHttpStuff.CallbackResult getMenuResult = new OkHttpStuff.CallbackResult() {
                                @Override
                                public void CallbackOk(String result, Object rs) {
                                    Type type = new TypeToken<List<ItemDataNode>>() {
                                    }.getType();
                                    List<ItemDataNode> nodes = new Gson().fromJson(result, type);
                                    AndroidOperations.getOptModInfo(nodes);
                                    try {
                                        Parameters.ItemMenu= new Item(nodes);
                                    } catch (IOException ex) {
                                        Log.i("Error", Objects.requireNonNull(ex.getMessage()));
                                        Toast.makeText(ShowRegisterAct.this, ex.getMessage(), Toast.LENGTH_LONG).show();
                                    }
                                    // The callback may arrive off the UI thread, so the activity
                                    // is started through runOnUiThread. CallbackFailure only logs,
                                    // so no screen opens on disconnect.
                                    runOnUiThread(() -> AskModifiers_Step2(orgLine,true));
                                }

                                @Override
                                public void CallbackFailure() {
                                    AndroidOperations.AppendLog("ShowRegisterAct: AskModifiers - DISCONNECT");
                                }
                            };
                            _wcf.GetMenuArticles(tmpMenuHeaderLine.Article, getMenuResult, this);
                        }
                    }
                    // This return keeps menu parts out of the plain-article path below.
                    return;
                }
                AskModifiers_Step2(orgLine, false);
            }
        }
        else {
            Toast.makeText(this, R.string.SelectLine, Toast.LENGTH_SHORT).show();
        }
    }

    private void AskModifiers_Step2(FreezeSalesOrderLine orderLine, boolean isMenu){
        Intent intent = new Intent(this, ModifiersSelectAct.class);
        _selectedItem = new ItemDataNode();
        _selectedItem.Number = orderLine.Article;

        intent.putExtra("idLine", orderLine.IdLine);
        intent.putExtra("article", _selectedItem.Number);
        intent.putExtra("articlename", orderLine.Description);
        intent.putExtra("fromMenu", isMenu);

        // Numbers and descriptions are parallel lists, where the same index refers to the same
        // modifier.
        ArrayList<Integer> lineModifiersNumber = new ArrayList<>();
        ArrayList<String> lineModifiersDesc = new ArrayList<>();
        for (FreezeSalesOrderLineModifier modifierLine : orderLine.Modifiers) {
            lineModifiersNumber.add(modifierLine.Modifier);
            lineModifiersDesc.add(modifierLine.Description);
        }
        intent.putExtra("lineModifiersNumber", lineModifiersNumber);
        intent.putExtra("lineModifiersDesc", lineModifiersDesc);
        // The shared modifier list is reset to empty before the selector opens.
        Parameters.ModifiersArticle = new ArrayList<>();
        startActivityForResult(intent, 7);
    }

    private void AskOptions() {
        if (m_adapter.getPosition() < m_adapter.getCount() && _registerLines.getItemAtPosition(m_adapter.getPosition()) != null) {
            FreezeSalesOrderLine orgLine = (FreezeSalesOrderLine) _registerLines.getItemAtPosition(m_adapter.getPosition());

            if (orgLine != null) {
                if (orgLine.Menu > 0 && !orgLine.MenuPart) {
                    //Si lo que se pulsa es el cabecero del menu
                    _andOP.ShowMessage(this, this.getString(R.string.EditOptionals), this.getString(R.string.EditOptionalsMenu));
                    return;
                }

                if (orgLine.Menu > 0) { //Si es una parte del menu
                    FreezeSalesOrderLine tmpMenuHeaderLine = null;
                    for (int i = 0; i < _registerLines.getCount(); i++) {
                        FreezeSalesOrderLine tmpCurrentOrderLine = (FreezeSalesOrderLine) _registerLines.getItemAtPosition(i);
                        if (tmpCurrentOrderLine.Menu == orgLine.Menu && !tmpCurrentOrderLine.MenuPart) {
                            //Cogemos la cabecera del menu
                            tmpMenuHeaderLine = tmpCurrentOrderLine;
                            AndroidOperations.StartMenuTransaction(tmpCurrentOrderLine.IdLine);
                            break;
                        }
                    }

                    if (tmpMenuHeaderLine != null) {
                        if (Parameters.ModeOffline) { //Lee los articulos del general que pertenecen al menu con modificadores y opcionales.
                            try {
                                Parameters.ItemMenu = new Item(Arrays.asList(Parameters.ItemNormal.GetArticle(tmpMenuHeaderLine.Article).MenuLines));
                            } catch (IOException ex) {
                                Log.i("Error", Objects.requireNonNull(ex.getMessage()));
                                Toast.makeText(this, ex.getMessage(), Toast.LENGTH_LONG).show();
                            }
                            // Menu parts take their options from ItemMenu, not ItemNormal.
                            AskOptions_Step2(Parameters.ItemMenu.GetArticle(orgLine.Article), orgLine, true);
                        } else { //Lee del servidor los artículos del menu con modificadores y opcionales completos.
                            OkHttpStuff.CallbackResult getMenuResult = new OkHttpStuff.CallbackResult() {
                                @Override
                                public void CallbackOk(String result, Object rs) {
                                    Type type = new TypeToken<List<ItemDataNode>>() {
                                    }.getType();
                                    List<ItemDataNode> nodes = new Gson().fromJson(result, type);
                                    AndroidOperations.getOptModInfo(nodes);
                                    try {
                                        Parameters.ItemMenu = new Item(nodes);
                                    } catch (IOException ex) {
                                        Log.i("Error", Objects.requireNonNull(ex.getMessage()));
                                        Toast.makeText(ShowRegisterAct.this, ex.getMessage(), Toast.LENGTH_LONG).show();
                                    }
                                    // The article is looked up in the freshly loaded ItemMenu
                                    // before posting to the UI thread.
                                    ItemDataNode menuItem = Parameters.ItemMenu.GetArticle(orgLine.Article);
                                    runOnUiThread(() -> AskOptions_Step2(menuItem, orgLine, true));
                                }

                                @Override
                                public void CallbackFailure() {
                                    AndroidOperations.AppendLog("ShowRegisterAct: AskOptions - DISCONNECT");
                                }
                            };
                            _wcf.GetMenuArticles(tmpMenuHeaderLine.Article, getMenuResult, this);
                        }
                    }
                    return;
                }
                // Plain lines take their options from the general article list.
                AskOptions_Step2(Parameters.ItemNormal.GetArticle(orgLine.Article), orgLine, false);
            }
        }
        else {
            Toast.makeText(this, R.string.SelectLine, Toast.LENGTH_SHORT).show();
        }
    }

    private void AskOptions_Step2(ItemDataNode itemNode, FreezeSalesOrderLine orderLine, boolean isMenu){
        // The options screen is refused when the article is unknown or has no child options.
        if (itemNode == null || itemNode.ChildOptions == null || itemNode.ChildOptions.length == 0){
            _andOP.ShowMessage(this, this.getString(R.string.Options),this.getString(R.string.OptionsNoArticle ));
            return;
        }

        int numberOfOptions = AndroidOperations.GetNumMaxOptions(itemNode);
        Intent intent;

        // A maximum of exactly 1 uses the single-choice screen. Every other value, 0 included,
        // uses the multi-choice screen.
        if (numberOfOptions != 1) {
            intent = new Intent(this, MultiOptionalAct.class);
        } else { //Si el máximo de opcionales es 1, cargamos una activity que solo permita seleccionar 1 opcional.
            intent = new Intent(this, SingleOptionalAct.class);
        }
        _selectedItem = new ItemDataNode();
        _selectedItem.Number = orderLine.Article;
        _selectedItem.Price = orderLine.Price;
        _selectedItem.Piece = orderLine.Piece;
        _selectedItem.NumMaxOptions = numberOfOptions;

        intent.putExtra("idLine",orderLine.IdLine);
        intent.putExtra("article", _selectedItem.Number);
        intent.putExtra("price", _selectedItem.Price);

        // The trailing options text is cut at the last "/ ", but only when the line has options.
        // For "Burger / Cheese" the index is 7, so "Burger " is passed on, trailing space
        // included.
        int index = orderLine.Description.lastIndexOf("/ ");
        String optDescriptionTmp = orderLine.Description;
        if (index > -1 && orderLine.Options.length > 0)
            optDescriptionTmp = orderLine.Description.substring(0, index );

        intent.putExtra("articleDescription",optDescriptionTmp);
        intent.putExtra("printedInKitchen", orderLine.PrintedInKitchen);
        intent.putExtra("numMaxOptions",numberOfOptions);
        intent.putExtra("frommenu", isMenu);
        intent.putExtra("piece", orderLine.Piece);

        // The shared options list is refilled with the line's current options so the selector
        // starts from them.
        if(Parameters.OptionsArticle == null) Parameters.OptionsArticle = new ArrayList<>();
        Parameters.OptionsArticle.clear();
        Parameters.OptionsArticle.addAll(Arrays.asList(orderLine.Options));
        startActivityForResult(intent, 8);
    }

    /**
     * Cancelling the sale requires permission code 44.
     */
    private void removeSale_Step1(){
        final AndroidOperations.PermissionResult perResult = new AndroidOperations.PermissionResult() {
            @Override
            public void Ok() {
                RemoveSaleActionStep1();
                // The helper is rebuilt after step 1 has run.
                _andOP = new AndroidOperations(ShowRegisterAct.this);
            }

            @Override
            public void NotOk() { }
        };

        AndroidOperations.CheckPermission(this, perResult, 44);
    }

    /**
     * This is a blocking GET on the calling thread. A null or empty response, or any exception,
     * finishes with result 1, logged as a restart.
     */
    private void RemoveSaleActionStep1(){

        OkHttpStuff wcfOK = new OkHttpStuff(Parameters.WcfUrl);
        Map<String, String> parameters = new HashMap<>();
        parameters.put("deviceid", AndroidOperations.DeviceID);

        try {
            String response = wcfOK.syncGet("CancelSaleStep1/", parameters);

            if (response == null || response.isEmpty()){
                AndroidOperations.AppendLog("Restarting from RemoveSale Step1");
                setResult(1);
                finish();
                return;
            }

            GenericResult result = new Gson().fromJson(response, GenericResult.class);

            // Result 0 asks for confirmation and Result 1 closes with RESULT_OK. Any other value
            // leaves the screen open with no message.
            if (result.Result == 0){
                RemoveSaleAsk();
            } else if (result.Result == 1){
                setResult(RESULT_OK);
                finish();
            }
        }
        catch (Exception ex){
            AndroidOperations.AppendLog("RemoveSale Step1:" + ex.getMessage());
            setResult(1);
            finish();
        }
    }

    private void RemoveSaleActionStep2(){
        // When a cancel reason is required, it is picked in PredefinedTextsAct under request 17.
        // Otherwise an empty reason is sent.
        if (Parameters.ECAskCancelTicketReason){
            Intent intent = new Intent(this, PredefinedTextsAct.class);
            intent.putExtra("type", 1);
            startActivityForResult(intent, 17);
        }else{
            RemoveSaleActionStep3("");
        }
    }

    private void RemoveSaleActionStep3(String reason){

        OkHttpStuff wcfOK = new OkHttpStuff(Parameters.WcfUrl);
        Map<String, String> parameters = new HashMap<>();
        parameters.put("deviceid", AndroidOperations.DeviceID);
        parameters.put("reason", reason);

        try {
            String response = wcfOK.syncGet("CancelSaleStep2/", parameters);

            if (response == null || response.isEmpty()){
                AndroidOperations.AppendLog("Restart from RemoveSaleStep2");
                setResult(1);
                finish();
                return;
            }

            GenericResult result = new Gson().fromJson(response, GenericResult.class);
            
            // Only Result 1 closes the screen. Other values leave it open silently.
            if (result.Result == 1){
                // Sale removed
                setResult(RESULT_OK);
                finish();
            }
        }
        catch (Exception ex){
            AndroidOperations.AppendLog("RemoveSaleStep2:" + ex.getMessage());
            setResult(1);
            finish();
        }
    }

    private void RemoveSaleAsk(){

        DialogInterface.OnClickListener dialogClickListener = (dialog, which) -> {
            switch (which){
                case DialogInterface.BUTTON_POSITIVE:
                    RemoveSaleActionStep2();
                    break;

                case DialogInterface.BUTTON_NEGATIVE:
                    break;
            }
        };

        // The dialog cannot be dismissed with back, so the user must answer. "No" does nothing.
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setIcon(R.drawable.ic_dialog_icon);
        builder.setMessage(R.string.ShowRegisterAskCancel).setPositiveButton(R.string.Yes,dialogClickListener).setNegativeButton(R.string.No, dialogClickListener)
                .setCancelable(false).show();
    }

    private void AskDoChangeTableSale(){
        final AndroidOperations.PermissionResult perResult = new AndroidOperations.PermissionResult() {
            @Override
            public void Ok() {
                DoChangeTableSale_Action();
            }

            @Override
            public void NotOk() { }
        };

        AndroidOperations.CheckPermission(this, perResult, 48);
    }

    private void DoChangeTableSale_Action(){
        // A transfer is refused when the order has no sale lines.
        if (AndroidOperations.OrderData.SaleLines.isEmpty()){
            _andOP.ShowMessage(this, this.getString(R.string.Warning),this.getString(R.string.EmptyLines));
            return;
        }

        if (!Parameters.ModeOffline) {
            try {
                String msgResponse = _wcf.CheckAvailability(5000);

                if (msgResponse != null && !msgResponse.isEmpty()) {
                    _andOP.ShowMessage(this, this.getString(R.string.Warning) + ":", msgResponse);
                    return;
                }

            } catch (IOException ex) {
                Log.i("Error", Objects.requireNonNull(ex.getMessage()));
                Toast.makeText(this, ex.getMessage(), Toast.LENGTH_LONG).show();
            }
        }

        // The transfer reason, when required, comes back under request 26. The transfer screen
        // itself uses request 3.
        if (Parameters.ECAskTransferReason){
            Intent intent = new Intent(this, PredefinedTextsAct.class);
            intent.putExtra("type", 1);
            startActivityForResult(intent, 26);
        }else{
            DoChangeTableSale_Action2("");
        }
    }

    private void DoChangeTableSale_Action2(String reason) {
        Intent intent = new Intent(this, TableTransferAct.class );
        intent.putExtra("reason", reason);
        startActivityForResult(intent, 3);
    }

    private void AskRemoveLine(){

        if (m_adapter.getPosition() < m_adapter.getCount() && _registerLines.getItemAtPosition(m_adapter.getPosition()) != null) {

            FreezeSalesOrderLine line = (FreezeSalesOrderLine)_registerLines.getItemAtPosition(m_adapter.getPosition());

            // Menu parts cannot be removed individually. _pressed is cleared so another tap is
            // accepted.
            if(line.MenuPart){
                Toast.makeText(this, R.string.CannotEditMenuPart, Toast.LENGTH_LONG).show();
                _pressed = false;
                return;
            }

            // The quantity is captured before any dialog opens, so RemoveLineAction gets the value
            // the line had when removal started.
            final double qtyOriginal = line.Quantity;
            _screenDelete = false;

            // Lines already printed in the kitchen go through a chain of permission checks. Code
            // 46 always applies. Code 44 is added when this is the last such line. Code 47 is
            // added when the line is also Printed. A NotOk at any step drops the removal silently.
            if (line.PrintedInKitchen) { // Si la línea ya se ha impreso en cocina, pedir permiso para borrarla
                    final AndroidOperations.PermissionResult perResult = new AndroidOperations.PermissionResult() {
                        @Override
                        public void Ok() {
                            // A count of 1 means this is the only line that is neither a menu part
                            // nor unprinted in the kitchen, so removing it needs the extra
                            // sale-level permission, code 44, the same one used to cancel the
                            // sale.
                            if (m_adapter.getCountNoMenuPartsAndPrintedInKitchen() == 1) { //Si es la última línea de la mesa, se pide otro permiso más
								final AndroidOperations.PermissionResult perResult = new AndroidOperations.PermissionResult() {
									@Override
									public void Ok() {
										if (line.Printed) { //si la línea ya está impresa, se pide además un permiso específico
											final AndroidOperations.PermissionResult perResult = new AndroidOperations.PermissionResult() {
												@Override
												public void Ok() {
													// Quantity 1 is removed at once and quantities above
													// 1 open the amount editor. Any other value, such as
													// 0.5, does nothing here, unlike the unprinted path,
													// which sends every quantity other than 1 to the
													// editor.
													if (line.Quantity == 1) {
														RemoveLineAction(line.Quantity, qtyOriginal);
													} else if (line.Quantity > 1) {
														_pressed = false;
														_screenDelete = true;
														// The line is read again from the current adapter
														// position because this runs later, after the
														// permission dialog has closed.
														EditAmount((FreezeSalesOrderLine) _registerLines.getItemAtPosition(m_adapter.getPosition()));
													}
												}

												@Override
												public void NotOk() {

												}
											};
											AndroidOperations.CheckPermission(ShowRegisterAct.this, perResult, 47);
										} else { //si no está impresa, continua llamando al RemoveLineAction
											if (line.Quantity == 1) {
												RemoveLineAction(line.Quantity, qtyOriginal);
											} else if (line.Quantity > 1) {
												_pressed = false;
												_screenDelete = true;
												EditAmount((FreezeSalesOrderLine) _registerLines.getItemAtPosition(m_adapter.getPosition()));
											}
										}
									}

									@Override
									public void NotOk() {

									}
								};
								AndroidOperations.CheckPermission(ShowRegisterAct.this, perResult, 44);
                            } else { //Si no es la última línea
								if (line.Printed) { //si la línea ya está impresa, se pide además un permiso específico
									final AndroidOperations.PermissionResult perResult = new AndroidOperations.PermissionResult() {
										@Override
										public void Ok() {
											if (line.Quantity == 1) {
												RemoveLineAction(line.Quantity, qtyOriginal);
											} else if (line.Quantity > 1) {
												_pressed = false;
												_screenDelete = true;
												EditAmount((FreezeSalesOrderLine) _registerLines.getItemAtPosition(m_adapter.getPosition()));
											}
										}

										@Override
										public void NotOk() {

										}
									};
									AndroidOperations.CheckPermission(ShowRegisterAct.this, perResult, 47);
								} else { //si no está impresa, continua llamando al RemoveLineAction
									if (line.Quantity == 1) {
										RemoveLineAction(line.Quantity, qtyOriginal);
									} else if (line.Quantity > 1) {
										_pressed = false;
										_screenDelete = true;
										EditAmount((FreezeSalesOrderLine) _registerLines.getItemAtPosition(m_adapter.getPosition()));
									}

                            	}
							}
						}

                        @Override
                        public void NotOk() {

                        }
                    };

					AndroidOperations.CheckPermission(this, perResult, 46);

            }
            else {
                // La línea aún no está impresa en cocina, sin ninguna restricción.
                if (line.Quantity == 1) {
                    // Lines not printed in the kitchen need no permission. Exactly 1 removes the
                    // line and anything else, fractions included, opens the amount editor in
                    // delete mode.
                    RemoveLineAction(line.Quantity, qtyOriginal);
                } else {
                    // Si la cantidad no es 1, se edita la cantidad a eliminar.
                    _pressed = false;
                    _screenDelete = true;
                    EditAmount((FreezeSalesOrderLine) _registerLines.getItemAtPosition(m_adapter.getPosition()));
                }
            }
        } else {
            Toast.makeText(this, R.string.SelectLine, Toast.LENGTH_SHORT).show();
        }
    }

}
