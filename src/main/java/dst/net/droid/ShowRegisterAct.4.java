package dst.net.droid;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Handler;
import android.view.View;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import dst.net.jsonObj.FreezeCustomerPrepaid;
import dst.net.jsonObj.FreezeSalesOrderLine;
import dst.net.jsonObj.FreezeSalesOrderLineModifier;
import dst.net.jsonObj.FreezeSalesOrderLineOption;
import dst.net.jsonObj.FreezeSalesOrderState;
import dst.net.jsonObj.GenericResult;
import dst.net.jsonObj.ItemDataNode;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Screen for the register lines of the current order. It adds articles to the order and sends new
 * lines and quantity changes to the server, except in offline mode. When the server or the serial
 * check fails, it closes with a result code.
 */
public class ShowRegisterAct extends Activity {

    /**
     * Static, so every instance shares it. It holds the next line id after a server reply (id +
     * 1), and the last id used after a local add (pre-incremented).
     */
    public static int MaxID = 0;
    public Date LastArticleAdded;
    public GridView GridviewArticles;

    private AndroidOperations _andOP;
    private WcfOperations _wcf;

    private boolean _newSale;

    private boolean _hasAdditionalSale = false;

    private int _screenHotel;
    private int _forceDinerMode;
    private double _priceKg = 0.0;
    private double _priceLt = 0.0;
    private double _currentAmount = 1.0;

    private TextView _txtAmountArticle;
    private boolean _orderChanged;

    private boolean _pressed;

    private Handler _handler;
    private Runnable _runnable;
    private int _waitMilliseconds;

    private ListView _registerLines;

    private RegisterLinesAdapter m_adapter;

    private ItemDataNode _selectedItemAux;

