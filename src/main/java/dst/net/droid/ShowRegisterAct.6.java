package dst.net.droid;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.CountDownTimer;
import android.util.Log;
import android.view.View;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.google.gson.Gson;
import dst.net.jsonObj.FreezeSalesOrderLine;
import dst.net.jsonObj.FreezeSalesOrderLineOption;
import dst.net.jsonObj.GenericResult;
import dst.net.jsonObj.GenericResultDouble;
import dst.net.jsonObj.GenericResultInt;
import dst.net.jsonObj.ItemDataNode;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

/**
 * Shows the lines of the current order next to the article grid. From here lines are edited,
 * deleted and invited, the course is changed and sub-orders are created. Every server or serial
 * failure closes the activity with result 1. _pressed blocks repeated taps while an action is
 * running.
 */
public class ShowRegisterAct extends Activity {
    public int CurrentPosition;
    public GridView GridviewArticles;
    private AndroidOperations _andOP;
    private Button _btnArticles;
    private Button _btnExpand;
    private Button _btnExpand2;
    private Button _btnLines;
    /**
     * These three fields carry the line and the quantities across the reason dialog.
     */
    private FreezeSalesOrderLine _lineToDelete;
    private ListView _registerLines;
    private ItemDataNode _selectedItem;
    private CountDownTimer _timerPressed;
    private TextView _txtCurrentLine;
    private WcfOperations _wcf;
    private RegisterLinesAdapter m_adapter;
    /**
     * Quantity the edited line had before the quantity dialog opened.
     */
    private double _quantity = 0;
    private boolean _isInvited;
    private boolean _screenDelete = false;

    private boolean _editArticleKg = false;
    private boolean _editArticleLt = false;
    private boolean _pressed;
    private boolean _orderChanged;
    private double _total = 0.0;
    private TextView _txtTotal;
    private FrameLayout _frmLines;
    private FrameLayout _frmArticles;
    private double _qtyToDelete;
    private double _qtyOriginal;

    /**
     * The chosen item stays in _selectedItem until the result for request 6 returns.
     */
    private void AskArticlePrice(final ItemDataNode item) {
        var intent = new Intent(ShowRegisterAct.this, AskPriceAct.class);
        this._selectedItem = item.clone();
        this._selectedItem.Tar = dst.net.jsonObj.Tar;
        startActivityForResult(intent, 6);
    }

    private void AskArticleText(final ItemDataNode item) {
        var intent = new Intent(ShowRegisterAct.this, AskTextAct.class);
        this._selectedItem = item.clone();
        this._selectedItem.Tar = dst.net.jsonObj.Tar;
        startActivityForResult(intent, 20);
    }

    public void AskArticlePrice() {
        if (_registerLines.getItemAtPosition(m_adapter.getPosition()) == null) return;

        final var line = (FreezeSalesOrderLine) _registerLines.getItemAtPosition(m_adapter.getPosition());

        if (_pressed) return;

        _pressed = true;

        _timerPressed.start();

        AndroidOperations.PermissionResult callback = new AndroidOperations.PermissionResult() {
            @Override
            public void Ok() {
                // Lines already printed in the kitchen need a second permission before the price
                // dialog opens. Both paths pass a blank item with Number -1.
                if (line.PrintedInKitchen) {
                    AndroidOperations.PermissionResult callback2 = new AndroidOperations.PermissionResult() {
                        @Override
                        public void Ok() {
                            var dummy = new ItemDataNode();

                            dummy.Number = -1;

                            AskArticlePrice(dummy);
                        }

                        @Override
                        public void NotOk() {
                        }
                    };
                    AndroidOperations.CheckPermission(ShowRegisterAct.this, callback2, 51);
                } else {
                    var dummy = new ItemDataNode();

                    dummy.Number = -1;

                    AskArticlePrice(dummy);
                }
            }

            @Override
            public void NotOk() {
            }

        };
        AndroidOperations.CheckPermission(ShowRegisterAct.this, callback, 49);

    }

