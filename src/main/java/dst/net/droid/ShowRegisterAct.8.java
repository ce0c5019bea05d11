package dst.net.droid;

import android.app.Activity;
import android.view.Menu;
import android.widget.ListView;

import com.google.gson.Gson;
import dst.net.jsonObj.FreezeSalesOrderLine;
import dst.net.jsonObj.GenericResult;
import dst.net.jsonObj.ItemDataNode;

public class ShowRegisterAct extends Activity {

    private WcfOperations _wcf = null;
    private ItemDataNode _selectedItem = null;
    private ListView _registerLines;
    private RegisterLinesAdapter m_adapter;
    public boolean AcceptArticleClicks;
    public static int MaxID;
    private boolean _pressed;

    /**
     * The quantity is changed locally first. Offline, the list refreshes at once. Online, it
     * refreshes only after the server confirms, and _pressed stays set until then.
     */
    private void DoChangeAmount(final FreezeSalesOrderLine line, double amount) {
        line.Quantity = amount;
        if (Parameters.ModeOffline) {
            m_adapter.notifyDataSetChanged();
            GetOrderTotal();
            _pressed = false;
            return;
        }
        OkHttpStuff.CallbackResult cb = new OkHttpStuff.CallbackResult() {
            @Override
            public void CallbackOk(String result, Object status) {
                // The callback may run off the UI thread, so adapter updates are posted to it.
                runOnUiThread(()-> {
                    m_adapter.notifyDataSetChanged();
                    GetOrderTotal();
                    _pressed = false;
                });
            }

            @Override
            public void CallbackFailure() {
                AndroidOperations.AppendLog("ShowRegisterAct - DISCONNECT");
                setResult(1);
                finish();
            }
        };
        _wcf.ChangeQuantity(line.IdLine, amount, cb, this);
    }

    // Moves the given quantity from priced default-product lines into new free lines
    private void RemoveDefaultProduct(double quantity) {
        double quantityToDiscount;
        // The loop re-reads getCount(), so free lines appended here are also visited. Their zero
        // price keeps them from being split again.
        for (int index = 0; index < m_adapter.getCount(); index++) {
            FreezeSalesOrderLine line = m_adapter.getItem(index);
            if (quantity <= 0.0)
                break;

            if (line.DefaultProductPerCustomer  && line.Price > 0.0) {
                // Example: asking for 3 against a line of 2 moves all 2 and leaves 1 for later
                // lines. Asking for 1 against a line of 2 leaves 1 priced and 1 free.
                if (quantity >= line.Quantity) {
                    quantityToDiscount = line.Quantity;
                    quantity -= line.Quantity;
                    line.Quantity = 0;
                } else {
                    line.Quantity -= quantity;
                    quantityToDiscount = quantity;
                    quantity = 0.0;
                }
                FreezeSalesOrderLine newLine = line.clone();
                newLine.Quantity = quantityToDiscount;
                newLine.Price = 0.0;
                // MaxID is static, so ids keep increasing across every instance of this activity.
                newLine.IdLine = ++MaxID;
                m_adapter.add(newLine);
                // A line whose whole quantity went free is dropped, and the selection moves back
                // one row.
                if (line.Quantity <= 0) {
                    m_adapter.remove(line);
                    if (m_adapter.getCount() > 0) {
                        m_adapter.setSelectedPosition(m_adapter.getPosition() - 1);
                    }
                }
             }
        }
    }

    private void RemoveArticleWithKgLt() {
        if (_registerLines.getItemAtPosition(m_adapter.getPosition()) == null)
            return;

        final FreezeSalesOrderLine lineToDelete = (FreezeSalesOrderLine) _registerLines.getItemAtPosition(m_adapter.getPosition());
        OkHttpStuff.CallbackResult cb = new OkHttpStuff.CallbackResult() {
            @Override
            public void CallbackOk(String result, Object status) {
                // An empty reply ends the activity with result 1.
                if (result == null || result.isEmpty()) {
                    AndroidOperations.AppendLog("Restarting from RemoveLineActionStep2");
                    setResult(1);
                    finish();
                    return;
                }
                Gson gson = new Gson();
                GenericResult genericResult = gson.fromJson(result, GenericResult.class);
                if (!genericResult.SerialIdOk) {
                    setResult(1);
                    finish();
                }
                // A line with a menu number removes every line of that menu.
                if (lineToDelete.Menu > 0) {
                    m_adapter.RemoveMenu(lineToDelete.Menu);
                } else {
                    m_adapter.remove(lineToDelete);
                }
                runOnUiThread(() -> {
                    m_adapter.notifyDataSetChanged();
                    GetOrderTotal();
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
        _wcf.DeleteLine(lineToDelete.IdLine, "" ,0.0, cb, this);
    }

    private void ReturnAskKgLt(boolean resetSelectedItem) {
        if (!resetSelectedItem)
            _selectedItem = null;
        GetOrderTotal();
        AcceptArticleClicks = false;
        ActivateGridDelayed();
        _pressed = false;
    }

    interface EventDataClickResult {
        void ResultOk(int result);
    }
}
