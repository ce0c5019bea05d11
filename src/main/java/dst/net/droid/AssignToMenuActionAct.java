/*
 * At start, the order's lines are split into three lists of renumbered copies: free lines, lines
 * of the chosen menu and lines of other menus. Add and remove move a selected line, or part of its
 * quantity, between the two shown lists. After each move, RefreshData rebuilds the working list
 * from those two lists. Adding is limited by a per-diner quota in CanAddArticle, which uses menu
 * data loaded by GetMenuInfo, either offline from local items or through a server callback. On OK
 * the lines are reordered and renumbered before they replace the shared order. A child activity's
 * RESULT_FIRST_USER is passed back up.
 */
package dst.net.droid;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.util.Log;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import dst.net.jsonObj.FreezeSalesOrderLine;
import dst.net.jsonObj.ItemDataNode;

import java.io.IOException;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Objects;

/**
 * Moves order lines between free lines (Menu 0, or -1 once taken out of a menu) and the menu
 * whose header line is given by the "idline" extra. The lists hold clones, so OrderData.SaleLines is only replaced on OK. Cancel
 * restores the copies taken at opening.
 */
public class AssignToMenuActionAct extends Activity {
    /**
     * Clones of the shared lines with their ids unchanged. Cancel puts these back into the shared
     * order.
     */
    private ArrayList<FreezeSalesOrderLine> _originalOrderLines;
    /**
     * Working list of the free lines and this menu's lines; other menus' lines are left out until
     * OK. UpdateSaleLines rebuilds it from the two shown lists.
     */
    private ArrayList<FreezeSalesOrderLine> _currentOrderLines;
    private ArrayList<FreezeSalesOrderLine> _normalLines;
    private ArrayList<FreezeSalesOrderLine> _menuLines;
    /**
     * Lines that belong to other menus. They are set aside and only appended on OK, so they are
     * not lost when the shared list is replaced.
     */
    private ArrayList<FreezeSalesOrderLine> _otherMenus;
    public int CurrentPosition;
    private AssignToMenuLinesAdapter _normalLinesAdapter;
    private AssignToMenuLinesAdapter _menuLinesAdapter;
    /**
     * When true, CreateNewLine skips the CanAddArticle quota check.
     */
    private boolean _menuType;

    private WcfOperations _wcf;
    private AndroidOperations _andOP;

    private FreezeSalesOrderLine _menuHeader;