    /**
     * Asks for confirmation before a quantity is removed. amount is the quantity removed, qty the
     * line quantity before removal.
     */
    private void RemoveLineAction(final double amount, final double qty) {
        DialogInterface.OnClickListener dialogClickListener = (dialog, which) -> {
            switch (which) {
                case DialogInterface.BUTTON_POSITIVE:
                    RemoveLineActionStep2(amount, qty);
                    _screenDelete = false;
                    break;
                case DialogInterface.BUTTON_NEGATIVE:
                    _pressed = false;
                    // Answering No puts the original quantity back on the selected line.
                    FreezeSalesOrderLine tmpSale2 = (FreezeSalesOrderLine) _registerLines.getItemAtPosition(m_adapter.getPosition());
                    tmpSale2.Quantity = qty;
                    SetCurrentLine(Parameters.QuantityFormat.format(tmpSale2.Quantity) + " " + tmpSale2.Description);

                    final FreezeSalesOrderLine tmpSale3;

                    // When the delete screen was open, cancelling restores the quantity saved in
                    // _quantity on menu lines. Online, it also sends that quantity to the server.
                    if (_screenDelete) {
                        tmpSale3 = (FreezeSalesOrderLine) _registerLines.getItemAtPosition(m_adapter.getPosition());
                        if (tmpSale3.Menu > 0) {
                            tmpSale3.Quantity = _quantity;
                            m_adapter.notifyDataSetChanged();
                        }

                        _screenDelete = false;
                        if (!Parameters.ModeOffline) {
                            OkHttpStuff.CallbackResult callback = new OkHttpStuff.CallbackResult() {
                                @Override
                                public void CallbackOk(String response, Object data) {
                                }

                                @Override
                                public void CallbackFailure() {
                                    AndroidOperations.AppendLog("ShowRegisterAct:ChangeQuantity - DISCONNECT");
                                    setResult(1);
                                    finish();
                                }
                            };
                            _wcf.ChangeQuantity(tmpSale3.IdLine, _quantity, callback, ShowRegisterAct.this);
                        }
                    }
                    break;
            }
        };

        var builder = new AlertDialog.Builder(this);
        builder.setIcon(R.drawable.ic_dialog_icon);
        builder.setMessage(R.string.ShowRegisterAskModifyLine)
                .setPositiveButton(R.string.Yes, dialogClickListener)
                .setNegativeButton(R.string.No, dialogClickListener)
                .setCancelable(false)
                .show();
    }

    /**
     * Offline, the adapter is changed here directly. Online, the delete goes through the server,
     * first asking a reason when needed.
     */
    private void RemoveLineActionStep2(final double amount, final double qty) {
        if (_registerLines.getItemAtPosition(m_adapter.getPosition()) == null) {
            _pressed = false;
            return;
        }

        final FreezeSalesOrderLine tmpSale = (FreezeSalesOrderLine) _registerLines.getItemAtPosition(m_adapter.getPosition());

        if (Parameters.ModeOffline) {

            double q;
            // The subtraction runs only when the line quantity is non-zero. With qty 5 and amount
            // 2 the line keeps 3. When nothing is left, the whole menu or the line is removed.
            if (tmpSale.Quantity != 0 && (q = qty - amount) != 0) {
                tmpSale.Quantity = q;
            }
            else if (tmpSale.Menu > 0) {
                m_adapter.RemoveMenu(tmpSale.Menu);
            } else {
                m_adapter.remove(tmpSale);
            }

            m_adapter.notifyDataSetChanged();

            // The current-line label is cleared only when the whole quantity was removed.
            if (qty - amount == 0)
                SetCurrentLine("");

            GetOrderTotal();
            _pressed = false;
            return;
        }

        var tmpFinal = tmpSale;

        // A reason is asked only for lines printed in the kitchen, and only when that parameter is
        // on. The line and both quantities are kept in fields until the request 18 result returns.
        if (Parameters.ECAskDeleteOrderLineReason
                && tmpSale.PrintedInKitchen) {
            _lineToDelete = tmpFinal;
            _qtyToDelete = amount;
            _qtyOriginal = qty;
            var input = new Intent(ShowRegisterAct.this, PredefinedTextsAct.class);
            input.putExtra("type", 1);
            startActivityForResult(input, 18);
        } else {
            RemoveLineActionStep3(tmpFinal, "", amount, qty);
        }
    }