    /**
     * Either appends a new line or adds amount to the last line. The sales limit is checked before
     * either happens. resultFunc.ResultOk runs only on success. A limit rejection or a server
     * failure never calls it.
     */
    private void MakeAddLine(final ItemDataNode idItem, final double amount,
                             final int promoHeader, final boolean focuseLine,
                             boolean lineFlag,
                             final AndroidOperations.ResultInterface resultFunc) {
        boolean createLine;
        _orderChanged = true;
        LastArticleAdded = new Date();
        FreezeSalesOrderLine line = new FreezeSalesOrderLine(0, idItem, amount);

        if (_forceDinerMode > -1) {
            // Sin pase propio se usa el pase forzado
            if (!idItem.ForceDinnerPass) {
                line.CourseNumber = _forceDinerMode;
            } else {
                line.CourseNumber = idItem.CourseNumber;
            }
        }

        line.NumMaxOptions = idItem.NumMaxOptions;
        line.Description = idItem.TicketText;
        line.Piece = idItem.Piece;
        line.Weight = idItem.Weight;
        line.Litre = idItem.Litre;
        line.PromoHeader = promoHeader;
        // A pending price per kg or per litre overrides the article price. A per-kg or per-litre
        // article with no pending price gets 0. The litre block runs second, so it wins if both
        // prices are set.
        if (_priceKg != 0.0) {
            line.Price = _priceKg;
        } else if (idItem.PricePerKg) {
            line.Price = 0.0;
        }
        if (_priceLt != 0.0) {
            line.Price = _priceLt;
        } else if (idItem.PricePerLt) {
            line.Price = 0.0;
        }

        // Only the last line of the order is a candidate for merging the new amount.
        FreezeSalesOrderLine lastLine = (FreezeSalesOrderLine) _registerLines.getItemAtPosition(
                AndroidOperations.OrderData.SaleLines.size() - 1);
        // Comprobacion de opciones y modificadores
        String textoMods = "";
        // This text is sent to the server with a new line. It is the description of the first
        // modifier whose Modifier is -1, or "" if there is none.
        if (Parameters.ModifiersArticle != null) {
            // Descripcion del primer modificador "sin mod"
            for (int i = 0; i < Parameters.ModifiersArticle.size(); i++) {
                if (Parameters.ModifiersArticle.get(i).Modifier == -1) {
                    textoMods = Parameters.ModifiersArticle.get(i).Description;
                    break;
                }
            }
        }

        ArrayList<FreezeSalesOrderLineModifier> lineasmod;
        // Modifiers are copied from the shared form list and tagged with the current MaxID.
        lineasmod = UpdateModifiers(MaxID);
        line.Modifiers = new FreezeSalesOrderLineModifier[lineasmod.size()];
        int i = 0;
        for (FreezeSalesOrderLineModifier mod : lineasmod) {
            line.Modifiers[i] = mod;
            i++;
        }
        // The option objects from the shared list go into the line itself, not copies, and are
        // changed in place. Clearing the list afterwards does not empty the line's array.
        if (Parameters.OptionsArticle != null) {
            line.Options = new FreezeSalesOrderLineOption[Parameters.OptionsArticle.size()];
            i = 0;
            for (FreezeSalesOrderLineOption opt : Parameters.OptionsArticle) {
                if (idItem.PriceChanged) {
                    opt.Price = 0; // Precio cambiado: opcion gratis
                }
                opt.IdLine = MaxID;
                opt.Number = i;
                line.Options[i] = opt;
                i++;
            }
        }

        // Si posee modificadores/opciones y esta activado no agregar directamente
        if (((idItem.ChildModifiers != null && idItem.ChildModifiers.length != 0) ||
                (idItem.ChildOptions != null && idItem.ChildOptions.length > 0)) &&
                !Parameters.TCNoLineOnNewArtMod) {
            createLine = true;
        } else {

            // Merge only into an equal last line of the same piece and kitchen-print state.
            // Promotions, weighed items and litre items always start a new line.
            createLine = !_andOP.CompareLines(line, lastLine)
                    || idItem.HasPromotions
                    || idItem.Weight != 0
                    || idItem.Litre != 0
                    || line.Piece != lastLine.Piece
                    || line.PrintedInKitchen != lastLine.PrintedInKitchen;
        }

        // Comprobacion de limite de ventas
        if (!createLine) {
            if (!Parameters.ModeOffline) {
                // Merge is allowed when there is no limit (SalesCount 0). In count mode the item
                // must not already be sold out. In quantity mode the sold amount plus this amount
                // must stay within the limit. If none of these holds, lastLine stays untouched and
                // the limit branch below reports it.
                if (idItem.SalesCount == 0
                        || (!Parameters.QtyArticleMode && idItem.SoldAmount < idItem.SalesCount)
                        || (Parameters.QtyArticleMode && idItem.SoldAmount + amount <= idItem.SalesCount)) {
                    lastLine.Quantity = lastLine.Quantity + amount;
                    line = lastLine;
                }
            } else {
                // Offline mode has no sales limit check, so the amount is always merged.
                lastLine.Quantity = lastLine.Quantity + amount;
                line = lastLine;
            }
        }

        if (createLine) {
            // The amount multiplier applies to one article only and returns to 1 after a new line.
            _currentAmount = 1.0;
            _txtAmountArticle.setText("1x");

            // Online non-menu lines get their id from the server. Offline and menu lines are
            // numbered locally.
            if (!Parameters.ModeOffline && !idItem.Menu) {

                // Quantity scaled by PieceDiscount counts against the limit. For example, quantity
                // 2 with PieceDiscount 6 counts as 12.
                double qty = line.Quantity;
                if (idItem.PieceDiscount > 0) {
                    qty *= idItem.PieceDiscount;
                }

                // Example with SalesCount 10 and SoldAmount 8, adding 3. Quantity mode rejects it
                // because 8 + 3 > 10. Count mode accepts it because 8 < 10.
                if (idItem.SalesCount > 0 &&
                        (idItem.SoldAmount >= idItem.SalesCount
                                || (Parameters.QtyArticleMode && idItem.SoldAmount + qty > idItem.SalesCount))) {
                    _andOP.ShowMessage(this,
                            getString(R.string.Warning),
                            getString(R.string.LimitInfo));

                    _pressed = false;
                    // Only count mode marks the article Forbidden. In quantity mode a smaller
                    // amount may still fit.
                    if (!Parameters.QtyArticleMode) {
                        if (idItem.SalesCount > 0) {
                            idItem.Forbidden = true;
                        }
                    }
                } else {
                    final FreezeSalesOrderLine finalLine = line;
                    OkHttpStuff.CallbackResult callback = new OkHttpStuff.CallbackResult() {
                        @Override
                        public void CallbackOk(String response, Object obj) {
                            // A null response ends the screen with result 1.
                            if (response == null) {
                                setResult(1);
                                finish();
                                return;
                            }
                            Gson gson = new Gson();
                            GenericResult res = gson.fromJson(response,
                                    GenericResult.class);
                            // Comprobar SERIALID
                            if (!res.SerialIdOk) {
                                Parameters.SerialOk = false;
                                setResult(1);
                                finish();
                                return;
                            }
                            finalLine.IdLine = res.Result;
                            // The server-assigned id is used as the line id, and the next id
                            // follows it.
                            MaxID = res.Result + 1;
                            // CLEAR
                            _priceKg = 0.0;
                            _priceLt = 0.0;
                            // With an additional sale, the line is shown at price 0 locally. The
                            // price sent to the server is not affected.
                            if (_hasAdditionalSale) {
                                finalLine.Price = 0.0;
                            }

                            // The callback may arrive off the UI thread, so all adapter and view
                            // work is posted to it.
                            runOnUiThread(() -> {
                                m_adapter.add(finalLine);
                                m_adapter.setSelectedPosition(m_adapter.getSize() - 1);
                                m_adapter.notifyDataSetChanged();
                                if (focuseLine) {
                                    m_adapter.setSelectedPosition(m_adapter.getSize() - 1);
                                    // Mover el listview con el que estaba seleccionado
                                    _registerLines.post(() -> _registerLines.setSelection(_registerLines.getCount() - 1));
                                }
                                SetCurrentLine(
                                        Parameters.QuantityFormat.format(finalLine.Quantity)
                                                + " " + finalLine.Description);
                                if (idItem.SalesCount > 0) {
                                    double soldQty = amount;
                                    if (idItem.PieceDiscount > 0) {
                                        soldQty *= idItem.PieceDiscount;
                                    }
                                    // Sold quantity is tracked on _selectedItemAux, scaled like
                                    // the limit check. For example, SalesCount 5, SoldAmount 4 and
                                    // 1 more gives 5, which becomes Forbidden.
                                    _selectedItemAux.SoldAmount +=
                                            soldQty;
                                    _selectedItemAux.Forbidden = (
                                            _selectedItemAux.SalesCount > 0 && _selectedItemAux.SoldAmount >= _selectedItemAux.SalesCount);
                                    ((BaseAdapter) GridviewArticles.getAdapter()).notifyDataSetChanged();
                                }
                                // The shared option and modifier lists are emptied so the next
                                // article starts without them.
                                if (Parameters.OptionsArticle != null) {
                                    Parameters.OptionsArticle.clear();
                                }
                                if (Parameters.ModifiersArticle != null) {
                                    Parameters.ModifiersArticle.clear();
                                }
                                // TIMER
                                _handler.postDelayed(_runnable, _waitMilliseconds);

                                resultFunc.ResultOk();
                            });

                        }

                        @Override
                        public void CallbackFailure() {
                            AndroidOperations.AppendLog("ShowRegisterAct - DISCONNECT");
                            // A disconnect while creating a line ends with result 0.
                            setResult(0);
                            finish();
                        }
                    };

                    // For the price sent to the server, kg is checked before litre. This is the
                    // reverse of the order used for line.Price above.
                    double newPrice = idItem.Price;
                    if (_priceKg != 0.0) newPrice = _priceKg;
                    else if (_priceLt != 0.0) newPrice = _priceLt;

                    // The line is added to the grid only in the callback, once the server returns
                    // its id.
                    _wcf.AddFreezeLine(
                            idItem.Number, // ArticleNumber
                            amount,
                            newPrice,
                            idItem.Piece,
                            line.CourseNumber,
                            textoMods,
                            lineFlag,
                            idItem.Weight,
                            idItem.Litre,
                            idItem.TicketText,
                            callback,
                            this);
                }

            } else { // Modalidad offline o menu

                // Pre-increment leaves MaxID equal to the id just used.
                line.IdLine = ++MaxID;
                m_adapter.add(line);
                m_adapter.setSelectedPosition(m_adapter.getSize() - 1);
                m_adapter.notifyDataSetChanged();
                if (focuseLine) {
                    // Mover el listview con el que estaba seleccionado
                    _registerLines.post(() -> _registerLines.setSelection(_registerLines.getCount() - 1));
                }

                SetCurrentLine(
                        Parameters.QuantityFormat.format(line.Quantity)
                                + " " + line.Description);
                if (Parameters.OptionsArticle != null) {
                    Parameters.OptionsArticle.clear();
                }
                if (Parameters.ModifiersArticle != null) {
                    Parameters.ModifiersArticle.clear();
                }

                // TIMER
                _handler.postDelayed(_runnable, _waitMilliseconds);
                resultFunc.ResultOk();
            }
        } else if (Parameters.ModeOffline) { // Se agrega a linea existente sin servidor

            // lastLine.Quantity was already increased above, so only the view needs refreshing.
            m_adapter.notifyDataSetChanged();
            if (focuseLine) {
                // Mover el listview con el que estaba seleccionado
                m_adapter.setSelectedPosition(m_adapter.getSize() - 1);
                _registerLines.post(() -> _registerLines.setSelection(_registerLines.getCount() - 1));
            }
            SetCurrentLine(
                    Parameters.QuantityFormat.format(line.Quantity)
                            + " " + line.Description);
            if (Parameters.OptionsArticle != null) {
                Parameters.OptionsArticle.clear();
            }
            if (Parameters.ModifiersArticle != null) {
                Parameters.ModifiersArticle.clear();
            }

            // TIMER
            _handler.postDelayed(_runnable, _waitMilliseconds);
            resultFunc.ResultOk();

        } else if (idItem.SalesCount > 0 &&
                (idItem.SoldAmount >= idItem.SalesCount
                        || (Parameters.QtyArticleMode &&
                        idItem.SoldAmount + amount > idItem.SalesCount))) {
            // Ultima comprobacion de limite de ventas

            _andOP.ShowMessage(this,
                    getString(R.string.Warning),
                    getString(R.string.LimitInfo));

            _pressed = false;
            if (!Parameters.QtyArticleMode) {
                if (idItem.SalesCount > 0) {
                    idItem.Forbidden = true;
                }
            }
        } else { // Se agrega a linea existente

            // The quantity was already increased locally. ChangeQuantity sends the new total, not
            // the added amount.
            final FreezeSalesOrderLine finalLine = line;
            OkHttpStuff.CallbackResult callback = new OkHttpStuff.CallbackResult() {
                @Override
                public void CallbackOk(String response, Object obj) {
                    if (response == null) {
                        setResult(1);
                        finish();
                        return;
                    }
                    Gson gson = new Gson();
                    GenericResult res = gson.fromJson(response, GenericResult.class);
                    // Comprobar SERIALID
                    if (!res.SerialIdOk) {
                        Parameters.SerialOk = false;
                        setResult(1);
                        finish();
                        return;
                    }

                    runOnUiThread(() -> {
                        m_adapter.notifyDataSetChanged();
                        if (focuseLine) {
                            // Mover el listview con el que estaba seleccionado
                            m_adapter.setSelectedPosition(m_adapter.getSize() - 1);
                            _registerLines.post(() -> _registerLines.setSelection(_registerLines.getCount() - 1));
                        }
                        SetCurrentLine(
                                Parameters.QuantityFormat.format(finalLine.Quantity)
                                        + " " + finalLine.Description);
                        if (idItem.SalesCount > 0) {
                            idItem.SoldAmount += amount;
                            idItem.Forbidden = (idItem.SoldAmount >= idItem.SalesCount);
                            ((BaseAdapter) GridviewArticles.getAdapter()).notifyDataSetChanged();
                        }

                        if (Parameters.OptionsArticle != null) {
                            Parameters.OptionsArticle.clear();
                        }
                        if (Parameters.ModifiersArticle != null) {
                            Parameters.ModifiersArticle.clear();
                        }

                        // TIMER
                        _handler.postDelayed(_runnable, _waitMilliseconds);

                        resultFunc.ResultOk();
                    });
                }

                @Override
                public void CallbackFailure() {
                    AndroidOperations.AppendLog("ShowRegisterAct - DISCONNECT");
                    // A disconnect while changing quantity ends with result 1.
                    setResult(1);
                    finish();
                }
            };
            _wcf.ChangeQuantity(finalLine.IdLine, finalLine.Quantity, callback, this);
        }

        // Limpiar precios por kg/lt
        _priceKg = 0.0;
        _priceLt = 0.0;

    }