    @Override
    public void onCreate(Bundle icicle) {
        super.onCreate(icicle);
        setContentView(R.layout.assigntomenuaction);
        this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

        _wcf = new WcfOperations();
        _andOP = new AndroidOperations(AssignToMenuActionAct.this);

        _originalOrderLines = new ArrayList<>();
        _currentOrderLines = new ArrayList<>();
        _normalLines = new ArrayList<>();
        _menuLines = new ArrayList<>();
        _otherMenus = new ArrayList<>();

        ListView lstNormalLines = findViewById(R.id.linesH);
        ListView lstMenuLines = findViewById(R.id.menuH);
        Button btnOk = findViewById(R.id.regbtnMenuOkH);
        Button btnCancel = findViewById(R.id.regbtnMenuCancelH);
        Button btnAdd = findViewById(R.id.regbtnAddUnit);
        Button btnRemove = findViewById(R.id.regbtnRemoveUnit);
        TextView txtBlqMenu = findViewById(R.id.text1);
        TextView txtBlqLineas = findViewById(R.id.text2);

        Bundle extras = getIntent().getExtras();
        // The header is the shared line whose IdLine equals this extra. Finding it also starts
        // GetMenuInfo for that header's article.
        int lineId = extras.getInt("idline", -1);
        _menuType = extras.getBoolean("menuType", false);

        for (FreezeSalesOrderLine foundLine : AndroidOperations.OrderData.SaleLines) {
            if (foundLine.IdLine == lineId) {
                _menuHeader = foundLine;
                GetMenuInfo();
                break;
            }
        }

        // Copies of the shared lines are renumbered 1..n; the shared lines keep their ids until OK.
        int newId = 1;
        for (FreezeSalesOrderLine saleLine : AndroidOperations.OrderData.SaleLines) {
            _originalOrderLines.add(saleLine.clone());
            FreezeSalesOrderLine foundLine = saleLine.clone();
            foundLine.IdLine = newId++;

            // The header line matches its own Menu, so it lands in the menu list. A Menu of 0 or
            // -1 counts as a free line. Each list gets its own clone, so at first the shown lists
            // and the working list do not share objects.
            if (foundLine.Menu == _menuHeader.Menu) {
                _menuLines.add(foundLine.clone());
                _currentOrderLines.add(foundLine.clone());
            } else if (foundLine.Menu <= 0) {
                _normalLines.add(foundLine.clone());
                _currentOrderLines.add(foundLine.clone());
            } else
                _otherMenus.add(foundLine.clone());
        }

        _normalLinesAdapter = new AssignToMenuLinesAdapter(AssignToMenuActionAct.this, R.layout.registeritemdiner, _normalLines);
        lstNormalLines.setAdapter(_normalLinesAdapter);
        _menuLinesAdapter = new AssignToMenuLinesAdapter(AssignToMenuActionAct.this, R.layout.registeritemdiner, _menuLines);
        lstMenuLines.setAdapter(_menuLinesAdapter);

        LinearLayout background = findViewById(R.id.background);
        background.setBackgroundResource(Parameters.ThemeGradient);
        TextView txtTitle = findViewById(R.id.regtxtAssignMenuTitleH);
        txtTitle.setBackgroundResource(Parameters.ThemeDarkColor);
        btnAdd.setBackgroundResource(Parameters.ThemeButton);
        btnOk.setBackgroundResource(Parameters.ThemeButton);
        btnRemove.setBackgroundResource(Parameters.ThemeButton);
        btnCancel.setBackgroundResource(Parameters.ThemeAltButton);
        btnAdd.setTextColor(getResources().getColor(Parameters.ThemeTextColor));
        btnOk.setTextColor(getResources().getColor(Parameters.ThemeTextColor));
        btnRemove.setTextColor(getResources().getColor(Parameters.ThemeTextColor));
        btnCancel.setTextColor(getResources().getColor(Parameters.ThemeTextColor));
        txtBlqMenu.setTextColor(getResources().getColor(Parameters.ThemeTextColor));
        txtBlqLineas.setTextColor(getResources().getColor(Parameters.ThemeTextColor));
        txtTitle.setTextColor(getResources().getColor(Parameters.ThemeTextColor));

        btnAdd.setOnClickListener(view -> AssignToMenuActionAct.this.AddLine());
        btnRemove.setOnClickListener(view -> AssignToMenuActionAct.this.RemoveLine());

        btnOk.setOnClickListener(view -> {
            // Other menus' lines rejoin here so the rebuilt order still holds them.
            _currentOrderLines.addAll(_otherMenus);
            ArrayList<FreezeSalesOrderLine> linesTemp = new ArrayList<>();

            // The first pass keeps free lines and other menus, always including Menu -1 lines. The
            // second pass adds this menu's header, the first non-MenuPart line. The third pass
            // adds its parts. Example: two free lines, a header and two parts end up numbered 1–2,
            // 3, then 4–5.
            int idCount = 1;
            for (FreezeSalesOrderLine foundLine : _currentOrderLines) {
                if (foundLine.Menu != -1 && foundLine.Menu == _menuHeader.Menu)
                    continue;
                foundLine.IdLine = idCount++;
                linesTemp.add(foundLine);
            }

            for (FreezeSalesOrderLine foundLine : _currentOrderLines) {
                if (foundLine.Menu == _menuHeader.Menu && !foundLine.MenuPart) {
                    foundLine.IdLine = idCount++;
                    linesTemp.add(foundLine);
                    break;
                }
            }
            for (FreezeSalesOrderLine foundLine : _currentOrderLines) {
                if (foundLine.Menu == _menuHeader.Menu && foundLine.MenuPart) {
                    foundLine.IdLine = idCount++;
                    linesTemp.add(foundLine);
                }
            }

            AndroidOperations.OrderData.SaleLines.clear();
            AndroidOperations.OrderData.SaleLines.addAll(linesTemp);

            AssignToMenuActionAct.this.setResult(Activity.RESULT_OK);
            AssignToMenuActionAct.this.finish();
        });
        btnCancel.setOnClickListener(view -> {
            // Restores the clones taken at opening, so any moves made here are discarded.
            AndroidOperations.OrderData.SaleLines.clear();
            AndroidOperations.OrderData.SaleLines.addAll(_originalOrderLines);
            setResult(Activity.RESULT_CANCELED);
            AssignToMenuActionAct.this.finish();
        });

    }