    /**
     * Deletes the amount on the server and mirrors the change in the list, total and article
     * stock.
     */
    private void RemoveLineActionStep3(FreezeSalesOrderLine tmpFinal, String motive, double amount, double qty) {
        var _finalTmpSale = tmpFinal;
        var _finalQtyOriginal = qty;
        var _finalAmount = amount;
        OkHttpStuff.CallbackResult callback = new OkHttpStuff.CallbackResult() {

            @Override
            public void CallbackOk(String response, Object data) {
                if (response == null || response.isEmpty()) {
                    AndroidOperations.AppendLog("Restarting from RemoveLineActionStep2");
                    setResult(1);
                    finish();
                    return;
                }
                // A false SerialIdOk closes the activity with result 1.
                if (!new Gson().fromJson(response, GenericResult.class).SerialIdOk) {
                    setResult(1);
                    finish();
                }

                // Adapter and views may only be touched on the UI thread, so the list update is
                // posted there.
                runOnUiThread(() -> {
                    // The line leaves the list when its quantity is already 0 or the removed
                    // amount equals the original: 3 of 3 removes it, 1 of 3 keeps it.
                    if (_finalTmpSale.Quantity == 0 || _finalQtyOriginal - _finalAmount == 0) {
                        if (_finalTmpSale.Menu > 0) {
                            m_adapter.RemoveMenu(_finalTmpSale.Menu);
                        } else {
                            m_adapter.remove(_finalTmpSale);
                        }
                        SetCurrentLine("");
                    }

                    m_adapter.notifyDataSetChanged();
                    GetOrderTotal();

                    var itemClicked = Parameters.ItemNormal.GetArticle(_finalTmpSale.Article);
                    if (itemClicked != null && itemClicked.SalesCount > 0 && !_finalTmpSale.PrintedInKitchen) {
                        // Sold stock is given back by the removed amount, times PieceDiscount when
                        // that is above zero: removing 2 with PieceDiscount 3 deducts 6 from
                        // SoldAmount. Lines already printed in the kitchen give nothing back.
                        var toDeduct = _finalTmpSale.PieceDiscount > 0 ? _finalAmount * _finalTmpSale.PieceDiscount : _finalAmount;
                        itemClicked.SoldAmount = itemClicked.SoldAmount - toDeduct;
                        // The article is blocked again only while SoldAmount still reaches
                        // SalesCount.
                        itemClicked.Forbidden = itemClicked.SoldAmount >= itemClicked.SalesCount;
                        ((BaseAdapter) GridviewArticles.getAdapter()).notifyDataSetChanged();
                    }
                    _pressed = false;
                });

            }

            @Override
            public void CallbackFailure() {
                AndroidOperations.AppendLog("ShowRegisterAct:DeleteLine - DISCONNECT");
                setResult(1);
                finish();
            }
        };
        _wcf.DeleteLine(_finalTmpSale.IdLine, motive, _finalAmount, callback, ShowRegisterAct.this);

    }

    private void MakeInvite() {
        if (_pressed) return;

        _pressed = true;

        final FreezeSalesOrderLine tmpFinal = (FreezeSalesOrderLine) _registerLines.getItemAtPosition(m_adapter.getPosition());

        // Permission is checked only when a line is being invited. Removing an invitation skips
        // it.
        if (tmpFinal.Invited == false) {
            AndroidOperations.PermissionResult callback = new AndroidOperations.PermissionResult() {
                @Override
                public void Ok() {
                    MakeInvite_Action();
                }

                @Override
                public void NotOk() {
                }

            };
            AndroidOperations.CheckPermission(ShowRegisterAct.this, callback, 45);
        } else {
            MakeInvite_Action();
        }

        _pressed = false;
    }

