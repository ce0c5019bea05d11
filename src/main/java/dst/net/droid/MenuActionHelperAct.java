/*
 * Runs the screen where the contents of one menu article are built for a sale. It loads the menu's
 * candidate articles, either from local data when offline or from a network call, and shows them
 * in a grid filtered per diner. Each chosen article is appended to the shared
 * AndroidOperations.LinesInMenu list, which the lines list view displays. Before an article is
 * added, it may pass through piece, optional and modifier pickers launched with
 * startActivityForResult; onActivityResult dispatches on the request code and passes the item held
 * in _selectedItem on to the next step or to MakeAddMenuLine. The static lists
 * Parameters.OptionsArticle and Parameters.ModifiersArticle carry selections between this activity
 * and the pickers, so each picker launch resets them first and each add clears them afterwards.
 */
package dst.net.droid;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import dst.net.jsonObj.FreezeSalesOrderLine;
import dst.net.jsonObj.FreezeSalesOrderLineModifier;
import dst.net.jsonObj.FreezeSalesOrderLineOption;
import dst.net.jsonObj.ItemDataNode;

import java.io.IOException;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Objects;

/**
 * Closes with RESULT_OK plus the idline extra when the menu is accepted, with RESULT_CANCELED when
 * it is abandoned, or with RESULT_FIRST_USER to unwind to the caller after an error or a child's
 * request.
 */
public class MenuActionHelperAct extends Activity {