    private void UpdateSaleLines() {
        // The working list is rebuilt from the shown lists. After this call, it holds the same
        // objects that the adapters show.
        _currentOrderLines.clear();
        _currentOrderLines.addAll(_normalLines);
        _currentOrderLines.addAll(_menuLines);
    }

    private void RefreshData() {
        // Only the list refresh is posted to the UI thread. The selection reset and the rebuild of
        // the working list run immediately on the calling thread.
        runOnUiThread(() -> {
            _normalLinesAdapter.notifyDataSetChanged();
            _menuLinesAdapter.notifyDataSetChanged();
        });
        _normalLinesAdapter.setSelectedPosition(-1);
        _menuLinesAdapter.setSelectedPosition(-1);
        UpdateSaleLines();
    }

    private void CreateNewLine(final FreezeSalesOrderLine line, double nq) {

        // A requested quantity above what the line holds is ignored without any message.
        if (nq > line.Quantity)
            return;

        // Unless _menuType is set, the unit must fit the diner quota, which is measured against
        // the header's quantity.
        if (!_menuType && !CanAddArticle(line.CourseNumber, nq, _menuHeader.Quantity)) {
            runOnUiThread(() -> _andOP.ShowMessage(AssignToMenuActionAct.this, getString(R.string.AssignToMenu), getString(R.string.CannotAddDinnerType)));

            RefreshData();
            return;
        }

        FreezeSalesOrderLine newLine = line.clone();
        int newId = 0;

        // Walks back over the shown lines in id order to the last line of this menu. Every line
        // after it is shifted up one id to make room, and the new line takes that menu line's
        // id + 1. Example: ids 1..5 with the last menu line at 3 become 5 and 6 for the trailing
        // lines, and the new line gets 4. If no menu line is found, newId stays 0.
        UpdateSaleLines();
        Collections.sort(_currentOrderLines, (line1, line2) -> Integer.compare(line1.IdLine, line2.IdLine));
        for (int i = _currentOrderLines.size() - 1; i >= 0; i--) {
            FreezeSalesOrderLine foundLine = _currentOrderLines.get(i);
            if (foundLine.Menu == _menuHeader.Menu) {
                //  ultima del menu
                newId = foundLine.IdLine + 1;
                break;
            }
            foundLine.IdLine++;
        }

        // The moved part takes its price from the menu item's tariff and becomes a MenuPart of
        // this menu. Example: moving 2 from a free line of 3 leaves the free line with 1; moving
        // all 3 removes it from the free list.
        newLine.Quantity = nq;
        newLine.Price = Parameters.ItemMenu.GetArticle(line.Article).GetPriceTariff();
        newLine.IdLine = newId;
        newLine.Menu = _menuHeader.Menu;
        newLine.MenuPart = true;
        _currentOrderLines.add(newLine);
        line.Quantity -= nq;
        if (line.Quantity <= 0)
            _normalLines.remove(line);

        Collections.sort(_currentOrderLines, (line1, line2) -> Integer.compare(line1.IdLine, line2.IdLine));

        // The menu list is refilled with clones taken in id order. The RefreshData call below then
        // makes the working list out of these clones and the free list.
        _menuLines.clear();
        for (FreezeSalesOrderLine foundLine : _currentOrderLines)
            if (foundLine.Menu == _menuHeader.Menu)
                _menuLines.add(foundLine.clone());

        RefreshData();
    }