    private void MakeInvite_Action() {
        _pressed = true;

        if (_registerLines.getItemAtPosition(m_adapter.getPosition()) == null) return;

        final FreezeSalesOrderLine tmpFinal = (FreezeSalesOrderLine) _registerLines.getItemAtPosition(m_adapter.getPosition());

        boolean invite = !tmpFinal.Invited;

        if (Parameters.ModeOffline) {
            // A menu header line (Menu above zero, not MenuPart) switches the invitation for the
            // whole menu. Menu parts and plain lines switch alone.
            if (tmpFinal.Menu > 0 && !tmpFinal.MenuPart) {
                m_adapter.ChangeInvitation(tmpFinal.Menu, invite);
            } else {
                tmpFinal.Invited = invite;
            }

            m_adapter.notifyDataSetChanged();
            _pressed = false;

            GetOrderTotal();
            return;
        }

        // A reason is asked only when inviting. The line and the new state wait in fields for the
        // request 19 result.
        if (Parameters.ECAskInviteReason &&
                !tmpFinal.Invited) {
            _lineToDelete = tmpFinal;
            _isInvited = invite;
            var input = new Intent(ShowRegisterAct.this, PredefinedTextsAct.class);
            input.putExtra("type", 2);
            startActivityForResult(input, 19);
        } else {
            MakeInvite_Action2(tmpFinal, invite, "");
        }
    }

    /**
     * Sends the invitation change and applies it to the list after the server accepts it.
     */
    private void MakeInvite_Action2(FreezeSalesOrderLine tmpFinal, boolean invite, String motive) {
        OkHttpStuff.CallbackResult callback = new OkHttpStuff.CallbackResult() {
            @Override
            public void CallbackOk(String response, Object data) {
                if (response == null || response.isEmpty()) {
                    AndroidOperations.AppendLog("Restarting from MakeInvite_Action");
                    setResult(1);
                    finish();
                    return;
                }
                if (!new Gson().fromJson(response, GenericResult.class).SerialIdOk) {
                    setResult(1);
                    finish();
                }

                if (tmpFinal.Menu > 0 && !tmpFinal.MenuPart) {
                    m_adapter.ChangeInvitation(tmpFinal.Menu, invite);
                } else {
                    tmpFinal.Invited = invite;
                }

                runOnUiThread(() -> {
                    m_adapter.notifyDataSetChanged();
                    _pressed = false;
                    GetOrderTotal();
                });
            }

            @Override
            public void CallbackFailure() {
                AndroidOperations.AppendLog("ShowRegisterAct:AskCreateSubOrder - DISCONNECT");
                setResult(1);
                finish();
            }
        };
        new WcfOperations().LineInvite(tmpFinal.IdLine, invite, callback, ShowRegisterAct.this, motive);

    }

    private void ReprintKitchen() {
        OkHttpStuff.CallbackResult callback = new OkHttpStuff.CallbackResult() {
            @Override
            public void CallbackOk(String response, Object data) {
                // Only a null response is treated as a disconnect here.
                if (response == null) {
                    setResult(1);
                    finish();
                    return;
                }
                if (!new Gson().fromJson(response, GenericResult.class).SerialIdOk) {
                    setResult(1);
                    finish();
                }
            }

            @Override
            public void CallbackFailure() {
                AndroidOperations.AppendLog("ShowRegisterAct - (ReprintKitchen - DISCONNECT");
                setResult(1);
                finish();
            }
        };
        new WcfOperations().MakeRepeatListToKitchen(callback, ShowRegisterAct.this);
    }

