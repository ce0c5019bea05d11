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

public class MenuActionAct extends Activity {
    /**
     * When true, the MenuOperations checks are skipped: CanAddArticle on clicks,
     * CanChangeAmountInsideMenu on quantity edits, and the force-complete test in AcceptMenu.
     */
    private boolean _menuType;
    private RegisterMenuLinesAdapter _regLines;
    private ListView _menuLines;
    private TextView _txtCurrentLine, _txtAmountArticle;
    private Button btnArticles, btnLines;
    /**
     * _linesMenu is the line count when the screen opened, which Cancel compares against.
     * _currentDiner starts at -1 so the first ActivateDiner call is never skipped by its equality
     * guard. _firstDinner is set by SetButtonNames to the lowest visible diner index.
     */
    private int _linesMenu, _currentDiner, _firstDinner /* Primer comensal que se mostrará */, _idLine;
    /**
     * Quantity of the menu article itself, shown in the header and passed to the MenuOperations
     * quantity checks.
     */
    private double _quantity;
    private LinearLayout dinerLayout;
    private Button btnDiner1, btnDiner2, btnDiner3, btnDiner4, btnDiner5, btnDiner6, btnDiner7, btnDiner8;
    private ImageMenuAdapter _menuAdapter;
    private int _article; // Menu Id
    /**
     * Refreshed by MakeAddMenuLine on every added line and again by _runnable once the click wait
     * has passed.
     */
    public Date LastArticleAdded;
    public int CurrentPosition;
    /**
     * Set to false before a delayed re-enable so that grid clicks arriving during the next 400 ms
     * are dropped by EventDataClick.
     */
    public boolean AcceptArticleClicks; // Accept touch events
    private FrameLayout _frameArticles, _frameLines;
    private int _waitMilliseconds;
    private int _waitMillisecondsToEnable;
    public boolean AcceptMenu;
    /**
     * Course of the last clicked article; AcceptMenu builds its completeness probe with it.
     */
    private int _lastCourseNumber = 1;
    /**
     * Multiplier for the next article added from the grid. It is changed through the amount text
     * and reset to 1 after each add and when switching to the Lines tab.
     */
    private double _currentAmount = 1;
    private Handler _handler;
    private Runnable _runnable, _runnableEnableGrid;
    /**
     * Article or line being worked on between starting a sub-activity and handling its result;
     * several result handlers do nothing while it is null.
     */
    private ItemDataNode _selectedItem;
    private AndroidOperations _andOP;

    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.menuaction);
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        Bundle extras = getIntent().getExtras();
        WcfOperations wcfOperations = new WcfOperations();
        // An idline of -1 means no existing line was passed, and quantity defaults to 1.
        _article = extras.getInt("article", 0);
        String articleName = extras.getString("articleName");
        _menuType = extras.getBoolean("menuType", false);
        _idLine = extras.getInt("idline", -1);
        _quantity = extras.getDouble("quantity", 1);
        _firstDinner = 0;
        // Starting at -1 rather than 0 makes ActivateDiner(_firstDinner) always run its filter the
        // first time, even when _firstDinner is 0.
        _currentDiner = -1;
        _andOP = new AndroidOperations(this);
        AcceptArticleClicks = true;
        _handler = new Handler();
        LastArticleAdded = new Date();
        _waitMilliseconds = 300; // Milliseconds to between each click
        _waitMillisecondsToEnable = 400; // An amount bigger than 300 is okay
        AcceptMenu = false;
        // Posted after each add. With 300 and 50 the threshold is 250 ms, so the timestamp is
        // refreshed only if more than 250 ms have passed since the last add and clicks are being
        // accepted.
        _runnable = () -> {
            if (new Date().getTime() - LastArticleAdded.getTime() > _waitMilliseconds - 50)
                if (AcceptArticleClicks) {
                    LastArticleAdded = new Date();
                }
        };
        // Re-enables grid clicks; ActivateGridDelayed posts it after _waitMillisecondsToEnable.
        _runnableEnableGrid = () -> AcceptArticleClicks = true;
        final TextView txtMenuArticle = findViewById(R.id.regtxtMenuArticle);
        final TextView txtH1 = findViewById(R.id.H1);
        _txtCurrentLine = findViewById(R.id.regtxtCurrentMenuLine);
        _txtAmountArticle = findViewById(R.id.regtxtMenuAmountArticle);
        final Button btnCancel = findViewById(R.id.regbtnMenuCancel);
        final Button btnQty = findViewById(R.id.menuActQty);
        final Button btnDelete = findViewById(R.id.menuActDelete);
        final Button btnMod = findViewById(R.id.menuActMod);
        final Button btnOpt = findViewById(R.id.menuActOpt);
        final Button btnOk = findViewById(R.id.regbtnMenuOk);
        btnArticles = findViewById(R.id.regbtnMenuArticles);
        btnLines = findViewById(R.id.regbtnMenuLines);
        _menuLines = findViewById(R.id.menuLines);
        final LinearLayout ll1 = findViewById(R.id.linearLayout1);
        final LinearLayout ll2 = findViewById(R.id.linearLayout2);
        final LinearLayout ll3 = findViewById(R.id.linearLayout3);
        final LinearLayout ll4 = findViewById(R.id.linearLayout4);
        // Applies the theme resources from Parameters to every panel, button and label; the same
        // is done for the diner buttons further down.
        ll1.setBackgroundResource(Parameters.ThemeGradient);
        ll2.setBackgroundResource(Parameters.ThemeGradient);
        ll3.setBackgroundResource(Parameters.ThemeGradient);
        ll4.setBackgroundResource(Parameters.ThemeGradient);
        _txtAmountArticle.setBackgroundResource(Parameters.ThemeColor);
        btnOk.setBackgroundResource(Parameters.ThemeButton);
        btnCancel.setBackgroundResource(Parameters.ThemeAltButton);
        btnQty.setBackgroundResource(Parameters.ThemeButton);
        btnDelete.setBackgroundResource(Parameters.ThemeButton);
        btnMod.setBackgroundResource(Parameters.ThemeButton);
        btnOpt.setBackgroundResource(Parameters.ThemeButton);
        btnArticles.setBackgroundResource(Parameters.ThemeButton);
        btnLines.setBackgroundResource(Parameters.ThemeButton);
        txtH1.setBackgroundResource(Parameters.ThemeDarkColor);
        txtMenuArticle.setBackgroundResource(Parameters.ThemeColor);
        _txtCurrentLine.setBackgroundResource(Parameters.ThemeDarkColor);
        _menuLines.setBackgroundResource(Parameters.ThemeGradient);
        btnOk.setTextColor(getResources().getColor(Parameters.ThemeTextColor));
        btnCancel.setTextColor(getResources().getColor(Parameters.ThemeTextColor));
        btnQty.setTextColor(getResources().getColor(Parameters.ThemeTextColor));
        btnDelete.setTextColor(getResources().getColor(Parameters.ThemeTextColor));
        btnMod.setTextColor(getResources().getColor(Parameters.ThemeTextColor));
        btnOpt.setTextColor(getResources().getColor(Parameters.ThemeTextColor));
        btnArticles.setTextColor(getResources().getColor(Parameters.ThemeTextColor));
        btnLines.setTextColor(getResources().getColor(Parameters.ThemeTextColor));
        txtH1.setTextColor(getResources().getColor(Parameters.ThemeTextColor));
        _txtAmountArticle.setTextColor(getResources().getColor(Parameters.ThemeTextColor));
        _txtCurrentLine.setTextColor(getResources().getColor(Parameters.ThemeTextColor));
        txtMenuArticle.setTextColor(getResources().getColor(Parameters.ThemeTextColor));
        // OK goes through AcceptMenu, which can still refuse when the menu must be complete.
        btnOk.setOnClickListener(v -> AcceptMenu());
        btnMod.setOnClickListener(v -> {
            // Each line action below needs at least one line and a selected row; otherwise it only
            // shows the SelectLine toast.
            if (_regLines.getCount() <= 0 || _menuLines.getItemAtPosition(_regLines.getPosition()) == null) {
                Toast.makeText(MenuActionAct.this, R.string.SelectLine, Toast.LENGTH_SHORT).show();
                return;
            }
            AskModifiers();
        });
        btnOpt.setOnClickListener(v -> {
            if (_regLines.getCount() <= 0 || _menuLines.getItemAtPosition(_regLines.getPosition()) == null) {
                Toast.makeText(MenuActionAct.this, R.string.SelectLine, Toast.LENGTH_SHORT).show();
                return;
            }
            AskOptionals();
        });
        btnQty.setOnClickListener(v -> {
            if (_regLines.getCount() <= 0 || _menuLines.getItemAtPosition(_regLines.getPosition()) == null) {
                Toast.makeText(MenuActionAct.this, R.string.SelectLine, Toast.LENGTH_SHORT).show();
                return;
            }
            // The selected row is read through the list view at the adapter's remembered position,
            // not from a click event.
            final FreezeSalesOrderLine line = (FreezeSalesOrderLine) _menuLines.getItemAtPosition(_regLines.getPosition());
            EditAmount(line);
        });
        btnDelete.setOnClickListener(v -> {
            if (_regLines.getCount() <= 0 || _menuLines.getItemAtPosition(_regLines.getPosition()) == null) {
                Toast.makeText(MenuActionAct.this, R.string.SelectLine, Toast.LENGTH_SHORT).show();
                return;
            }
            AskRemoveLine();
        });
        // Only the number of lines is compared. A changed count asks whether to save through Exit,
        // and an unchanged count cancels straight away.
        btnCancel.setOnClickListener(v -> {
            if (_linesMenu != _regLines.getCount()) {
                Exit();
            } else {
                setResult(RESULT_CANCELED);
                finish();
            }
        });
        // Opens the quantity screen for the pending amount; isArticle false makes the request-0
        // handler store the result in _currentAmount instead of on a line.
        _txtAmountArticle.setOnClickListener(v -> {
            final Intent intent = new Intent(MenuActionAct.this, AskQuantityAct.class);
            intent.putExtra("quantity", _currentAmount);
            intent.putExtra("isArticle", false);
            startActivityForResult(intent, 0);
        });
        // Called before the adapter is built, so the adapter is bound to LinesInMenu as it stands
        // after this call for _idLine.
        AndroidOperations.StartMenuTransaction(_idLine);
        _regLines = new RegisterMenuLinesAdapter(MenuActionAct.this, R.layout.registeritemdiner, AndroidOperations.LinesInMenu, false);
        _menuLines.setAdapter(_regLines);
        // Snapshot of the starting line count, used by the Cancel button.
        _linesMenu = _regLines.getCount();
        btnArticles.setOnClickListener(v -> SetArticles(true));
        // Switching to the Lines tab drops any pending amount back to 1.
        btnLines.setOnClickListener(v -> {
            _currentAmount = 1;
            _txtAmountArticle.setText("1x");
            SetArticles(false);
        });
        _frameLines = findViewById(R.id.regframeMenuLines);
        _frameArticles = findViewById(R.id.regframeMenuArticles);
        // For example, a quantity of 2 and the name Lunch show as "2.0 Lunch".
        txtMenuArticle.setText(_quantity + " " + articleName);
        dinerLayout = findViewById(R.id.menuLinearDiners);
        // The layout is expected to hold eight Button children in order, index 0 to 7, matching
        // ECDinnerPassNames.
        btnDiner1 = (Button) dinerLayout.getChildAt(0);
        btnDiner2 = (Button) dinerLayout.getChildAt(1);
        btnDiner3 = (Button) dinerLayout.getChildAt(2);
        btnDiner4 = (Button) dinerLayout.getChildAt(3);
        btnDiner5 = (Button) dinerLayout.getChildAt(4);
        btnDiner6 = (Button) dinerLayout.getChildAt(5);
        btnDiner7 = (Button) dinerLayout.getChildAt(6);
        btnDiner8 = (Button) dinerLayout.getChildAt(7);
        dinerLayout.setBackgroundResource(Parameters.ThemeDarkColor);
        btnDiner1.setBackgroundResource(Parameters.ThemeButton);
        btnDiner2.setBackgroundResource(Parameters.ThemeButton);
        btnDiner3.setBackgroundResource(Parameters.ThemeButton);
        btnDiner4.setBackgroundResource(Parameters.ThemeButton);
        btnDiner5.setBackgroundResource(Parameters.ThemeButton);
        btnDiner6.setBackgroundResource(Parameters.ThemeButton);
        btnDiner7.setBackgroundResource(Parameters.ThemeButton);
        btnDiner8.setBackgroundResource(Parameters.ThemeButton);
        btnDiner1.setTextColor(getResources().getColor(Parameters.ThemeTextColor));
        btnDiner2.setTextColor(getResources().getColor(Parameters.ThemeTextColor));
        btnDiner3.setTextColor(getResources().getColor(Parameters.ThemeTextColor));
        btnDiner4.setTextColor(getResources().getColor(Parameters.ThemeTextColor));
        btnDiner5.setTextColor(getResources().getColor(Parameters.ThemeTextColor));
        btnDiner6.setTextColor(getResources().getColor(Parameters.ThemeTextColor));
        btnDiner7.setTextColor(getResources().getColor(Parameters.ThemeTextColor));
        btnDiner8.setTextColor(getResources().getColor(Parameters.ThemeTextColor));
        // Offline, the menu lines of the article come from the local Parameters.ItemNormal.
        // Online, they arrive asynchronously, and the UI setup below runs in the callback.
        if (Parameters.ModeOffline) {
            try {
                // Parameters.ItemMenu is what AskOptionals later uses to look up the article of a
                // selected line.
                Parameters.ItemMenu = new Item(Arrays.asList(Parameters.ItemNormal.GetArticle(_article).MenuLines));
            } catch (IOException e) {
                Log.i("Error", Objects.requireNonNull(e.getMessage()));
                Toast.makeText(this, e.getMessage(), Toast.LENGTH_LONG).show();
            }
            // The grid adapter is built even when the Item constructor above threw, so the grid
            // can still show.
            _menuAdapter = new ImageMenuAdapter(false, this, Arrays.asList(Parameters.ItemNormal.GetArticle(_article).MenuLines));
            // Diner numbers available in this menu; SetButtonNames hides the buttons whose number
            // is missing.
            AndroidOperations.CurrentMenuAvailableDiners = _menuAdapter.GetAvailableDiners();
            SetButtonNames();
            SetButtonDinerEvents();
            // SetButtonNames must run first because it sets _firstDinner, and the diner listeners
            // must exist before a diner is activated.
            ActivateDiner(_firstDinner);
            SetArticles(true);
            // When lines already exist, for example when an existing menu is reopened, the Lines
            // tab is shown instead of the grid.
            if (!AndroidOperations.LinesInMenu.isEmpty())
                btnLines.performClick();
        } else {
            wcfOperations.GetMenuArticles(_article, new OkHttpStuff.CallbackResult() {
                @Override
                public void CallbackOk(String result, Object object) {
                    // The JSON body is parsed as a list of ItemDataNode through a Gson TypeToken.
                    Type type = new TypeToken<List<ItemDataNode>>() {
                    }.getType();
                    List<ItemDataNode> list = new Gson().fromJson(result, type);
                    AndroidOperations.getOptModInfo(list);
                    try {
                        Parameters.ItemMenu = new Item(list);
                    } catch (IOException e) {
                        Log.i("Error", Objects.requireNonNull(e.getMessage()));
                        runOnUiThread(() -> Toast.makeText(MenuActionAct.this, e.getMessage(), Toast.LENGTH_LONG).show());
                    }
                    // The data objects are built on the callback's thread, while every view change
                    // is posted with runOnUiThread.
                    _menuAdapter = new ImageMenuAdapter(false, MenuActionAct.this, list);
                    AndroidOperations.CurrentMenuAvailableDiners = _menuAdapter.GetAvailableDiners();
                    runOnUiThread(() -> {
                        SetButtonNames();
                        SetButtonDinerEvents();
                        ActivateDiner(_firstDinner);
                        SetArticles(true);
                        if (!AndroidOperations.LinesInMenu.isEmpty())
                            btnLines.performClick();
                    });
                }

                @Override
                public void CallbackFailure() {
                    // Without the article list the screen cannot work, so the failure is logged
                    // and the screen cancels.
                    AndroidOperations.AppendLog("MenuActionAct:GetMenuArticles - DISCONNECT");
                    setResult(RESULT_CANCELED);
                    finish();
                }
            }, this);
        }
    }

    /**
     * A probe article in the last used course is tested with amount 1. When it could still be
     * added, the menu counts as incomplete and force-complete mode blocks accepting it.
     */
    private void AcceptMenu() {
        ItemDataNode item = new ItemDataNode();
        item.CourseNumber = _lastCourseNumber;
        if (Parameters.ECForceCompleteMenu && !_menuType && MenuOperations.CanAddArticle(item, 1, _quantity)) {
            Toast.makeText(MenuActionAct.this, R.string.ForceCompleteMenu, Toast.LENGTH_LONG).show();
            return;
        }
        // AcceptMenu is set just before finishing, and the caller receives the same idline it
        // passed in.
        AcceptMenu = true;
        Bundle bundle = new Bundle();
        bundle.putInt("idline", _idLine);
        Intent intent = new Intent();
        intent.putExtras(bundle);
        setResult(Activity.RESULT_OK, intent);
        finish();
    }

    /**
     * A null line and any exception from starting the quantity screen both end in the same error
     * message.
     */
    public void EditAmount(final FreezeSalesOrderLine line) {
        try {
            if (line != null) {
                DoChangeQuantityActivity(line);
            } else {
                _andOP = new AndroidOperations(MenuActionAct.this);
                _andOP.ShowMessage(getString(R.string.Error), getString(R.string.ShowRegisterChangeQtyError));
            }
        } catch (Exception e) {
            _andOP = new AndroidOperations(MenuActionAct.this);
            _andOP.ShowMessage(getString(R.string.Error), getString(R.string.ShowRegisterChangeQtyError));
        }
    }

    /**
     * The disabled button marks the active tab; only one of the two frames is visible at a time.
     */
    private void SetArticles(boolean isArticles) {
        if (isArticles) {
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
     * Each button activates its zero-based index, and ActivateDiner adds 1 for the filter.
     */
    private void SetButtonDinerEvents() {
        btnDiner1.setOnClickListener(view -> ActivateDiner(0));
        btnDiner2.setOnClickListener(view -> ActivateDiner(1));
        btnDiner3.setOnClickListener(view -> ActivateDiner(2));
        btnDiner4.setOnClickListener(view -> ActivateDiner(3));
        btnDiner5.setOnClickListener(view -> ActivateDiner(4));
        btnDiner6.setOnClickListener(view -> ActivateDiner(5));
        btnDiner7.setOnClickListener(view -> ActivateDiner(6));
        btnDiner8.setOnClickListener(view -> ActivateDiner(7));
    }

    private void SetButtonNames() {
        Button btnDiner;
        // Set the Buttons names
        for (int i = 7; i >= 0; i--) {
            btnDiner = (Button) dinerLayout.getChildAt(i);
            // Diner numbers in CurrentMenuAvailableDiners are 1-based, hence i + 1. A button shows
            // only when it has a name and its diner is available.
            if (!Parameters.ECDinnerPassNames[i].isEmpty() && AndroidOperations.CurrentMenuAvailableDiners.contains(i + 1)) {
                btnDiner.setText(Parameters.ECDinnerPassNames[i]);
                _firstDinner = i;
            } else {
                btnDiner.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Repeated taps on the active diner are ignored. Otherwise every button except the active one
     * is enabled, and the grid adapter is filtered and reattached so the grid redraws.
     */
    private void ActivateDiner(int numDiner) {
        if (_currentDiner == numDiner) {
            return;
        }
        _currentDiner = numDiner;
        for (int i = 0; i < dinerLayout.getChildCount(); i++) {
            ((Button) dinerLayout.getChildAt(i)).setEnabled(i != _currentDiner);
        }
        GridView menuGridView = findViewById(R.id.gridviewMenuArticles);
        _menuAdapter.ApplyDinerFilter(_currentDiner + 1);
        menuGridView.setAdapter(_menuAdapter);
    }

    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // The back-to-main result is passed on to this screen's caller; the code below still runs
        // for the same result.
        if (resultCode == RESULT_FIRST_USER) {
            AndroidOperations.AppendLog("BackToMain FROM:" + this);
            setResult(RESULT_FIRST_USER);
            finish();
        }
        // Request 0 is the quantity screen. Its isArticle flag chooses between changing the
        // selected line and setting the pending amount.
        if (requestCode == 0) {
            /* Quantity Activity */
            if (resultCode == Activity.RESULT_OK) {
                boolean isArticle = data.getBooleanExtra("isArticle", false);
                double newQty = data.getDoubleExtra("newQty", 1);
                if (isArticle) {
                    int position = _regLines.getPosition();
                    final FreezeSalesOrderLine line = (FreezeSalesOrderLine) _menuLines.getItemAtPosition(position);
                    /* True if DINNER ok */
                    boolean enoughQty = true;
                    // Unless this is a menu of type _menuType, the new amount is checked against
                    // the menu's limits before it is applied.
                    if (!_menuType)
                        enoughQty = MenuOperations.CanChangeAmountInsideMenu(line, newQty, _quantity);

                    if (!enoughQty) {
                        Toast.makeText(MenuActionAct.this, R.string.CannotAddDinnerType, Toast.LENGTH_LONG).show();
                    } else {
                        // The line object is changed in place, so the shared list and the adapter
                        // see the new quantity.
                        line.Quantity = newQty;
                        SetCurrentLine(line);
                        _regLines.notifyDataSetChanged();
                    }
                } else {
                    // For example, a result of 3 becomes _currentAmount 3.0 and the label "3.0x".
                    _currentAmount = newQty;
                    _txtAmountArticle.setText(_currentAmount + "x");
                }
            }

        } else if (requestCode == 3) {
            /* Modifiers Activity */
            if (resultCode == Activity.RESULT_OK) {
                // Request 3 comes from AskModifiers on an existing line. The line's modifiers are
                // rebuilt from Parameters.ModifiersArticle, taking the line from LinesInMenu at
                // the adapter position.
                if (_selectedItem != null) {
                    Log.i("getView()", "UpdateModifiers_Start");
                    int position = _regLines.getPosition();
                    final FreezeSalesOrderLine line = AndroidOperations.LinesInMenu.get(position);
                    line.Modifiers = new FreezeSalesOrderLineModifier[Parameters.ModifiersArticle.size()];
                    for (int i = 0; i < Parameters.ModifiersArticle.size(); i++) {
                        FreezeSalesOrderLineModifier modifier = new FreezeSalesOrderLineModifier();
                        modifier.Modifier = Parameters.ModifiersArticle.get(i).Modifier;
                        modifier.Description = Parameters.ModifiersArticle.get(i).Description;
                        line.Modifiers[i] = modifier;
                    }
                    Parameters.ModifiersArticle.clear();
                    _regLines.notifyDataSetChanged();
                    _selectedItem = null;
                    // Grid clicks stay blocked for 400 ms after returning from the modifier
                    // screen.
                    AcceptArticleClicks = false;
                    ActivateGridDelayed();
                }
            }
        } else if (requestCode == 8) {
            /* Modifiers ItemDataNode Activity */
            if (resultCode != Activity.RESULT_OK) {
                // The abandoned article's options go with it.
                Parameters.OptionsArticle = null;
                AcceptArticleClicks = true;
                ActivateGridDelayed();
            } else {
                // If a course must be asked, the add is deferred to the request-5 handler.
                // Otherwise the line is added first, and only then are the shared option and
                // modifier lists dropped, because MakeAddMenuLine reads them.
                if (_selectedItem != null) {
                    if (_selectedItem.AskDinnerPass) {
                        DoChangeCourse(true);
                    } else {
                        MakeAddMenuLine(_selectedItem);
                        _selectedItem = null;
                        Parameters.OptionsArticle = null;
                        Parameters.ModifiersArticle = null;
                        AcceptArticleClicks = false;
                        ActivateGridDelayed();
                    }
                }
            }
        } else if (requestCode == 9) {
            /* Optional ItemDataNode Activity */
            if (resultCode == Activity.RESULT_OK) {
                if (_selectedItem != null) {
                    _selectedItem.TicketText = data.getStringExtra("newDescription");
                    if (_selectedItem.HasModifiersAutoShow) {
                        AskArticleModifiers(_selectedItem);
                    } else if (_selectedItem.AskDinnerPass) {
                        DoChangeCourse(true);
                    } else {
                        MakeAddMenuLine(_selectedItem);
                    }
                }
            }
        } else if (requestCode == 4) {
            /* Optional Modify Line Activity */
            if (resultCode == Activity.RESULT_OK) {
                if (_selectedItem != null) {
                    int idLine = data.getIntExtra("idLine", -1);
                    String descriptionLine = data.getStringExtra("newDescription");
                    final FreezeSalesOrderLine line = AndroidOperations.LinesInMenu.get(idLine);
                    // The selected options are copied into new option objects numbered from 0, and
                    // they replace the line's whole options array.
                    ArrayList<FreezeSalesOrderLineOption> options = UpdateOptions(idLine);
                    line.Description = descriptionLine;
                    line.Options = new FreezeSalesOrderLineOption[options.size()];
                    int i = 0;
                    for (FreezeSalesOrderLineOption option : options) {
                        line.Options[i] = option;
                        i++;
                    }
                    _regLines.notifyDataSetChanged();
                    _selectedItem = null;
                    if (Parameters.OptionsArticle != null)
                        Parameters.OptionsArticle.clear();
                }
                // The 400 ms click block applies on every OK result, even when no item was
                // pending.
                AcceptArticleClicks = false;
                ActivateGridDelayed();
            }
        } else if (requestCode == 5) {
            /* Change Course */
            if (resultCode == Activity.RESULT_OK) {
                try {
                    int newCourse = data.getIntExtra("newCourse", 1);
                    boolean isNew = data.getBooleanExtra("isNew", false);
                    if (isNew) {
                        _selectedItem.CourseNumber = newCourse;
                        MakeAddMenuLine(_selectedItem);
                        _selectedItem = null;
                    } else {
                        final FreezeSalesOrderLine line = (FreezeSalesOrderLine) _menuLines.getItemAtPosition(_regLines.getPosition());
                        line.CourseNumber = newCourse;
                    }
                    _regLines.notifyDataSetChanged();
                    AcceptArticleClicks = false;
                    ActivateGridDelayed();
                } catch (Exception e) {
                    // Any failure while applying the course sends the back-to-main result and
                    // closes the screen.
                    AndroidOperations.AppendLog("ChangeCourseMenu:" + e.getMessage());
                    setResult(RESULT_FIRST_USER);
                    finish();
                }
            } else {
                // A cancelled course drops the options and modifiers picked for the article.
                Parameters.OptionsArticle = null;
                Parameters.ModifiersArticle = null;
            }
        } else if (requestCode == 10) {
            /* Selection of Quantity Products (tienda) - Optional/ItemDataNode Activity */
            if (resultCode == Activity.RESULT_OK) {
                String description = data.getStringExtra("newDescription");
                int qPieces = data.getIntExtra("piece", -1);
                _selectedItem.TicketText = description;
                _selectedItem.Piece = qPieces;
                if (_selectedItem.HasOptionsAutoShow && (_selectedItem.ChildOptions.length > 0)) {
                    AskArticleOptionals(_selectedItem, ShowRegisterAct.MaxID, 1);
                } else if (_selectedItem.HasModifiersAutoShow) {
                    AskArticleModifiers(_selectedItem);
                } else if (_selectedItem.AskDinnerPass) {
                    DoChangeCourse(true);
                } else {
                    MakeAddMenuLine(_selectedItem);
                    _selectedItem = null;
                    _regLines.notifyDataSetChanged();
                }
            }
        } else if (requestCode == 1011) {
            /* Permission check */
            if (resultCode == Activity.RESULT_OK)
                AndroidOperations.PermissionResultCallBack.Ok();
            else
                AndroidOperations.PermissionResultCallBack.NotOk();
        } else {
            // Any other request code simply reopens the grid for clicks.
            AcceptArticleClicks = true;
        }
    }

    /**
     * Builds one new option per entry of Parameters.OptionsArticle, which must not be null, with
     * Number set to its index and IdLine set to the given value. For example, two entries give
     * options numbered 0 and 1.
     */
    private ArrayList<FreezeSalesOrderLineOption> UpdateOptions(int idLine) {
        ArrayList<FreezeSalesOrderLineOption> options = new ArrayList<>();
        for (int i = 0; i < Parameters.OptionsArticle.size(); i++) {
            FreezeSalesOrderLineOption option = new FreezeSalesOrderLineOption();
            option.IdLine = idLine;
            option.Number = i;
            option.Article = Parameters.OptionsArticle.get(i).Article;
            option.Description = Parameters.OptionsArticle.get(i).Description;
            option.Price = Parameters.OptionsArticle.get(i).Price;
            options.add(option);
        }
        return options;
    }

    /**
     * The printed flags are passed on to the quantity screen along with the current quantity; its
     * result is handled under request 0.
     */
    private void DoChangeQuantityActivity(final FreezeSalesOrderLine line) {
        final Intent intent = new Intent(MenuActionAct.this, AskQuantityAct.class);
        intent.putExtra("quantity", line.Quantity);
        intent.putExtra("printed", line.Printed);
        intent.putExtra("printedInKitchen", line.PrintedInKitchen);
        startActivityForResult(intent, 0);
    }

    /**
     * The position is checked against the count again because the list may have changed since the
     * button guard ran.
     */
    private void AskRemoveLine() {
        if ((_regLines.getPosition() >= _regLines.getCount()) || (_menuLines.getItemAtPosition(_regLines.getPosition()) == null)) {
            Toast.makeText(MenuActionAct.this, R.string.SelectLine, Toast.LENGTH_SHORT).show();
            return;
        }
        final FreezeSalesOrderLine line = (FreezeSalesOrderLine) _menuLines.getItemAtPosition(_regLines.getPosition());
        // A line printed in the kitchen needs the DELETE_LINE permission. CheckDeleteLinePrinted
        // then asks for DELETE_LINE_AFTER_TICKET if the line was also printed, so a line printed
        // both ways needs both permissions in turn. A denial simply leaves the line in place.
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
        } else {
            RemoveLineAction();
        }
    }

    private void CheckDeleteLinePrinted(final FreezeSalesOrderLine line) {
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
        } else {
            RemoveLineAction();
        }
    }

    /**
     * The confirmation cannot be dismissed by tapping outside it; only Yes removes the line.
     */
    private void RemoveLineAction() {
        DialogInterface.OnClickListener listener = (dialog, which) -> {
            switch (which) {
                case DialogInterface.BUTTON_POSITIVE:
                    RemoveLineActionStep2();
                    break;
                case DialogInterface.BUTTON_NEGATIVE:
                    break;
            }
        };

        final AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setIcon(R.drawable.ic_dialog_icon);
        builder.setMessage(R.string.ShowRegisterAskRemoveLine)
                .setPositiveButton(R.string.Yes, listener)
                .setNegativeButton(R.string.No, listener)
                .setCancelable(false)
                .show();
    }

    /**
     * The selection is read again when Yes is pressed, and the line is removed through the
     * adapter.
     */
    private void RemoveLineActionStep2() {
        if (_menuLines.getItemAtPosition(_regLines.getPosition()) == null)
            return;
        final FreezeSalesOrderLine line = (FreezeSalesOrderLine) _menuLines.getItemAtPosition(_regLines.getPosition());
        try {
            _regLines.remove(line);
            _regLines.notifyDataSetChanged();
        } catch (Exception e) {
            // A failed removal is logged and ends the screen with the back-to-main result.
            AndroidOperations.AppendLog("RemoveLineMenuActionStep2:" + e.getMessage());
            setResult(RESULT_FIRST_USER);
            finish();
        }
    }

    /**
     * Callers set AcceptArticleClicks to false first; this posts _runnableEnableGrid to set it
     * back to true after 400 ms.
     */
    public void ActivateGridDelayed() {
        _handler.postDelayed(_runnableEnableGrid, _waitMillisecondsToEnable);
    }

    /* Asks whether to save the changes in the Menu */
    private void Exit() {
        // Yes goes through AcceptMenu, so an incomplete menu can still keep the screen open; No
        // discards the changes.
        DialogInterface.OnClickListener ok_listener = (dialog, which) -> {
            switch (which) {
                case DialogInterface.BUTTON_POSITIVE:
                    AcceptMenu();
                    break;
                case DialogInterface.BUTTON_NEGATIVE:
                    setResult(RESULT_CANCELED);
                    finish();
                    break;
            }
        };

        final AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setIcon(R.drawable.ic_dialog_icon);
        builder.setMessage(R.string.MenuActionAskSave)
                .setPositiveButton(R.string.Yes, ok_listener)
                .setNegativeButton(R.string.No, ok_listener)
                .setCancelable(false)
                .show();
    }

    /**
     * Click event for a menu article
     *
     * @param selectedItem Selected ItemDataNode clicked
     */
    public void EventDataClick(ItemDataNode selectedItem) {
        // Clicks arriving while the grid is blocked after a previous add or dialog are dropped.
        if (!AcceptArticleClicks)
            return;
        // Stored before any check so that AcceptMenu tests completeness in the course of the last
        // clicked article.
        _lastCourseNumber = selectedItem.CourseNumber;
        /* True if DINNER ok */
        boolean enoughQty = true;
        // The pending amount, for example 2 after choosing "2x", is checked against the menu's
        // limit for this article's diner type.
        if (!_menuType)
            enoughQty = MenuOperations.CanAddArticle(selectedItem, _currentAmount, _quantity);
        if (!enoughQty) {
            Toast.makeText(MenuActionAct.this, R.string.CannotAddDinnerType, Toast.LENGTH_LONG).show();
            return;
        }
        try {
            // Branch order: an article with pieces and none preselected first asks for the piece
            // (request 10). A preselected piece is applied directly. Otherwise the sequence
            // options, modifiers, course, add is used. Only the course branches set _selectedItem
            // here, because the Ask methods set it themselves and MakeAddMenuLine takes the item
            // directly.
            if (selectedItem.HasPieces && (selectedItem.PiecePreSelected == 0)) {
                PiecePreSelected(selectedItem);
            } else if (selectedItem.PiecePreSelected > 0) {
                selectedItem.Piece = selectedItem.PiecePreSelected;
                // For example, DescriptionPieceMenu "Half" with Description1 "Pizza" and
                // Description2 "Large" gives "Half/ Pizza Large".
                selectedItem.TicketText = selectedItem.DescriptionPieceMenu + "/ " + selectedItem.Description1 + " " + selectedItem.Description2;
                if (selectedItem.HasOptionsAutoShow && (selectedItem.ChildOptions.length > 0)) {
                    // from 1 makes the option screen show this ticket text rather than the joined
                    // descriptions.
                    AskArticleOptionals(selectedItem, ShowRegisterAct.MaxID, 1);
                } else if (selectedItem.HasModifiersAutoShow) {
                    AskArticleModifiers(selectedItem);
                } else if (selectedItem.AskDinnerPass) {
                    _selectedItem = selectedItem;
                    DoChangeCourse(true);
                } else {
                    MakeAddMenuLine(selectedItem);
                }
            } else if (selectedItem.HasOptionsAutoShow && (selectedItem.ChildOptions.length > 0)) {
                AskArticleOptionals(selectedItem, ShowRegisterAct.MaxID, 0);
            } else if (selectedItem.HasModifiersAutoShow) {
                AskArticleModifiers(selectedItem);
            } else if (selectedItem.AskDinnerPass) {
                _selectedItem = selectedItem;
                DoChangeCourse(true);
            } else {
                MakeAddMenuLine(selectedItem);
            }
        } catch (Exception e) {
            // Any exception in the click chain is logged and closes the screen with the
            // back-to-main result.
            AndroidOperations.AppendLog("EventDataClick:" + e.getMessage());
            setResult(RESULT_FIRST_USER);
            finish();
        }
    }

    /* Quantity product items */
    private void PiecePreSelected(ItemDataNode selectedItem) {
        // The article is kept in _selectedItem so that the request-10 handler can continue the
        // chain. An idLine and price of -1 go with a new article rather than an existing line.
        final Intent intent = new Intent(MenuActionAct.this, AskPiecesAct.class);
        _selectedItem = selectedItem;
        intent.putExtra("idLine", -1);
        intent.putExtra("article", selectedItem.Number);
        intent.putExtra("price", -1);
        intent.putExtra("tickettext", selectedItem.TicketText);
        intent.putExtra("frommenu", true);
        intent.putExtra("articleDescription", selectedItem.Description1 + " " + selectedItem.Description2 + " " + selectedItem.Description3 + " " + selectedItem.Description4);
        startActivityForResult(intent, 10);
    }

    /**
     * Creates a line from the item and the pending amount, attaches the modifiers and options
     * collected in the shared lists, and selects the new line.
     */
    private void MakeAddMenuLine(final ItemDataNode item) {
        LastArticleAdded = new Date();
        // The line is built with the current list size, then its IdLine is replaced below by the
        // next value of the shared ShowRegisterAct.MaxID counter.
        final FreezeSalesOrderLine line = new FreezeSalesOrderLine(AndroidOperations.LinesInMenu.size(), item, _currentAmount);

        // The modifier array is sized only when a modifier list exists; the fill loop below has
        // the same condition.
        if (Parameters.ModifiersArticle != null)
            line.Modifiers = new FreezeSalesOrderLineModifier[Parameters.ModifiersArticle.size()];
        line.NumMaxOptions = (byte) item.NumMaxOptions;
        line.Description = item.TicketText;
        line.Piece = item.Piece;
        ShowRegisterAct.MaxID++;
        line.IdLine = ShowRegisterAct.MaxID;
        line.MenuPart = true;
        line.CourseNumber = item.CourseNumber;
        if (Parameters.ModifiersArticle != null) {
            for (int i = 0; i < Parameters.ModifiersArticle.size(); i++) {
                // A modifier numbered -1 carries free text, which is also copied to
                // TextFreeModifier. It is still added to the array like the others.
                if (Parameters.ModifiersArticle.get(i).Modifier == -1)
                    line.TextFreeModifier = Parameters.ModifiersArticle.get(i).Description;
                FreezeSalesOrderLineModifier modifier = new FreezeSalesOrderLineModifier();
                modifier.Description = Parameters.ModifiersArticle.get(i).Description;
                modifier.Modifier = Parameters.ModifiersArticle.get(i).Modifier;
                line.Modifiers[i] = modifier;
            }
        }
        if (Parameters.OptionsArticle != null) {
            line.Options = new FreezeSalesOrderLineOption[Parameters.OptionsArticle.size()];
            int i = 0;
            // The option objects from the shared list are put into the line as they are. They are
            // renumbered from 0 and get price 0 when the item's price was changed. Clearing the
            // list afterwards leaves the line's array intact.
            for (FreezeSalesOrderLineOption option : Parameters.OptionsArticle) {
                if (item.PriceChanged)
                    option.Price = 0;
                option.Number = i;
                line.Options[i] = option;
                i++;
            }
        }
        AndroidOperations.LinesInMenu.add(line);
        if (Parameters.OptionsArticle != null)
            Parameters.OptionsArticle.clear();
        if (Parameters.ModifiersArticle != null)
            Parameters.ModifiersArticle.clear();
        SetCurrentLine(line);
        // The new line is always the last one, so the selection moves to it.
        _regLines.setSelectedPosition(_regLines.getSize() - 1);
        _regLines.notifyDataSetChanged();
        // Refreshes LastArticleAdded through _runnable after the click wait.
        _handler.postDelayed(_runnable, _waitMilliseconds);
        _currentAmount = 1;
        // The amount label is hidden after an add unless QtyArticleMode keeps it visible; in both
        // cases it is reset to "1x".
        if (!Parameters.QtyArticleMode)
            _txtAmountArticle.setVisibility(View.GONE);
        _txtAmountArticle.setText("1x");
    }

    /* Modifiers ItemDataNode lines */
    private void AskModifiers() {
        final Intent intent = new Intent(MenuActionAct.this, ModifiersSelectAct.class);
        if (_menuLines.getItemAtPosition(_regLines.getPosition()) == null)
            return;
        FreezeSalesOrderLine line = (FreezeSalesOrderLine) _menuLines.getItemAtPosition(_regLines.getPosition());
        _selectedItem = new ItemDataNode();
        _selectedItem.Number = line.Article;
        MenuOperations.CurrentModifiers = line.Modifiers;
        intent.putExtra("idLine", line.IdLine);
        intent.putExtra("article", _selectedItem.Number);
        intent.putExtra("articlename", line.Description);
        intent.putExtra("position", _regLines.getPosition());
        intent.putExtra("fromMenu", true);
        if (Parameters.ModifiersArticle == null)
            Parameters.ModifiersArticle = new ArrayList<>();
        Parameters.ModifiersArticle.clear();
        startActivityForResult(intent, 3);
    }

    /* Modifiers ItemDataNode selectedItem grid */
    private void AskArticleModifiers(ItemDataNode selectedItem) {
        // A fresh ModifiersArticle list collects the choices for this new article, and idLine -1
        // marks that no line exists yet. The result is handled under request 8.
        final Intent intent = new Intent(MenuActionAct.this, ModifiersSelectAct.class);
        _selectedItem = selectedItem;
        intent.putExtra("fromMenu", true);
        intent.putExtra("idLine", -1);
        intent.putExtra("article", _selectedItem.Number);
        intent.putExtra("articlename", _selectedItem.Description1 + " " + _selectedItem.Description2 + " " + _selectedItem.Description3
                + " " + _selectedItem.Description4);
        intent.putExtra("fromMenu", true);
        Parameters.ModifiersArticle = new ArrayList<>();
        startActivityForResult(intent, 8);
    }

    /* Optionals ItemDataNode selectedItem grid */
    private void AskArticleOptionals(ItemDataNode selectedItem, int id, int from) {
        // A limit of exactly 1 opens the single-choice screen; any other value opens the
        // multi-choice screen.
        int numMaxOptions = AndroidOperations.GetNumMaxOptions(selectedItem);
        Intent intent;
        if (numMaxOptions != 1) {
            intent = new Intent(MenuActionAct.this, MultiOptionalAct.class);
        } else {
            intent = new Intent(MenuActionAct.this, SingleOptionalAct.class);
        }
        _selectedItem = selectedItem;
        intent.putExtra("idLine", id);
        intent.putExtra("article", _selectedItem.Number);
        intent.putExtra("price", selectedItem.GetPriceTariff());
        intent.putExtra("piece", selectedItem.Piece);
        intent.putExtra("numMaxOptions", numMaxOptions);
        intent.putExtra("frommenu", true);

        // from 0 shows the article's joined descriptions, and from 1 shows its TicketText, which
        // the piece flow has already filled.
        if (from == 0)
            intent.putExtra("articleDescription", _selectedItem.Description1 + " " + _selectedItem.Description2 + " " + _selectedItem.Description3 + " " + _selectedItem.Description4);
        else
            intent.putExtra("articleDescription", _selectedItem.TicketText);
        intent.putExtra("ingredientsdirect", 1);
        intent.putExtra("articlemenuparent", _article);
        // OptionsArticle is replaced by a fresh list that the option screen fills and that
        // MakeAddMenuLine reads after request 9.
        Parameters.OptionsArticle = new ArrayList<>();
        startActivityForResult(intent, 9);
    }

    /* Optionals ItemDataNode lines */
    private void AskOptionals() {
        // Options are edited only when the line's article is found in ItemMenu and has child
        // options; otherwise a message is shown and nothing starts.
        if (_menuLines.getItemAtPosition(_regLines.getPosition()) == null)
            return;
        final FreezeSalesOrderLine line = (FreezeSalesOrderLine) _menuLines.getItemAtPosition(_regLines.getPosition());
        ItemDataNode currentItem = Parameters.ItemMenu.GetArticle(line.Article);
        if (currentItem.ChildOptions == null || currentItem.ChildOptions.length == 0) {
            _andOP.ShowMessage(MenuActionAct.this, getString(R.string.Options), getString(R.string.OptionsNoArticle));
            return;
        }
        // The option limit is recomputed from the article and stored on the line, cast to a byte.
        // It also chooses the single- or multi-choice screen.
        line.NumMaxOptions = (byte) AndroidOperations.GetNumMaxOptions(currentItem);
        Intent intent;
        if (line.NumMaxOptions != 1) {
            intent = new Intent(MenuActionAct.this, MultiOptionalAct.class);
        } else {
            intent = new Intent(MenuActionAct.this, SingleOptionalAct.class);
        }
        _selectedItem = new ItemDataNode();
        _selectedItem.Number = line.Article;
        _selectedItem.NumMaxOptions = line.NumMaxOptions;
        _selectedItem.Tar = currentItem.Tar;
        // The adapter position, not the line's IdLine, is passed as idLine, and the request-4
        // handler uses it as a LinesInMenu index.
        intent.putExtra("idLine", _regLines.getPosition());
        intent.putExtra("article", currentItem.Number);
        intent.putExtra("price", currentItem.GetPriceTariff());
        intent.putExtra("piece", currentItem.Piece);
        intent.putExtra("articleDescription", line.Description);
        intent.putExtra("numMaxOptions", line.NumMaxOptions);
        intent.putExtra("frommenu", true);
        // The shared option list is preloaded with the line's current options so that the option
        // screen starts from them.
        if (Parameters.OptionsArticle == null)
            Parameters.OptionsArticle = new ArrayList<>();
        Parameters.OptionsArticle.clear();
        Parameters.OptionsArticle.addAll(Arrays.asList(line.Options));
        startActivityForResult(intent, 4);
    }

    /**
     * Opens the course screen for the selected existing line; with no selected row, and on any
     * exception, an error message is shown instead.
     */
    public void ChangeCourse() {
        try {
            if (_menuLines.getItemAtPosition(_regLines.getPosition()) == null) {
                _andOP = new AndroidOperations(MenuActionAct.this);
                _andOP.ShowMessage(getString(R.string.Error), getString(R.string.ShowRegisterChangeQtyError));
                return;
            }
            DoChangeCourse(false);
        } catch (Exception e) {
            _andOP = new AndroidOperations(MenuActionAct.this);
            _andOP.ShowMessage(getString(R.string.Error), getString(R.string.ShowRegisterChangeQtyError));
        }
    }

    /**
     * The course screen receives isNew, and the request-5 handler reads isNew back from the result
     * to decide where the course goes.
     */
    private void DoChangeCourse(boolean isNew) {
        final Intent intent = new Intent(MenuActionAct.this, SelectDinnerPassAct.class);
        intent.putExtra("isNew", isNew);
        startActivityForResult(intent, 5);
    }

    /**
     * Formats the quantity and description of the line into the current-line label.
     */
    private void SetCurrentLine(FreezeSalesOrderLine line) {
        String newLineText = Parameters.QuantityFormat.format(line.Quantity) + " " + line.Description;
        // Texts longer than 24 characters are cut to their first 23. For example, a 32-character
        // text shows as 23 characters, while a 24-character text stays whole.
        if (newLineText.length() > 24)
            newLineText = newLineText.substring(0, 23);
        _txtCurrentLine.setText(newLineText);
    }
}