    private void AddLine() {
        // Works only when there is a free line and one of them is selected.
        if (_normalLines.isEmpty())
            return;

        if (_normalLinesAdapter.getPosition() < 0) {
            _andOP.ShowMessage(AssignToMenuActionAct.this, getString(R.string.AssignToMenu), getString(R.string.SelectLine));
            return;
        }

        final FreezeSalesOrderLine line = _normalLinesAdapter.getItem(_normalLinesAdapter.getPosition());

        // Only articles that are offered in the loaded menu items can be added to the menu.
        if (Parameters.ItemMenu.GetArticle(line.Article) == null) {
            runOnUiThread(() -> _andOP.ShowMessage(AssignToMenuActionAct.this, getString(R.string.AssignToMenu), getString(R.string.NoOptionMenu)));

            return;
        }

        // For more than one unit, the quantity is asked for in AskQuantityAct under request code
        // 0, and onActivityResult completes the move. A single unit moves at once.
        if (line.Quantity > 1) {
            Intent intent = new Intent(AssignToMenuActionAct.this, AskQuantityAct.class);
            intent.putExtra("quantity", line.Quantity);
            intent.putExtra("isArticle", false);
            this.startActivityForResult(intent, 0);
        } else
            CreateNewLine(line, 1);
    }

    private void RemoveLine() {
        if (_menuLinesAdapter.getPosition() < 0) {
            _andOP.ShowMessage(AssignToMenuActionAct.this, getString(R.string.AssignToMenu), getString(R.string.SelectLine));
            return;
        }

        final FreezeSalesOrderLine line = _menuLinesAdapter.getItem(_menuLinesAdapter.getPosition());
        // Only MenuPart lines can be taken out, so the header stays in place.
        if (!line.MenuPart) {
            _andOP.ShowMessage(AssignToMenuActionAct.this, getString(R.string.AssignToMenu), getString(R.string.SelectLine));
            return;
        }

        FreezeSalesOrderLine newLine = line.clone();

        // The freed unit gets an id one above the highest id in the working list. Example: if the
        // highest id is 7, the new line is 8.
        int newId = 0;
        for (FreezeSalesOrderLine foundLine : _currentOrderLines)
            if (foundLine.IdLine > newId)
                newId = foundLine.IdLine;

        newLine.Quantity = 1;
        newLine.IdLine = newId + 1;
        // Menu -1 marks a line taken out of a menu. It is still a free line, because the free list
        // accepts a Menu of 0 or below.
        newLine.Menu = -1;
        newLine.MenuPart = false;

        // The price switches to the normal article's tariff if that article exists; otherwise it
        // keeps the menu price it was cloned with.
        ItemDataNode article = Parameters.ItemNormal.GetArticle(line.Article);
        if (article != null)
            newLine.Price = article.GetPriceTariff();

        _currentOrderLines.add(newLine);
        // Only one unit leaves per press. The menu line is dropped once its quantity reaches 0.
        line.Quantity -= 1;

        if (line.Quantity <= 0)
            _menuLines.remove(line);

        Collections.sort(_currentOrderLines, (line1, line2) -> Integer.compare(line1.IdLine, line2.IdLine));

        _normalLines.clear();
        for (FreezeSalesOrderLine foundLine2 : _currentOrderLines)
            if (foundLine2.Menu <= 0)
                _normalLines.add(foundLine2.clone());

        RefreshData();
    }