    /**
     * Gate read by EventDataClick. Picker results set it false, and ActivateGridDelayed sets it
     * true again after _waitMillisecondsToEnable ms, so grid taps made while a picker closes are
     * ignored.
     */
    public boolean AcceptArticleClicks;
    /**
     * Refreshed by MakeAddMenuLine and by _runnable. In this class it is only read by _runnable.
     */
    public Date LastArticleAdded;
    private AndroidOperations _andOP;
    private Handler _handler;
    private Runnable _runnable;
    private Runnable _runnableEnableGrid;
    /**
     * Item whose picker chain is in progress. New-article flows store the clicked node here.
     * AskModifiers and AskOptionals store a stub that holds only the article number. Requests 3, 8
     * and 9 act only while it is non-null.
     */
    private ItemDataNode _selectedItem;
    /**
     * Sale line id of the menu being edited, -1 when absent. It seeds StartMenuTransaction and is
     * returned in the OK result.
     */
    private int _idLine;
    private TextView _txtAmountArticle;
    private int _article;
    /**
     * Quantity of the menu article itself. It bounds the MenuOperations checks and is shown in the
     * header.
     */
    private double _quantity;
    /**
     * When true, every MenuOperations limit check in this class is skipped, including the
     * force-complete check in AcceptMenu.
     */
    private boolean _menuType;
    private Button btnArticles;
    private Button btnLines;
    private RegisterMenuLinesAdapter _regLines;
    private ListView _menuLines;
    /**
     * Line count taken right after the adapter is built. Cancel compares it with the current
     * count: equal counts finish without the save prompt, so edits that leave the count unchanged
     * also close silently.
     */
    private int _linesMenu;
    private FrameLayout _frameLines;
    private FrameLayout _frameArticles;
    /**
     * Stays -1 until ActivateDiner finds the first usable diner. The diner buttons step from this
     * value.
     */
    private int _currentDiner;
    private Button btnDiner1;
    private Button btnDiner2;
    private ImageMenuAdapter _menuAdapter;
    private int _waitMilliseconds;
    private int _waitMillisecondsToEnable;
    /**
     * Course of the last clicked article. AcceptMenu builds its completeness probe from it, so it
     * starts at 1 before any click.
     */
    private int _lastCourseNumber = 1;
    /**
     * Public flag that AcceptMenu sets to true just before it finishes with RESULT_OK.
     */
    public boolean AcceptMenu;
    private TextView txtCurrentDiner;
    private TextView _txtCurrentLine;
    /**
     * Quantity applied to the next article added. It is reset to 1 after each add and when the
     * lines view is opened.
     */
    private double _currentAmount = 1; //Para control de faltante stock
    public int CurrentPosition;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.menuhelperaction);
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

        Bundle bundle = getIntent().getExtras();
        WcfOperations wcfOP = new WcfOperations();

        // Extras that are absent fall back to their defaults: article 0, idline -1, menuType false
        // (checked mode), quantity 1.
        _article = bundle.getInt("article", 0);
        String articleName = bundle.getString("articleName");
        _idLine = bundle.getInt("idline", -1);
        _menuType = bundle.getBoolean("menuType", false); // STATIC/COMBO oPEN
        _quantity = bundle.getDouble("quantity", 1);
        _currentDiner = -1;

        _andOP = new AndroidOperations(this);
        AcceptArticleClicks = true;
        _handler = new Handler();
        LastArticleAdded = new Date();
        // Debounce timings in ms. The add runnable fires 300 ms after an add, and the grid
        // re-enables 400 ms after a picker result.
        _waitMilliseconds = 300;
        _waitMillisecondsToEnable = 400;
        AcceptMenu = false;

        //Evita Doble Click al articulo
        _runnable = () -> {
            long elapsedTime = new Date().getTime() - LastArticleAdded.getTime();
            // Accepts a margin of 50 ms: with a 300 ms wait, any elapsed time above 250 ms counts.
            // When the runnable fires about 300 ms after an add while clicks are accepted, the
            // timestamp is moved to now.
            if (elapsedTime > _waitMilliseconds - 50 && AcceptArticleClicks) {
                LastArticleAdded = new Date();
            }
        };

        //Evita Doble Click al GRID
        _runnableEnableGrid = () -> AcceptArticleClicks = true;

        //region >> CASTING

        TextView txtArticleHeader = findViewById(R.id.regtxtMenuArticleH);
        TextView txtHeader = findViewById(R.id.H1);
        _txtCurrentLine = findViewById(R.id.regtxtCurrentMenuLineH);
        _txtAmountArticle = findViewById(R.id.regtxtMenuAmountArticleH);

        Button btnCancel = findViewById(R.id.regbtnMenuCancelH);
        Button btnQty = findViewById(R.id.menuActQtyH);
        Button btnDelete = findViewById(R.id.menuActDeleteH);
        Button btnModifiers = findViewById(R.id.menuActModH);
        Button btnOptionals = findViewById(R.id.menuActOptH);
        Button btnOk = findViewById(R.id.regbtnMenuOkH);
        btnArticles = findViewById(R.id.regbtnMenuArticlesH);
        btnLines = findViewById(R.id.regbtnMenuLinesH);

        _menuLines = findViewById(R.id.menuLinesH);
        txtCurrentDiner = findViewById(R.id.menuHelperCurrentDiner);
        // These four layouts are looked up only so the theme gradient can be applied to them.
        LinearLayout MainLinearLayout = findViewById(R.id.linearLayout1);
        LinearLayout Bottom = findViewById(R.id.linearLayout2);
        LinearLayout Top = findViewById(R.id.linearLayout3);
        LinearLayout linMenuLines = findViewById(R.id.linearLayout4);

        //endregion

        //region >> COLORS

        MainLinearLayout.setBackgroundResource(Parameters.ThemeGradient);
        Bottom.setBackgroundResource(Parameters.ThemeGradient);
        Top.setBackgroundResource(Parameters.ThemeGradient);
        linMenuLines.setBackgroundResource(Parameters.ThemeGradient);

        _txtAmountArticle.setBackgroundResource(Parameters.ThemeColor);
        btnOk.setBackgroundResource(Parameters.ThemeButton);
        btnCancel.setBackgroundResource(Parameters.ThemeAltButton);
        btnQty.setBackgroundResource(Parameters.ThemeButton);
        btnDelete.setBackgroundResource(Parameters.ThemeButton);
        btnModifiers.setBackgroundResource(Parameters.ThemeButton);
        btnOptionals.setBackgroundResource(Parameters.ThemeButton);
        btnArticles.setBackgroundResource(Parameters.ThemeButton);
        btnLines.setBackgroundResource(Parameters.ThemeButton);
        txtHeader.setBackgroundResource(Parameters.ThemeDarkColor);
        txtArticleHeader.setBackgroundResource(Parameters.ThemeColor);
        _txtCurrentLine.setBackgroundResource(Parameters.ThemeDarkColor);
        _menuLines.setBackgroundResource(Parameters.ThemeGradient);

        //Text Colors

        btnOk.setTextColor(getResources().getColor(Parameters.ThemeTextColor));
        btnCancel.setTextColor(getResources().getColor(Parameters.ThemeTextColor));
        btnQty.setTextColor(getResources().getColor(Parameters.ThemeTextColor));
        btnDelete.setTextColor(getResources().getColor(Parameters.ThemeTextColor));
        btnModifiers.setTextColor(getResources().getColor(Parameters.ThemeTextColor));
        btnOptionals.setTextColor(getResources().getColor(Parameters.ThemeTextColor));
        btnArticles.setTextColor(getResources().getColor(Parameters.ThemeTextColor));
        btnLines.setTextColor(getResources().getColor(Parameters.ThemeTextColor));
        txtHeader.setTextColor(getResources().getColor(Parameters.ThemeTextColor));
        _txtAmountArticle.setTextColor(getResources().getColor(Parameters.ThemeTextColor));
        _txtCurrentLine.setTextColor(getResources().getColor(Parameters.ThemeTextColor));
        txtArticleHeader.setTextColor(getResources().getColor(Parameters.ThemeTextColor));
        txtCurrentDiner.setTextColor(getResources().getColor(Parameters.ThemeTextColor));

        //endregion

        //region >> BUTTONS

        //OK
        btnOk.setOnClickListener(v -> AcceptMenu());

        // Each line-action button works only when the list holds an item at the adapter's selected
        // position. Otherwise it shows the SelectLine toast.
        btnModifiers.setOnClickListener(v -> {

            if (_menuLines.getItemAtPosition(_regLines.getPosition()) != null) {
                AskModifiers();
                return;
            }

            Toast.makeText(this, R.string.SelectLine, Toast.LENGTH_SHORT).show();

        });

        btnOptionals.setOnClickListener(v -> {

            if (_menuLines.getItemAtPosition(_regLines.getPosition()) != null) {
                AskOptionals();
                return;
            }

            Toast.makeText(this, R.string.SelectLine, Toast.LENGTH_SHORT).show();

        });

        btnQty.setOnClickListener(v -> {

            if (_menuLines.getItemAtPosition(_regLines.getPosition()) != null) {
                EditAmount((FreezeSalesOrderLine) _menuLines.getItemAtPosition(_regLines.getPosition()));
                return;
            }

            Toast.makeText(this, R.string.SelectLine, Toast.LENGTH_SHORT).show();

        });

        btnDelete.setOnClickListener(v -> {

            if (_menuLines.getItemAtPosition(_regLines.getPosition()) != null) {
                AskRemoveLine();
                return;
            }

            Toast.makeText(this, R.string.SelectLine, Toast.LENGTH_SHORT).show();

        });

        //Cancelar
        btnCancel.setOnClickListener(v -> {

            // An unchanged line count means nothing was added or removed, so the screen cancels
            // directly. Any other count goes through Exit's save prompt.
            if (_linesMenu == _regLines.getCount()) {
                setResult(RESULT_CANCELED);
                finish();
                return;
            }

            Exit();

        });

        //CANTIDAD ARTICULO
        _txtAmountArticle.setOnClickListener(v -> {
            // isArticle=false tells the request-0 handler to store the answer in _currentAmount
            // for the next article, not on a line.
            Intent intentQuantity = new Intent(this, AskQuantityAct.class);
            intentQuantity.putExtra("quantity", _currentAmount); //double
            intentQuantity.putExtra("isArticle", false); //boolean
            startActivityForResult(intentQuantity, 0);
        });

        //endregion

        //=>MENU OPERATIONS INIT

        AndroidOperations.StartMenuTransaction(_idLine);
        // The adapter is built over AndroidOperations.LinesInMenu. Elsewhere adapter positions are
        // used as indexes into that list (requests 3 and 4), so the two must stay in the same
        // order.
        _regLines = new RegisterMenuLinesAdapter(this, R.layout.registeritemdiner, AndroidOperations.LinesInMenu, true);
        _menuLines.setAdapter(_regLines);
        _linesMenu = _regLines.getCount(); //Control para Salir y que pregunte

        btnArticles.setOnClickListener(v -> SetArticles(true));

        // Opening the lines view drops any pending amount back to 1 and shows it as "1x".
        btnLines.setOnClickListener(v -> {
            _currentAmount = 1;
            _txtAmountArticle.setText("1x");
            SetArticles(false);
        });

        _frameLines = findViewById(R.id.regframeMenuLinesH);
        _frameArticles = findViewById(R.id.regframeMenuArticlesH);

        // _quantity is a double, so a menu quantity of 1 shows as "1.0 " followed by the name.
        txtArticleHeader.setText(_quantity + " " + articleName);
        if (!Parameters.QtyArticleMode) _txtAmountArticle.setVisibility(View.GONE);

        //COMENSALES
        LinearLayout linearLayout = findViewById(R.id.menuLinearDinersH);
        linearLayout.setBackgroundResource(Parameters.ThemeDarkColor);
        // The first two children of the diner layout are cast to Button: the first steps back and
        // the second steps forward.
        btnDiner1 = (Button) linearLayout.getChildAt(0);
        btnDiner2 = (Button) linearLayout.getChildAt(1);

        btnDiner1.setBackgroundResource(Parameters.ThemeButton);
        btnDiner2.setBackgroundResource(Parameters.ThemeButton);
        btnDiner1.setTextColor(getResources().getColor(Parameters.ThemeTextColor));
        btnDiner2.setTextColor(getResources().getColor(Parameters.ThemeTextColor));

        //==================================================================================================================
        //==>GetMenuOperations
        //==================================================================================================================
        if (Parameters.ModeOffline) {

            // Offline, both Parameters.ItemMenu and the grid adapter come from the MenuLines of
            // the locally stored menu article. An IOException while building ItemMenu is logged
            // and shown as a toast, and setup continues.
            try {
                Parameters.ItemMenu = new Item(Arrays.asList(Parameters.ItemNormal.GetArticle(_article).MenuLines));
            } catch (IOException e) {
                Log.i("Error", Objects.requireNonNull(e.getMessage()));
                Toast.makeText(this, e.getMessage(), Toast.LENGTH_LONG).show();
            }

            _menuAdapter = new ImageMenuAdapter(true, MenuActionHelperAct.this, Arrays.asList(Parameters.ItemNormal.GetArticle(_article).MenuLines));
            // The available-diner list taken from the adapter limits which diners ActivateDiner
            // may select.
            AndroidOperations.CurrentMenuAvailableDiners = _menuAdapter.GetAvailableDiners();

            //***COMENSALES=>
            SetButtonDinerEvents();
            // Starts at diner 1 and walks forward to the first diner that has a name and is
            // available.
            ActivateDiner(1, true);

            SetArticles(true);
            // When the transaction already holds lines, as when an existing menu is edited, the
            // screen opens on the lines view.
            if (!AndroidOperations.LinesInMenu.isEmpty()) {
                btnLines.performClick();
            }


        } else {
            // Online, the response JSON is parsed into a list of ItemDataNode. It feeds
            // Parameters.ItemMenu and the grid adapter, and only the view work is posted to the UI
            // thread with runOnUiThread.
            OkHttpStuff.CallbackResult callbackResult = new OkHttpStuff.CallbackResult() {
                @Override
                public void CallbackOk(String response, Object result) {

                    Type listType = new TypeToken<List<ItemDataNode>>() {
                    }.getType();
                    List<ItemDataNode> menuData = new Gson().fromJson(response, listType);

                    AndroidOperations.getOptModInfo(menuData);

                    try {
                        Parameters.ItemMenu = new Item(menuData);
                    } catch (IOException e) {
                        Log.i("Error", Objects.requireNonNull(e.getMessage()));
                        runOnUiThread(() -> Toast.makeText(MenuActionHelperAct.this, e.getMessage(), Toast.LENGTH_LONG).show());
                    }


                    _menuAdapter = new ImageMenuAdapter(true, MenuActionHelperAct.this, menuData);
                    AndroidOperations.CurrentMenuAvailableDiners = _menuAdapter.GetAvailableDiners();

                    runOnUiThread(() -> {
                        //***COMENSALES=>
                        SetButtonDinerEvents();
                        ActivateDiner(1, true);
                        SetArticles(true);
                        if (!AndroidOperations.LinesInMenu.isEmpty()) {
                            btnLines.performClick();
                        }
                    });


                }

                @Override
                public void CallbackFailure() {
                    // A failed load logs the disconnect and closes the screen as cancelled,
                    // because there are no menu articles to show.
                    AndroidOperations.AppendLog("MenuActionHelperAct:GetMenuArticles - DISCONNECT");
                    setResult(RESULT_CANCELED);
                    finish();
                }
            };

            // Starts the request. The grid stays empty until CallbackOk runs.
            wcfOP.GetMenuArticles(_article, callbackResult, this);

        } //endif

        //==================================================================================================================
    }

    /**
     * Asks whether to save. The dialog cannot be dismissed: Yes goes through AcceptMenu, which may
     * still refuse, and No finishes with RESULT_CANCELED.
     */
    private void Exit() {

        String title = getString(R.string.MenuActionAskSave);
        DialogInterface.OnClickListener pregMenuListener = (dialog, button) -> {
            switch (button) {
                case DialogInterface.BUTTON_POSITIVE:
                    AcceptMenu();
                    break;
                case DialogInterface.BUTTON_NEGATIVE:
                    setResult(RESULT_CANCELED);
                    finish();
                    break;
            }
        };

        AlertDialog.Builder mensaje = new AlertDialog.Builder(this);
        mensaje.setIcon(R.drawable.ic_dialog_icon);
        mensaje.setMessage(title).setPositiveButton(R.string.Yes, pregMenuListener).setNegativeButton(R.string.No, pregMenuListener).setCancelable(false).show();
    }

    /**
     * With ECForceCompleteMenu in checked mode, the screen probes whether one more unit of the
     * last clicked course would still fit within _quantity. A true answer is taken to mean the
     * menu is still incomplete, so a toast is shown and the screen stays open.
     */
    private void AcceptMenu() {

        //FORZAR COMPLETAR MENU
        ItemDataNode checkItem = new ItemDataNode();
        checkItem.CourseNumber = _lastCourseNumber;

        if (Parameters.ECForceCompleteMenu && !_menuType) {
            if (MenuOperations.CanAddArticle(checkItem, 1, _quantity)) {
                Toast.makeText(this, R.string.ForceCompleteMenu, Toast.LENGTH_LONG).show();
                return;
            }
        }

        // Only the idline is returned. The built lines stay in the shared
        // AndroidOperations.LinesInMenu for the caller.
        AcceptMenu = true;
        Bundle parametros = new Bundle();
        parametros.putInt("idline", _idLine);
        Intent intent = new Intent();
        intent.putExtras(parametros);
        setResult(RESULT_OK, intent);
        finish();
    }

    /**
     * A null line or any exception while opening the quantity dialog shows the same
     * change-quantity error.
     */
    public void EditAmount(FreezeSalesOrderLine myLine) {

        try {
            if (myLine != null) {
                DoChangeQuantityActivity(myLine);
                return;
            }

            _andOP.ShowMessage(getString(R.string.Error), getString(R.string.ShowRegisterChangeQtyError));
        } catch (Exception myError) {
            _andOP.ShowMessage(getString(R.string.Error), getString(R.string.ShowRegisterChangeQtyError));
        }
    }

    /**
     * The hidden frame is set INVISIBLE, not GONE, so both frames keep their layout space. The
     * button of the active view is disabled.
     */
    private void SetArticles(boolean articles) { //True=>Articles / False=>Lines

        if (articles) {
            btnArticles.setEnabled(false);
            btnLines.setEnabled(true);
            _frameArticles.setVisibility(View.VISIBLE);
            _frameLines.setVisibility(View.INVISIBLE);
        } else {
            btnLines.setEnabled(false);
            btnArticles.setEnabled(true);
            _frameLines.setVisibility(View.VISIBLE);
            _frameArticles.setVisibility(View.INVISIBLE);
        }

    }

    /**
     * The buttons pass the neighbouring id, and ActivateDiner then skips unusable diners in that
     * direction.
     */
    private void SetButtonDinerEvents() {
        btnDiner1.setOnClickListener(v -> ActivateDiner(_currentDiner - 1, false));
        btnDiner2.setOnClickListener(v -> ActivateDiner(_currentDiner + 1, true));
    }

    /**
     * Diner ids are 1-based indexes into ECDinnerPassNames. The walk moves in the given direction
     * until it finds an id with a non-empty name that is also in CurrentMenuAvailableDiners; if it
     * leaves the range first, nothing changes. Example: names {"A","","C"}, available [1,3],
     * current 1, forward: id 2 is skipped for its empty name, id 3 is chosen, and the forward
     * button is disabled because 3 is the last available id.
     */
    private void ActivateDiner(int idDiner, boolean forward) {

        while (idDiner > 0 && idDiner <= Parameters.ECDinnerPassNames.length) {

            if (!Parameters.ECDinnerPassNames[idDiner - 1].isEmpty() && AndroidOperations.CurrentMenuAvailableDiners.contains(idDiner)) {

                //Borrar Precarga, no acumulativo
                _currentDiner = idDiner;

                GridView gridA = findViewById(R.id.gridviewMenuArticlesH);
                // The filter is applied first and the adapter is then set again, so the grid
                // redraws with only this diner's articles.
                _menuAdapter.ApplyDinerFilter(_currentDiner);
                gridA.setAdapter(_menuAdapter);

                txtCurrentDiner.setText(Parameters.ECDinnerPassNames[idDiner - 1]);

                // The get(0) and last-element reads cannot fail here, because contains() has just
                // matched an element in the list.
                btnDiner1.setEnabled(idDiner != AndroidOperations.CurrentMenuAvailableDiners.get(0));
                btnDiner2.setEnabled(idDiner != AndroidOperations.CurrentMenuAvailableDiners.get(AndroidOperations.CurrentMenuAvailableDiners.size() - 1));
                break;
            }

            if (forward) {
                idDiner++;
            } else {
                idDiner--;
            }

        }

    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (resultCode == RESULT_FIRST_USER) {
            AndroidOperations.AppendLog("BackToMain FROM:" + this); //Vuelve desde cualquier lado del menu a la calle/venta retail/diner/mobile
            setResult(RESULT_FIRST_USER);
            finish();
            return;
        }

        // Request 0 is the quantity dialog. The returned isArticle flag decides whether the value
        // edits the selected line or sets the amount for the next article.
        if (requestCode == 0) {

            if (resultCode == RESULT_OK) {

                //Nueva Cantidad - SetAmount
                boolean isArticle = data.getBooleanExtra("isArticle", false);
                double newQty = data.getDoubleExtra("newQty", 1);

                if (isArticle) {

                    int position = _regLines.getPosition();
                    FreezeSalesOrderLine currentLine = (FreezeSalesOrderLine) _menuLines.getItemAtPosition(position);

                    //VALIDAR QUE SUME AL COBRO
                    if (!_menuType && !MenuOperations.CanChangeAmountInsideMenu(currentLine, newQty, _quantity)) {
                        Toast.makeText(this, R.string.CannotAddDinnerType, Toast.LENGTH_LONG).show();
                        return;
                    }

                    //CAMBIAR CANTIDAD
                    currentLine.Quantity = newQty;
                    // Refreshes the header for the edited line, then the list.
                    SetCurrentLine(currentLine);
                    _regLines.notifyDataSetChanged();
                } else {
                    _currentAmount = newQty;  //cantidad article
                    _txtAmountArticle.setText(_currentAmount + "x");
                }

            }

            return;
        }

        //region Modificadores

        if (requestCode == 3) {

            if (resultCode == RESULT_OK && _selectedItem != null) { //Modificadores de la linea
                Log.i("getView()", "UpdateModifiers_Start");

                // The adapter position is used directly as the index into LinesInMenu.
                FreezeSalesOrderLine myLine = AndroidOperations.LinesInMenu.get(_regLines.getPosition());
                myLine.Modifiers = new FreezeSalesOrderLineModifier[Parameters.ModifiersArticle.size()];

                for (int i = 0; i < Parameters.ModifiersArticle.size(); i++) {
                    FreezeSalesOrderLineModifier sl = new FreezeSalesOrderLineModifier();
                    sl.Modifier = Parameters.ModifiersArticle.get(i).Modifier;
                    sl.Description = Parameters.ModifiersArticle.get(i).Description;
                    sl.UseWithWithout = Parameters.ModifiersArticle.get(i).UseWithWithout;
                    sl.IsWith = Parameters.ModifiersArticle.get(i).IsWith;
                    sl.GroupId = Parameters.ModifiersArticle.get(i).GroupId;
                    myLine.Modifiers[i] = sl;
                }

                // The list is cleared once it is copied, so its entries are not carried into the
                // next line. Clicks stay off until the delayed re-enable fires.
                Parameters.ModifiersArticle.clear();
                _regLines.notifyDataSetChanged();

                _selectedItem = null;
                AcceptArticleClicks = false;
                ActivateGridDelayed();
                return;
            }

            return;
        }

        //endregion

        //region Opciones a linea de menu

        if (requestCode == 4) {

            if (resultCode == RESULT_OK) {

                int idLine = data.getIntExtra("idLine", -1);
                String newDescription = data.getStringExtra("newDescription");

                FreezeSalesOrderLine currentLine = AndroidOperations.LinesInMenu.get(idLine);
                ArrayList<FreezeSalesOrderLineOption> myOptions = UpdateOptions(idLine);
                currentLine.Description = newDescription;
                currentLine.Options = new FreezeSalesOrderLineOption[myOptions.size()];

                int i = 0;
                for (FreezeSalesOrderLineOption option : myOptions) {
                    currentLine.Options[i] = option;
                    i++;
                }

                _regLines.notifyDataSetChanged();

                if (Parameters.OptionsArticle != null) {
                    Parameters.OptionsArticle.clear();
                }

            }

            // Reached on OK and on cancel alike: grid clicks pause for the re-enable delay.
            AcceptArticleClicks = false;
            ActivateGridDelayed();
            return;

        }

        //endregion

        //region >> Cambio Curso

        if (requestCode == 5) {

            if (resultCode == RESULT_OK) {

                int newCourse = data.getIntExtra("newCourse", 1);
                FreezeSalesOrderLine currentLine = (FreezeSalesOrderLine) _menuLines.getItemAtPosition(_regLines.getPosition());
                currentLine.CourseNumber = newCourse;
            }
            return;
        }

        //endregion

        if (requestCode == 8) {

            if (resultCode == RESULT_OK) {
                if (_selectedItem != null) {
                    MakeAddMenuLine(_selectedItem);
                    //region Reinit Variables Globales
                    _selectedItem = null;
                    Parameters.OptionsArticle = null;
                    Parameters.ModifiersArticle = null;
                    //endregion
                    AcceptArticleClicks = false;
                    ActivateGridDelayed();
                }
                return;
            }

            AcceptArticleClicks = true; //Re-Enabled Grid
            ActivateGridDelayed();

            // A null _selectedItem is not checked on this path.
            if (Parameters.OptionsArticle != null) { //Puede venir con opciones si cancela los modificadores
                MakeAddMenuLine(_selectedItem);
            }

            return;
        }

        // Request 9 follows the optionals picker for a new article. The options stay in
        // Parameters.OptionsArticle for MakeAddMenuLine to read, the returned description becomes
        // the ticket text, and modifiers come next when auto-show asks for them.
        if (requestCode == 9) {

            if (resultCode == RESULT_OK && _selectedItem != null) {
                String ticketText = data.getStringExtra("newDescription");

                _selectedItem.TicketText = ticketText;

                if (_selectedItem.HasModifiersAutoShow) { //Todo: continua en 8
                    AskArticleModifiers(_selectedItem);
                } else {
                    MakeAddMenuLine(_selectedItem);
                }
            }

            return;
        }

        //region >> Sel Piezas Manualmente PreSelect

        if (requestCode == 10) {

            if (resultCode == RESULT_OK) {

                String ticketText = data.getStringExtra("newDescription");
                int piece = data.getIntExtra("piece", -1);

                _selectedItem.TicketText = ticketText;
                _selectedItem.Piece = piece;

                //Aqui es donde debo lanzar a la ventana de opcionales
                if (_selectedItem.HasOptionsAutoShow && _selectedItem.ChildOptions.length > 0) {
                    AskArticleOptionals(_selectedItem, ShowRegisterAct.MaxID);
                } else {

                    if (_selectedItem.HasModifiersAutoShow) { //Todo: continua en 8
                        AskArticleModifiers(_selectedItem);
                    } else {
                        MakeAddMenuLine(_selectedItem);
                        _selectedItem = null;
                        _regLines.notifyDataSetChanged();
                    }
                }
            }
            return;
        }

        //endregion

        if (requestCode == 1011) {
            if (resultCode == RESULT_OK) {
                AndroidOperations.PermissionResultCallBack.Ok();
                return;
            }
            AndroidOperations.PermissionResultCallBack.NotOk();
            return;
        }

        //CONTINUA PARA TODOS
        AcceptArticleClicks = true;

    }

    /**
     * Copies each static option into a new option tagged with the line and numbered by position.
     * Two entries become Number 0 and 1. It needs Parameters.OptionsArticle to be non-null, which
     * AskOptionals ensures before request 4.
     */
    private ArrayList<FreezeSalesOrderLineOption> UpdateOptions(int idLine) {
        ArrayList<FreezeSalesOrderLineOption> myLineOptions = new ArrayList<>();

        for (int i = 0; i < Parameters.OptionsArticle.size(); i++) {
            FreezeSalesOrderLineOption slo = new FreezeSalesOrderLineOption();
            slo.IdLine = idLine;
            slo.Number = i;
            slo.Article = Parameters.OptionsArticle.get(i).Article;
            slo.Description = Parameters.OptionsArticle.get(i).Description;
            slo.Price = Parameters.OptionsArticle.get(i).Price;
            myLineOptions.add(slo);
        }

        return myLineOptions;
    }

    /**
     * Sends no isArticle extra. The request-0 handler reads the flag from the returned data.
     */
    private void DoChangeQuantityActivity(FreezeSalesOrderLine myLine) {
        Intent intentQuantity = new Intent(this, AskQuantityAct.class);
        intentQuantity.putExtra("quantity", myLine.Quantity); //double
        intentQuantity.putExtra("printed", myLine.Printed);
        intentQuantity.putExtra("printedInKitchen", myLine.PrintedInKitchen);
        startActivityForResult(intentQuantity, 0);
    }

    /**
     * The selected position must be below the line count. Kitchen-printed lines need the
     * DELETE_LINE permission first, and then possibly the after-ticket permission in
     * CheckDeleteLinePrinted. A refused permission does nothing, and unprinted lines go straight
     * to the confirmation.
     */
    private void AskRemoveLine() {

        if (_regLines.getPosition() < _regLines.getCount()) { //Aplicar a todo

            if (_menuLines.getItemAtPosition(_regLines.getPosition()) != null) {

                FreezeSalesOrderLine line = (FreezeSalesOrderLine) _menuLines.getItemAtPosition(_regLines.getPosition());

                if (line.PrintedInKitchen) {
                    AndroidOperations.CheckPermission(this, new AndroidOperations.PermissionResult() {
                        @Override
                        public void Ok() {
                            CheckDeleteLinePrinted(line);
                        }

                        @Override
                        public void NotOk() {

                        }
                    }, TypePermissions.DELETE_LINE);

                    return;
                }

                RemoveLineAction();
                return;

            }

        }

        Toast.makeText(this, R.string.SelectLine, Toast.LENGTH_SHORT).show();

    }

    /**
     * Reached only after DELETE_LINE was granted. A line that is also on a ticket needs
     * DELETE_LINE_AFTER_TICKET as well.
     */
    private void CheckDeleteLinePrinted(FreezeSalesOrderLine line) {

        if (line.Printed) {
            AndroidOperations.CheckPermission(this, new AndroidOperations.PermissionResult() {
                @Override
                public void Ok() {
                    RemoveLineAction();
                }

                @Override
                public void NotOk() {

                }
            }, TypePermissions.DELETE_LINE_AFTER_TICKET);

            return;
        }

        RemoveLineAction();

    }

    /**
     * Confirmation dialog that cannot be dismissed. Only Yes removes the line.
     */
    private void RemoveLineAction() {

        DialogInterface.OnClickListener listener = (dialog, button) -> {
            switch (button) {
                case DialogInterface.BUTTON_POSITIVE:
                    RemoveLineActionStep2();
                    break;
                case DialogInterface.BUTTON_NEGATIVE:
                    break;
            }
        };

        AlertDialog.Builder mensaje = new AlertDialog.Builder(this);
        mensaje.setIcon(R.drawable.ic_dialog_icon);
        mensaje.setMessage(R.string.ShowRegisterAskRemoveLine).setPositiveButton(R.string.Yes, listener).setNegativeButton(R.string.No, listener).setCancelable(false).show();
    }

    /**
     * The row is looked up again at confirmation time and removed through the adapter. Any
     * exception is logged and unwinds with RESULT_FIRST_USER.
     */
    private void RemoveLineActionStep2() {

        if (_menuLines.getItemAtPosition(_regLines.getPosition()) != null) {

            try {

                FreezeSalesOrderLine currentLine = (FreezeSalesOrderLine) _menuLines.getItemAtPosition(_regLines.getPosition());
                _regLines.remove(currentLine);
                _regLines.notifyDataSetChanged();

            } catch (Exception myERR) {

                AndroidOperations.AppendLog("RemoveLineMenuActionStep2:" + myERR.getMessage());

                setResult(RESULT_FIRST_USER);
                finish();
            }

        }

    }

    /**
     * Clicks are refused until the runnable fires 400 ms later. Calling this again queues another
     * enable and does not reset the first one.
     */
    public void ActivateGridDelayed() {
        _handler.postDelayed(_runnableEnableGrid, _waitMillisecondsToEnable);
    }

    /**
     * Handles a tap on a grid article. After the click gate, the course record and the limit
     * check, it picks the first step that applies: mandatory piece picker, preset piece,
     * auto-shown optionals, auto-shown modifiers, or a direct add. Any exception unwinds with
     * RESULT_FIRST_USER.
     */
    public void EventDataClick(ItemDataNode myItemMenu) {

        if (!AcceptArticleClicks) return;

        // The course is recorded before validation, so a refused click still changes the course
        // that AcceptMenu probes.
        _lastCourseNumber = myItemMenu.CourseNumber;

        //VALIDAR QUE SUME AL COBRO
        if (!_menuType && !MenuOperations.CanAddArticle(myItemMenu, _currentAmount, _quantity)) {
            Toast.makeText(this, R.string.CannotAddDinnerType, Toast.LENGTH_LONG).show();
            return;
        }

        try {
            //region Seleccionar Piezas

            //==>Seleccionar Piezas Manualmente-PreSelect
            if (myItemMenu.HasPieces && myItemMenu.PiecePreSelected == 0) { //Modo Select Mandatorio

                PiecePreSelected(myItemMenu);
                return;
            }

            //==>Seleccionar Piezas Manualmente-PreSelect
            if (myItemMenu.PiecePreSelected > 0) {
                // A preset piece skips the piece picker, and the ticket text is built from the
                // piece description plus the first two descriptions.
                myItemMenu.Piece = myItemMenu.PiecePreSelected;
                myItemMenu.TicketText = myItemMenu.DescriptionPieceMenu + "/ " + myItemMenu.Description1 + " " + myItemMenu.Description2;

                //Aqui es donde debo lanzar a la ventana de opcionales
                if (myItemMenu.HasOptionsAutoShow && myItemMenu.ChildOptions.length > 0) {
                    AskArticleOptionals(myItemMenu, ShowRegisterAct.MaxID);
                } else {

                    if (myItemMenu.HasModifiersAutoShow) {
                        AskArticleModifiers(myItemMenu);
                    } else {
                        MakeAddMenuLine(myItemMenu);
                    }
                }

                return;
            }

            //endregion

            if (myItemMenu.HasOptionsAutoShow && myItemMenu.ChildOptions.length > 0) { //Muestro opcionales Automatico
                AskArticleOptionals(myItemMenu, ShowRegisterAct.MaxID);
            } else if (myItemMenu.HasModifiersAutoShow) {
                AskArticleModifiers(myItemMenu);
            } else {
                MakeAddMenuLine(myItemMenu);
            }
        } catch (Exception myError) {
            AndroidOperations.AppendLog("EventDataClick:" + myError.getMessage());

            setResult(RESULT_FIRST_USER);
            finish();
        }

    }

    /**
     * The item is kept in _selectedItem because request 10 reads it back. idLine -1 and price -1
     * are sent because no line exists yet.
     */
    private void PiecePreSelected(ItemDataNode myItemMenu) {
        Intent intentPieces = new Intent(this, AskPiecesAct.class);
        _selectedItem = myItemMenu;
        intentPieces.putExtra("idLine", -1); //no lineas en constructiva
        intentPieces.putExtra("article", myItemMenu.Number);
        intentPieces.putExtra("price", -1);
        intentPieces.putExtra("tickettext", myItemMenu.TicketText);
        intentPieces.putExtra("frommenu", true);
        intentPieces.putExtra("articleDescription", myItemMenu.Description1 + " " + myItemMenu.Description2 + " " + myItemMenu.Description3 + " " + myItemMenu.Description4);

        startActivityForResult(intentPieces, 10);
    }

    /**
     * Builds a menu line from the node and the pending amount, copies the static modifiers and
     * options into it, and appends it to LinesInMenu. It then clears the static lists, selects the
     * new row, schedules the debounce runnable and resets the amount to 1.
     */
    private void MakeAddMenuLine(ItemDataNode myNode) {

        LastArticleAdded = new Date();

        // The first constructor argument is the current list size, so the first line gets 0, the
        // next 1.
        FreezeSalesOrderLine soLn = new FreezeSalesOrderLine(AndroidOperations.LinesInMenu.size(), myNode, _currentAmount);
        // The modifiers array is allocated only when the static list exists. Otherwise the line
        // keeps whatever the constructor set.
        if (Parameters.ModifiersArticle != null) {
            soLn.Modifiers = new FreezeSalesOrderLineModifier[Parameters.ModifiersArticle.size()];
        }

        soLn.NumMaxOptions = myNode.NumMaxOptions;
        soLn.Description = myNode.TicketText;
        soLn.Piece = myNode.Piece;
        // IdLine comes from the shared counter ShowRegisterAct.MaxID: if MaxID is 41, it becomes
        // 42 and the line gets IdLine 42.
        ShowRegisterAct.MaxID++;
        soLn.IdLine = ShowRegisterAct.MaxID;
        soLn.MenuPart = true; //Por el descuento de combos
        soLn.CourseNumber = myNode.CourseNumber;

        if (Parameters.ModifiersArticle != null) {

            for (int i = 0; i < Parameters.ModifiersArticle.size(); i++) {

                // A modifier numbered -1 holds free text, which is also copied to
                // TextFreeModifier. It is still stored in the array like the others.
                if (Parameters.ModifiersArticle.get(i).Modifier == -1) {
                    soLn.TextFreeModifier = Parameters.ModifiersArticle.get(i).Description;
                }

                FreezeSalesOrderLineModifier sl = new FreezeSalesOrderLineModifier();
                sl.Description = Parameters.ModifiersArticle.get(i).Description;
                sl.Modifier = Parameters.ModifiersArticle.get(i).Modifier;
                sl.UseWithWithout = Parameters.ModifiersArticle.get(i).UseWithWithout;
                sl.IsWith = Parameters.ModifiersArticle.get(i).IsWith;
                sl.GroupId = Parameters.ModifiersArticle.get(i).GroupId;
                soLn.Modifiers[i] = sl;
            }
        }

        if (Parameters.OptionsArticle != null) {
            soLn.Options = new FreezeSalesOrderLineOption[Parameters.OptionsArticle.size()];

            int i = 0;
            // The option objects from the static list go into the line as they are and are changed
            // in place: their Number is set to the index, and their Price to 0 when the menu sets
            // the price.
            for (FreezeSalesOrderLineOption option : Parameters.OptionsArticle) {
                //Precio de las opciones en 0 si estas se agregan en el article menu

                if (myNode.PriceChanged) { //Precio en el menu
                    option.Price = 0;
                }

                option.Number = i; //segun indice
                soLn.Options[i] = option;

                i++;
            }

        }

        // The new line is shown in the list only after notifyDataSetChanged below.
        AndroidOperations.LinesInMenu.add(soLn);

        //Opciones
        if (Parameters.OptionsArticle != null) Parameters.OptionsArticle.clear();
        //Modificadores Principales
        if (Parameters.ModifiersArticle != null) Parameters.ModifiersArticle.clear();

        //mostrar linea a la que se agrego el articulo
        SetCurrentLine(soLn);

        // The new row is the last one, so selecting size - 1 makes the line buttons act on the
        // article just added.
        _regLines.setSelectedPosition(_regLines.getSize() - 1);
        _regLines.notifyDataSetChanged();

        //Evitar double click
        _handler.postDelayed(_runnable, _waitMilliseconds);

        // The amount applies only to this add. The next article starts from 1 again.
        _currentAmount = 1;
        _txtAmountArticle.setText("1x");

    }

    /**
     * Publishes the line's current modifiers in MenuOperations.CurrentModifiers and sends their numbers and
     * descriptions to the picker. _selectedItem is set so that request 3 accepts the result.
     */
    private void AskModifiers() {

        Intent intentModifiers = new Intent(this, ModifiersSelectAct.class);

        if (_menuLines.getItemAtPosition(_regLines.getPosition()) != null) {

            FreezeSalesOrderLine currentLine = (FreezeSalesOrderLine) _menuLines.getItemAtPosition(_regLines.getPosition());

            _selectedItem = new ItemDataNode();
            _selectedItem.Number = currentLine.Article;

            MenuOperations.CurrentModifiers = currentLine.Modifiers;

            intentModifiers.putExtra("idLine", currentLine.IdLine); //Numero de linea
            intentModifiers.putExtra("article", _selectedItem.Number);
            intentModifiers.putExtra("articlename", currentLine.Description);
            intentModifiers.putExtra("position", _regLines.getPosition());
            intentModifiers.putExtra("fromMenu", true);

            //region MODIFICADORES DE LINEA
            ArrayList<Integer> myChild = new ArrayList<>();
            ArrayList<String> myChildDesc = new ArrayList<>();

            // Expects the line's Modifiers array to be non-null.
            for (FreezeSalesOrderLineModifier myMod : currentLine.Modifiers) {
                myChild.add(myMod.Modifier);
                myChildDesc.add(myMod.Description);
            }

            intentModifiers.putExtra("lineModifiersNumber", myChild); //ArrayList<> of int
            intentModifiers.putExtra("lineModifiersDesc", myChildDesc); //ArrayList de string a mostrar en lines modifiers
            //endregion

            Parameters.ModifiersArticle = new ArrayList<>();
            startActivityForResult(intentModifiers, 3);
        }
    }

    /**
     * Opens the modifier picker for an article that is not in the list yet: idLine is -1 and the
     * full description is sent. The result comes back as request 8.
     */
    private void AskArticleModifiers(ItemDataNode myItemSelected) { //FOR NEW ARTICLE
        Intent intentModifiers = new Intent(this, ModifiersSelectAct.class);

        _selectedItem = myItemSelected;

        intentModifiers.putExtra("fromMenu", true);

        intentModifiers.putExtra("idLine", -1); //Numero de linea
        intentModifiers.putExtra("article", myItemSelected.Number);
        intentModifiers.putExtra("articlename", myItemSelected.Description1 + " " + myItemSelected.Description2 + " " + myItemSelected.Description3 + " " + myItemSelected.Description4);

        Parameters.ModifiersArticle = new ArrayList<>();
        startActivityForResult(intentModifiers, 8);
    }

    /**
     * Preloads the line's current options into Parameters.OptionsArticle so the picker starts from
     * them. A maximum of exactly 1 opens the single picker, and any other value opens the multi
     * picker. The idLine extra is the adapter position, which request 4 later uses as the list
     * index. An article without child options only shows a message.
     */
    private void AskOptionals() {

        if (_menuLines.getItemAtPosition(_regLines.getPosition()) != null) {

            //region >> Agregar Opcional
            Intent intentOptionals;

            FreezeSalesOrderLine currentLine = (FreezeSalesOrderLine) _menuLines.getItemAtPosition(_regLines.getPosition());
            ItemDataNode currentArticle = Parameters.ItemMenu.GetArticle(currentLine.Article);

            if (currentArticle.ChildOptions != null && currentArticle.ChildOptions.length != 0) {

                int numMax = AndroidOperations.GetNumMaxOptions(currentArticle);
                if (numMax != 1) {
                    intentOptionals = new Intent(this, MultiOptionalAct.class);
                } else {
                    intentOptionals = new Intent(this, SingleOptionalAct.class);
                }

                _selectedItem = new ItemDataNode();
                _selectedItem.Number = currentLine.Article;
                intentOptionals.putExtra("idLine", _regLines.getPosition()); //para sacar codigos
                intentOptionals.putExtra("article", _selectedItem.Number);
                intentOptionals.putExtra("price", currentLine.Price);
                intentOptionals.putExtra("piece", currentLine.Piece);
                intentOptionals.putExtra("articleDescription", currentLine.Description); //Descripcion linea
                intentOptionals.putExtra("frommenu", true);
                intentOptionals.putExtra("numMaxOptions", numMax);

                if (Parameters.OptionsArticle == null) Parameters.OptionsArticle = new ArrayList<>();
                Parameters.OptionsArticle.clear();
                //Opcioens de la linea
                Parameters.OptionsArticle.addAll(Arrays.asList(currentLine.Options));

                //GOTO
                startActivityForResult(intentOptionals, 4);
            } else {
                _andOP.ShowMessage(this, getString(R.string.Options), getString(R.string.OptionsNoArticle));
            }
            //endregion
            return;
        }

    }

    /**
     * Opens the optionals picker for a new article, with the same single/multi rule as
     * AskOptionals. The static option list is replaced with an empty one, and the result returns
     * as request 9.
     */
    private void AskArticleOptionals(ItemDataNode myItemSelected, int idLine) {

        Intent intentOptionals;

        int numMax = AndroidOperations.GetNumMaxOptions(myItemSelected);
        if (numMax != 1) {
            intentOptionals = new Intent(this, MultiOptionalAct.class);
        } else {
            intentOptionals = new Intent(this, SingleOptionalAct.class);
        }

        _selectedItem = myItemSelected;
        intentOptionals.putExtra("idLine", idLine);
        intentOptionals.putExtra("article", _selectedItem.Number);
        intentOptionals.putExtra("price", _selectedItem.GetPriceTariff());
        intentOptionals.putExtra("piece", myItemSelected.Piece);
        intentOptionals.putExtra("articlemenuparent", _article);
        intentOptionals.putExtra("articleDescription", _selectedItem.TicketText);
        intentOptionals.putExtra("ingredientsdirect", 1);
        intentOptionals.putExtra("frommenu", true);
        intentOptionals.putExtra("numMaxOptions", numMax);

        Parameters.OptionsArticle = new ArrayList<>();
        startActivityForResult(intentOptionals, 9);
    }

    /**
     * Shows the same change-quantity error when no line is selected or when opening the dialog
     * fails.
     */
    public void ChangeCourse() {

        try {

            if (_menuLines.getItemAtPosition(_regLines.getPosition()) == null) {
                _andOP.ShowMessage(getString(R.string.Error), getString(R.string.ShowRegisterChangeQtyError));
                return;
            }

            DoChangeCourse();

        } catch (Exception myError) {
            _andOP.ShowMessage(getString(R.string.Error), getString(R.string.ShowRegisterChangeQtyError));
        }
    }

    /**
     * isNew=false marks a course change for an existing line. The answer returns as request 5.
     */
    private void DoChangeCourse() {
        Intent intentDinnerPass = new Intent(this, SelectDinnerPassAct.class);
        intentDinnerPass.putExtra("isNew", false);
        startActivityForResult(intentDinnerPass, 5);
    }

    /**
     * Text is the formatted quantity plus the description. Anything longer than 24 characters is
     * cut to its first 23, so a 30-character text shows 23 and a 24-character text is kept whole.
     */
    private void SetCurrentLine(FreezeSalesOrderLine myLine) {
        String lineText = Parameters.QuantityFormat.format(myLine.Quantity) + " " + myLine.Description;

        if (lineText.length() > 24) {
            lineText = lineText.substring(0, 23);
        }

        _txtCurrentLine.setText(lineText);
    }

}