    private void AskCreateSubOrder() {
        if (AndroidOperations.OrderData.SaleLines.isEmpty()) return;

        AndroidOperations.PermissionResult callback = new AndroidOperations.PermissionResult() {
            @Override
            public void Ok() {
                DialogInterface.OnClickListener dialogClickListener = (dialog, which) -> {
                    switch (which) {
                        case DialogInterface.BUTTON_POSITIVE:
                            AskCreateSubOrder_Action();
                            break;
                        case DialogInterface.BUTTON_NEGATIVE:
                            break;
                    }
                };

                var builder = new AlertDialog.Builder(ShowRegisterAct.this);
                builder.setIcon(R.drawable.ic_dialog_icon);
                builder.setMessage(R.string.ShowRegisterAskCreateSubOrder)
                        .setPositiveButton(R.string.Yes, dialogClickListener)
                        .setNegativeButton(R.string.No, dialogClickListener)
                        .setCancelable(false)
                        .show();
            }

            @Override
            public void NotOk() {

            }

        };

        AndroidOperations.CheckPermission(ShowRegisterAct.this, callback, 70);

    }

    /**
     * Checks availability, then sends the order while asking the server to create a sub-order.
     */
    private void AskCreateSubOrder_Action() {
        if (!Parameters.ModeOffline) {
            try {
                String tmp = _wcf.CheckAvailability(5000);
                // A non-empty availability text means the send is blocked. The warning is shown
                // and nothing is sent. An IOException only shows a toast, and the send still goes
                // ahead.
                if (tmp != null && !tmp.isEmpty()) {
                    _andOP.ShowMessage(this, getString(R.string.Warning) + ":", tmp);
                    return;
                }
            } catch (IOException e) {
                Log.i("Error", Objects.requireNonNull(e.getMessage()));
                Toast.makeText(this, e.getMessage(), Toast.LENGTH_LONG).show();
            }
        }

        OkHttpStuff.CallbackResult callback = new OkHttpStuff.CallbackResult() {
            @Override
            public void CallbackOk(String response, Object data) {
                if (response == null) {
                    setResult(1);
                    finish();
                    return;
                }
                GenericResultInt gri = new Gson().fromJson(response, GenericResultInt.class);

                // A Value of -1 is handled like a serial failure: the activity closes with result
                // 1.
                if (!gri.SerialIdOk || gri.Value == -1) {
                    Parameters.SerialOk = false;
                    setResult(1);
                    finish();
                    return;
                }

                // Server value 1 asks for a new sub-order numbered one past the last. Any other
                // value except -1 stores -1. GetLastSubOrderNumber blocks until the server
                // answers.
                AndroidOperations.CreateNewSubOrderNumber = gri.Value == 1 ? GetLastSubOrderNumber() + 1 : -1;
                // -1 is Activity.RESULT_OK, so the caller sees a successful send.
                setResult(-1);
                finish();
            }

            @Override
            public void CallbackFailure() {
                AndroidOperations.AppendLog("ShowRegisterAct:AskCreateSubOrder - DISCONNECT");
                setResult(1);
                finish();
            }
        };

        WcfOperations _wcf = new WcfOperations();
        _wcf.wcf_MakeSend(true, true, AndroidOperations.OrderData.ApplyOfficialTip, callback, this);
    }

    private int GetLastSubOrderNumber() {
        // Offline there is no server, so 0 is the last number. On error it also returns 0 and sets
        // result 1 without finishing.
        if (Parameters.ModeOffline) return 0;

        OkHttpStuff data = new OkHttpStuff(Parameters.WcfUrl);
        Map<String, String> params = new HashMap<String, String>();
        params.put("deviceid", AndroidOperations.DeviceID);
        params.put("table", String.valueOf(AndroidOperations.CurrentTable));

        int out;

        try {
            String response = data.syncGet("GetLastSubOrderNumber/", params);
            out = new Gson().fromJson(response, int.class);
        } catch (Exception e) {
            AndroidOperations.AppendLog("GetLastSubOrderNumber(): " + e.getMessage());
            setResult(1);
            return 0;
        }

        return out;
    }

