package dst.net.droid;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import dst.net.jsonObj.FreezeSalesOrderLine;
import dst.net.jsonObj.FreezeSalesOrderLineModifier;
import dst.net.jsonObj.FreezeSalesOrderLineOption;
import dst.net.jsonObj.GenericResult;
import dst.net.jsonObj.ItemDataNode;
import dst.net.jsonObj.Tar;

import java.io.IOException;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

/**
 * Register screen for the current order. Most of its flow runs through onActivityResult, which
 * reacts to each child screen by its request code. A disconnect, a serial check failure or a "back
 * to main" reply ends this screen with RESULT_FIRST_USER, so the same reply travels up to the
 * caller.
 */
public class ShowRegisterAct extends Activity {

    private WcfOperations _wcf;
    private RegisterLinesAdapter m_adapter;
    private TextView _txtTableNameCustom;
    private Button _btnExpand, _btnExpand2;

    private ListView _registerLines;

    /**
     * Quantity of the line being edited when the quantity dialog opened. The delete screen
     * subtracts from it, and it is the value a line is restored to when a sales limit rejects a
     * change.
     */
    private double _quantity = 0;
    private FreezeSalesOrderLine _lineToDelete;
    private double _qtyToDelete;
    private double _qtyOriginal;
    private boolean _isInvited;
    private boolean _orderChanged;

    private boolean _screenDelete = false;
    private boolean _hasAdditionalSale = false;
    private boolean _editArticleKg = false;
    private boolean _editArticleLt = false;
    private double _priceKg = 0;
    private double _priceLt = 0;
    private boolean _askPrice = false;
    private double _newAskPrice = 0;
    private TextView _txtAmountArticle;
    private boolean _pressed;
    private ItemDataNode _selectedItem;
    /**
     * Counter for line ids created offline. It is always pre-incremented before use, so a new id
     * is the previous maximum plus one. Being static, it is shared by every instance of this
     * screen.
     */
    public static int MaxID;
    private double _currentAmount = 1.0;
    /**
     * Gate for taps on the article grid. Before each follow-up screen or server call it is
     * cleared, and then ActivateGridDelayed is called; paths that only close a dialog set it
     * straight back to true.
     */
    public boolean AcceptArticleClicks;
    public GridView GridviewArticles;
    private AndroidOperations _andOP;

    /**
     * Lets a chain of automatically added articles move one at a time: the handler of one row
     * reports its index, and the next row starts from there.
     */
    interface EventDataClickResult {
        void ResultOk(int index);
    }