    // Modificadores del formulario
    private ArrayList<FreezeSalesOrderLineModifier> UpdateModifiers(int idLine) {
        ArrayList<FreezeSalesOrderLineModifier> res = new ArrayList<>();
        if (Parameters.ModifiersArticle != null) {
            for (int i = 0; i < Parameters.ModifiersArticle.size(); i++) {
                FreezeSalesOrderLineModifier mod = new FreezeSalesOrderLineModifier();
                mod.IdLine = idLine;
                mod.Modifier = Parameters.ModifiersArticle.get(i).Modifier;
                mod.Description = Parameters.ModifiersArticle.get(i).Description;
                mod.UseWithWithout = Parameters.ModifiersArticle.get(i).UseWithWithout;
                mod.IsWith = Parameters.ModifiersArticle.get(i).IsWith;
                res.add(mod);
            }
        }
        return res;
    }

    // Opciones del formulario
    private ArrayList<FreezeSalesOrderLineOption> UpdateOptions(int idLine) {
        ArrayList<FreezeSalesOrderLineOption> res = new ArrayList<>();
        for (int i = 0; i < Parameters.OptionsArticle.size(); i++) {
            FreezeSalesOrderLineOption opt = new FreezeSalesOrderLineOption();
            opt.IdLine = idLine;
            opt.Number = i;
            opt.Article = Parameters.OptionsArticle.get(i).Article;
            opt.Description = Parameters.OptionsArticle.get(i).Description;
            opt.Price = Parameters.OptionsArticle.get(i).Price;
            opt.tariff = Parameters.OptionsArticle.get(i).tariff;
            res.add(opt);
        }
        return res;
    }