    private void GetOrderTotal() {

        // Only offline or VAT-included totals are summed here. Otherwise the server computes the
        // total.
        if (Parameters.ModeOffline || Parameters.VatIncluded) {
            double total = 0;

            for (int n = 0; n < m_adapter.getCount(); n++) {
                FreezeSalesOrderLine item = m_adapter.getItem(n);
                if (!item.Invited) {
                    // Invited lines add nothing. Option prices count once per unit of the line:
                    // price 2.50, qty 3, one option 0.50 gives 7.50 + 1.50 = 9.00.
                    total += (item.Price * item.Quantity);

                    if (item.Options != null) {
                        for (FreezeSalesOrderLineOption foo : item.Options) {
                            total += (item.Quantity * foo.Price);
                        }
                    }

                }
            }
            _total = total;

            double finalTotal = total;
            runOnUiThread(() -> _txtTotal.setText(Parameters.CurrentCurrencySymbol + " " + Parameters.MoneyFormatNoSymbol.format(finalTotal)));

            return;
        }

        OkHttpStuff.CallbackResult result = new OkHttpStuff.CallbackResult() {
            @Override
            public void CallbackOk(String response, Object objData) {

                if (response == null || response.isEmpty()) {
                    setResult(1);
                    finish();
                    return;
                }

                GenericResultDouble grd = new Gson().fromJson(response, GenericResultDouble.class);

                if (!grd.SerialIdOk) {
                    Parameters.SerialOk = false;
                    setResult(1);
                    finish();
                    return;
                }

                double value = grd.Value;
                _total = value;

                runOnUiThread(() -> {
                    _txtTotal.setText(Parameters.CurrentCurrencySymbol + " " + Parameters.MoneyFormatNoSymbol.format(value));
                });

            }

            @Override
            public void CallbackFailure() {
                AndroidOperations.AppendLog("ShowRegisterAct - (GetOrderTotal) DISCONNECT");
                setResult(1);
                finish();
            }
        };
        // The request is started from the main activity's UI thread.
        MainActivity.getInstance().runOnUiThread(() -> new WcfOperations().GetOrderTotal(result, this));
    }

    public void EditAmount(FreezeSalesOrderLine item) {

        if (_pressed) return;

        // Both unit flags are reset first, so a returning result sees only the mode chosen on this
        // call.
        _editArticleKg = false;
        _editArticleLt = false;

        _pressed = true;
        _timerPressed.start();

        var tmpFinal = item;

        if (tmpFinal == null) {
            _andOP = new AndroidOperations(this);
            _andOP.ShowMessage(getString(R.string.Error), getString(R.string.ShowRegisterChangeQtyError));
            return;
        }

        var itemClicked = Parameters.ItemNormal.GetArticle(tmpFinal.Article);

        // Menu parts cannot be edited one by one.
        if (tmpFinal.MenuPart) {
            var textToast = R.string.CannotEditMenuPart;
            Toast.makeText(this, textToast, Toast.LENGTH_LONG).show();
            _pressed = false;
            return;
        }

        if (itemClicked != null && itemClicked.PricePerKg) {
            // Weight read from the balance cannot be edited by hand.
            if (itemClicked.PriceFromBalance) {
                Toast.makeText(this, R.string.PriceFromBalance, Toast.LENGTH_LONG).show();
                _pressed = false;
                return;
            }
            var intent = new Intent(ShowRegisterAct.this, AskKilogramSelectAct.class);
            _selectedItem = itemClicked.clone();
            _editArticleKg = true;
            startActivityForResult(intent, 21);
        } else if (itemClicked != null && itemClicked.PricePerLt) {
            var intent = new Intent(ShowRegisterAct.this, AskLitreSelectAct.class);
            _selectedItem = itemClicked.clone();
            _editArticleLt = true;
            startActivityForResult(intent, 23);
        } else {
            var intent = new Intent(ShowRegisterAct.this, AskQuantityAct.class);
            intent.putExtra("quantity", tmpFinal.Quantity);
            intent.putExtra("printed", tmpFinal.Printed);
            intent.putExtra("printedInKitchen", tmpFinal.PrintedInKitchen);
            intent.putExtra("delete", _screenDelete);
            // The quantity before editing is kept so that cancelling a delete can restore it.
            _quantity = tmpFinal.Quantity;
            startActivityForResult(intent, 0);
        }
    }