    /**
     * Nearly every branch clears _pressed before returning, so the next tap on the register is
     * accepted. A new branch that leaves it set blocks further input.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent result) {
        // Checked before the request code, so any child that returns 1 unwinds this screen too.
        // Activity.RESULT_FIRST_USER is 1, so a child that finished with RESULT_FIRST_USER lands
        // here as well.
        if (resultCode == 1) {// Principal menu
            AndroidOperations.AppendLog("BackToMain FROM:" + this);
            setResult(RESULT_FIRST_USER);
            finish();
            return;
        }
        // Request 0 is the quantity dialog. With isArticle false it only sets the multiplier for
        // the next article added. With isArticle true it edits the selected line.
        if (requestCode == 0) {
            if (resultCode == RESULT_OK) {
                double quantity = result.getDoubleExtra("newQty", 1.0);
                boolean negative = result.getBooleanExtra("delete", false);
                boolean isArticleLine = result.getBooleanExtra("isArticle", false);
                if (isArticleLine) {
                    _orderChanged = true;
                    int idx;
                    double quantityToDelete;

                    quantityToDelete = quantity;
                    // On the delete screen the dialog returns the amount to take away, not the
                    // amount to keep. For a line of 5 with 2 entered, the line keeps 3. For a line
                    // of 1 the entered value is used as it stands.
                    if (_screenDelete && _quantity > 1) {

                        // Asking to remove more units than the line holds is rejected before
                        // anything changes.
                        if (quantity > _quantity) {
                            _andOP = new AndroidOperations(ShowRegisterAct.this);
                            _andOP.ShowMessage(this, getString(R.string.AmountTitle), getString(R.string.BiggerAmountDelete));
                            return;
                        }

                        quantityToDelete = _quantity - quantity;
                    }
                    idx = m_adapter.getPosition();
                    FreezeSalesOrderLine lineInfo = (FreezeSalesOrderLine) _registerLines.getItemAtPosition(idx);
                    double qtyOriginal = lineInfo.Quantity;
                    // Only a decrease is checked against the menu rule. If the check throws an
                    // IOException, a toast is shown and the change still goes ahead.
                    if (quantity < qtyOriginal) {
                        try {
                            if (!MenuOperations.CanChangeAmountArticleFatherOfMenu(lineInfo, quantityToDelete, _registerLines)) {
                                _screenDelete = false;
                                _pressed = false;
                                Toast.makeText(this, R.string.CantChgMenuAmount, Toast.LENGTH_LONG).show();
                                return;
                            }

                        } catch (IOException exIO) {
                            Log.i("Error", Objects.requireNonNull(exIO.getMessage()));
                            Toast.makeText(this, exIO.getMessage(), Toast.LENGTH_LONG).show();

                        }
                    }
                    // For a line inside a promotion, PromoHeader is used as the list position of
                    // its header line. The child may not end up with more units than the header
                    // has.
                    if (lineInfo.PromoHeader > -1) {
                        FreezeSalesOrderLine parent = (FreezeSalesOrderLine) _registerLines.getItemAtPosition(lineInfo.PromoHeader);
                        if (parent.Quantity < quantityToDelete) {
                            _andOP.ShowMessage(ShowRegisterAct.this, getString(R.string.PromotionTitle), getString(R.string.CantChangePromo));
                            return;
                        }
                        lineInfo.Quantity = quantityToDelete;
                    } else {
                        // For a header line, each line from this position onward whose PromoHeader
                        // equals this IdLine is lowered to the new quantity. Children that already
                        // hold less are left alone.
                        for (int i = idx; i < _registerLines.getCount(); i++) {
                            FreezeSalesOrderLine article = (FreezeSalesOrderLine) _registerLines.getItemAtPosition(i);
                            if (article.PromoHeader == lineInfo.IdLine && quantityToDelete < article.Quantity) {
                                article.Quantity = quantityToDelete;
                            }
                        }
                        lineInfo.Quantity = quantityToDelete;
                        if (lineInfo.Quantity == 0) {
                            RemoveLineAction(quantity, qtyOriginal);
                        }
                    }

                    // Outcomes after the local change. A decrease flagged as negative removes
                    // through RemoveLineAction using the new quantity. Any other decrease removes
                    // the difference, so 5 down to 3 passes 2. Anything else refreshes locally
                    // when offline, or is sent to the server.
                    if (lineInfo.Quantity > 0 && quantity < qtyOriginal && quantity > 0 && negative) {
                        RemoveLineAction(quantity, qtyOriginal);
                    } else if (!negative && qtyOriginal > lineInfo.Quantity) {
                        double cantidad = qtyOriginal - lineInfo.Quantity;
                        RemoveLineAction(cantidad, qtyOriginal);
                    } else if (Parameters.ModeOffline) {
                        m_adapter.notifyDataSetChanged();
                        GetOrderTotal();
                        _pressed = false;
                    } else {
                        OkHttpStuff.CallbackResult cb = new OkHttpStuff.CallbackResult() {
                            @Override
                            public void CallbackOk(String jsonString, Object state) {
                                runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        m_adapter.notifyDataSetChanged();
                                        GetOrderTotal();
                                        ItemDataNode article = Parameters.ItemNormal.GetArticle(lineInfo.Article);
                                        if (article != null && article.SalesCount > 0) {
                                            // Articles with SalesCount > 0 keep a running
                                            // SoldAmount. The change in units is old minus new,
                                            // scaled by PieceDiscount for piece lines. Going from
                                            // 4 to 6 gives -2, which raises SoldAmount by 2. The
                                            // article is blocked once SoldAmount reaches
                                            // SalesCount.
                                            double lastQty = qtyOriginal - quantity;

                                            if (lineInfo.PieceDiscount > 0)
                                                lastQty = lastQty * lineInfo.PieceDiscount;


                                            article.SoldAmount -= lastQty;
                                            article.Forbidden = article.SoldAmount >= article.SalesCount;
                                            BaseAdapter gridViewArticleAdapter = (BaseAdapter) GridviewArticles.getAdapter();
                                            gridViewArticleAdapter.notifyDataSetChanged();
                                        }
                                        _pressed = false;
                                    }
                                });

                            }

                            @Override
                            public void CallbackFailure() {

                                AndroidOperations.AppendLog("ShowRegisterAct - DISCONNECT");
                                setResult(RESULT_FIRST_USER);
                                finish();
                            }
                        };


                        ItemDataNode itemPos = Parameters.ItemNormal.GetArticle(lineInfo.Article);
                        // The sales limit is checked in the same units used for SoldAmount before
                        // calling the server. With SalesCount 10, SoldAmount 9 and a change from 2
                        // to 4, the sum is 9 - (2 - 4) = 11, which is over 10. The line is then
                        // put back to _quantity and nothing is sent.
                        double currentQty = qtyOriginal;
                        double newQty = quantity;

                        if (lineInfo.PieceDiscount > 0) {
                            currentQty = currentQty * lineInfo.PieceDiscount;
                            newQty = newQty * lineInfo.PieceDiscount;
                        }

                        if (itemPos != null && itemPos.SalesCount > 0 && ((itemPos.SoldAmount - (currentQty - newQty)) > itemPos.SalesCount)) {
                            _andOP.ShowMessage(ShowRegisterAct.this, getString(R.string.Warning), getString(R.string.LimitInfo));
                            _pressed = false;
                            lineInfo.Quantity = this._quantity;
                        } else {
                            // quantityToDelete holds the line's resulting quantity here, and that
                            // is the value the server receives.
                            _wcf.ChangeQuantity(lineInfo.IdLine, quantityToDelete, cb, this);
                        }
                    }
                    // The header text is refreshed at once from the local line, before any server
                    // reply.
                    SetCurrentLine(Parameters.QuantityFormat.format(lineInfo.Quantity) + " " + lineInfo.Description);
                } else {
                    // Not an article line: the value becomes the multiplier shown as "Nx" and used
                    // for the next article added.
                    _currentAmount = quantity;
                    _txtAmountArticle.setText(_currentAmount + "x");
                }
            } else {
                _screenDelete = false;
                _pressed = false;
            }
        } else //Numero de comensales 
            if (requestCode == 2) {
                // Request 2 is the diner count. Extras are read before the result code is checked,
                // because the newsale flag is also needed on cancel.
                Bundle bd = result.getExtras();
                boolean newSale = bd.getBoolean("newsale", false);
                if (resultCode == RESULT_OK) {
                    _orderChanged = true;
                    int tableMembers = bd.getInt("tablemembers", 1);
                    // A negative count is stored as 0.
                    if (tableMembers < 0) {
                        tableMembers = 0;
                    }
                    // Blocking GET on the calling thread. Grid taps are disabled first so no
                    // article can be added while it runs.
                    OkHttpStuff syncCaller = new OkHttpStuff(Parameters.WcfUrl);
                    Map<String, String> values = new HashMap<>();
                    values.put("deviceid", AndroidOperations.DeviceID);
                    values.put("tablemembers", String.valueOf(tableMembers));
                    values.put("newsale", String.valueOf(newSale));
                    AcceptArticleClicks = false;
                    ActivateGridDelayed();
                    try {
                        String output = syncCaller.syncGet("SetTableMembers/", values);
                        if (output == null || output.isEmpty()) {
                            AndroidOperations.AppendLog("Restarting from OnactRes. ActTableM:");
                            setResult(RESULT_FIRST_USER);
                            finish();
                        }
                        Type listType = new TypeToken<List<ItemDataNode>>() {
                        }.getType();
                        List<ItemDataNode> resp = new Gson().fromJson(output, listType);
                        if (resp != null) {
                            AcceptArticleClicks = true;
                            if (newSale) {
                                AndroidOperations.OrderData.TableMembers = tableMembers;
                                int members = tableMembers;
                                // For a new sale, the server returns the articles to add per
                                // diner. They are added strictly in order: row 0 starts here, and
                                // each finished row calls ResultOk with its index to start the
                                // next one. After the last row, the table name is asked for if
                                // that option is enabled.
                                if (resp.size() > 0) {
                                    EventDataClickResult actionOnResponse = new EventDataClickResult() {
                                        @Override
                                        public void ResultOk(int index) {
                                            index++;
                                            if (index < resp.size()) {
                                                // Each row's price is set from the current table
                                                // tariff before it is added.
                                                resp.get(index).Price = resp.get(index).GetPriceTariff();
                                                EventDataClick(resp.get(index), null, members, true, index, this);
                                                return;
                                            }

                                            if (Parameters.TCRequestTableName) {
                                                AskTableName();
                                            }
                                            _pressed = false;
                                        }
                                    };
                                    resp.get(0).Price = resp.get(0).GetPriceTariff();
                                    EventDataClick(resp.get(0), null, members, true, 0, actionOnResponse);//Always row 0
                                    // The shortcut panel is expanded 30 ms later through whichever
                                    // expand button is visible.
                                    if (_btnExpand.getVisibility() != View.GONE) {
                                        _btnExpand.postDelayed(() -> ExpandCollapseSC(30), 30L);
                                    } else if (_btnExpand2.getVisibility() != View.GONE) {
                                        _btnExpand2.postDelayed(() -> ExpandCollapseSC(30), 30L);
                                    }

                                } else {
                                    if (Parameters.TCRequestTableName) {
                                        AskTableName();
                                    }
                                    _pressed = false;
                                }

                            } else {
                                // For an existing sale, lines marked DefaultProductPerCustomer
                                // follow the new diner count. Raising or keeping the count is
                                // applied directly. Lowering it needs permission 46 if the line
                                // went to the kitchen, and then also 47 if it was printed. A line
                                // that is only printed needs permission 47.
                                boolean defTicket = false;
                                for (int i = 0; i < m_adapter.getCount(); i++) {
                                    FreezeSalesOrderLine article = m_adapter.getItem(i);
                                    if (article.DefaultProductPerCustomer) {
                                        defTicket = true;
                                        double quantity = tableMembers;
                                        if (quantity < article.Quantity) {
                                            final FreezeSalesOrderLine line = article;
                                            final int currentMembers = tableMembers;
                                            if (article.PrintedInKitchen) {
                                                AndroidOperations.CheckPermission(this, new AndroidOperations.PermissionResult() {
                                                    @Override
                                                    public void Ok() {
                                                        if (line.Printed) {
                                                            AndroidOperations.PermissionResult apm = new AndroidOperations.PermissionResult() {

                                                                @Override
                                                                public void Ok() {
                                                                    AndroidOperations.OrderData.TableMembers = currentMembers;
                                                                    DoChangeAmount(line, currentMembers);
                                                                }

                                                                @Override
                                                                public void NotOk() {

                                                                }
                                                            };
                                                            AndroidOperations.CheckPermission(ShowRegisterAct.this, apm, 47);
                                                        } else {
                                                            AndroidOperations.OrderData.TableMembers = currentMembers;
                                                            DoChangeAmount(line, currentMembers);
                                                        }
                                                    }

                                                    @Override
                                                    public void NotOk() {

                                                    }
                                                }, 46);
                                            } else {
                                                if (line.Printed) {
                                                    AndroidOperations.CheckPermission(this, new AndroidOperations.PermissionResult() {


                                                        @Override
                                                        public void Ok() {
                                                            DoChangeAmount(line, currentMembers);
                                                        }

                                                        @Override
                                                        public void NotOk() {

                                                        }
                                                    }, 47);
                                                } else {
                                                    AndroidOperations.OrderData.TableMembers = tableMembers;
                                                    DoChangeAmount(line, quantity);
                                                }
                                            }

                                        } else {
                                            AndroidOperations.OrderData.TableMembers = tableMembers;
                                            DoChangeAmount(article, quantity);
                                        }
                                    }
                                }

                                // With no per-diner lines, the count is stored right away.
                                // Otherwise it is stored by the branches above, some of them only
                                // after a permission is granted.
                                if (!defTicket) {
                                    AndroidOperations.OrderData.TableMembers = tableMembers;
                                }
                            }
                        } else {
                            _pressed = false;
                        }
                    } catch (Exception e) {
                        AndroidOperations.AppendLog("OnactRes. ActTableM:" + e.getMessage());
                        setResult(RESULT_FIRST_USER);
                        finish();
                    }

                } else {
                    // Cancelling the diner count of a brand-new sale cancels this screen as well.
                    // In any other case it only releases the tap.
                    if (resultCode == RESULT_CANCELED && newSale) {
                        setResult(RESULT_CANCELED);
                        finish();
                    } else {
                        _pressed = false;
                    }
                }
            } else if (requestCode == 3) {
                if (resultCode == RESULT_OK) {
                    setResult(RESULT_OK);
                    finish();
                }
                _pressed = false;
            }
        // This starts a separate if chain, and codes 0 to 3 handled above match none of its
        // branches.
        if (requestCode == 4) {

            if (resultCode == RESULT_OK) {
                // Request 4 is the course choice. With isNew, the course belongs to the article
                // being added, so the line is created and the remaining prompts run from its
                // callback. Otherwise the course of the selected line is changed.
                int newCourse = result.getIntExtra("newCourse", 1);
                if (result.getBooleanExtra("isNew", false)) {
                    _selectedItem.CourseNumber = newCourse;
                    AndroidOperations.ResultInterface send = () -> {
                        if (Parameters.OptionsArticle != null) Parameters.OptionsArticle.clear();
                        if (_selectedItem.AskText) {
                            AcceptArticleClicks = false;
                            AskArticleText(_selectedItem);
                        } else if (_selectedItem.HasPromotions) {
                            AcceptArticleClicks = false;
                            AskArticlePromotion(_selectedItem);
                        }
                        m_adapter.notifyDataSetChanged();
                        _selectedItem = null;
                        Parameters.OptionsArticle = null;
                        Parameters.ModifiersArticle = null;
                        GetOrderTotal();
                        AcceptArticleClicks = false;
                        ActivateGridDelayed();
                        _pressed = false;
                    };
                    MakeAddLine(_selectedItem, _currentAmount, -1, true, false, send);
                } else {
                    _orderChanged = true;
                    int idx = m_adapter.getPosition();
                    FreezeSalesOrderLine lineInfo = (FreezeSalesOrderLine) _registerLines.getItemAtPosition(idx);
                    lineInfo.CourseNumber = newCourse;
                    if (Parameters.ModeOffline) {
                        m_adapter.notifyDataSetChanged();
                        AcceptArticleClicks = false;
                        ActivateGridDelayed();
                        _pressed = false;
                        return;
                    }
                    OkHttpStuff.CallbackResult cb = new OkHttpStuff.CallbackResult() {
                        @Override
                        public void CallbackOk(String jsonString, Object state) {
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    m_adapter.notifyDataSetChanged();
                                    AcceptArticleClicks = false;
                                    ActivateGridDelayed();
                                }
                            });

                        }

                        @Override
                        public void CallbackFailure() {
                            setResult(RESULT_FIRST_USER);
                            finish();
                        }
                    };
                    _wcf.wcf_DoChangeCourse(lineInfo.IdLine, newCourse, cb, this);
                }
            }
            _pressed = false;
        } else if (requestCode == 5) {
            if (resultCode == RESULT_OK) {
                setResult(RESULT_OK);
                finish();
            }
            _pressed = false;
        } else if (requestCode == 6) {

            if (resultCode == RESULT_OK) {
                if (_selectedItem == null) {
                    _pressed = false;
                    return;
                }
                _orderChanged = true;
                // Request 6 is the price prompt. For a new article, the price replaces the entry
                // for the current table tariff. If that tariff is missing, an entry is appended:
                // tariffs 1 and 2 with current tariff 3 becomes a three-entry array.
                double quantity = result.getDoubleExtra("newPrice", 0.0);
                if (_selectedItem.Number > -1) {
                    if (_selectedItem.Tar.length > 0) {
                        boolean tariffFound = false;
                        for (Tar tariff : _selectedItem.Tar) {
                            if (tariff.Number == AndroidOperations.CurrentTableTariff) {
                                tariffFound = true;
                                tariff.Price = quantity;
                                break;
                            }
                        }
                        if (!tariffFound) {
                            Tar tariff = new Tar();
                            List<Tar> tariffList = new ArrayList<>(Arrays.asList(_selectedItem.Tar));
                            tariff.Number = AndroidOperations.CurrentTableTariff;
                            tariff.Price = quantity;
                            tariffList.add(tariff);
                            _selectedItem.Tar = tariffList.toArray(new Tar[0]);
                        }

                    } else {
                        Tar tariff = new Tar();
                        List<Tar> tariffList = new ArrayList<Tar>();
                        tariff.Number = AndroidOperations.CurrentTableTariff;
                        tariff.Price = quantity;
                        tariffList.add(tariff);
                        Tar[] newTariff = new Tar[tariffList.size()];
                        newTariff[tariffList.size() - 1] = tariffList.get(0);
                        _selectedItem.Tar = newTariff;
                    }

                    // The typed price is remembered so the pieces screen (request 12) can put it
                    // back after it replaces the tariff array.
                    _askPrice = true;
                    _newAskPrice = quantity;
                    _selectedItem.Price = quantity;
                    // Only the first matching prompt opens, in this order: pieces, options, price
                    // per kg, price per litre, modifiers, course, text. The later prompts follow
                    // from the result of that screen. The line is only created once none of them
                    // apply.
                    if (_selectedItem.HasPieces) {
                        AskArticlePieces(_selectedItem);
                        AcceptArticleClicks = false;
                        ActivateGridDelayed();
                        _pressed = false;
                    } else if (_selectedItem.HasOptionsAutoShow && _selectedItem.ChildOptions != null &&
                            _selectedItem.ChildOptions.length > 0) {
                        AskArticleOptionals(_selectedItem);
                        AcceptArticleClicks = false;
                        ActivateGridDelayed();
                        _pressed = false;
                    } else if (_selectedItem.PricePerKg) {
                        AskArticleKG(_selectedItem);
                        AcceptArticleClicks = false;
                        ActivateGridDelayed();
                        _pressed = false;
                    } else if (_selectedItem.PricePerLt) {
                        AskArticleLT(_selectedItem);
                        AcceptArticleClicks = false;
                        ActivateGridDelayed();
                        _pressed = false;
                    } else if (_selectedItem.HasModifiersAutoShow) {
                        AskArticleModifiers(_selectedItem);
                        AcceptArticleClicks = false;
                        ActivateGridDelayed();
                        _pressed = false;
                    } else if (_selectedItem.AskDinnerPass) {
                        DoChangeCourse(true);
                        AcceptArticleClicks = false;
                        ActivateGridDelayed();
                        _pressed = false;
                    } else if (_selectedItem.AskText) {
                        AcceptArticleClicks = false;
                        AskArticleText(_selectedItem);
                        ActivateGridDelayed();
                        _pressed = false;
                    } else {
                        AndroidOperations.ResultInterface send = () -> {
                            if (_selectedItem.HasPromotions) {
                                AcceptArticleClicks = false;
                                AskArticlePromotion(_selectedItem);
                            }
                            GetOrderTotal();
                            _selectedItem = null;
                            AcceptArticleClicks = false;
                            ActivateGridDelayed();
                            _pressed = false;
                        };
                        MakeAddLine(_selectedItem, _currentAmount, -1, true, false, send);
                    }
                } else {
                    //Change Price over article
                    int idx = m_adapter.getPosition();
                    FreezeSalesOrderLine lineInfo = (FreezeSalesOrderLine) _registerLines.getItemAtPosition(idx);
                    lineInfo.Price = quantity;
                    lineInfo.Piece = 0;
                    lineInfo.SetZeroPriceOptions();
                    m_adapter.notifyDataSetChanged();
                    OkHttpStuff.CallbackResult cb = new OkHttpStuff.CallbackResult() {
                        @Override
                        public void CallbackOk(String jsonString, Object state) {
                            GetOrderTotal();
                            AcceptArticleClicks = false;
                            ActivateGridDelayed();
                            _pressed = false;
                        }

                        @Override
                        public void CallbackFailure() {
                            AndroidOperations.AppendLog("ShowRegisterAct - DISCONNECT");
                            setResult(RESULT_FIRST_USER);
                            finish();
                        }
                    };
                    // Offline there is no server call, and the success callback is run directly
                    // with an empty reply.
                    if (Parameters.ModeOffline) {
                        cb.CallbackOk("", null);
                        return;
                    }
                    _wcf.ChangePrice(lineInfo.IdLine, quantity, cb, this);

                }


            } else {
                AcceptArticleClicks = true;
                _pressed = false;
            }

        } else if (requestCode == 7) {
            if (resultCode == RESULT_OK) {
                if (_selectedItem == null) {
                    _pressed = false;
                    return;
                }
                _orderChanged = true;
                int idxNew = m_adapter.getPosition();
                // Request 7 is the modifier screen. idLine -1 means the modifiers belong to an
                // article not yet added. Otherwise they replace the modifiers of an existing line.
                int idLine = result.getIntExtra("idLine", -1);
                //New element
                if (idLine == -1) {
                    if (_selectedItem.AskDinnerPass) {
                        DoChangeCourse(true);
                        _pressed = false;
                    } else if (_selectedItem.AskText) {
                        AcceptArticleClicks = false;
                        AskArticleText(_selectedItem);
                        ActivateGridDelayed();
                        _pressed = false;
                    } else {
                        AndroidOperations.ResultInterface send = () -> {
                            if (Parameters.OptionsArticle != null) Parameters.OptionsArticle.clear();
                            if (Parameters.ModifiersArticle != null)
                                Parameters.ModifiersArticle.clear();
                            if (_selectedItem.HasPromotions) {
                                AcceptArticleClicks = false;
                                AskArticlePromotion(_selectedItem);
                            }
                            m_adapter.notifyDataSetChanged();
                            _selectedItem = null;
                            Parameters.OptionsArticle = null;
                            Parameters.ModifiersArticle = null;
                            GetOrderTotal();
                            AcceptArticleClicks = false;
                            ActivateGridDelayed();
                            _pressed = false;
                        };
                        MakeAddLine(_selectedItem, _currentAmount, -1, true, false, send);

                    }
                    return;
                } else {
                    if (Parameters.ModeOffline) {
                        // SaleLines is indexed with the adapter position, so both must keep the
                        // same order.
                        FreezeSalesOrderLine line = AndroidOperations.OrderData.SaleLines.get(idxNew);

                        //Obtenemos las modificadores seleccionadas
                        ArrayList<FreezeSalesOrderLineModifier> modifiers = UpdateModifiers(idLine);

                        line.Modifiers = new FreezeSalesOrderLineModifier[modifiers.size()];
                        int i = 0;
                        for (FreezeSalesOrderLineModifier modifier : modifiers) {
                            line.Modifiers[i] = modifier;
                            i++;
                        }
                        m_adapter.notifyDataSetChanged();
                        _selectedItem = null;
                        Parameters.OptionsArticle = null;
                        Parameters.ModifiersArticle = null;
                        GetOrderTotal();
                        AcceptArticleClicks = false;
                        ActivateGridDelayed();
                        _pressed = false;
                        return;
                    }
                    OkHttpStuff.CallbackResult cb = new OkHttpStuff.CallbackResult() {
                        @Override
                        public void CallbackOk(String output, Object state) {
                            // A reply with SerialIdOk false marks the serial as invalid and leaves
                            // this screen.
                            GenericResult res = new Gson().fromJson(output, GenericResult.class);

                            if (res.SerialIdOk) {
                                FreezeSalesOrderLine line = AndroidOperations.OrderData.SaleLines.get(idxNew);

                                //Obtenemos las modificadores seleccionadas
                                ArrayList<FreezeSalesOrderLineModifier> modifiers = UpdateModifiers(idLine);

                                line.Modifiers = new FreezeSalesOrderLineModifier[modifiers.size()];
                                int i = 0;
                                for (FreezeSalesOrderLineModifier modifier : modifiers) {
                                    line.Modifiers[i] = modifier;
                                    i++;
                                }

                                // The line array is rebuilt inside the callback, and the list
                                // refresh is posted with runOnUiThread.
                                runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        m_adapter.notifyDataSetChanged();
                                        _selectedItem = null;
                                        Parameters.OptionsArticle = null;
                                        Parameters.ModifiersArticle = null;
                                        GetOrderTotal();
                                        AcceptArticleClicks = false;
                                        ActivateGridDelayed();
                                        _pressed = false;
                                    }
                                });

                            } else {
                                Parameters.SerialOk = false;
                                setResult(RESULT_FIRST_USER);
                                finish();
                            }

                        }

                        @Override
                        public void CallbackFailure() {

                            AndroidOperations.AppendLog("ShowRegisterAct - DISCONNECT");
                            setResult(RESULT_FIRST_USER);
                            finish();
                        }

                    };
                    _wcf.UpdateModifiers(idLine, _selectedItem.Number, cb, this);
                }
            } else {
                AcceptArticleClicks = true;
                Parameters.OptionsArticle = null;
                Parameters.ModifiersArticle = null;
                _pressed = false;
            }

        } else if (requestCode == 8) {
            if (resultCode == RESULT_OK) {
                if (_selectedItem == null) {
                    _pressed = false;
                    return;
                }
                _orderChanged = true;
                int idxNew = m_adapter.getPosition();
                int idLine = result.getIntExtra("idLine", -1);
                // Request 8 is the options screen. For a new article, the returned text becomes
                // its ticket text. For an existing line, it replaces the line description together
                // with the chosen options.
                String newDescription = result.getStringExtra("newDescription");
                //New element
                if (idLine == -1) {
                    _selectedItem.TicketText = newDescription;
                    if (_selectedItem.HasModifiersAutoShow) {
                        AskArticleModifiers(_selectedItem);
                        _pressed = false;
                    } else if (_selectedItem.AskDinnerPass) {
                        DoChangeCourse(true);
                        _pressed = false;
                    } else {
                        if (_selectedItem.AskText) {
                            AcceptArticleClicks = false;
                            AskArticleText(_selectedItem);
                            ActivateGridDelayed();
                            _pressed = false;
                        } else {
                            AndroidOperations.ResultInterface send = () -> {
                                if (_selectedItem.HasPromotions) {
                                    AcceptArticleClicks = false;
                                    AskArticlePromotion(_selectedItem);
                                }
                                _selectedItem = null;
                                GetOrderTotal();
                                if (Parameters.OptionsArticle != null) Parameters.OptionsArticle.clear();
                                if (Parameters.ModifiersArticle != null)
                                    Parameters.ModifiersArticle.clear();
                                AcceptArticleClicks = false;
                                ActivateGridDelayed();
                                _pressed = false;
                            };
                            MakeAddLine(_selectedItem, _currentAmount, -1, true, false, send);

                        }

                    }
                    return;
                } else {

                    if (Parameters.ModeOffline) {
                        FreezeSalesOrderLine line = AndroidOperations.OrderData.SaleLines.get(idxNew);

                        //Obtenemos las opciones seleccionadas
                        ArrayList<FreezeSalesOrderLineOption> modifiers = UpdateOptions(idLine);

                        line.Description = newDescription;
                        line.Options = new FreezeSalesOrderLineOption[modifiers.size()];
                        int i = 0;
                        for (FreezeSalesOrderLineOption modifier : modifiers) {
                            line.Options[i] = modifier;
                            i++;
                        }
                        m_adapter.notifyDataSetChanged();
                        _selectedItem = null;
                        GetOrderTotal();
                        Parameters.OptionsArticle = null;
                        Parameters.ModifiersArticle = null;
                        AcceptArticleClicks = false;
                        ActivateGridDelayed();
                        _pressed = false;
                        return;
                    }


                    OkHttpStuff.CallbackResult cb = new OkHttpStuff.CallbackResult() {
                        @Override
                        public void CallbackOk(String output, Object state) {
                            GenericResult res = new Gson().fromJson(output, GenericResult.class);

                            if (res.SerialIdOk) {
                                FreezeSalesOrderLine line = AndroidOperations.OrderData.SaleLines.get(idxNew);

                                ArrayList<FreezeSalesOrderLineOption> options = UpdateOptions(idLine);
                                line.Description = newDescription;
                                line.Options = new FreezeSalesOrderLineOption[options.size()];
                                int i = 0;
                                for (FreezeSalesOrderLineOption option : options) {
                                    line.Options[i] = option;
                                    i++;
                                }

                                runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        m_adapter.notifyDataSetChanged();
                                        _selectedItem = null;
                                        GetOrderTotal();
                                        Parameters.OptionsArticle = null;
                                        Parameters.ModifiersArticle = null;
                                        AcceptArticleClicks = false;
                                        ActivateGridDelayed();
                                        _pressed = false;
                                    }
                                });

                            } else {
                                Parameters.SerialOk = false;
                                setResult(RESULT_FIRST_USER);
                                finish();
                            }

                        }

                        @Override
                        public void CallbackFailure() {

                            AndroidOperations.AppendLog("ShowRegisterAct - DISCONNECT");
                            setResult(RESULT_FIRST_USER);
                            finish();
                        }
                    };
                    // The options to send are read from Parameters.OptionsArticle. That field is
                    // only set to null after the reply, so it must stay as the options screen left
                    // it.
                    _wcf.UpdateOptionals(idLine, _selectedItem.Number, _selectedItem.Piece, Parameters.OptionsArticle, cb, this);
                }
            } else {
                AcceptArticleClicks = true;
                Parameters.OptionsArticle = null;
                _pressed = false;
            }

        } else if (requestCode == 9) {//Menus
            if (resultCode == RESULT_OK) {
                _orderChanged = true;
                // A null LinesInMenu means the menu came back with no component lines, so only the
                // list and total are refreshed.
                if (AndroidOperations.LinesInMenu == null) {
                    m_adapter.notifyDataSetChanged();
                    if (_selectedItem.HasPromotions) {
                        AcceptArticleClicks = false;
                        AskArticlePromotion(_selectedItem);
                    }
                    AcceptArticleClicks = false;
                    ActivateGridDelayed();
                    _selectedItem = null;
                    GetOrderTotal();
                } else {
                    int idx = result.getIntExtra("idline", -1);
                    AndroidOperations.ResultInterface sendMenu = () -> {
                        FreezeSalesOrderLine line = (FreezeSalesOrderLine) _registerLines.getItemAtPosition(m_adapter.getPosition());
                        // Component lines are inserted right after the menu line. When editing a
                        // menu, its old components are removed first and its id is kept. The i--
                        // after each remove keeps the shifted next row from being skipped.
                        int insertPosition = m_adapter.getPosition() + 1;
                        int menuID = 0;
                        if (line.Menu > 0) {
                            for (int i = 0; i < m_adapter.getCount(); i++) {
                                FreezeSalesOrderLine article = m_adapter.getItem(i);
                                if (article.Menu == line.Menu && article.IdLine != line.IdLine) {
                                    m_adapter.remove(article);
                                    i--;
                                }
                            }
                            menuID = line.Menu;
                        } else {
                            // A new menu takes the highest Menu id in the list plus one. With
                            // menus 1 and 3 present, it gets 4.
                            for (int i = 0; i < m_adapter.getCount(); i++) {
                                FreezeSalesOrderLine article = m_adapter.getItem(i);
                                if (article.Menu > menuID) {
                                    menuID = article.Menu;
                                }
                            }
                            menuID++;

                        }
                        line.Menu = menuID;
                        for (int i = 0; i < AndroidOperations.LinesInMenu.size(); i++) {
                            FreezeSalesOrderLine article = AndroidOperations.LinesInMenu.get(i);
                            article.Menu = menuID;
                            m_adapter.insert(article, insertPosition);
                            insertPosition++;
                        }

                        // Only a newly added menu calls RemoveDefaultProduct, using the menu
                        // line's quantity.
                        if (idx == -1) {
                            RemoveDefaultProduct(line.Quantity);
                        }

                        if (Parameters.ModeOffline) {
                            m_adapter.notifyDataSetChanged();
                            _selectedItem = Parameters.ItemNormal.GetArticle(line.Article);
                            if (_selectedItem.HasPromotions) {
                                AcceptArticleClicks = false;
                                AskArticlePromotion(_selectedItem);
                            }
                            AcceptArticleClicks = false;
                            ActivateGridDelayed();
                            _selectedItem = null;
                            GetOrderTotal();
                            return;
                        }

                        OkHttpStuff.CallbackResult cb = new OkHttpStuff.CallbackResult() {
                            @Override
                            public void CallbackOk(String output, Object state) {
                                Type listType = new TypeToken<List<FreezeSalesOrderLine>>() {
                                }.getType();
                                List<FreezeSalesOrderLine> lines = new Gson().fromJson(output, listType);
                                runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        // The reply is the whole order. Adapter and SaleLines are
                                        // cleared and refilled from it, and _hasAdditionalSale is
                                        // dropped once a non-part menu line shows up.
                                        m_adapter.clear();
                                        AndroidOperations.OrderData.SaleLines.clear();
                                        for (FreezeSalesOrderLine line : lines) {
                                            if (!line.MenuPart && line.Menu != 0 && _hasAdditionalSale) {
                                                _hasAdditionalSale = false;
                                            }
                                            m_adapter.add(line);
                                        }
                                        m_adapter.notifyDataSetChanged();
                                        AcceptArticleClicks = false;
                                        if (_selectedItem != null) {
                                            if (_selectedItem.HasPromotions) {
                                                AskArticlePromotion(_selectedItem);
                                            }
                                        }

                                        ActivateGridDelayed();
                                        _selectedItem = null;

                                        GetOrderTotal();
                                    }
                                });
                            }

                            @Override
                            public void CallbackFailure() {

                                AndroidOperations.AppendLog("ShowRegisterAct - DISCONNECT");
                                setResult(RESULT_FIRST_USER);
                                finish();
                            }
                        };
                        _wcf.UpdateLinesMemory(cb, this, true, false);
                    };
                    // A new menu line is created first, and the components are attached in its
                    // callback. When the menu came from a promotion, the last line's IdLine is
                    // passed as its parent.
                    if (idx == -1) {
                        int defProdID = -1;
                        if (_hasAdditionalSale) {
                            FreezeSalesOrderLine lastLine = (FreezeSalesOrderLine) _registerLines.getItemAtPosition(AndroidOperations.OrderData.SaleLines.size() - 1);
                            defProdID = lastLine.IdLine;
                        }
                        MakeAddLine(_selectedItem, _currentAmount, defProdID, true, false, sendMenu);
                    } else {

                        sendMenu.ResultOk();
                    }
                }

            } else {
                AcceptArticleClicks = false;
                ActivateGridDelayed();
                _selectedItem = null;
            }
            _pressed = false;
        } else if (requestCode == 10) {
            if (resultCode == RESULT_OK) {
                setResult(RESULT_OK);
                finish();
            }
        } else if (requestCode == 11) {

            if (resultCode == RESULT_OK) {
                setResult(RESULT_OK);
                finish();
            } else
                _pressed = false;

        } else if (requestCode == 12) {

            if (resultCode == RESULT_OK) {
                if (_selectedItem == null) {
                    _pressed = false;
                    return;
                }
                _orderChanged = true;
                double quantity = result.getDoubleExtra("newPrice", 0.0);
                // Request 12 is the pieces screen, and the tariff array is replaced by the one it
                // chose. A price typed at the price prompt is then written once into the current
                // tariff and cleared.
                int piedID = result.getIntExtra("piece", -1);
                double pieceDiscount = result.getDoubleExtra("pieceDiscount", 0.0);
                boolean dontShowOptions = result.getBooleanExtra("dontshowoptionals", false);
                String newDescription = result.getStringExtra("newDescription");
                if (_selectedItem.Number > -1) {

                    _selectedItem.Tar = AskPiecesAct.tariff;
                    if (_askPrice) {
                        for (Tar tar : _selectedItem.Tar) {
                            if (tar.Number == AndroidOperations.CurrentTableTariff) {
                                tar.Price = _newAskPrice;
                                _askPrice = false;
                                _newAskPrice = 0;
                                break;
                            }
                        }
                    }
                    _selectedItem.Price = quantity;
                    _selectedItem.Piece = piedID;
                    _selectedItem.PieceDiscount = pieceDiscount;
                    _selectedItem.TicketText = newDescription;
                    ItemDataNode article = Parameters.ItemNormal.GetArticle(_selectedItem.Number);
                    // Options and modifiers are copied back from the catalogue entry, so the
                    // prompts that follow see the full lists.
                    if (article != null) {
                        _selectedItem.ChildOptions = article.ChildOptions;
                        _selectedItem.ChildModifiers = article.ChildModifiers;
                    }
                    // Menu articles go through the quantity dialog (request 1100) unless
                    // QtyArticleMode is on, which opens the menu with the current multiplier.
                    if (_selectedItem.Menu) {
                        if (!Parameters.QtyArticleMode) {
                            Intent ask = new Intent(this, AskQuantityAct.class);
                            ask.putExtra("quantity", _currentAmount);
                            ask.putExtra("isArticle", false);
                            startActivityForResult(ask, 1100);
                        } else {
                            ShowMenu(-1, _selectedItem, _currentAmount);
                        }
                        GetOrderTotal();
                        AcceptArticleClicks = false;
                        ActivateGridDelayed();
                        _pressed = false;
                    } else if (_selectedItem.HasOptionsAutoShow && _selectedItem.ChildOptions != null &&
                            _selectedItem.ChildOptions.length > 0 && !dontShowOptions) {
                        AskArticleOptionals(_selectedItem);
                        GetOrderTotal();
                        AcceptArticleClicks = false;
                        ActivateGridDelayed();
                        _pressed = false;

                    } else if (_selectedItem.HasModifiersAutoShow) {
                        AskArticleModifiers(_selectedItem);
                        GetOrderTotal();
                        AcceptArticleClicks = false;
                        ActivateGridDelayed();
                        _pressed = false;
                    } else if (_selectedItem.AskDinnerPass) {
                        DoChangeCourse(true);
                        GetOrderTotal();
                        AcceptArticleClicks = false;
                        ActivateGridDelayed();
                        _pressed = false;
                    } else {
                        AndroidOperations.ResultInterface send = () -> {
                            if (_selectedItem.HasPromotions) {
                                AcceptArticleClicks = false;
                                AskArticlePromotion(_selectedItem);
                            }
                            _selectedItem = null;
                            GetOrderTotal();
                            AcceptArticleClicks = false;
                            ActivateGridDelayed();
                            _pressed = false;
                        };
                        MakeAddLine(_selectedItem, _currentAmount, -1, true, false, send);

                    }
                } else {
                    _pressed = false;
                }
            } else {
                _pressed = false;
            }
        } else if (requestCode == 13) {//Promotion    

            // Request 13 is the promotion choice, and grid taps are paused for any result. The
            // parent number is taken before _selectedItem can be replaced below.
            AcceptArticleClicks = false;
            ActivateGridDelayed();
            if (resultCode == RESULT_OK) {
                double price = result.getDoubleExtra("newPrice", 0.0);
                int articleNumber = result.getIntExtra("article", -1);
                boolean isMenu = result.getBooleanExtra("menu", false);
                int parentArticle = _selectedItem.Number;
                AndroidOperations.ResultInterface send = () -> {
                    _selectedItem = null;
                    GetOrderTotal();
                    AcceptArticleClicks = false;
                    ActivateGridDelayed();
                    _pressed = false;
                };

                if (Parameters.ModeOffline) {
                    // Offline, the chosen article is looked up in the promotions of the selected
                    // item. Its price goes into the current tariff of that item, and it is added
                    // as a child of the last line in the order.
                    for (ItemDataNode article : _selectedItem.Promotions) {
                        if (article.Number == articleNumber) {
                            for (Tar tar : _selectedItem.Tar) {
                                if (tar.Number == AndroidOperations.CurrentTableTariff) {
                                    tar.Price = price;
                                    break;
                                }
                            }
                            FreezeSalesOrderLine sl = (FreezeSalesOrderLine) _registerLines.getItemAtPosition(AndroidOperations.OrderData.SaleLines.size() - 1);
                            MakeAddLine(article, _currentAmount, sl.IdLine, true, true, send);
                        }
                    }

                } else {
                    // A promotion that is a menu replaces the selected item and opens the menu
                    // flow. _hasAdditionalSale makes the new menu line hang from the last line.
                    if (isMenu) {
                        _selectedItem = Parameters.ItemNormal.GetArticle(articleNumber);
                        if (!Parameters.QtyArticleMode) {
                            Intent ask = new Intent(this, AskQuantityAct.class);
                            ask.putExtra("quantity", _currentAmount);
                            ask.putExtra("isArticle", false);
                            startActivityForResult(ask, 1100);
                        } else {
                            ShowMenu(-1, _selectedItem, _currentAmount);
                        }
                        _hasAdditionalSale = true;
                    } else {
                        OkHttpStuff.CallbackResult cb = new OkHttpStuff.CallbackResult() {
                            @Override
                            public void CallbackOk(String output, Object state) {

                                Gson g = new Gson();
                                ItemDataNode article = g.fromJson(output, ItemDataNode.class);

                                FreezeSalesOrderLine sl = (FreezeSalesOrderLine) _registerLines.getItemAtPosition(AndroidOperations.OrderData.SaleLines.size() - 1);
                                MakeAddLine(article, _currentAmount, sl.IdLine, true, true, send);

                            }

                            @Override
                            public void CallbackFailure() {

                                AndroidOperations.AppendLog("AskArticlePromotion - DISCONNECT");
                                setResult(RESULT_FIRST_USER);
                                finish();
                            }
                        };

                        _wcf.GetArticleInfo(articleNumber, parentArticle, cb, this);
                    }
                }
            } else {
                _pressed = false;
            }

        } else if (requestCode == 14) {
            if (resultCode == RESULT_OK) {//Ask KG
                if (_selectedItem == null) {
                    _pressed = false;
                    return;
                }
                _orderChanged = true;
                // Request 14 is the weight prompt, with the weight as a whole number of grams. The
                // price is grams × tariff price / 1000, so 250 g at 12.00 per kg gives 3.00.
                int quantity = result.getIntExtra("newKG", 0);
                _selectedItem.SetKG(quantity);
                _priceKg = quantity * _selectedItem.GetPriceTariff() / 1000.0;
                if (_selectedItem.HasPieces) {
                    AskArticlePieces(_selectedItem);
                    ReturnAskKgLt(true);
                } else if (_selectedItem.HasOptionsAutoShow && _selectedItem.ChildOptions != null &&
                        _selectedItem.ChildOptions.length > 0) {
                    AskArticleOptionals(_selectedItem);
                    ReturnAskKgLt(true);
                } else if (_selectedItem.HasModifiersAutoShow) {
                    AskArticleModifiers(_selectedItem);
                    ReturnAskKgLt(true);
                } else if (_selectedItem.AskDinnerPass) {
                    DoChangeCourse(true);
                    ReturnAskKgLt(true);
                } else {
                    if (_selectedItem.AskText) {
                        AcceptArticleClicks = false;
                        AskArticleText(_selectedItem);
                        ActivateGridDelayed();
                        _pressed = false;
                    } else {
                        AndroidOperations.ResultInterface send = () -> {
                            if (_selectedItem.HasPromotions) {
                                AcceptArticleClicks = false;
                                AskArticlePromotion(_selectedItem);
                            }
                            _selectedItem = null;
                            ReturnAskKgLt(false);
                        };

                        // When a kg line is being edited, the old line is removed before the new
                        // one is added.
                        if (_selectedItem.PricePerKg && _editArticleKg) {
                            RemoveArticleWithKgLt();
                        }
                        MakeAddLine(_selectedItem, _currentAmount, -1, true, false, send);
                    }
                }
            } else {
                AcceptArticleClicks = true;
                _pressed = false;
            }

        } else if (requestCode == 15) {
            if (resultCode == RESULT_OK) {
                // Request 15 reloads the lines. If reading them throws, the list stays as it was
                // and the total is still recomputed.
                List<FreezeSalesOrderLine> data = null;
                try {
                    data = _wcf.GetLinesInMemory();
                } catch (IOException exIO) {
                    Log.i("Error", Objects.requireNonNull(exIO.getMessage()));
                    Toast.makeText(this, exIO.getMessage(), Toast.LENGTH_LONG).show();
                }
                if (data != null) {
                    m_adapter.clear();
                    AndroidOperations.OrderData.SaleLines.clear();
                    for (FreezeSalesOrderLine line : data) {
                        m_adapter.add(line);
                    }
                }
                GetOrderTotal();

            }
            _pressed = false;
        } else if (requestCode == 16) {//Change table name
            if (resultCode == RESULT_OK) {
                Bundle bd = result.getExtras();
                _orderChanged = true;

                String newTableName = bd.getString("tablename");
                AcceptArticleClicks = false;
                ActivateGridDelayed();
                // An empty name changes nothing and only releases the grid.
                if (!newTableName.isEmpty()) {
                    //Sync Call
                    OkHttpStuff syncCaller = new OkHttpStuff(Parameters.WcfUrl);
                    Map<String, String> values = new HashMap<>();
                    values.put("deviceid", AndroidOperations.DeviceID);
                    values.put("tablename", AndroidOperations.AsUpperCaseFirstChar(newTableName));
                    try {
                        String output = syncCaller.syncGet("SetTableName/", values);
                        if (output == null || output.isEmpty()) {
                            AndroidOperations.AppendLog("Restarting from OnactRes. ActTableM");
                            setResult(RESULT_FIRST_USER);
                            finish();
                        }
                        Type listType = new TypeToken<GenericResult>() {
                        }.getType();
                        GenericResult resp = new Gson().fromJson(output, listType);

                        if (resp != null) {
                            AcceptArticleClicks = true;
                            AndroidOperations.TableName = newTableName;
                            // The custom label appears as "/ Name" only when the name differs from
                            // the default table label plus number. Otherwise it is cleared.
                            if (!AndroidOperations.TableName.equals(getString(R.string.ShowRegisterTable) + " " + AndroidOperations.CurrentTable)) {
                                if (!AndroidOperations.TableName.isEmpty()) {
                                    String name = "/ " + AndroidOperations.AsUpperCaseFirstChar(AndroidOperations.TableName);
                                    _txtTableNameCustom.setText(name);
                                } else {
                                    _txtTableNameCustom.setText("");
                                }
                            } else {
                                _txtTableNameCustom.setText("");

                            }
                        } else {
                            AndroidOperations.AppendLog("OnactRes. ActTableM:Error Null");
                            setResult(RESULT_FIRST_USER);
                            finish();
                        }
                    } catch (Exception e) {
                        AndroidOperations.AppendLog("OnactRes. ActTableM:" + e.getMessage());
                        setResult(RESULT_FIRST_USER);
                        finish();
                    }
                } else {
                    AcceptArticleClicks = true;
                }
            }
            _pressed = false;
        } else if (requestCode == 17) {//Ask por motivo para eliminar venta
            if (resultCode == RESULT_OK) {
                String message = result.getStringExtra("message");
                // With ForceReason on, an empty reason shows a warning and the removal does not
                // happen. A null message throws here instead of passing.
                if (Parameters.ForceReason && Objects.requireNonNull(message).isEmpty()) {
                    _andOP.ShowMessage(ShowRegisterAct.this, getString(R.string.Warning), getString(R.string.ReasonForContinue));
                } else
                    RemoveSaleActionStep3(message);
            }
        } else if (requestCode == 18) { //Ask por motivo para eliminar una línea
            if (resultCode == RESULT_OK) {
                String message = result.getStringExtra("message");
                if (Parameters.ForceReason && Objects.requireNonNull(message).isEmpty()) {
                    _andOP.ShowMessage(ShowRegisterAct.this, getString(R.string.Warning), getString(R.string.ReasonForContinue));
                } else
                    RemoveLineActionStep3(_lineToDelete, message, _qtyToDelete, _qtyOriginal);
            }
        } else if (requestCode == 19) { //Ask por motivo para invitar
            if (resultCode == RESULT_OK) {
                String message = result.getStringExtra("message");
                // Unlike requests 17, 18 and 26, a null reason is passed on to MakeInvite_Action2.
                if (Parameters.ForceReason && message != null && message.isEmpty()) {

                    _andOP.ShowMessage(ShowRegisterAct.this, getString(R.string.Warning), getString(R.string.ReasonForContinue));
                } else
                    MakeInvite_Action2(_lineToDelete, _isInvited, message);
            }
        } else if (requestCode == 20) {

            if (resultCode == RESULT_OK) {
                if (_selectedItem == null) {
                    _pressed = false;
                    return;
                }
                _orderChanged = true;
                String newDescription = result.getStringExtra("newText");
                if (_selectedItem.Number > -1) {
                    // Request 20 is free text. For a new article, a blank entry keeps the existing
                    // ticket text.
                    if (newDescription != null && !newDescription.trim().isEmpty()) {
                        _selectedItem.TicketText = newDescription;
                    }
                    AndroidOperations.ResultInterface send = () -> {
                        if (_selectedItem.HasPromotions) {
                            AcceptArticleClicks = false;
                            AskArticlePromotion(_selectedItem);
                        }

                        m_adapter.notifyDataSetChanged();
                        _selectedItem = null;
                        AcceptArticleClicks = false;
                        ActivateGridDelayed();
                        _pressed = false;
                        Parameters.OptionsArticle = null;
                        Parameters.ModifiersArticle = null;
                        GetOrderTotal();
                    };
                    MakeAddLine(_selectedItem, _currentAmount, -1, true, false, send);
                } else {
                    //Change text over article
                    int idx = m_adapter.getPosition();
                    // For an existing line, the returned text replaces the description as given.
                    FreezeSalesOrderLine lineInfo = (FreezeSalesOrderLine) _registerLines.getItemAtPosition(idx);
                    lineInfo.Description = newDescription;
                    m_adapter.notifyDataSetChanged();
                    OkHttpStuff.CallbackResult cb = new OkHttpStuff.CallbackResult() {
                        @Override
                        public void CallbackOk(String jsonString, Object state) {

                            AcceptArticleClicks = false;
                            ActivateGridDelayed();
                            _pressed = false;
                        }

                        @Override
                        public void CallbackFailure() {
                            AndroidOperations.AppendLog("ShowRegisterAct - DISCONNECT");
                            setResult(RESULT_FIRST_USER);
                            finish();
                        }
                    };
                    if (Parameters.ModeOffline) {
                        cb.CallbackOk("", null);
                        return;
                    }
                    _wcf.ChangeText(lineInfo.IdLine, newDescription, cb, this);
                }
            } else {
                AcceptArticleClicks = true;
                _pressed = false;
            }

        } else if (requestCode == 21) {
            if (resultCode == RESULT_OK) {//Change KG
                _orderChanged = true;
                // Request 21 changes the weight of a line, in grams. Its price is recomputed from
                // the tariff price of _selectedItem, so that field must still hold the line's
                // article.
                int value = result.getIntExtra("newKG", 0);
                int idx = m_adapter.getPosition();
                FreezeSalesOrderLine article = (FreezeSalesOrderLine) _registerLines.getItemAtPosition(idx);
                article.Weight = value;
                article.Price = (_selectedItem.GetPriceTariff() * (double) article.Weight) / 1000;

                if (Parameters.ModeOffline) {
                    // Offline, the line is removed and inserted again at the same position. It
                    // gets a fresh id from MaxID and is marked as not sent to the kitchen.
                    int indexInsert = m_adapter.getPosition();
                    RemoveLineActionStep2(article.Quantity, 0.0);
                    article.IdLine = ++(MaxID);
                    article.PrintedInKitchen = false;
                    m_adapter.insert(article, indexInsert);
                    m_adapter.notifyDataSetChanged();
                    ReturnAskKgLt(false);
                } else {
                    OkHttpStuff.CallbackResult cb = new OkHttpStuff.CallbackResult() {
                        @Override
                        public void CallbackOk(String jsonString, Object state) {
                            ReturnAskKgLt(false);
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    m_adapter.notifyDataSetChanged();
                                }
                            });
                        }

                        @Override
                        public void CallbackFailure() {

                            AndroidOperations.AppendLog("ShowRegisterAct - DISCONNECT");
                            setResult(RESULT_FIRST_USER);
                            finish();
                        }
                    };
                    _wcf.ChangeWeight(article.IdLine, value, cb, this);
                }
            }
        } else if (requestCode == 22) {

            if (resultCode == RESULT_OK) {// Ask LT
                if (_selectedItem == null) {
                    _pressed = false;
                    return;
                }
                _orderChanged = true;
                double quantity = result.getDoubleExtra("newLT", 0);
                _selectedItem.SetLT(quantity);
                // Price per litre is litres × tariff price, so 0.5 at 8.00 gives 4.00.
                _priceLt = quantity * _selectedItem.GetPriceTariff();
                if (_selectedItem.HasPieces) {
                    AskArticlePieces(_selectedItem);
                    ReturnAskKgLt(true);
                } else if (_selectedItem.HasOptionsAutoShow && _selectedItem.ChildOptions != null &&
                        _selectedItem.ChildOptions.length > 0) {
                    AskArticleOptionals(_selectedItem);
                    ReturnAskKgLt(true);
                } else if (_selectedItem.HasModifiersAutoShow) {
                    AskArticleModifiers(_selectedItem);
                    ReturnAskKgLt(true);
                } else if (_selectedItem.AskDinnerPass) {
                    DoChangeCourse(true);
                    ReturnAskKgLt(true);
                } else {
                    if (_selectedItem.AskText) {
                        AcceptArticleClicks = false;
                        AskArticleText(_selectedItem);
                        ActivateGridDelayed();
                        _pressed = false;
                    } else {
                        AndroidOperations.ResultInterface send = () -> {
                            if (_selectedItem.HasPromotions) {
                                AcceptArticleClicks = false;
                                AskArticlePromotion(_selectedItem);
                            }
                            _selectedItem = null;
                            ReturnAskKgLt(false);
                        };

                        // When a litre line is being edited, the old line is removed before the
                        // new one is added.
                        if (_selectedItem.PricePerLt && _editArticleLt) {
                            RemoveArticleWithKgLt();
                        }
                        MakeAddLine(_selectedItem, _currentAmount, -1, true, false, send);
                    }
                }
            } else {
                AcceptArticleClicks = true;
                _pressed = false;
            }
        } else if (requestCode == 23) {//Change LT
            if (resultCode == RESULT_OK) {

                _orderChanged = true;
                double value = result.getDoubleExtra("newLT", 0);
                int idx = m_adapter.getPosition();
                FreezeSalesOrderLine article = (FreezeSalesOrderLine) _registerLines.getItemAtPosition(idx);

                // Request 23 changes the litres of a line, with the same remove-and-reinsert
                // handling offline as the weight change.
                article.Litre = value;
                article.Price = _selectedItem.GetPriceTariff() * article.Litre;

                if (Parameters.ModeOffline) {
                    int indexInsert = m_adapter.getPosition();
                    RemoveLineActionStep2(article.Quantity, 0.0);
                    article.IdLine = ++(MaxID);
                    article.PrintedInKitchen = false;
                    m_adapter.insert(article, indexInsert);
                    m_adapter.notifyDataSetChanged();
                    ReturnAskKgLt(false);
                } else {
                    OkHttpStuff.CallbackResult cb = new OkHttpStuff.CallbackResult() {
                        @Override
                        public void CallbackOk(String jsonString, Object state) {
                            ReturnAskKgLt(false);
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    m_adapter.notifyDataSetChanged();
                                }
                            });

                        }

                        @Override
                        public void CallbackFailure() {

                            AndroidOperations.AppendLog("ShowRegisterAct - DISCONNECT");
                            setResult(RESULT_FIRST_USER);
                            finish();
                        }
                    };
                    _wcf.ChangeLitre(article.IdLine, value, cb, this);
                }
            }

        } else if (requestCode == 24) {
            // Nothing to do for this request
        } else if (requestCode == 25) {
            // Request 25 reloads the order whatever the result code.
            if (Parameters.ModeOffline) {
                m_adapter.notifyDataSetChanged();
                GetOrderTotal();
                _pressed = false;
            } else {
                OkHttpStuff.CallbackResult cb = new OkHttpStuff.CallbackResult() {
                    @Override
                    public void CallbackOk(String jsonString, Object state) {
                        Type listType = new TypeToken<List<FreezeSalesOrderLine>>() {
                        }.getType();
                        List<FreezeSalesOrderLine> lines = new Gson().fromJson(jsonString, listType);
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                m_adapter.clear();
                                AndroidOperations.OrderData.SaleLines.clear();
                                for (FreezeSalesOrderLine line : lines) {
                                    if (!line.MenuPart && line.Menu != 0 && _hasAdditionalSale) {
                                        _hasAdditionalSale = false;
                                    }
                                    m_adapter.add(line);
                                }
                                m_adapter.notifyDataSetChanged();
                                AcceptArticleClicks = false;
                                if (_selectedItem != null) {
                                    if (_selectedItem.HasPromotions) {
                                        AskArticlePromotion(_selectedItem);
                                    }
                                }
                                ActivateGridDelayed();
                                _selectedItem = null;

                                GetOrderTotal();
                            }
                        });

                    }

                    @Override
                    public void CallbackFailure() {
                        AndroidOperations.AppendLog("ShowRegisterAct - DISCONNECT");
                        setResult(RESULT_FIRST_USER);
                        finish();
                    }
                };
                _wcf.UpdateLinesMemory(cb, this, true, true);
            }


            // The first row is selected right away, on the list as it stands. Online, the reload
            // replaces the rows later.
            if (m_adapter.getSize() > 0) {
                m_adapter.setSelectedPosition(0);
                _registerLines.setSelection(0);
            }

        } else if (requestCode == 26) {//Ask reason mover mesa a mesa
            if (resultCode == RESULT_OK) {
                String message = result.getStringExtra("message");
                if (Parameters.ForceReason && Objects.requireNonNull(message).isEmpty()) {
                    _andOP.ShowMessage(ShowRegisterAct.this, getString(R.string.Warning), getString(R.string.ReasonForContinue));
                } else
                    DoChangeTableSale_Action2(message);
            }
        } else if (requestCode == 1011) {
            // Permission screens report back here, and the outcome goes to the callback stored by
            // AndroidOperations when it asked.
            if (resultCode == RESULT_OK) {
                AndroidOperations.PermissionResultCallBack.Ok();
            } else {
                AndroidOperations.PermissionResultCallBack.NotOk();
            }
        } else if (requestCode == 1100) {
            // Request 1100 is the quantity for a menu. The entered amount also becomes the current
            // multiplier. Cancelling only releases the grid and opens no menu.
            if (resultCode == RESULT_OK) {
                double quantity = result.getDoubleExtra("newQty", 1.0);
                _currentAmount = quantity;
                ShowMenu(-1, _selectedItem, quantity);
            } else {
                AcceptArticleClicks = true;
            }
        }

    }
}