    // Pedir pago
    private void AskMakePayment() {
        if (!AndroidOperations.OrderData.SaleLines.isEmpty()) {
            if (AndroidOperations.OrderData.HasWeight0Lines()) {
                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setIcon(R.drawable.ic_dialog_icon);
                builder.setTitle(R.string.Warning);
                builder.setMessage(R.string.AskPayWeight0);
                builder.setCancelable(false);
                builder.setPositiveButton(R.string.Yes,
                        (dialog, id) ->
                                MakePayment()
                );
                builder.setNegativeButton(R.string.No,
                        (dialog, id) -> {
                        });
                builder.show();
            } else {
                MakePayment();
            }
        }
    }

    private void MakePayment() {
        // Request code 5. The discount extra is sent only when a customer is set.
        if (Parameters.UsePaymentMethods) {
            Intent in = new Intent(this, SelectPaymentAct.class);
            in.putExtra("screenHotel", _screenHotel);
            if (AndroidOperations.CurrentCustomer != null) {
                in.putExtra("discountPercentage",
                        AndroidOperations.CurrentCustomer.DiscountPercentage);
            }
            startActivityForResult(in, 5);
        } else {
            // Permission 43 guards payment. Either outcome, or a finished payment, re-enables
            // sales by clearing _pressed.
            AndroidOperations.CheckPermission(this, new AndroidOperations.PermissionResult() {
                @Override
                public void Ok() {
                    _andOP.MakeActionPaymentStep1(ShowRegisterAct.this,
                            () ->
                                    // Rehabilitar venta
                                    _pressed = false, _screenHotel
                    );
                }

                @Override
                public void NotOk() {
                    _pressed = false;
                }
            }, 43);
        }
    }