    private void GetMenuInfo() {
        // Offline, the menu items come from the header article's MenuLines in the local normal
        // items. Both paths also fill CurrentMenuAvailableDiners, which CanAddArticle reads.
        if (Parameters.ModeOffline) {
            try {
                Parameters.ItemMenu = new Item(Arrays.asList(Parameters.ItemNormal.GetArticle(_menuHeader.Article).MenuLines));
            } catch (IOException e) {
                Log.i("Error", Objects.requireNonNull(e.getMessage()));
                Toast.makeText(this, e.getMessage(), Toast.LENGTH_LONG).show();
            }
            AndroidOperations.CurrentMenuAvailableDiners = new ImageMenuAdapter(false, AssignToMenuActionAct.this, Arrays.asList(Parameters.ItemNormal.GetArticle(_menuHeader.Article).MenuLines)).GetAvailableDiners();
            return;
        }

        OkHttpStuff.CallbackResult callbackResult = new OkHttpStuff.CallbackResult() {

            @Override
            public void CallbackOk(String data, Object tag) {
                // The server reply is parsed by Gson as a JSON list of ItemDataNode.
                Type type = new TypeToken<List<ItemDataNode>>() {
                }.getType();
                final List<ItemDataNode> mnu = new Gson().fromJson(data, type);
                AndroidOperations.getOptModInfo(mnu);
                try {
                    Parameters.ItemMenu = new Item(mnu);
                } catch (IOException e) {
                    Log.i("Error", Objects.requireNonNull(e.getMessage()));
                    // The toast is posted to the UI thread from inside the callback.
                    runOnUiThread(() -> Toast.makeText(AssignToMenuActionAct.this, e.getMessage(), Toast.LENGTH_LONG).show());
                }
                AndroidOperations.CurrentMenuAvailableDiners = new ImageMenuAdapter(false, AssignToMenuActionAct.this, mnu).GetAvailableDiners();
            }

            @Override
            public void CallbackFailure() {
                AndroidOperations.AppendLog("AssignToMenuActionAct:GetMenuArticles - DISCONNECT");
                // If the menu data cannot be fetched, the activity closes as cancelled.
                AssignToMenuActionAct.this.setResult(Activity.RESULT_CANCELED);
                AssignToMenuActionAct.this.finish();
            }

        };
        _wcf.GetMenuArticles(_menuHeader.Article, callbackResult, AssignToMenuActionAct.this);
    }

    boolean CanAddArticle(final int courseNumber, final double lqt, final double mxQt) {
        ArrayList<FreezeSalesOrderLine> tmpLines = new ArrayList<>();
        for (FreezeSalesOrderLine foundLine : _menuLines) {
            if (foundLine.MenuPart)
                tmpLines.add(foundLine.clone());
        }

        // Course numbers start at 1, so the course's diner type is read at index courseNumber - 1.
        int tp = Parameters.ECDinnerType[courseNumber - 1];

        int dinerCount = 0;
        double qtAcum = 0;
        // For each available diner whose type matches the course's type, the quantities of menu
        // parts with that CourseNumber are summed, and the diner is counted.
        for (int j = 0; j < AndroidOperations.CurrentMenuAvailableDiners.size(); j++) {
            int dinerNumber = AndroidOperations.CurrentMenuAvailableDiners.get(j);

            int dinerType = Parameters.ECDinnerType[dinerNumber - 1];
            if (dinerType == tp) {
                for (int i = 0; i < tmpLines.size(); i++) {
                    FreezeSalesOrderLine line = tmpLines.get(i);
                    if (line.CourseNumber == dinerNumber)
                        qtAcum += line.Quantity;
                }
                dinerCount++;
            }
        }

        // Adding is allowed when no diner matches, or when the average per matching diner,
        // including the new quantity, stays within mxQt. Example: two diners holding 1 and 2
        // units, adding 1, gives 4/2 = 2, which is allowed when mxQt is 2; adding 2 gives 2.5,
        // which is refused.
        return dinerCount <= 0 || !((qtAcum + lqt) / dinerCount > mxQt);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode,
                                    Intent data) {

        // RESULT_FIRST_USER from a child activity is logged and passed on to this activity's
        // caller.
        if (resultCode == RESULT_FIRST_USER) {
            AndroidOperations.AppendLog("BackToMain FROM:" + this);
            setResult(RESULT_FIRST_USER);
            finish();
        } else {

            if (requestCode == 0 && resultCode == RESULT_OK) {
                // The selected free line is read again from the adapter position. CreateNewLine
                // gets the chosen "newQty", with 1 as the default.
                FreezeSalesOrderLine line = Objects.requireNonNull(_normalLinesAdapter.getItem(_normalLinesAdapter.getPosition()));
                CreateNewLine(line, data.getDoubleExtra("newQty", 1));
            }
        }
    }
}