    public void ChangeCourse() {
        try {
            if (_pressed) return;

            _pressed = true;
            _timerPressed.start();

            if (_registerLines.getItemAtPosition(m_adapter.getPosition()) == null) {
                _andOP = new AndroidOperations(this);
                _andOP.ShowMessage(getString(R.string.Error), getString(R.string.ShowRegisterChangeQtyError));
                return;
            }
            DoChangeCourse(false);

        } catch (Exception ex) {
            _andOP = new AndroidOperations(this);
            _andOP.ShowMessage(getString(R.string.Error), getString(R.string.ShowRegisterChangeQtyError));
        }
    }

    private void DoChangeCourse(boolean ask) {
        var intent = new Intent(ShowRegisterAct.this, SelectDinnerPassAct.class);
        // isNew is false when an existing line's course is changed.
        intent.putExtra("isNew", ask);
        startActivityForResult(intent, 4);
    }

    public void SetCurrentLine(String text) {
        // Text longer than 24 characters is cut to its first 23: a 30-character text keeps 23, and
        // a 24-character text stays whole.
        if (text != null && text.length() > 24)
        {
            text = text.substring(0, 23);
        }
        _txtCurrentLine.setText(text);
    }

    private void AskCancelSale() {
        if (_pressed) return;
        _pressed = true;

        // Confirmation is asked only when the order was changed.
        if (_orderChanged) {
            // Only the Yes answer cancels. No releases the tap guard.
            DialogInterface.OnClickListener dialogClickListener = (dialog, which) -> {
                if (which == DialogInterface.BUTTON_POSITIVE)
                    yesCancelSale();
                else
                    _pressed = false;
            };

            var builder = new AlertDialog.Builder(this);
            builder.setIcon(R.drawable.ic_dialog_icon);
            builder.setMessage(R.string.ShowRegisterAskCancelChanges)
                    .setPositiveButton(R.string.Yes, dialogClickListener)
                    .setNegativeButton(R.string.No, dialogClickListener)
                    .setCancelable(false)
                    .show();
        } else {
            yesCancelSale();
        }
    }

    /**
     * Exactly one frame is visible, and the button that would show it is disabled.
     */
    private void ShowArticles() {

        _btnArticles.setEnabled(false);
        _btnLines.setEnabled(true);
        _btnExpand.setEnabled(false);
        _btnExpand2.setEnabled(false);

        _frmLines.setVisibility(View.GONE);
        _frmArticles.setVisibility(View.VISIBLE);

        _btnExpand.setEnabled(true);
        _btnExpand2.setEnabled(true);
    }

    private void ShowLines() {

        _btnExpand.setEnabled(false);
        _btnExpand2.setEnabled(false);

        _btnArticles.setEnabled(true);
        _btnLines.setEnabled(false);

        _frmArticles.setVisibility(View.GONE);
        _frmLines.setVisibility(View.VISIBLE);

        _btnExpand.setEnabled(true);
        _btnExpand2.setEnabled(true);

        // Scrolls back to the remembered line.
        _registerLines.setSelection(CurrentPosition);
    }

    private void yesCancelSale() {

        // 0 is Activity.RESULT_CANCELED.
        setResult(0);
        finish();
    }

    @Override
    public void onBackPressed() {
        // Back goes through the cancel flow instead of closing at once.
        AskCancelSale();
    }
}