    // Prepara la grilla con pedido existente
    private void LoadOrderGrid() {
        // The first row is selected when the order already has lines.
        _registerLines.setAdapter(m_adapter);
        _registerLines.buildDrawingCache();
        if (m_adapter.getSize() > 0) {
            m_adapter.setSelectedPosition(0);
            _registerLines.setSelection(0);
        }
        _registerLines.setOnItemClickListener((adapter, v, position, arg3) ->
                // Marca la fila donde se hizo click
                m_adapter.setSelectedPosition(position)
        );

        _registerLines.setOnLongClickListener(v -> {
            OpenContextMenu(v);
            return true;
        });
    }

    // Setear menucontext desde afuera
    public void OpenContextMenu(View v) {
        openContextMenu(v);
    }

    // Preparar el pedido
    private void PrepareSalesOrder() {
        // Runs blocking network calls on the calling thread. An empty response or any exception
        // ends the screen with result 1. Order lines are replaced, and lend and prepay flags reset
        // until the server answers.
        AndroidOperations.OrderData.SaleLines = new ArrayList<>();
        // Pedidos prestados
        AndroidOperations.HasLends = false;
        // Pedidos con seña
        AndroidOperations.HasPrepays = false;
        OkHttpStuff wcf = new OkHttpStuff(Parameters.WcfUrl);
        Map<String, String> myName = new HashMap<>();
        myName.put("deviceid", AndroidOperations.DeviceID);
        myName.put("orderType", String.valueOf(AndroidOperations.OrderType));

        // Order type 5 sends LineNumberRoom in place of the table number.
        if (AndroidOperations.OrderType != 5) {
            myName.put("tableNumber", String.valueOf(AndroidOperations.CurrentTable));
        } else {
            myName.put("tableNumber", String.valueOf(AndroidOperations.LineNumberRoom));
        }
        myName.put("suborderNumber", String.valueOf(AndroidOperations.CurrentTableSubOrder));
        // Customer number and establishment are 0 when no customer is set.
        myName.put("customer", String.valueOf(AndroidOperations.CurrentCustomer != null ?
                AndroidOperations.CurrentCustomer.Number : 0));
        myName.put("customerEstablishment", String.valueOf(AndroidOperations.CurrentCustomer !=
                null ? AndroidOperations.CurrentCustomer.Establishment : 0));
        // Order type 1 takes the customer's tariff, 0 without a customer. Other types take the
        // table tariff.
        if (AndroidOperations.OrderType == 1) {
            myName.put("tariff", String.valueOf(AndroidOperations.CurrentCustomer != null ?
                    AndroidOperations.CurrentCustomer.Tariff : 0));
        } else {
            myName.put("tariff", String.valueOf(AndroidOperations.CurrentTableTariff));
        }
        String response;
        try {
            response = wcf.syncGet("GetFreezeOrder/", myName);
            if ((response == null) || (response.isEmpty())) {
                AndroidOperations.AppendLog("Restarting from PrepareSalesOrder_1");
                setResult(1);
                finish();
                return;
            }
            // Obtener listado json y deserializar
            Gson gson = new Gson();
            Type listType = new TypeToken<List<FreezeSalesOrderLine>>() {
            }.getType();
            List<FreezeSalesOrderLine> lines;
            lines = gson.fromJson(response, listType);
            AndroidOperations.OrderData.SaleLines.addAll(lines);

            Map<String, String> myName1 = new HashMap<>();
            myName1.put("deviceid", AndroidOperations.DeviceID);

            String response1;
            response1 = wcf.syncGet("GetFreezeOrderState/", myName1);
            if ((response1 == null) || (response1.isEmpty())) {
                AndroidOperations.AppendLog("Restarting from PrepareSalesOrder_2");
                setResult(1);
                finish();
                return;
            }
            // Obtener listado json y deserializar
            Gson gson1 = new Gson();
            FreezeSalesOrderState events;
            events = gson1.fromJson(response1, FreezeSalesOrderState.class);
            AndroidOperations.HasLends = events.HasLends;
            AndroidOperations.HasPrepays = events.HasPrepays;
            AndroidOperations.TableName = events.TableName;
            AndroidOperations.OrderData.TableMembers = events.TableMembers;
            AndroidOperations.OrderData.ApplyOfficialTip = events.ApplyOfficialTip;

            if (AndroidOperations.HasPrepays) {
                AndroidOperations.OrderData.CustomerPrepaid = new ArrayList<>();
                String sz;
                // The prepaid request reuses the parameters of the order request.
                sz = wcf.syncGet("GetFreezeCustomerPrepaid/", myName);
                if ((sz == null) || (sz.isEmpty())) {
                    AndroidOperations.AppendLog("Restarting from PrepareSalesOrder_3");
                    setResult(1);
                    finish();
                    return;
                }
                // Obtener listado json y deserializar
                Gson gson4 = new Gson();
                Type listType4 = new TypeToken<List<FreezeCustomerPrepaid>>() {
                }.getType();
                List<FreezeCustomerPrepaid> prepaids = gson4.fromJson(sz, listType4);
                AndroidOperations.OrderData.CustomerPrepaid.clear();
                AndroidOperations.OrderData.CustomerPrepaid.addAll(prepaids);
            } else {
                // No prepays gives a null list, not an empty one.
                AndroidOperations.OrderData.CustomerPrepaid = null;
            }

        } catch (Exception err) {
            AndroidOperations.AppendLog("PrepareSalesOrder:" + err.getMessage());
            setResult(1);
            finish();
            return;
        }

        // Pedir personas en la mesa
        if (_newSale && Parameters.TCRequestTableMember && AndroidOperations.OrderType != 1) {
            AskTableMembers(true);
            // Pedir nombre en mesa cuando nueva venta
        } else if (_newSale && Parameters.TCRequestTableName) {
            AskTableName();
        }
    }

    public void AskTableMembers(boolean newsale) {
        Intent in = new Intent(this, AskTableMembersAct.class);
        in.putExtra("newsale", newsale);
        // Request code 2. newsale tells the member screen whether a sale is starting.
        startActivityForResult(in, 2);
    }

    public void AskTableName() {
        Intent in = new Intent(this, AskTableNameAct.class);
        // Request code 16.
        startActivityForResult(in, 16);
    }
}
