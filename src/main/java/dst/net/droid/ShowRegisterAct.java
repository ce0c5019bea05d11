/*
 * Runs the order-entry screen for one table, customer order or hotel room. onCreate loads the
 * frozen sale with blocking GET calls in PrepareSalesOrder, builds the quick-action menu, course
 * buttons and shortcut panel, and binds the lines list to AndroidOperations.OrderData.SaleLines.
 * An article tap goes through EventDataClick, which opens the first prompt the article needs or
 * calls MakeAddLine to add or merge a line. Each prompt answers in onActivityResult, which runs
 * the checks still left and ends in MakeAddLine. Across these steps the code shares _selectedItem,
 * _pressed and AcceptArticleClicks, plus the static Parameters.OptionsArticle and ModifiersArticle
 * lists, which MakeAddLine clears once a line is stored.
 */
package dst.net.droid;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.StrictMode;
import android.text.Layout;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.AlignmentSpan;
import android.util.Log;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.TranslateAnimation;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.preference.PreferenceManager;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import dst.net.jsonObj.ArticleShortCut;
import dst.net.jsonObj.Currencies;
import dst.net.jsonObj.FreezeCustomerPrepaid;
import dst.net.jsonObj.FreezeSalesOrderLine;
import dst.net.jsonObj.FreezeSalesOrderLineModifier;
import dst.net.jsonObj.FreezeSalesOrderLineOption;
import dst.net.jsonObj.FreezeSalesOrderState;
import dst.net.jsonObj.GenericResult;
import dst.net.jsonObj.GenericResultDouble;
import dst.net.jsonObj.GenericResultInt;
import dst.net.jsonObj.ItemDataNode;
import dst.net.jsonObj.Tar;
import dst.net.tools.ActionItem;
import dst.net.tools.QuickAction;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

/**
 * This is the order entry screen for a table, customer or hotel room. It loads the current sale,
 * shows lines and an article grid, and sends, pays or changes the sale.
 *
 * Register screen: the current sale's lines, the article grid and up to 20 shortcut buttons in a
 * panel that can be expanded or collapsed.
 *
 * Screen for the register lines of the current order. It adds articles to the order and sends new
 * lines and quantity changes to the server, except in offline mode. When the server or the serial
 * check fails, it closes with a result code.
 *
 * Shows the lines of the current order and runs the register menu actions. Each
 * startActivityForResult uses its own request code so results can be told apart.
 *
 * Shows the lines of the current order next to the article grid. From here lines are edited,
 * deleted and invited, the course is changed and sub-orders are created. Every server or serial
 * failure closes the activity with result 1. _pressed blocks repeated taps while an action is
 * running.
 *
 * Register screen for the current order. Most of its flow runs through onActivityResult, which
 * reacts to each child screen by its request code. A disconnect, a serial check failure or a "back
 * to main" reply ends this screen with RESULT_FIRST_USER, so the same reply travels up to the
 * caller.
 */
public class ShowRegisterAct extends Activity {
	/**
	 * This activity itself; it is the Context given to LoadImageAsync when a folder opens and to
	 * the currency toast on the total label.
	 */
	private Context _context;
	/**
	 * onCreate first builds this with the application context. Several menu and message paths then
	 * replace it with a new AndroidOperations(this) before showing a dialog, so it is not a fixed
	 * instance.
	 */
	private AndroidOperations _andOP;
	
	/**
	 * Delay before _runnableEnableGrid turns article taps back on after a prompt is opened;
	 * onCreate sets 400 ms.
	 */
	private int _waitMillisecondsToEnable = 0;
	/**
	 * Delay before _runnable refreshes the total after a line change; onCreate sets 300 ms, and
	 * _runnable accepts a run only when at least this value minus 50 ms has passed since
	 * LastArticleAdded.
	 */
	private int _waitMilliseconds = 0;
	/**
	 * Created in onCreate on the UI thread, so the runnables posted through it run on the UI
	 * thread.
	 */
	private Handler _handler;
	private Runnable _runnable;
	/**
	 * Two-second countdown whose onFinish clears _pressed, so a guard left set by a path that
	 * never resets it is released after at most 2 s.
	 */
	private CountDownTimer _timerPressed;
	/**
	 * Set while an action that opens a dialog, child screen or server call is under way; guarded
	 * handlers return at once while it is true.
	 */
	private boolean _pressed;
	/**
	 * _selectedItem carries the article, usually a clone, through the chain of prompt screens
	 * until MakeAddLine stores it; _selectedItemAux only records the last article passed to
	 * EventDataClick.
	 */
	private ItemDataNode _selectedItem, _selectedItemAux;
	/**
	 * Set by MakeAddLine and by _runnable; _runnable compares it with the current time to skip
	 * total refreshes queued by earlier rapid adds.
	 */
	public Date LastArticleAdded;
	/**
	 * Row that ShowLines scrolls to when the lines frame is shown; this class never assigns it, so
	 * it keeps whatever value it has.
	 */
	public int CurrentPosition;
    /**
     * While false, EventDataClick and the shortcut buttons ignore taps. Paths that open a prompt
     * set it false, and ActivateGridDelayed or a cancelled prompt sets it true again.
     */
    public boolean AcceptArticleClicks;
    /**
     * Line quantity saved by EditAmount before the quantity screen opens. Request 0 subtracts the
     * entry from it in delete mode and restores it when the limit check refuses the change.
     */
    private double _quantity = 0;
	private ListView _registerLines;
	private Button _btnLines, _btnArticles, _btnExpand, _btnExpand2;
	/**
	 * Adapter over AndroidOperations.OrderData.SaleLines. Its position is the selected row that
	 * every line action (price, text, delete, invite, options, modifiers) works on.
	 */
	private RegisterLinesAdapter m_adapter;
	/**
	 * _screenDelete is true while the quantity screen was opened to remove units. _orderChanged
	 * makes AskCancelSale ask before discarding. _isInvited keeps the invite state while the
	 * reason screen of request 19 is open.
	 */
	private boolean _screenDelete = false, _orderChanged, _isInvited;
	/**
	 * Action ids of the quick-action menu entries; they only select the branch in the item-click
	 * listener and are separate from the startActivityForResult request codes.
	 */
	private static final int ID_SUBORDER = 1, ID_GUESSNUMBER = 2, ID_CHANGESALE = 3, ID_KITCHENMESSAGE = 4, ID_FAX = 5, ID_GOCOURSES = 6
			, ID_CANCELSALE = 7, ID_RECOVERSALE = 8, ID_CHANGETABLENAME = 9, ID_REPEATKITCHEN = 10, ID_PREPAID = 11, ID_ASSIGNTOMENU = 12;
	public GridView GridviewArticles;
	/**
	 * _lySc is the shortcut panel whose measured height sets how far ExpandCollapseSC slides;
	 * _headOptions is disabled while that method starts its animation.
	 */
	private LinearLayout _lySc, _headOptions;
	/**
	 * Only one of these frames is visible at a time; ShowArticles and ShowLines swap them.
	 */
	private FrameLayout _frmArticles, _frmLines;
	/**
	 * Container that ExpandCollapseSC animates and whose top margin it sets once the animation
	 * ends.
	 */
	private RelativeLayout _reLLin;
	/**
	 * _newSale comes from the "newsale" extra. ExpandCollapseSC collapses the panel when
	 * _expandedSC is true, so after each toggle and call the field is true while the panel is
	 * collapsed.
	 */
	private boolean _newSale, _expandedSC;
	/**
	 * _currentParent is the folder number shown in the grid, -1 for the root. _forceDinerMode is
	 * the course picked with the course buttons, -1 when none applies. _screenHotel is the
	 * "screenHotel" extra, where 1 means a hotel room.
	 */
	private int _currentParent, _forceDinerMode, _screenHotel;
    /**
     * Line, quantity to delete and original quantity saved while the delete-reason screen (request
     * 18) is open; the invite path also uses _lineToDelete for the line waiting for request 19.
     */
    private FreezeSalesOrderLine _lineToDelete;
	private double _qtyToDelete, _qtyOriginal;
	private TextView _txtTableNameCustom;
	private TextView _txtCurrentLine;
    /**
     * Highest known line id. Offline and menu lines take ++MaxID, and a line the server adds sets
     * it to the returned id plus one.
     */
    public static int MaxID = 0;
	/**
	 * Request code for the quantity asked before a menu opens; it lies outside the 0 to 26 and
	 * 1011 range used by the other screens.
	 */
	private static final int ACT_SHOWMENUQUANTITY = 1100;
	/**
	 * Height of _lySc in pixels, measured on the first call to ExpandCollapseSC that reads a
	 * positive height and kept after that.
	 */
	private int _moveLayout = 0;
	/**
	 * _hasAdditionalSale is set when a promotion picks a menu, so the added menu line gets price
	 * 0. The two flags tell the kg and litre results that an existing line is being re-weighed and
	 * must be deleted first.
	 */
	private boolean _hasAdditionalSale = false, _editArticleKg = false, _editArticleLt = false;
	private WcfOperations _wcf;
	private Runnable _runnableEnableGrid;
	private TextView _txtAmountArticle;
	/**
	 * Weighted price computed from the kg (request 14) or litre (request 22) result; the next
	 * MakeAddLine uses it as the line price and both are reset to 0 at its end.
	 */
	private double _priceKg = 0d, _priceLt = 0d;
	/**
	 * Carries a price entered in the price screen (request 6) over to the pieces result (request
	 * 12), which writes it into the current tariff entry and resets both fields.
	 */
	private boolean _askPrice = false;
	private double _newAskPrice = 0;
	/**
	 * Units used for the next article tap; the amount label sets it, and it goes back to 1
	 * whenever MakeAddLine creates a new line or the lines button is pressed.
	 */
	private double _currentAmount = 1;
	/**
	 * Last order total, computed locally or read from the server; the currency toast divides it by
	 * each rate and the prepaid screen receives it.
	 */
	private double _total = 0d;
	private TextView _txtTotal;
	private CheckBox _chkOT;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // permitAll turns off StrictMode's network check on this thread. PrepareSalesOrder, the
        // table-member and table-name results and the sale-cancel steps call syncGet on the UI
        // thread and would otherwise fail.
        StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
        StrictMode.setThreadPolicy(policy);

        super.onCreate(savedInstanceState);
        // The layout is fixed to portrait.
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

        _pressed = false;
        _waitMilliseconds = 300;
        _waitMillisecondsToEnable = 400;
        _wcf = new WcfOperations();
        _selectedItem = null;
        LastArticleAdded = new Date();
        _handler = new Handler();
        AcceptArticleClicks = true;
        _context = this;
        _forceDinerMode = -1;

        // Only onFinish matters: two seconds after start() it clears _pressed; each start()
        // restarts the same countdown.
        _timerPressed = new CountDownTimer(2000, 500)
        {
            public void onTick(long millisUntilFinished) {

            }
            public void onFinish() {
                _pressed=false;
            }
        };

        // "newsale" controls whether PrepareSalesOrder asks for diners or a table name, and
        // whether cancelling the diner screen closes this one; "screenHotel" 1 switches the title
        // and order type to a hotel room.
        Bundle extras = getIntent().getExtras();
        _newSale = extras.getBoolean("newsale", false);
        _screenHotel = extras.getInt("screenHotel",0);

        //Build menu
        ActionItem dinnerItem 		= new ActionItem(ID_GUESSNUMBER, getString(R.string.MenuDinerNum), getResources().getDrawable(R.drawable.menu_guess));
        // Each action item pairs one of the ID_ constants with a label and icon; only items not
        // hidden by a Parameters flag are added below, and the order of the addActionItem calls is
        // the order shown in the menu.
        ActionItem subOrderItem 	= new ActionItem(ID_SUBORDER, getString(R.string.MenuSubOrder), getResources().getDrawable(R.drawable.menu_suborder));
        ActionItem changeSaleItem 	= new ActionItem(ID_CHANGESALE, getString(R.string.MenuChangeSale), getResources().getDrawable(R.drawable.menu_changesale));
        ActionItem addKitchenItem 	= new ActionItem(ID_REPEATKITCHEN, getString(R.string.MenuKitchen), getResources().getDrawable(R.drawable.menu_fax));
        ActionItem addKitchenMessage 	= new ActionItem(ID_KITCHENMESSAGE, getString(R.string.KitchenMessageMenu), getResources().getDrawable(R.drawable.menu_kitchen));
        ActionItem addFaxItem 		= new ActionItem(ID_FAX, getString(R.string.MenuFax), getResources().getDrawable(R.drawable.menu_fax));
        ActionItem addGoItem        = new ActionItem(ID_GOCOURSES, getString(R.string.MenuGoCourses), getResources().getDrawable(R.drawable.menu_gocourse));

        ActionItem cancelItem 		= new ActionItem(ID_CANCELSALE, getString(R.string.ShowRegisterAskCancelMenu), getResources().getDrawable(R.drawable.menu_cancelsale));
        ActionItem recoverItem 		= new ActionItem(ID_RECOVERSALE, getString(R.string.ShowRegisterRecoverSale), getResources().getDrawable(R.drawable.menu_gocourse));
        ActionItem tableNameItem 	= new ActionItem(ID_CHANGETABLENAME, getString(R.string.ShowRegisterTableName), getResources().getDrawable(R.drawable.menu_tablename));
        ActionItem prepaidItem      = new ActionItem(ID_PREPAID, getString(R.string.Prepaid), getResources().getDrawable(R.drawable.menu_coins));
        ActionItem assignItem       = new ActionItem(ID_ASSIGNTOMENU, getString(R.string.AssignToMenu), getResources().getDrawable(R.drawable.menu_assign));


        // Each if below adds one item unless its Hide flag is set; go-courses also needs the
        // dinner pass to be active.
        QuickAction qa				= new QuickAction(this, 1);
        if (!Parameters.HideTransferSale){
            qa.addActionItem(changeSaleItem);
        }
        if (!Parameters.HideSubOrders) {
            qa.addActionItem(subOrderItem);
        }
        if (Parameters.ECDinnerPassActive && !Parameters.HideNextCourses) {
            qa.addActionItem(addGoItem);
        }

        // Prepaid is offered only online and not for a hotel room, and only when HidePrepaid is
        // off.
        if (!Parameters.ModeOffline && _screenHotel!=1)
            if (!Parameters.HidePrepaid)
                qa.addActionItem(prepaidItem);

        if (!Parameters.HideNumberOfDiners) {
            qa.addActionItem(dinnerItem);
        }
        if (!Parameters.HideAssignToMenu){
            qa.addActionItem(assignItem);
        }
        if (!Parameters.HideReprintKitchen) {
            qa.addActionItem(addKitchenItem);
        }
        if (!Parameters.HideChangeTableName) {
            qa.addActionItem(tableNameItem);
        }
        if (!Parameters.HideMessageToKitchen) {
            qa.addActionItem(addKitchenMessage);
        }
        if (!Parameters.HideFax) {
            qa.addActionItem(addFaxItem);
        }
        if (!Parameters.HideCancelSale) {
            qa.addActionItem(cancelItem);
        }
        if(!Parameters.HideRecoverSale) {
            qa.addActionItem(recoverItem);
        }

        //setup the action item click listener
        qa.setOnActionItemClickListener((quickAction, pos, actionId) -> {

            // Sub-order, diner count, table name and recover sale reply NotApplicable when
            // OrderType is 1, the customer order set further down in onCreate, and clear _pressed.
            if (actionId == ID_CHANGESALE){
                AskDoChangeTableSale();
            }
            else if (actionId == ID_CANCELSALE){
                // The permission dialog runs first; _andOP is then replaced with an instance built
                // on this activity.
                removeSale_Step1();
                _andOP = new AndroidOperations(this);
            }
            else if (actionId == ID_SUBORDER){
                // Uses the _andOP built with the application context later in onCreate, since the
                // listener only runs after onCreate has finished.
                if (AndroidOperations.OrderType==1)
                {
                    _andOP.ShowMessage(this, getString(R.string.Warning), getString(R.string.NotApplicable));
                    _pressed=false;
                }
                else
                    AskCreateSubOrder();
            }
            else if (actionId == ID_GUESSNUMBER)
            {
                if (AndroidOperations.OrderType==1)
                {
                    _andOP.ShowMessage(this, getString(R.string.Warning), getString(R.string.NotApplicable));
                    _pressed=false;
                }
                else
                    AskTableMembers(false);
            }
            else if (actionId == ID_PREPAID) {
                AskPrepaid();
            }
            else if (actionId == ID_GOCOURSES) {
                AskGoCourses();
            }
            else if (actionId == ID_ASSIGNTOMENU) {
                AssignToMenu();
            }
            else if (actionId == ID_REPEATKITCHEN) {
                ReprintKitchen();
            } else if (actionId == ID_KITCHENMESSAGE) {
                AskKitchenMessage();
            }
            else if (actionId == ID_CHANGETABLENAME) {
                if (AndroidOperations.OrderType==1)
                {
                    _andOP.ShowMessage(this, getString(R.string.Warning), getString(R.string.NotApplicable));
                    _pressed=false;
                }
                else
                    AskTableName();
            } else if (actionId == ID_RECOVERSALE) {
                if (AndroidOperations.OrderType==1)
                {
                    _andOP.ShowMessage(this, getString(R.string.Warning), getString(R.string.NotApplicable));
                    _pressed=false;
                }
                else
                    AskSaleNumber();
            } else if (actionId == ID_FAX) {
                AskFaxPrinter();
            }
        });
        // The dismiss listener does nothing.
        qa.setOnDismissListener((QuickAction.OnDismissListener) () ->
        {

        });

        // Refreshes the total only when no article was added in the last _waitMilliseconds minus
        // 50 ms. With 300 ms, adds at 0 and 100 ms post runs at 300 and 400 ms: the first sees 200
        // ms and skips, the second sees 300 ms and refreshes once.
        _runnable = () ->
        {
            if ((new Date().getTime()-LastArticleAdded.getTime()) >(_waitMilliseconds-50))
            {
                // When article taps are blocked the refresh is dropped; a later add or edit queues
                // a new one.
                if (AcceptArticleClicks)
                {
                    LastArticleAdded = new Date();
                    GetOrderTotal();
                }
            }
        };
        // Posted by ActivateGridDelayed to end the tap block that prompt paths start.
        _runnableEnableGrid = () ->
        {
            AcceptArticleClicks = true;
        };

        // The layout must be set before any findViewById below, which would otherwise return null.
        this.setContentView(R.layout.showregister);

        // inicializar controlos
        _btnArticles = findViewById(R.id.regbtnArticles);
        _btnLines = findViewById(R.id.regbtnLines);
        _btnExpand = findViewById(R.id.regbtnSC);
        _btnExpand2 = findViewById(R.id.regbtnSC2);
        Button btnOptions = findViewById(R.id.regtxtOptions);
        Button btnCancel = findViewById(R.id.regbtnCancel);
        Button btnSend = findViewById(R.id.regbtnSend);
        Button btnGo = findViewById(R.id.regbtnGo);
        Button btnPay = findViewById(R.id.regbtnPay);
        Button btnPrev = findViewById(R.id.regbtnPrev);
        Button btnHome = findViewById(R.id.regbtnHome);
        Button btnModifiers = findViewById(R.id.regBtnMod);
        Button btnOptionals = findViewById(R.id.regBtnOptionals);
        Button btnRemove = findViewById(R.id.regBtnRemove);

        _txtTableNameCustom = findViewById(R.id.regtxtTableName);
        _txtAmountArticle = findViewById(R.id.regtxtAmountArticle);
        _chkOT = findViewById(R.id.checkBoxOT);

        _frmLines = findViewById(R.id.regframeLines);
        _frmArticles = findViewById(R.id.regframeArticles);

        TextView txtTable = findViewById(R.id.regtxtTable);
        _txtTotal = findViewById(R.id.regtxtTotal);
        _txtCurrentLine = findViewById(R.id.regtxtCurrentLine);
        _headOptions = findViewById(R.id.headOptions);

        LinearLayout headLayout = findViewById(R.id.H1);
        LinearLayout headerOrderLayout = findViewById(R.id.lineInfo);
        LinearLayout lineToolBarLayout =  findViewById(R.id.reglinToolBarLine);
        LinearLayout optionsButtonsLayout = findViewById(R.id.Options);

        // Theme resources from Parameters colour the header, toolbars, frames and buttons; Cancel
        // uses the alternate button style.
        headLayout.setBackgroundResource(Parameters.ThemeDarkColor);
        headerOrderLayout.setBackgroundResource(Parameters.ThemeGradient);
        lineToolBarLayout.setBackgroundResource(Parameters.ThemeGradient);
        optionsButtonsLayout.setBackgroundResource(Parameters.ThemeGradient);
        _headOptions.setBackgroundResource(Parameters.ThemeGradient);

        _frmLines.setBackgroundResource(Parameters.ThemeGradient);
        _frmArticles.setBackgroundResource(Parameters.ThemeGradient);

        _btnArticles.setBackgroundResource(Parameters.ThemeButton);
        _btnLines.setBackgroundResource(Parameters.ThemeButton);
        _btnExpand.setBackgroundResource(Parameters.ThemeButton);
        _btnExpand2.setBackgroundResource(Parameters.ThemeButton);
        btnOptions.setBackgroundResource(Parameters.ThemeButton);
        btnSend.setBackgroundResource(Parameters.ThemeButton);
        btnGo.setBackgroundResource(Parameters.ThemeButton);


        btnCancel.setBackgroundResource(Parameters.ThemeAltButton);

        btnPrev.setBackgroundResource(Parameters.ThemeButton);
        btnHome.setBackgroundResource(Parameters.ThemeButton);
        btnModifiers.setBackgroundResource(Parameters.ThemeButton);
        btnOptionals.setBackgroundResource(Parameters.ThemeButton);
        btnRemove.setBackgroundResource(Parameters.ThemeButton);
        btnPay.setBackgroundResource(Parameters.ThemeButton);

        _btnArticles.setTextColor(getResources().getColor(Parameters.ThemeTextColor));
        _btnLines.setTextColor(getResources().getColor(Parameters.ThemeTextColor));
        btnOptions.setTextColor(getResources().getColor(Parameters.ThemeTextColor));
        btnSend.setTextColor(getResources().getColor(Parameters.ThemeTextColor));
        btnGo.setTextColor(getResources().getColor(Parameters.ThemeTextColor));
        btnCancel.setTextColor(getResources().getColor(Parameters.ThemeTextColor));
        btnPrev.setTextColor(getResources().getColor(Parameters.ThemeTextColor));
        btnHome.setTextColor(getResources().getColor(Parameters.ThemeTextColor));
        btnModifiers.setTextColor(getResources().getColor(Parameters.ThemeTextColor));
        btnOptionals.setTextColor(getResources().getColor(Parameters.ThemeTextColor));
        btnRemove.setTextColor(getResources().getColor(Parameters.ThemeTextColor));
        btnPay.setTextColor(getResources().getColor(Parameters.ThemeTextColor));
        _btnExpand.setTextColor(getResources().getColor(Parameters.ThemeTextColor));
        _btnExpand2.setTextColor(getResources().getColor(Parameters.ThemeTextColor));

        _txtAmountArticle.setBackgroundResource(Parameters.ThemeColor);

        _chkOT.setTextColor(getResources().getColor(Parameters.ThemeTextColor));

        // Theme 5 also colours the current-line strip and both table labels.
        if (Parameters.Theme==5)
        {
            _txtCurrentLine.setBackgroundResource(Parameters.ThemeColor);
            _txtCurrentLine.setTextColor(getResources().getColor(Parameters.ThemeTextColor));
            txtTable.setTextColor(getResources().getColor(Parameters.ThemeTextColor));
            _txtTableNameCustom.setTextColor(getResources().getColor(Parameters.ThemeTextColor));
        }

        // The amount label that sets _currentAmount is shown only in QtyArticleMode.
        if (!Parameters.QtyArticleMode)
            _txtAmountArticle.setVisibility(View.GONE);

        // The official-tip check box is shown only when ShowOfficialTip is on.
        if (!Parameters.ShowOfficialTip)
            _chkOT.setVisibility(View.GONE);

        // definir listening
        HorizontalScrollView dinerModeScroll = findViewById(R.id.regScrollDinerMode);

        // With ShowGoButton, Go and _btnExpand are shown and _btnExpand2 hidden; otherwise the
        // reverse. The delayed ExpandCollapseSC at the end of onCreate is posted on whichever
        // expand button is visible.
        if (Parameters.ShowGoButton){
            _btnExpand2.setVisibility(View.GONE);
            btnGo.setVisibility(View.VISIBLE);
            _btnExpand.setVisibility(View.VISIBLE);
        }
        else {
            _btnExpand2.setVisibility(View.VISIBLE);
            btnGo.setVisibility(View.GONE);
            _btnExpand.setVisibility(View.GONE);
        }


        // Course buttons are hidden unless ECDinnerMode is on; _forceDinerMode then stays -1, so
        // MakeAddLine leaves the course as the line constructor sets it.
        if (!Parameters.ECDinnerMode && dinerModeScroll!=null)
        {
            dinerModeScroll.setVisibility(View.GONE);
            _forceDinerMode =-1;
        }
        else
        {
            dinerModeScroll.setVisibility(View.VISIBLE);
            // Eight fixed course buttons, labelled from ECDinnerPassNames indexes 0 to 7.
            Button btnDiner1 = findViewById(R.id.regBtnDin1);
            Button btnDiner2 = findViewById(R.id.regBtnDin2);
            Button btnDiner3 = findViewById(R.id.regBtnDin3);
            Button btnDiner4 = findViewById(R.id.regBtnDin4);
            Button btnDiner5 = findViewById(R.id.regBtnDin5);
            Button btnDiner6 = findViewById(R.id.regBtnDin6);
            Button btnDiner7 = findViewById(R.id.regBtnDin7);
            Button btnDiner8 = findViewById(R.id.regBtnDin8);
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

            btnDiner1.setText(Parameters.ECDinnerPassNames[0]);
            btnDiner2.setText(Parameters.ECDinnerPassNames[1]);
            btnDiner3.setText(Parameters.ECDinnerPassNames[2]);
            btnDiner4.setText(Parameters.ECDinnerPassNames[3]);
            btnDiner5.setText(Parameters.ECDinnerPassNames[4]);
            btnDiner6.setText(Parameters.ECDinnerPassNames[5]);
            btnDiner7.setText(Parameters.ECDinnerPassNames[6]);
            btnDiner8.setText(Parameters.ECDinnerPassNames[7]);

            // first visible course button, selected by default
            Button btnDinerOne = null;
            // A blank or whitespace-only name hides its button; the first non-blank name becomes
            // the default course.
            if (Parameters.ECDinnerPassNames[0].trim().isEmpty())
            {
                btnDiner1.setVisibility(View.GONE);
            }
            else
            {
                // btnDinerOne is still null here, so a non-blank first name always becomes the
                // default.
                if (btnDinerOne==null)
                    btnDinerOne = btnDiner1;
            }
            if (Parameters.ECDinnerPassNames[1].trim().isEmpty())
            {
                btnDiner2.setVisibility(View.GONE);
            }
            else if (btnDinerOne==null)
                btnDinerOne = btnDiner2;

            if (Parameters.ECDinnerPassNames[2].trim().isEmpty())
                btnDiner3.setVisibility(View.GONE);
            else if (btnDinerOne==null)
                btnDinerOne = btnDiner3;

            if (Parameters.ECDinnerPassNames[3].trim().isEmpty())
                btnDiner4.setVisibility(View.GONE);
            else if (btnDinerOne==null)
                btnDinerOne = btnDiner4;

            if (Parameters.ECDinnerPassNames[4].trim().isEmpty())
                btnDiner5.setVisibility(View.GONE);
            else if (btnDinerOne==null)
                btnDinerOne = btnDiner5;

            if (Parameters.ECDinnerPassNames[5].trim().isEmpty())
                btnDiner6.setVisibility(View.GONE);
            else if (btnDinerOne==null)
                btnDinerOne = btnDiner6;

            if (Parameters.ECDinnerPassNames[6].trim().isEmpty())
                btnDiner7.setVisibility(View.GONE);
            else if (btnDinerOne==null)
                btnDinerOne = btnDiner7;

            if (Parameters.ECDinnerPassNames[7].trim().isEmpty())
                btnDiner8.setVisibility(View.GONE);
            else if (btnDinerOne==null)
                btnDinerOne = btnDiner8;

            // The selected course button is drawn with the orange drawable and the other seven
            // with the theme button drawable.
            Drawable defaultOrange = getResources().getDrawable(R.drawable.btn_orange);
            final Drawable defaultDrawableColor = getResources().getDrawable(Parameters.ThemeButton);

            // Each course button highlights itself and sets _forceDinerMode to its 1-based number;
            // MakeAddLine copies that into CourseNumber for articles that do not set
            // ForceDinnerPass.
            btnDiner1.setOnClickListener(v ->
            {
                btnDiner1.setBackgroundDrawable(defaultOrange);
                btnDiner2.setBackgroundDrawable(defaultDrawableColor);
                btnDiner3.setBackgroundDrawable(defaultDrawableColor);
                btnDiner4.setBackgroundDrawable(defaultDrawableColor);
                btnDiner5.setBackgroundDrawable(defaultDrawableColor);
                btnDiner6.setBackgroundDrawable(defaultDrawableColor);
                btnDiner7.setBackgroundDrawable(defaultDrawableColor);
                btnDiner8.setBackgroundDrawable(defaultDrawableColor);

                _forceDinerMode = 1;
            });


            btnDiner2.setOnClickListener(v ->
            {
                btnDiner1.setBackgroundDrawable(defaultDrawableColor);
                btnDiner2.setBackgroundDrawable(defaultOrange);
                btnDiner3.setBackgroundDrawable(defaultDrawableColor);
                btnDiner4.setBackgroundDrawable(defaultDrawableColor);
                btnDiner5.setBackgroundDrawable(defaultDrawableColor);
                btnDiner6.setBackgroundDrawable(defaultDrawableColor);
                btnDiner7.setBackgroundDrawable(defaultDrawableColor);
                btnDiner8.setBackgroundDrawable(defaultDrawableColor);

                _forceDinerMode = 2;
            });

            btnDiner3.setOnClickListener(v ->
            {
                btnDiner1.setBackgroundDrawable(defaultDrawableColor);
                btnDiner2.setBackgroundDrawable(defaultDrawableColor);
                btnDiner3.setBackgroundDrawable(defaultOrange);
                btnDiner4.setBackgroundDrawable(defaultDrawableColor);
                btnDiner5.setBackgroundDrawable(defaultDrawableColor);
                btnDiner6.setBackgroundDrawable(defaultDrawableColor);
                btnDiner7.setBackgroundDrawable(defaultDrawableColor);
                btnDiner8.setBackgroundDrawable(defaultDrawableColor);

                _forceDinerMode = 3;
            });

            btnDiner4.setOnClickListener(v ->
            {
                btnDiner1.setBackgroundDrawable(defaultDrawableColor);
                btnDiner2.setBackgroundDrawable(defaultDrawableColor);
                btnDiner3.setBackgroundDrawable(defaultDrawableColor);
                btnDiner4.setBackgroundDrawable(defaultOrange);
                btnDiner5.setBackgroundDrawable(defaultDrawableColor);
                btnDiner6.setBackgroundDrawable(defaultDrawableColor);
                btnDiner7.setBackgroundDrawable(defaultDrawableColor);
                btnDiner8.setBackgroundDrawable(defaultDrawableColor);

                _forceDinerMode = 4;
            });

            btnDiner5.setOnClickListener(v ->
            {
                btnDiner1.setBackgroundDrawable(defaultDrawableColor);
                btnDiner2.setBackgroundDrawable(defaultDrawableColor);
                btnDiner3.setBackgroundDrawable(defaultDrawableColor);
                btnDiner4.setBackgroundDrawable(defaultDrawableColor);
                btnDiner5.setBackgroundDrawable(defaultOrange);
                btnDiner6.setBackgroundDrawable(defaultDrawableColor);
                btnDiner7.setBackgroundDrawable(defaultDrawableColor);
                btnDiner8.setBackgroundDrawable(defaultDrawableColor);

                _forceDinerMode = 5;
            });

            btnDiner6.setOnClickListener(v ->
            {
                btnDiner1.setBackgroundDrawable(defaultDrawableColor);
                btnDiner2.setBackgroundDrawable(defaultDrawableColor);
                btnDiner3.setBackgroundDrawable(defaultDrawableColor);
                btnDiner4.setBackgroundDrawable(defaultDrawableColor);
                btnDiner5.setBackgroundDrawable(defaultDrawableColor);
                btnDiner6.setBackgroundDrawable(defaultOrange);
                btnDiner7.setBackgroundDrawable(defaultDrawableColor);
                btnDiner8.setBackgroundDrawable(defaultDrawableColor);

                _forceDinerMode = 6;
            });

            btnDiner7.setOnClickListener(v ->
            {
                btnDiner1.setBackgroundDrawable(defaultDrawableColor);
                btnDiner2.setBackgroundDrawable(defaultDrawableColor);
                btnDiner3.setBackgroundDrawable(defaultDrawableColor);
                btnDiner4.setBackgroundDrawable(defaultDrawableColor);
                btnDiner5.setBackgroundDrawable(defaultDrawableColor);
                btnDiner6.setBackgroundDrawable(defaultDrawableColor);
                btnDiner7.setBackgroundDrawable(defaultOrange);
                btnDiner8.setBackgroundDrawable(defaultDrawableColor);

                _forceDinerMode = 7;
            });

            btnDiner8.setOnClickListener(v ->
            {
                btnDiner1.setBackgroundDrawable(defaultDrawableColor);
                btnDiner2.setBackgroundDrawable(defaultDrawableColor);
                btnDiner3.setBackgroundDrawable(defaultDrawableColor);
                btnDiner4.setBackgroundDrawable(defaultDrawableColor);
                btnDiner5.setBackgroundDrawable(defaultDrawableColor);
                btnDiner6.setBackgroundDrawable(defaultDrawableColor);
                btnDiner7.setBackgroundDrawable(defaultDrawableColor);
                btnDiner8.setBackgroundDrawable(defaultOrange);

                _forceDinerMode = 8;
            });

            // performClick selects the first visible course. With names "", "Drinks", and the rest
            // blank, button 1 is hidden, button 2 is clicked and _forceDinerMode becomes 2.
            if (btnDinerOne != null)
                btnDinerOne.performClick();

        }

        // Options and modifiers check _pressed but do not set it; the branches they open manage it
        // themselves.
        btnOptionals.setOnClickListener(v -> {
            if (_pressed) {
                return;
            }
            AskOptions();
        });

        btnModifiers.setOnClickListener(v -> {
            if (_pressed) {
                return;
            }
            AskModifiers();
        });

        // Remove acts only while the lines frame is visible. It sets _pressed and starts the 2 s
        // timer before the permission and confirmation chain in AskRemoveLine.
        btnRemove.setOnClickListener(v -> {
            if (_pressed) {
                return;
            } else {
                if (_frmLines.getVisibility() == View.VISIBLE) {
                    _pressed = true;
                    _timerPressed.start();
                    AskRemoveLine();
                }
            }
        });

        // The per-line toolbar (options, modifiers, remove) is hidden unless ShowLineToolBar is
        // on.
        if (! Parameters.ShowLineToolBar)
            lineToolBarLayout.setVisibility(View.GONE);

        _lySc = findViewById(R.id.regLinSC);
        _reLLin =  findViewById(R.id.relativeLines);

        // inicializar variáveis
        _andOP = new AndroidOperations(this.getApplicationContext());

        // The field is toggled before the call because ExpandCollapseSC decides from its current
        // value; both expand buttons behave the same.
        _btnExpand.setOnClickListener(v -> {
            _expandedSC = !_expandedSC;
            ExpandCollapseSC(350);
        });
        _btnExpand2.setOnClickListener(v -> {
            _expandedSC = !_expandedSC;
            ExpandCollapseSC(350);
        });

        _registerLines = findViewById(R.id.regLines);
        GridviewArticles = findViewById(R.id.gridviewArticles);
        // Column count comes from Parameters.ArticleColumns.
        GridviewArticles.setNumColumns(Parameters.ArticleColumns);
        GridviewArticles.setHorizontalScrollBarEnabled(true);

        // Sets AndroidOperations.OrderType, which PrepareSalesOrder sends and later checks read: 5
        // for a hotel room, 1 when table 0 has a customer with Number above 0, and 0 for a table.
        if (_screenHotel!=1) {
            if (AndroidOperations.CurrentTable == 0 && AndroidOperations.CurrentCustomer != null && AndroidOperations.CurrentCustomer.Number > 0) {
                txtTable.setText(AndroidOperations.CurrentCustomer.Description);
                AndroidOperations.OrderType = 1;
            } else {
                txtTable.setText(getString(R.string.ShowRegisterTable) + " " + AndroidOperations.CurrentTable);
                AndroidOperations.OrderType = 0;
            }
        }else{
            txtTable.setText(getString(R.string.ShowRegisterRoom) + " " + AndroidOperations.CurrentTable);
            AndroidOperations.OrderType = 5;
        }

        // Sub-orders are shown 1-based: table 7 with CurrentTableSubOrder 2 shows "Table 7/3".
        if (AndroidOperations.CurrentTableSubOrder > 0) {
            txtTable.setText(txtTable.getText() + "/" + (AndroidOperations.CurrentTableSubOrder + 1));
        }
        // Placeholder until GetOrderTotal fills in the real total.
        _txtTotal.setText("0,00");

        // Replaces SaleLines with a new list and loads TableName, so it has to run before the
        // adapter is built on that list and before the table name is shown below.
        PrepareSalesOrder();

        // A custom name is shown as "/ name" only when it differs from the default "Table N" text;
        // null, empty or default names leave the label empty.
        if (AndroidOperations.TableName!=null && !AndroidOperations.TableName.equals(getString(R.string.ShowRegisterTable) + " " + AndroidOperations.CurrentTable)){
            if (!AndroidOperations.TableName.isEmpty())
                _txtTableNameCustom.setText("/ " + AndroidOperations.TableName);
            else
                _txtTableNameCustom.setText("");
        }
        else{
            _txtTableNameCustom.setText("");
        }

        // When the dinner pass is active, rows use the layout with a course column.
        int layoutRegister;

        if (! Parameters.ECDinnerPassActive) {
            layoutRegister = R.layout.registeritem;
        }
        else {
            layoutRegister = R.layout.registeritemdiner;
        }
        // Bound to the list that PrepareSalesOrder created just above; building it earlier would
        // leave it on the replaced list.
        m_adapter = new RegisterLinesAdapter(this, layoutRegister, AndroidOperations.OrderData.SaleLines);
        LoadOrderGrid();
        // Loading the saved sale does not count as a change, so Cancel leaves without asking until
        // something is edited.
        _orderChanged = false;

        _btnArticles.setOnClickListener(v ->  ShowArticles());

        // Switching to the lines also resets the article multiplier to 1.
        _btnLines.setOnClickListener(v ->
        {
            _currentAmount=1;
            _txtAmountArticle.setText("1x");
            ShowLines();
        });

        btnCancel.setOnClickListener(v -> AskCancelSale());

        btnOptions.setOnClickListener(v -> {
            qa.show(v);
            qa.setAnimStyle(4);
        });

        // Opens the quantity screen with isArticle false; request 0 then stores the result in
        // _currentAmount instead of changing a line.
        _txtAmountArticle.setOnClickListener(v -> {
            Intent intent = new Intent(this, AskQuantityAct.class);
            intent.putExtra("quantity", _currentAmount);
            intent.putExtra("isArticle", false);
            startActivityForResult(intent, 0);
        });

        // Online, a non-empty availability message blocks payment. An IOException only shows a
        // toast and payment goes on; the _pressed guard is checked after the availability check.
        btnPay.setOnClickListener(v -> {
            if (!Parameters.ModeOffline) {
                try {
                    String res = _wcf.CheckAvailability(5000);
                    if (res != null && !res.isEmpty()) {
                        _andOP.ShowMessage(ShowRegisterAct.this, getString(R.string.Warning) + ":", res);
                        return;
                    }
                } catch (IOException e) {
                    Log.i("Error", String.valueOf(e.getMessage()));
                    Toast.makeText(ShowRegisterAct.this, e.getMessage(), Toast.LENGTH_LONG).show();
                }
            }
            if (_pressed) {
                return;
            }
            else {
                _pressed = true;
                _timerPressed.start();

                AskMakePayment();

            }
        });

        btnSend.setOnClickListener(v ->
        {
            if (!Parameters.ModeOffline) {
                try {
                    String res = _wcf.CheckAvailability(5000);
                    if (res != null && !res.isEmpty()) {
                        _andOP.ShowMessage(ShowRegisterAct.this, getString(R.string.Warning) + ":", res);
                        return;
                    }
                } catch (IOException e) {
                    Log.i("Error", String.valueOf(e.getMessage()));
                    Toast.makeText(ShowRegisterAct.this, e.getMessage(), Toast.LENGTH_LONG).show();
                }
            }
            if (_pressed) {
                return;
            }
            else {
                _pressed = true;

                // Saves the panel state to the default preferences under "expandmode" before the
                // sale is sent.
                SharedPreferences.Editor spedit =
                        PreferenceManager.getDefaultSharedPreferences(this).edit();

                spedit.putBoolean("expandmode", AndroidOperations.CurrentExpandMode);
                spedit.apply();

                OkHttpStuff.CallbackResult callbackResult = new OkHttpStuff.CallbackResult() {
                    @Override
                    public void CallbackOk(String result, Object obj) {
                        // A null response or a reply with SerialIdOk false or Value -1 ends the
                        // screen with RESULT_FIRST_USER. A serial failure also clears
                        // Parameters.SerialOk; any other reply finishes with RESULT_OK.
                        if (result != null) {
                            Gson gson = new Gson();
                            GenericResultInt wt = gson.fromJson(result, GenericResultInt.class);
                            if (!wt.SerialIdOk || wt.Value == -1) {
                                Parameters.SerialOk = false;
                                ShowRegisterAct.this.setResult(RESULT_FIRST_USER);
                                ShowRegisterAct.this.finish();
                                return;
                            }
                        }
                        else {
                            ShowRegisterAct.this.setResult(RESULT_FIRST_USER);
                            ShowRegisterAct.this.finish();
                            return;
                        }
                        ShowRegisterAct.this.setResult(RESULT_OK);
                        ShowRegisterAct.this.finish();
                    }

                    @Override
                    public void CallbackFailure() {
                        AndroidOperations.AppendLog("ShowRegisterAct:Constructor - DISCONNECT");
                        ShowRegisterAct.this.setResult(RESULT_FIRST_USER);
                        ShowRegisterAct.this.finish();
                    }
                };

                // This sends through a new local instance, not the _wcf field. The second argument
                // true marks the send that closes the screen, while Go passes false.
                WcfOperations sendWcf = new WcfOperations();
                sendWcf.wcf_MakeSend(false, true, AndroidOperations.OrderData.ApplyOfficialTip, callbackResult, ShowRegisterAct.this);
            }
        });

        // Go checks availability as Send does and skips the _pressed guard. On success the
        // activity stays open, and only failures finish it with result 1.
        btnGo.setOnClickListener(v ->
        {
            try {
                // Offline the availability check is skipped by using a null message.
                String res = Parameters.ModeOffline ? null : _wcf.CheckAvailability(5000);
                if (res != null && !res.isEmpty()) {
                    _andOP.ShowMessage(ShowRegisterAct.this, getString(R.string.Warning) + ":", res);
                    return;
                }
            } catch (IOException e) {
                Toast.makeText(ShowRegisterAct.this, e.getMessage(), Toast.LENGTH_LONG).show();
            }
            // Go saves the panel state to preferences just as Send does.
            SharedPreferences.Editor spedit =
                    PreferenceManager.getDefaultSharedPreferences(this).edit();

            spedit.putBoolean("expandmode", AndroidOperations.CurrentExpandMode);
            spedit.apply();

            OkHttpStuff.CallbackResult callbackResult = new OkHttpStuff.CallbackResult() {
                @Override
                public void CallbackOk(String result, Object obj) {
                    // The same failure rules as Send apply. On success nothing finishes, and only
                    // the local PrintedInKitchen flags change.
                    if (result != null) {
                        Gson gson = new Gson();
                        GenericResultInt wt = gson.fromJson(result, GenericResultInt.class);
                        if (!wt.SerialIdOk || wt.Value == -1) {
                            Parameters.SerialOk = false;
                            ShowRegisterAct.this.setResult(RESULT_FIRST_USER);
                            ShowRegisterAct.this.finish();
                            return;
                        }
                    }
                    else {
                        ShowRegisterAct.this.setResult(RESULT_FIRST_USER);
                        ShowRegisterAct.this.finish();
                        return;
                    }

                    // the sale stays open; mark the sent lines as printed in kitchen
                    for (FreezeSalesOrderLine line: AndroidOperations.OrderData.SaleLines) {
                        // Marking every line as printed means later deletes and price changes on
                        // them go through the kitchen-printed permission checks.
                        line.PrintedInKitchen = true;
                    }
                }

                @Override
                public void CallbackFailure() {
                    AndroidOperations.AppendLog("ShowRegisterAct:Constructor - DISCONNECT");
                    ShowRegisterAct.this.setResult(RESULT_FIRST_USER);
                    ShowRegisterAct.this.finish();
                }
            };
            WcfOperations sendWcf = new WcfOperations();
            sendWcf.wcf_MakeSend(false, false, AndroidOperations.OrderData.ApplyOfficialTip, callbackResult, ShowRegisterAct.this);
        });

        // Prev moves the grid to the parent folder that ItemNormal.GetParent returns; at the root
        // (-1) it does nothing.
        btnPrev.setOnClickListener(v -> {
            if (_currentParent!= -1) {
                GridviewArticles.removeAllViewsInLayout();
                try {
                    _currentParent= Parameters.ItemNormal.GetParent(_currentParent);
                    GridviewArticles.setAdapter(new ImageAdapter(_currentParent,  ShowRegisterAct.this));
                } catch (UnsupportedEncodingException e1) {
                    Log.i("Error", String.valueOf(e1.getMessage()));
                    Toast.makeText(ShowRegisterAct.this, e1.getMessage(), Toast.LENGTH_LONG).show();
                }
            }
        });

        // Home resets the grid to the root folder -1, unless it is already there.
        btnHome.setOnClickListener(v ->{
            if (_currentParent!= -1) {
                GridviewArticles.removeAllViewsInLayout();
                try {
                    _currentParent= -1;
                    GridviewArticles.setAdapter(new ImageAdapter(_currentParent, ShowRegisterAct.this));
                } catch (UnsupportedEncodingException e1) {
                    Log.i("Error", String.valueOf(e1.getMessage()));
                    Toast.makeText(ShowRegisterAct.this, e1.getMessage(), Toast.LENGTH_LONG).show();
                }
            }
        });

        // The check box starts from the ApplyOfficialTip that PrepareSalesOrder loaded.
        _chkOT.setChecked(AndroidOperations.OrderData.ApplyOfficialTip);

        // The click has already toggled the box when the permission check runs, so a refusal
        // toggles it back and an approval copies the new state into the order.
        _chkOT.setOnClickListener(v ->
                AndroidOperations.CheckPermission(this, new AndroidOperations.PermissionResult() {
                    @Override
                    public void Ok() {
                        AndroidOperations.OrderData.ApplyOfficialTip = _chkOT.isChecked();
                    }

                    @Override
                    public void NotOk() {
                        _chkOT.setChecked(!_chkOT.isChecked());
                    }
                }, TypePermissions.OFFICIAL_TIP));

        // show the total in every configured currency
        _txtTotal.setOnClickListener(v ->
        {
            // The toast lists the total converted into each currency, and appears only when more
            // than one currency is configured.
            if (Parameters.CurrencyList.size() > 1) {
                StringBuilder amountsToShow = new StringBuilder(" ");
                String amountText;
                for (Currencies currency : Parameters.CurrencyList) {
                    // Each amount is _total divided by the currency rate: a total of 100 with rate
                    // 2 shows 50,00.
                    amountText = Parameters.MoneyFormatNoSymbol.format(_total / currency.Rate.doubleValue());
                    // Dot padding before the amount: an amount text of 5 characters takes the part
                    // of the 17-dot string after index 10, which is 7 dots; texts longer than 8
                    // characters take the part after their length instead.
                    String fill = amountText.length() * 2 <= 17 ?
                            ".................".substring(amountText.length() * 2) :
                            ".................".substring(amountText.length());
                    amountsToShow.append(currency.Description + " (" + currency.AbbrSymbol + ")" + fill + amountText);
                    amountsToShow.append("\n\r");
                }
                // Drops the final "\n\r" pair appended after the last currency.
                StringBuilder temp = new StringBuilder(amountsToShow.substring(0, amountsToShow.length() - 2));
                Spannable spannableString = new SpannableString(temp.toString());
                // ALIGN_OPPOSITE puts each line against the right edge of the toast.
                spannableString.setSpan(new AlignmentSpan.Standard(Layout.Alignment.ALIGN_OPPOSITE), 0, temp.length() - 1,
                        Spanned.SPAN_INCLUSIVE_INCLUSIVE);
                Toast.makeText(_context, spannableString, Toast.LENGTH_LONG).show();
            }
        });

        // The grid starts at the root folder, -1.
        try {
            GridviewArticles.setAdapter(new ImageAdapter(-1,  ShowRegisterAct.this));
            _currentParent = -1;
        } catch (UnsupportedEncodingException e) {
            Log.i("Error", String.valueOf(e.getMessage()));
            Toast.makeText(ShowRegisterAct.this, e.getMessage(), Toast.LENGTH_LONG).show();
        }

        // The shortcuts load before the first total; online, GetQuantityAll is called once, and an
        // IOException from it only logs and shows a toast.
        LoadBottomShortCuts();
        GetOrderTotal();

        if (!Parameters.ModeOffline) {
            try {
                _wcf.GetQuantityAll();
            } catch (IOException e) {
                Log.i("Error", String.valueOf(e.getMessage()));
                Toast.makeText(ShowRegisterAct.this, e.getMessage(), Toast.LENGTH_LONG).show();
            }
        }

        // Set to the opposite of the saved mode, so the delayed ExpandCollapseSC below brings back
        // the panel state that was saved last.
        _expandedSC = ! AndroidOperations.CurrentExpandMode;
        // MaxID is rebuilt from the loaded lines: ids 3, 7 and 5 leave it at 7, so the next
        // offline line gets 8.
        MaxID = 0;


        // An order with lines opens on the lines list; an empty order opens on the article grid.
        if (!AndroidOperations.OrderData.SaleLines.isEmpty())
        {
            ShowLines();
            for (int i = 0; i < m_adapter.getCount(); i++)
            {
                if (m_adapter.getItem(i).IdLine > MaxID)
                    MaxID = m_adapter.getItem(i).IdLine;
            }
        }
        else {
            ShowArticles();
        }

        // Posting with a 30 ms delay lets layout run first, so _lySc.getHeight() inside
        // ExpandCollapseSC reads a real height instead of 0.
        if (_btnExpand.getVisibility() != View.GONE){
            _btnExpand.postDelayed(new Runnable() {
                @Override
                public void run() {
                    ExpandCollapseSC(30);
                }
            }, 30);
        }
        else {
            if (_btnExpand2.getVisibility() != View.GONE){
                _btnExpand2.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        ExpandCollapseSC(30);
                    }
                }, 30);
            }
        }
        AndroidOperations.itemsSelected = null;
    }

	/**
	 * Every entry uses the long-pressed view's id as its item id, so onContextItemSelected tells
	 * the entries apart by their title text.
	 */
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo)
	{
		super.onCreateContextMenu(menu, v, menuInfo);
		menu.clear();
		menu.setHeaderTitle(R.string.Options);
		menu.add(Menu.NONE, v.getId(), 0, getString(R.string.MenuPrice));
		menu.add(Menu.NONE, v.getId(), 0, getString(R.string.MenuText));
		menu.add(Menu.NONE, v.getId(), 0, getString(R.string.MenuQuantity));
		menu.add(Menu.NONE, v.getId(), 0, getString(R.string.MenuOptions));
		menu.add(Menu.NONE, v.getId(), 0, getString(R.string.MenuModifiers));
		menu.add(Menu.NONE, v.getId(), 0, getString(R.string.ShowRegisterInvite));
		menu.add(Menu.NONE, v.getId(), 0, getString(R.string.MenuMenu));
		menu.add(Menu.NONE, v.getId(), 0, getString(R.string.MenuDelete));
		menu.add(Menu.NONE, v.getId(), 0, getString(R.string.Back));
	}

	@Override
	public boolean onContextItemSelected(MenuItem item)
	{
		// Titles are compared with the same string resources used to build the menu. Back matches
		// no branch, and every entry returns true.
		if (getString(R.string.MenuPrice).contentEquals(item.getTitle()))
		{
			AskArticlePrice();
		}
		else if (getString(R.string.MenuText).contentEquals(item.getTitle()))
		{
			// The text prompt changes the selected line when its item has Number -1, as the price prompt does.
			if (_registerLines.getItemAtPosition(m_adapter.getPosition()) != null)
			{
				// Number -1 tells request 20 to change the text of the selected line instead of
				// adding a new article.
				ItemDataNode dummy = new ItemDataNode();
				dummy.Number = -1;
				AskArticleText(dummy);
			}
		}
		else if (getString(R.string.MenuQuantity).contentEquals(item.getTitle()))
		{
			if (_registerLines.getItemAtPosition(m_adapter.getPosition()) != null)
			{
				// _screenDelete false makes request 0 treat the entry as the line's new quantity,
				// not as units to remove.
				_screenDelete = false;
				EditAmount((FreezeSalesOrderLine) _registerLines.getItemAtPosition(m_adapter.getPosition()));
			}
			else
				Toast.makeText(this, R.string.SelectLine, Toast.LENGTH_SHORT).show();
		}
		else if (getString(R.string.MenuOptions).contentEquals(item.getTitle()))
			AskOptions();
		else if (getString(R.string.MenuModifiers).contentEquals(item.getTitle()))
			AskModifiers();
		else if (getString(R.string.MenuMenu).contentEquals(item.getTitle()))
			AskMenu();
		else if (getString(R.string.MenuDelete).contentEquals(item.getTitle()))
			AskRemoveLine();
		else if (getString(R.string.ShowRegisterInvite).contentEquals(item.getTitle()))
			MakeInvite();

		return true;
	}

	/**
	 * Slides _reLLin up by the shortcut panel height to collapse it or down to expand it.
	 * onAnimationEnd then sets the top margin, because a TranslateAnimation moves only the drawn
	 * image and not the view's layout. The result is stored in
	 * AndroidOperations.CurrentExpandMode, which Send and Go save to preferences.
	 */
	private void ExpandCollapseSC(int milliseconds)
	{
		_headOptions.setEnabled(false);

		// Measured once; stays 0 and is read again on the next call while the panel has not been
		// laid out.
		if (_moveLayout <= 0)
			_moveLayout = _lySc.getHeight();

		if (_expandedSC)
		{
			// Collapse
			AndroidOperations.CurrentExpandMode = false;
			// The button label names the next action, so after collapsing it reads Expand.
			_btnExpand.setText(getString(R.string.Expand));
			_btnExpand2.setText(getString(R.string.Expand));

			// The collapse runs for the given time; onAnimationEnd then sets the top margin to 0
			// so the lines stay where the animation left them.
			TranslateAnimation ts = new TranslateAnimation(0, 0, 0, _moveLayout * -1);
			ts.setFillEnabled(true);
			ts.setAnimationListener(new Animation.AnimationListener() {

				@Override
				public void onAnimationEnd(Animation animation) {

					RelativeLayout.LayoutParams lp2 = (RelativeLayout.LayoutParams) _reLLin.getLayoutParams();
					lp2.setMargins(0, 0, 0, 0);
					_reLLin.setLayoutParams(lp2);

				}

				@Override
				public void onAnimationRepeat(Animation animation) {
				}

				@Override
				public void onAnimationStart(Animation animation) {
				}
			});

			ts.setDuration(milliseconds);
			_reLLin.startAnimation(ts);
			// The header is enabled again right after the animation starts, not when it ends.
			_headOptions.setEnabled(true);
		} else {
			// Expand
			AndroidOperations.CurrentExpandMode = true;
			_btnExpand.setText(getString(R.string.Collapse));
			_btnExpand2.setText(getString(R.string.Collapse));

			// The expand slides down by _moveLayout over a fixed 350 ms; the top margin set in
			// onAnimationEnd keeps the gap for the shortcut panel.
			TranslateAnimation ts = new TranslateAnimation(0, 0, 0, _moveLayout);
			ts.setDuration(350);
			ts.setFillEnabled(true);
			ts.setAnimationListener(new Animation.AnimationListener() {

				@Override
				public void onAnimationEnd(Animation animation)
				{
					RelativeLayout.LayoutParams lp2 = (RelativeLayout.LayoutParams) _reLLin.getLayoutParams();
					lp2.setMargins(0, _moveLayout, 0, 0);
					_reLLin.setLayoutParams(lp2);
				}

				@Override
				public void onAnimationRepeat(Animation animation) {
				}

				@Override
				public void onAnimationStart(Animation animation) {
				}
			});

			_reLLin.startAnimation(ts);
			_headOptions.setEnabled(true);
		}
	}

	/**
	 * Online, a non-empty availability message stops here; an IOException only shows a toast.
	 * GoCoursesAct answers on request 11, where RESULT_OK finishes this screen with RESULT_OK.
	 */
	private void AskGoCourses()
	{
		if (!Parameters.ModeOffline)
			try
			{
				String availableInfo = _wcf.CheckAvailability(5000);
				if ((availableInfo != null) && (!availableInfo.isEmpty())) {
					_andOP.ShowMessage(this, getString(R.string.Warning) + ":", availableInfo);
					return;
				}
			}
			catch (IOException e)
			{
				Log.i("Error", String.valueOf(e.getMessage()));
				Toast.makeText(this, e.getMessage(), Toast.LENGTH_LONG).show();
			}

		Intent pad = new Intent(this, GoCoursesAct.class);
		startActivityForResult(pad, 11);
	}

	/**
	 * Needs the PREPAID permission; a sale that has not yet been frozen gets the PrepaidNoFreezed
	 * warning instead of the prepaid screen.
	 */
	private void AskPrepaid()
	{
		AndroidOperations.PermissionResult PrepaidPermission = new AndroidOperations.PermissionResult()
		{
			@Override
			public void Ok()
			{
				if (_newSale)
					_andOP.ShowMessage(ShowRegisterAct.this, getString(R.string.Warning), getString(R.string.PrepaidNoFreezed));
				else
					Prepaid_Action();
			}

			@Override
			public void NotOk() {}
		};

		AndroidOperations.CheckPermission(this, PrepaidPermission, TypePermissions.PREPAID);
	}

	/**
	 * Passes the last total to ShowPrepaidAct; request 24 ignores the result.
	 */
	private void Prepaid_Action()
	{
		Intent pad = new Intent(this, ShowPrepaidAct.class);
		pad.putExtra("total", _total);
		startActivityForResult(pad, 24);
	}

	/**
	 * Opens the assign screen for the selected menu head line; request 25 then reloads all lines,
	 * online from the server.
	 */
	private void AssignToMenu()
	{
		if (_registerLines.getItemAtPosition(m_adapter.getPosition()) == null)
		{
			_andOP.ShowMessage(this, getString(R.string.AssignToMenu), getString(R.string.SelectLine));
			return;
		}

		FreezeSalesOrderLine line = (FreezeSalesOrderLine) _registerLines.getItemAtPosition(m_adapter.getPosition());

		// Only the head line of a menu can be assigned. Lines with no menu (0 or -1) and lines that are
		// parts of a menu are refused.
		if ((line.Menu <= 0) || (line.MenuPart))
		{
			_andOP.ShowMessage(this, getString(R.string.AssignToMenu), getString(R.string.NoMenuItem));
			return;
		}

		// The menu type comes from the article in the main tree, looked up by the line's article
		// number.
		ItemDataNode article = Parameters.ItemNormal.GetArticle(line.Article);

		Intent pad = new Intent(this, AssignToMenuActionAct.class);
		pad.putExtra("idline", line.IdLine);
		pad.putExtra("menuType", article.MenuType);
		startActivityForResult(pad, 25);
	}

	/**
	 * Fills the 20 bottom shortcut buttons from Parameters.ShortCutsList, whose Position 0 to 19
	 * maps to four rows of five buttons. All buttons are disabled first and only those with a
	 * shortcut are enabled again. A row with no shortcut is removed from _lySc, which lowers the
	 * panel height and so the slide distance in ExpandCollapseSC: shortcuts at positions 2 and 12
	 * keep rows 1 and 3 and remove rows 2 and 4.
	 */
	private void LoadBottomShortCuts()
	{

		List<ArticleShortCut> scs = Parameters.ShortCutsList;
		// With no list at all, the buttons and rows stay as the layout declares them.
		if (scs == null)
			return;

		for (int i = 0; i < 20; i++)
		{
			Button btn;
			btn = GetButton(i);
			btn.setEnabled(false);
		}

		boolean ln1 = false;
		boolean ln2 = false;
		boolean ln3 = false;
		boolean ln4 = false;
		for (final ArticleShortCut sc : scs)
		{
			Button btn;
			// GetButton returns null for a Position outside 0 to 19.
			btn = GetButton(sc.Position);
			btn.setEnabled(true);

			btn.setText(sc.Description1 + " " + sc.Description2);
			btn.setOnClickListener(v ->
			{
				// The same tap block as the grid applies, so a shortcut cannot add a line while a
				// prompt is opening.
				if (!AcceptArticleClicks) return;

				// An enabled articles button means the lines frame is showing, so a folder
				// shortcut switches to the grid first.
				if (sc.Article.IsFolder && _btnArticles.isEnabled()) {
					ShowArticles();
				}

				Animation anim = AnimationUtils.loadAnimation(ShowRegisterAct.this, R.anim.scaledown_alpha);
				anim.setDuration(200);
				btn.startAnimation(anim);
				// Adds with the current multiplier (the overload reads _currentAmount) and scrolls
				// to the new line; no result callback is needed.
				EventDataClick(sc.Article, null,true, 0, null);
			});

			// Folder shortcuts get black text on the folder drawable.
			if (sc.Article.IsFolder)
			{
				btn.setTextColor(Color.BLACK);
				btn.setBackgroundResource(R.drawable.folder);
			}

			// Positions 0 to 4 are row 1, 5 to 9 row 2, 10 to 14 row 3 and 15 to 19 row 4.
			if (sc.Position < 5)
				ln1 = true;
			else if (sc.Position < 10)
				ln2 = true;
			else if (sc.Position < 15)
				ln3 = true;
			else if (sc.Position < 20)
				ln4 = true;
		}

		if (!ln1)
		{
			LinearLayout templ = findViewById(R.id.shortLine1);
			templ.setVisibility(View.INVISIBLE);
			_lySc.removeView(templ);
		}

		if (!ln2)
		{
			LinearLayout templ = findViewById(R.id.shortLine2);
			templ.setVisibility(View.INVISIBLE);
			_lySc.removeView(templ);
		}

		if (!ln3)
		{
			LinearLayout templ = findViewById(R.id.shortLine3);
			templ.setVisibility(View.INVISIBLE);
			_lySc.removeView(templ);
		}

		if (!ln4)
		{
			LinearLayout templ = findViewById(R.id.shortLine4);
			templ.setVisibility(View.INVISIBLE);
			_lySc.removeView(templ);
		}

		_lySc.requestLayout();

		// With an empty list there is nothing to show, so both expand buttons are hidden.
		if (scs.isEmpty())
		{
			_btnExpand.setVisibility(View.GONE);
			_btnExpand2.setVisibility(View.GONE);
		}
	}

	/**
	 * Maps index 0 to 19 to the buttons regbtnBut1 to regbtnBut20; any other index returns null.
	 */
	private Button GetButton(int index)
	{
		switch (index)
		{
			case 0:
				return findViewById(R.id.regbtnBut1);
			case 1:
				return findViewById(R.id.regbtnBut2);
			case 2:
				return findViewById(R.id.regbtnBut3);
			case 3:
				return findViewById(R.id.regbtnBut4);
			case 4:
				return findViewById(R.id.regbtnBut5);
			case 5:
				return findViewById(R.id.regbtnBut6);
			case 6:
				return findViewById(R.id.regbtnBut7);
			case 7:
				return findViewById(R.id.regbtnBut8);
			case 8:
				return findViewById(R.id.regbtnBut9);
			case 9:
				return findViewById(R.id.regbtnBut10);
			case 10:
				return findViewById(R.id.regbtnBut11);
			case 11:
				return findViewById(R.id.regbtnBut12);
			case 12:
				return findViewById(R.id.regbtnBut13);
			case 13:
				return findViewById(R.id.regbtnBut14);
			case 14:
				return findViewById(R.id.regbtnBut15);
			case 15:
				return findViewById(R.id.regbtnBut16);
			case 16:
				return findViewById(R.id.regbtnBut17);
			case 17:
				return findViewById(R.id.regbtnBut18);
			case 18:
				return findViewById(R.id.regbtnBut19);
			case 19:
				return findViewById(R.id.regbtnBut20);
		}

		return null;
	}

	/**
	 * Uses _currentAmount as the quantity; the table-members flow uses the other overload to pass
	 * the number of diners instead.
	 */
	public void EventDataClick(final ItemDataNode article, final ImageView imagefolder, boolean add, final int keyResult, final EventDataClickResult functionResult)
	{
		EventDataClick(article, imagefolder, _currentAmount, add, keyResult, functionResult);
	}

	/**
	 * Picks the first prompt the article needs, in this order: folder, price, pieces, kg, litre,
	 * menu, auto options, auto modifiers, course, text; only when none applies is the line added
	 * directly. Each prompt's result in onActivityResult checks the later steps. For prompt
	 * branches functionResult fires as soon as the prompt is launched; only the direct add calls
	 * it after MakeAddLine has stored the line.
	 */
	public void EventDataClick(final ItemDataNode article, final ImageView imagefolder, double quantity, final boolean add, final int keyResult, final EventDataClickResult functionResult)
	{
		if (!AcceptArticleClicks) return;

		// _askPrice is reset so a price from an earlier article is not applied to this one's
		// pieces.
		_selectedItemAux = article;
		_askPrice = false;

		if (article.IsFolder)
		{
			// Loads the folder's children into the grid in the background and records the folder
			// for Prev and Home.
			_currentParent = article.Number;
			new LoadImageAsync(_context, GridviewArticles, article.Number).execute((Void) null);

			if (functionResult != null)
				functionResult.ResultOk(keyResult);
		}
		else if (article.AskPrice)
		{
			// Blocks taps and posts the re-enable after _waitMillisecondsToEnable, so a quick
			// second tap cannot start a second prompt.
			AcceptArticleClicks = false;
			ActivateGridDelayed();
			AskArticlePrice(article);

			if (functionResult != null)
				functionResult.ResultOk(keyResult);
		}
		else if (article.HasPieces)
		{
			AcceptArticleClicks = false;
			ActivateGridDelayed();
			AskArticlePieces(article);

			if (functionResult != null)
				functionResult.ResultOk(keyResult);
		}
		else if (article.PricePerKg)
		{
			// The kg and litre branches leave taps enabled; the result branches block them later.
			AskArticleKG(article);

			if (functionResult != null)
				functionResult.ResultOk(keyResult);
		}
		else if (article.PricePerLt)
		{
			AskArticleLT(article);

			if (functionResult != null)
				functionResult.ResultOk(keyResult);
		}
		else if (article.Menu)
		{
			AcceptArticleClicks = false;
			// The clone gets the source article's Tar array, not a copy, so a price written into
			// one of its entries by request 6 also changes the article in the tree.
			_selectedItem = article.clone();
			_selectedItem.Tar = article.Tar;

			// Without QtyArticleMode a quantity is asked first (ACT_SHOWMENUQUANTITY), whose
			// result calls ShowMenu; with it, the menu opens with the current multiplier.
			if (!Parameters.QtyArticleMode)
			{
				Intent pad2 = new Intent(this, AskQuantityAct.class);
				pad2.putExtra("quantity", _currentAmount);
				pad2.putExtra("isArticle", false);
				startActivityForResult(pad2, ACT_SHOWMENUQUANTITY);
			}
			else
				ShowMenu(-1, article, _currentAmount);

			if (functionResult != null)
				functionResult.ResultOk(keyResult);
		}
		else if (article.HasOptionsAutoShow && (article.ChildOptions != null) && (article.ChildOptions.length > 0))
		{
			// Options open on their own only when the article has at least one child option.
			AcceptArticleClicks = false;
			AskArticleOptionals(article);

			if (functionResult != null)
				functionResult.ResultOk(keyResult);
		}
		else if (article.HasModifiersAutoShow)
		{
			AcceptArticleClicks = false;
			ActivateGridDelayed();
			AskArticleModifiers(article);

			if (functionResult != null)
				functionResult.ResultOk(keyResult);
		}
		else if (article.AskDinnerPass)
		{
			AcceptArticleClicks = false;
			ActivateGridDelayed();

			// Here _selectedItem is the article itself, not a clone; request 4 with isNew true
			// adds it once a course is picked.
			_selectedItem = article;
			DoChangeCourse(true);

			if (functionResult != null)
				functionResult.ResultOk(keyResult);
		}
		else if (article.AskText)
		{
			AcceptArticleClicks = false;
			ActivateGridDelayed();
			AskArticleText(article);

			if (functionResult != null)
				functionResult.ResultOk(keyResult);
		}
		else
		{
			// Promotions are asked only after MakeAddLine has stored the line, since the promotion
			// line is attached to the last row.
			MakeAddLine(article, quantity, -1, add, false, () ->
			{
				if (article.HasPromotions)
				{
					AcceptArticleClicks = false;
					AskArticlePromotion(article);
				}

				if (functionResult != null)
					functionResult.ResultOk(keyResult);
			});
		}
	}

	/**
	 * Each call posts the same runnable again, so several can be pending; any of them sets
	 * AcceptArticleClicks to true when it fires.
	 */
	public void ActivateGridDelayed()
	{
		// Posts _runnableEnableGrid after _waitMillisecondsToEnable. Callers set
		// AcceptArticleClicks to false just before this call.
		_handler.postDelayed(_runnableEnableGrid, _waitMillisecondsToEnable);
	}

	/**
	 * Request 14 turns the entered weight into _priceKg and continues with the remaining prompts.
	 */
	private void AskArticleKG(ItemDataNode article)
	{
		Intent pad = new Intent(this, AskKilogramSelectAct.class);
		_selectedItem = article.clone();
		_selectedItem.Tar = article.Tar;

		startActivityForResult(pad, 14);
	}

	/**
	 * Request 22 turns the entered litres into _priceLt and continues with the remaining prompts.
	 */
	private void AskArticleLT(ItemDataNode article)
	{
		Intent pad = new Intent(this, AskLitreSelectAct.class);
		_selectedItem = article.clone();
		_selectedItem.Tar = article.Tar;

		startActivityForResult(pad, 22);
	}

	/**
	 * TCMenuConfig 0 opens MenuActionAct and any other value MenuActionHelperAct. idline -1 means
	 * a new menu, and a real line id edits that menu's parts. Both answer on request 9.
	 */
	private void ShowMenu(int ArticleIdLine, ItemDataNode article, double quantity)
	{
		String infoArticle = article.Description1 + " " + article.Description2 + " " + article.Description3 + " " + article.Description4;

		Intent pad;
		if (Parameters.TCMenuConfig == 0)
			pad = new Intent(this, MenuActionAct.class);
		else
			pad = new Intent(this, MenuActionHelperAct.class);

		pad.putExtra("article", article.Number);
		pad.putExtra("articleName", infoArticle);
		pad.putExtra("menuType", article.MenuType);
		// AskMenu passes the head line's id; every other caller passes -1.
		pad.putExtra("idline", ArticleIdLine);
		pad.putExtra("quantity", quantity);
		startActivityForResult(pad, 9);
	}

	private void AskArticleModifiers(ItemDataNode article)
	{
		Intent pad = new Intent(this, ModifiersSelectAct.class);
		_selectedItem = article.clone();
		_selectedItem.Tar = article.Tar;

		// idLine -1 makes request 7 take its new-article branch, which adds the line after the
		// modifiers are picked.
		pad.putExtra("idLine", -1);
		pad.putExtra("article", _selectedItem.Number);
		pad.putExtra("articlename", _selectedItem.Description1 + " " + _selectedItem.Description2 + " " + _selectedItem.Description3 + " " + _selectedItem.Description4);
		startActivityForResult(pad, 7);
	}

	/**
	 * Request 13 adds the picked promotion article as a child of the last line.
	 */
	private void AskArticlePromotion(ItemDataNode article)
	{
		Intent pad = new Intent(this, PromotionSelectAct.class);
		_selectedItem = article.clone();
		_selectedItem.Tar = article.Tar;

		pad.putExtra("idLine", -1);
		pad.putExtra("article", _selectedItem.Number);
		pad.putExtra("articlename", _selectedItem.Description1 + " " + _selectedItem.Description2 + " " + _selectedItem.Description3 + " " + _selectedItem.Description4);
		startActivityForResult(pad, 13);
	}

	private void AskArticleOptionals(ItemDataNode article)
	{
		// A maximum of exactly 1 opens the single-choice screen, and any other value opens the
		// multi-choice screen; both answer on request 8.
		int maxop = AndroidOperations.GetNumMaxOptions(article);

		Intent pad;

		if (maxop != 1)
			pad = new Intent(this, MultiOptionalAct.class);
		else
			pad = new Intent(this, SingleOptionalAct.class);

		_selectedItem = article.clone();
		_selectedItem.Tar = article.Tar;

		pad.putExtra("idLine", -1);
		pad.putExtra("article", _selectedItem.Number);
		pad.putExtra("price", _selectedItem.Price);
		pad.putExtra("piece", article.Piece);
		pad.putExtra("articleDescription", _selectedItem.TicketText);
		pad.putExtra("numMaxOptions", maxop);
		pad.putExtra("frommenu", false);

		startActivityForResult(pad, 8);
	}

	private void AskArticlePieces(ItemDataNode article)
	{
		Intent pad;
		pad = new Intent(this, AskPiecesAct.class);

		_selectedItem = article.clone();
		_selectedItem.Tar = article.Tar;

		pad.putExtra("idLine", -1);
		pad.putExtra("article", _selectedItem.Number);
		// The pieces screen gets the tariff price only for ask-price articles and -1 otherwise.
		if (article.AskPrice)
			pad.putExtra("price", article.GetPriceTariff());
		else
			pad.putExtra("price", -1);
		pad.putExtra("tickettext", article.TicketText);
		pad.putExtra("frommenu", false);
		pad.putExtra("articleDescription", _selectedItem.Description1 + " " + _selectedItem.Description2 + " " + _selectedItem.Description3 + " " + _selectedItem.Description4);

		startActivityForResult(pad, 12);
	}

    /**
     * Builds a line for the article and either appends it or merges it into the last row, checking
     * the SalesCount limit. A new non-menu line online is sent with AddFreezeLine and shown only
     * in the callback, with the server id. Offline and menu lines take ++MaxID at once. A merge
     * changes the last row's quantity, offline locally and online through ChangeQuantity. When the
     * limit refuses the change, a warning is shown and resultFunc is never called.
     */
    private void MakeAddLine(final ItemDataNode article, final double amount,
                             final int promoHeader, final boolean focuseLine,
                             boolean fromPromotion,
                             final AndroidOperations.ResultInterface resultFunc) {
        boolean createLine;
        // Any add counts as a change, so Cancel asks before discarding.
        _orderChanged = true;
        LastArticleAdded = new Date();
        FreezeSalesOrderLine line = new FreezeSalesOrderLine(0, article, amount);

        // With no course button chosen (-1) the course is left as the constructor sets it;
        // ForceDinnerPass articles keep their own course even when a button is chosen.
        if (_forceDinerMode > -1) {
            // Sin pase propio se usa el pase forzado
            if (!article.ForceDinnerPass) {
                line.CourseNumber = _forceDinerMode;
            } else {
                line.CourseNumber = article.CourseNumber;
            }
        }

        line.NumMaxOptions = article.NumMaxOptions;
        line.Description = article.TicketText;
        line.Piece = article.Piece;
        line.Weight = article.Weight;
        line.Litre = article.Litre;
        line.PromoHeader = promoHeader;
        // _priceKg, when set, replaces the article price; a per-kg article without it gets 0. The
        // litre check runs next, so when both prices are set the litre one wins.
        if (_priceKg != 0.0) {
            line.Price = _priceKg;
        } else if (article.PricePerKg) {
            line.Price = 0.0;
        }
        if (_priceLt != 0.0) {
            line.Price = _priceLt;
        } else if (article.PricePerLt) {
            line.Price = 0.0;
        }

        // Only the last row is a merge candidate; an earlier equal line is never merged into.
        FreezeSalesOrderLine lastLine = (FreezeSalesOrderLine) _registerLines.getItemAtPosition(
                AndroidOperations.OrderData.SaleLines.size() - 1);
        // Comprobacion de opciones y modificadores
        String textoMods = "";
        // textoMods becomes the description of the first form modifier whose Modifier is -1, or
        // stays empty; it is sent to the server with the new line.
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
        // Modifiers are copied from the shared form list and tagged with MaxID, or with MaxID + 1
        // for offline and menu lines, which take that id below.
        int tagId = Parameters.ModeOffline || article.Menu ? MaxID + 1 : MaxID;
        // Copies the form modifiers into new objects tagged with tagId.
        lineasmod = UpdateModifiers(tagId);
        line.Modifiers = new FreezeSalesOrderLineModifier[lineasmod.size()];
        int i = 0;
        for (FreezeSalesOrderLineModifier mod : lineasmod) {
            line.Modifiers[i] = mod;
            i++;
        }
        // The option objects from the shared list are placed on the line as they are; their IdLine
        // and Number (0, 1, 2 …) are overwritten, and their price is set to 0 when the article's
        // price was changed.
        if (Parameters.OptionsArticle != null) {
            line.Options = new FreezeSalesOrderLineOption[Parameters.OptionsArticle.size()];
            i = 0;
            for (FreezeSalesOrderLineOption opt : Parameters.OptionsArticle) {
                if (article.PriceChanged) {
                    opt.Price = 0; // Precio cambiado: opcion gratis
                }
                opt.IdLine = tagId;
                opt.Number = i;
                line.Options[i] = opt;
                i++;
            }
        }

        // Si posee modificadores/opciones y esta activado no agregar directamente
        if (((article.ChildModifiers != null && article.ChildModifiers.length != 0) ||
                (article.ChildOptions != null && article.ChildOptions.length > 0)) &&
                !Parameters.TCNoLineOnNewArtMod) {
            // A new line is always made for an article with child modifiers or options, unless
            // TCNoLineOnNewArtMod is on.
            createLine = true;
        } else {

            // Merges only into an equal last row without promotions, weight or litres, with the
            // same piece and the same kitchen-printed state; two taps on the same plain drink give
            // one line with quantity 2.
            createLine = !_andOP.CompareLines(line, lastLine)
                    || article.HasPromotions
                    || article.Weight != 0
                    || article.Litre != 0
                    || line.Piece != lastLine.Piece
                    || line.PrintedInKitchen != lastLine.PrintedInKitchen;
        }

        // Comprobacion de limite de ventas
        if (!createLine) {
            if (!Parameters.ModeOffline) {
                // SalesCount 0 means no limit. Without QtyArticleMode the merge needs SoldAmount
                // below the limit; with it, SoldAmount plus amount must not exceed it: limit 5,
                // sold 4 and amount 2 give 6, so nothing is merged and the limit branch further
                // down shows the warning.
                if (article.SalesCount == 0
                        || (!Parameters.QtyArticleMode && article.SoldAmount < article.SalesCount)
                        || (Parameters.QtyArticleMode && article.SoldAmount + amount <= article.SalesCount)) {
                    lastLine.Quantity = lastLine.Quantity + amount;
                    line = lastLine;
                }
            } else {
                // Offline there is no limit check, and the last row is updated at once.
                lastLine.Quantity = lastLine.Quantity + amount;
                line = lastLine;
            }
        }

        if (createLine) {
            // Only a new line resets the multiplier; a merge keeps it.
            _currentAmount = 1.0;
            _txtAmountArticle.setText("1x");

            // Menus are added locally even online, because request 9 stores the whole menu and
            // then reloads the lines from the server.
            if (!Parameters.ModeOffline && !article.Menu) {

                double qty = line.Quantity;
                // PieceDiscount scales the units counted against the limit: 2 units at 0.5 count
                // as 1.
                if (article.PieceDiscount > 0) {
                    qty *= article.PieceDiscount;
                }

                // Refuses when the limit is already reached, or in QtyArticleMode when this add
                // would pass it.
                if (article.SalesCount > 0 &&
                        (article.SoldAmount >= article.SalesCount
                                || (Parameters.QtyArticleMode && article.SoldAmount + qty > article.SalesCount))) {
                    _andOP.ShowMessage(this,
                            getString(R.string.Warning),
                            getString(R.string.LimitInfo));

                    _pressed = false;
                    // Without QtyArticleMode a full limit also marks the article Forbidden.
                    if (!Parameters.QtyArticleMode) {
                        if (article.SalesCount > 0) {
                            article.Forbidden = true;
                        }
                    }
                } else {
                    final FreezeSalesOrderLine finalLine = line;
                    OkHttpStuff.CallbackResult callback = new OkHttpStuff.CallbackResult() {
                        @Override
                        public void CallbackOk(String response, Object obj) {
                            // A null response ends the screen with RESULT_FIRST_USER and nothing
                            // is added.
                            if (response == null) {
                                setResult(RESULT_FIRST_USER);
                                finish();
                                return;
                            }
                            Gson gson = new Gson();
                            GenericResult res = gson.fromJson(response,
                                    GenericResult.class);
                            // Comprobar SERIALID
                            if (!res.SerialIdOk) {
                                Parameters.SerialOk = false;
                                setResult(RESULT_FIRST_USER);
                                finish();
                                return;
                            }
                            // The server's id becomes the line id, and MaxID moves past it: id 12
                            // gives MaxID 13.
                            finalLine.IdLine = res.Result;
                            MaxID = res.Result + 1;
                            // CLEAR
                            _priceKg = 0.0;
                            _priceLt = 0.0;
                            // A line added as an additional sale from a promotion is free.
                            if (_hasAdditionalSale) {
                                finalLine.Price = 0.0;
                            }

                            // Callbacks arrive on another thread, so adapter and view changes are
                            // posted to the UI thread.
                            runOnUiThread(() -> {
                                m_adapter.add(finalLine);
                                // The new row becomes the selected one, so the next line action
                                // works on it.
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
                                // Sold counts are kept on the article in the main tree, found by
                                // number, not on the clone that was tapped.
                                ItemDataNode soldItem = Parameters.ItemNormal.GetArticle(article.Number);
                                if (article.SalesCount > 0 && soldItem != null) {
                                    double soldQty = amount;
                                    if (article.PieceDiscount > 0) {
                                        soldQty *= article.PieceDiscount;
                                    }
                                    // Sold quantity is tracked on the article in the tree, scaled like
                                    // the limit check. For example, SalesCount 5, SoldAmount 4 and
                                    // 1 more gives 5, which becomes Forbidden.
                                    soldItem.SoldAmount +=
                                            soldQty;
                                    soldItem.Forbidden = (
                                            soldItem.SalesCount > 0 && soldItem.SoldAmount >= soldItem.SalesCount);
                                    ((BaseAdapter) GridviewArticles.getAdapter()).notifyDataSetChanged();
                                }
                                // The shared option and modifier lists are cleared once the line
                                // owns them, so the next article starts with none.
                                if (Parameters.OptionsArticle != null) {
                                    Parameters.OptionsArticle.clear();
                                }
                                if (Parameters.ModifiersArticle != null) {
                                    Parameters.ModifiersArticle.clear();
                                }
                                // TIMER
                                _handler.postDelayed(_runnable, _waitMilliseconds);

                                // Runs the caller's next step, such as a promotion prompt, only
                                // once the row exists.
                                resultFunc.ResultOk();
                            });

                        }

                        @Override
                        public void CallbackFailure() {
                            AndroidOperations.AppendLog("ShowRegisterAct - DISCONNECT");
                            // A failed add ends the screen with RESULT_CANCELED, not
                            // RESULT_FIRST_USER as the other failures do.
                            setResult(RESULT_CANCELED);
                            finish();
                        }
                    };

                    // The price sent is the weighted price when there is one, else the article
                    // price; it is read here, before the fields are reset at the end of the
                    // method.
                    double newPrice = article.Price;
                    if (_priceKg != 0.0) newPrice = _priceKg;
                    else if (_priceLt != 0.0) newPrice = _priceLt;

                    // The server gets the article, amount, price, piece, course, the "no modifier"
                    // text, whether the line comes from a promotion, weight, litres and ticket
                    // text.
                    _wcf.AddFreezeLine(
                            article.Number, // ArticleNumber
                            amount,
                            newPrice,
                            article.Piece,
                            line.CourseNumber,
                            textoMods,
                            fromPromotion,
                            article.Weight,
                            article.Litre,
                            article.TicketText,
                            callback,
                            this);
                }

            } else { // Modalidad offline o menu

                // Offline and menu lines take the next local id at once.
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
                // Offline the continuation runs at once, because nothing waits on a server reply.
                resultFunc.ResultOk();
            }
        } else if (Parameters.ModeOffline) { // Se agrega a linea existente sin servidor

            // The last row was already changed above, so only a redraw and the current-line strip
            // are needed.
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

        } else if (article.SalesCount > 0 &&
                (article.SoldAmount >= article.SalesCount
                        || (Parameters.QtyArticleMode &&
                        article.SoldAmount + amount > article.SalesCount))) {
            // Ultima comprobacion de limite de ventas

            _andOP.ShowMessage(this,
                    getString(R.string.Warning),
                    getString(R.string.LimitInfo));

            // A refused merge clears _pressed; nothing is sent and resultFunc is not called.
            _pressed = false;
            if (!Parameters.QtyArticleMode) {
                if (article.SalesCount > 0) {
                    article.Forbidden = true;
                }
            }
        } else { // Se agrega a linea existente

            // Sends the last row's new total quantity; the local row already holds it.
            final FreezeSalesOrderLine finalLine = line;
            OkHttpStuff.CallbackResult callback = new OkHttpStuff.CallbackResult() {
                @Override
                public void CallbackOk(String response, Object obj) {
                    if (response == null) {
                        setResult(RESULT_FIRST_USER);
                        finish();
                        return;
                    }
                    Gson gson = new Gson();
                    GenericResult res = gson.fromJson(response, GenericResult.class);
                    // Comprobar SERIALID
                    if (!res.SerialIdOk) {
                        Parameters.SerialOk = false;
                        setResult(RESULT_FIRST_USER);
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
                        // This path adds the raw amount to the passed article's SoldAmount,
                        // without PieceDiscount scaling and without a tree lookup.
                        if (article.SalesCount > 0) {
                            article.SoldAmount += amount;
                            article.Forbidden = (article.SoldAmount >= article.SalesCount);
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
                    setResult(RESULT_FIRST_USER);
                    finish();
                }
            };
            // The server gets the merged total, not the amount just added: 2 plus 1 sends 3.
            _wcf.ChangeQuantity(finalLine.IdLine, finalLine.Quantity, callback, this);
        }

        // Limpiar precios por kg/lt
        _priceKg = 0.0;
        // Both weighted prices are reset even while a request is pending; newPrice already holds
        // the value that was sent.
        _priceLt = 0.0;

    }

    // Modificadores del formulario
    private ArrayList<FreezeSalesOrderLineModifier> UpdateModifiers(int idLine) {
        // Returns new modifier objects copied from Parameters.ModifiersArticle and tagged with
        // idLine; the list is empty when the shared list is null.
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
        // Parameters.OptionsArticle must not be null here. Each option is copied into a new object
        // numbered 0, 1, 2 … in list order and tagged with idLine.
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
        // An empty order does nothing. Lines with weight 0 need a Yes in the confirmation dialog
        // before the payment starts.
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

    /**
     * With payment methods, SelectPaymentAct answers on request 5 and RESULT_OK finishes this
     * screen. Otherwise the MAKE_PAY permission runs the payment and clears _pressed through the
     * callback it passes.
     */
    private void MakePayment() {
        if (Parameters.UsePaymentMethods) {
            Intent in = new Intent(this, SelectPaymentAct.class);
            in.putExtra("screenHotel", _screenHotel);
            if (AndroidOperations.CurrentCustomer != null) {
                in.putExtra("discountPercentage",
                        AndroidOperations.CurrentCustomer.DiscountPercentage);
            }
            startActivityForResult(in, 5);
        } else {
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
            }, TypePermissions.MAKE_PAY);
        }
    }

    // Prepara la grilla con pedido existente
    private void LoadOrderGrid() {
        // The first row is selected on load. A tap changes the selected row, which the line
        // actions use, and a long press opens the line context menu.
        _registerLines.setAdapter(m_adapter);
        _registerLines.buildDrawingCache();
        if (m_adapter.getSize() > 0) {
            m_adapter.setSelectedPosition(0);
            _registerLines.setSelection(0);
        }
        _registerLines.setOnItemClickListener((adapter, v, position, id) ->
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
        // Public so code outside this class can open the line context menu.
        openContextMenu(v);
    }

    // Preparar el pedido
    private void PrepareSalesOrder() {
        // Loads the sale with three blocking GETs: the lines, the order state and, when it has
        // prepayments, the customer prepayments. An empty reply or any exception ends the screen
        // with RESULT_FIRST_USER; the method only returns, so onCreate keeps setting up the screen
        // while the finish is pending.
        AndroidOperations.OrderData.SaleLines = new ArrayList<>();
        // Pedidos prestados
        AndroidOperations.HasLends = false;
        // Pedidos con seña
        AndroidOperations.HasPrepays = false;
        // Prepared for a synchronous GET: the thread policy set in onCreate lets it run on the UI
        // thread.
        OkHttpStuff wcf = new OkHttpStuff(Parameters.WcfUrl);
        Map<String, String> orderParams = new HashMap<>();
        orderParams.put("deviceid", AndroidOperations.DeviceID);
        orderParams.put("orderType", String.valueOf(AndroidOperations.OrderType));

        // A hotel room sends LineNumberRoom as the table number, not CurrentTable.
        if (AndroidOperations.OrderType != 5) {
            orderParams.put("tableNumber", String.valueOf(AndroidOperations.CurrentTable));
        } else {
            orderParams.put("tableNumber", String.valueOf(AndroidOperations.LineNumberRoom));
        }
        orderParams.put("suborderNumber", String.valueOf(AndroidOperations.CurrentTableSubOrder));
        orderParams.put("customer", String.valueOf(AndroidOperations.CurrentCustomer != null ?
                AndroidOperations.CurrentCustomer.Number : 0));
        orderParams.put("customerEstablishment", String.valueOf(AndroidOperations.CurrentCustomer !=
                null ? AndroidOperations.CurrentCustomer.Establishment : 0));
        // A customer order sends the customer's tariff (0 without a customer); other orders send
        // the table tariff.
        if (AndroidOperations.OrderType == 1) {
            orderParams.put("tariff", String.valueOf(AndroidOperations.CurrentCustomer != null ?
                    AndroidOperations.CurrentCustomer.Tariff : 0));
        } else {
            orderParams.put("tariff", String.valueOf(AndroidOperations.CurrentTableTariff));
        }
        String response;
        try {
            response = wcf.syncGet("GetFreezeOrder/", orderParams);
            if ((response == null) || (response.isEmpty())) {
                AndroidOperations.AppendLog("Restarting from PrepareSalesOrder_1");
                setResult(RESULT_FIRST_USER);
                finish();
                return;
            }
            // Obtener listado json y deserializar
            Gson gson = new Gson();
            Type listType = new TypeToken<List<FreezeSalesOrderLine>>() {
            }.getType();
            List<FreezeSalesOrderLine> lines;
            lines = gson.fromJson(response, listType);
            // The loaded lines go into the new list just assigned, which the adapter is built on
            // later.
            AndroidOperations.OrderData.SaleLines.addAll(lines);

            Map<String, String> stateParams = new HashMap<>();
            stateParams.put("deviceid", AndroidOperations.DeviceID);

            String stateResponse;
            // The state request sends only the device id; the server is expected to know which
            // sale was just loaded.
            stateResponse = wcf.syncGet("GetFreezeOrderState/", stateParams);
            if ((stateResponse == null) || (stateResponse.isEmpty())) {
                AndroidOperations.AppendLog("Restarting from PrepareSalesOrder_2");
                setResult(RESULT_FIRST_USER);
                finish();
                return;
            }
            // Obtener listado json y deserializar
            Gson stateGson = new Gson();
            FreezeSalesOrderState orderState;
            orderState = stateGson.fromJson(stateResponse, FreezeSalesOrderState.class);
            // The order state supplies the lend and prepay flags, table name, diner count and
            // official-tip flag.
            AndroidOperations.HasLends = orderState.HasLends;
            AndroidOperations.HasPrepays = orderState.HasPrepays;
            AndroidOperations.TableName = orderState.TableName;
            AndroidOperations.OrderData.TableMembers = orderState.TableMembers;
            AndroidOperations.OrderData.ApplyOfficialTip = orderState.ApplyOfficialTip;

            if (AndroidOperations.HasPrepays) {
                AndroidOperations.OrderData.CustomerPrepaid = new ArrayList<>();
                String prepaidResponse;
                // Prepayments reuse the parameters of the lines request.
                prepaidResponse = wcf.syncGet("GetFreezeCustomerPrepaid/", orderParams);
                if ((prepaidResponse == null) || (prepaidResponse.isEmpty())) {
                    AndroidOperations.AppendLog("Restarting from PrepareSalesOrder_3");
                    setResult(RESULT_FIRST_USER);
                    finish();
                    return;
                }
                // Obtener listado json y deserializar
                Gson prepaidGson = new Gson();
                Type prepaidListType = new TypeToken<List<FreezeCustomerPrepaid>>() {
                }.getType();
                List<FreezeCustomerPrepaid> prepaids = prepaidGson.fromJson(prepaidResponse, prepaidListType);
                AndroidOperations.OrderData.CustomerPrepaid.clear();
                AndroidOperations.OrderData.CustomerPrepaid.addAll(prepaids);
            } else {
                // Without prepayments the list is set to null, not left empty.
                AndroidOperations.OrderData.CustomerPrepaid = null;
            }

        } catch (Exception err) {
            AndroidOperations.AppendLog("PrepareSalesOrder:" + err.getMessage());
            setResult(RESULT_FIRST_USER);
            finish();
            return;
        }

        // Pedir personas en la mesa
        if (_newSale && Parameters.TCRequestTableMember && AndroidOperations.OrderType != 1) {
            // A new sale asks for the diner count unless it is a customer order; the diner result
            // asks for the table name later. Otherwise a new sale asks for the name at once when
            // TCRequestTableName is on.
            AskTableMembers(true);
            // Pedir nombre en mesa cuando nueva venta
        } else if (_newSale && Parameters.TCRequestTableName) {
            AskTableName();
        }
    }

    /**
     * newsale goes to AskTableMembersAct, and request 2 reads it back from the result to choose
     * between adding default products and adjusting the lines that exist.
     */
    public void AskTableMembers(boolean newsale) {
        Intent in = new Intent(this, AskTableMembersAct.class);
        in.putExtra("newsale", newsale);
        startActivityForResult(in, 2);
    }

    /**
     * Request 16 sends the new name to the server and shows it next to the table number.
     */
    public void AskTableName() {
        Intent in = new Intent(this, AskTableNameAct.class);
        startActivityForResult(in, 16);
    }

    //Opciones del menu
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflates R.menu.menu into the options menu.
        MenuInflater inflater = new MenuInflater(this);
        inflater.inflate(R.menu.menu, menu);
        return true;
    }

    public boolean onOptionsItemSelected(MenuItem item) {

        // The customer-order check below matches the quick-action menu, which also refuses diners
        // and sub-orders for OrderType 1.
        _andOP = new AndroidOperations(this);
        // As in the options list, a customer's order has no sub-orders or diners.
        if (AndroidOperations.OrderType == 1 && (item.getItemId() == R.id.regOpt6DinersNums || item.getItemId() == R.id.regOpt8SubOrder)) {
            _andOP.ShowMessage(this, getString(R.string.Warning), getString(R.string.NotApplicable));
            return true;
        }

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

            // Back only closes the menu.
            case R.id.regOpt11Back:{
                return true;
            }

            default:
                return super.onOptionsItemSelected(item);
        }
    }

    /**
     * Only a menu head line can be edited; the menu screen opens with the line's id and quantity
     * so its parts can be replaced, and a part line gets an error message.
     */
    private void AskMenu() {
        if (_registerLines.getItemAtPosition(m_adapter.getPosition()) == null) {
            return;
        }
        FreezeSalesOrderLine tmpLine = (FreezeSalesOrderLine) _registerLines.getItemAtPosition(m_adapter.getPosition());
        if (tmpLine.Menu > 0 && !tmpLine.MenuPart) {
            // Menu selected
            ItemDataNode item = Parameters.ItemNormal.GetArticle(tmpLine.Article);
            ShowMenu(tmpLine.IdLine, item, tmpLine.Quantity);
        }else{
            // Menu part selected
            _andOP.ShowMessage(this, this.getString(R.string.EditMenuTitle),this.getString(R.string.EditMenuTitleError) );
        }
    }

    /**
     * Request 10 finishes this screen with RESULT_OK when the fax screen returns RESULT_OK.
     */
    private void AskFaxPrinter(){
        Intent intent = new Intent(this, FaxPrinterAct.class);
        startActivityForResult(intent, 10);
    }

    /**
     * Request 15 reloads all lines from the server after a sale is recovered.
     */
    private void AskSaleNumber(){
        Intent intent = new Intent(this, RecoverSaleAct.class);
        startActivityForResult(intent, 15);
    }

    /**
     * Online, a non-empty availability message stops here. A lite licence gets a licence message
     * instead of the kitchen message screen, which answers on request 11.
     */
    private void AskKitchenMessage() {
        if (!Parameters.ModeOffline) {
            try {
                String msgResponse = _wcf.CheckAvailability(5000);

                if (msgResponse != null && !msgResponse.isEmpty()) {
                    _andOP.ShowMessage(this, this.getString(R.string.Warning) + ":", msgResponse);
                    return;
                }
            } catch (IOException ex) {
                Log.i("Error", String.valueOf(ex.getMessage()));
                Toast.makeText(this, ex.getMessage(), Toast.LENGTH_LONG).show();
            }
        }
        if (Parameters.LiteLicense) {
            _andOP.ShowMessage(this, this.getString(R.string.LicenseTitle), this.getString(R.string.LicenseDescription));
        } else {
            Intent i = new Intent(this, KitchenMessageAct.class);
            startActivityForResult(i, 11);
        }
    }

    /**
     * Edits the modifiers of the selected line. A menu head is refused. A menu part first finds
     * its head line, starts a menu transaction with the head's id and loads the menu's articles
     * into Parameters.ItemMenu (offline from the head article's MenuLines, online from the
     * server), then opens the modifiers screen in menu mode. Any other line opens it directly.
     */
    private void AskModifiers() {
        FreezeSalesOrderLine tmpLine;

        // The selected position must be a row that exists.
        if (m_adapter.getPosition() < m_adapter.getCount() && _registerLines.getItemAtPosition(m_adapter.getPosition()) != null) {
            tmpLine = (FreezeSalesOrderLine) _registerLines.getItemAtPosition(m_adapter.getPosition());

            if (tmpLine != null) {
                FreezeSalesOrderLine orgLine = (FreezeSalesOrderLine)_registerLines.getItemAtPosition(m_adapter.getPosition());
                if (orgLine.Menu > 0 && !orgLine.MenuPart) {
                    //Si lo que se pulsa es el cabecero del menu
                    _andOP.ShowMessage(this, this.getString(R.string.EditModifiers), this.getString(R.string.EditModifiersMenu));
                    return;
                }

                if (orgLine.Menu > 0) { //Si es una parte del menu
                    FreezeSalesOrderLine tmpMenuHeaderLine = null;
                    // The head is the first row with the same Menu number and MenuPart false.
                    for (int i = 0; i < _registerLines.getCount(); i++) {
                        FreezeSalesOrderLine tmpCurrentOrderLine = (FreezeSalesOrderLine)_registerLines.getItemAtPosition(i);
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
                                Log.i("Error", String.valueOf(ex.getMessage()));
                                Toast.makeText(this, ex.getMessage(), Toast.LENGTH_LONG).show();
                            }
                            AskModifiers_Step2(orgLine,true);
                        } else { //Lee del servidor los artículos del menu con modificadores y opcionales completos.
                            OkHttpStuff.CallbackResult getMenuResult = new OkHttpStuff.CallbackResult() {
                                @Override
                                public void CallbackOk(String result, Object rs) {
                                    // Runs on the callback thread: the menu tree is built here and
                                    // the screen is opened on the UI thread.
                                    Type type = new TypeToken<List<ItemDataNode>>() {
                                    }.getType();
                                    List<ItemDataNode> nodes = new Gson().fromJson(result, type);
                                    AndroidOperations.getOptModInfo(nodes);
                                    try {
                                        Parameters.ItemMenu= new Item(nodes);
                                    } catch (IOException ex) {
                                        Log.i("Error", String.valueOf(ex.getMessage()));
                                        Toast.makeText(ShowRegisterAct.this, ex.getMessage(), Toast.LENGTH_LONG).show();
                                    }
                                    runOnUiThread(() -> AskModifiers_Step2(orgLine,true));
                                }

                                @Override
                                public void CallbackFailure() {
                                    // A failed menu load is only logged; the screen stays open and
                                    // no modifier screen appears.
                                    AndroidOperations.AppendLog("ShowRegisterAct: AskModifiers - DISCONNECT");
                                }
                            };
                            _wcf.GetMenuArticles(tmpMenuHeaderLine.Article, getMenuResult, this);
                        }
                    }
                    return;
                }
                AskModifiers_Step2(orgLine, false);
            }
        }
        else {
            Toast.makeText(this, R.string.SelectLine, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * The modifiers screen gets the line's current modifier numbers and descriptions to preselect.
     * _selectedItem holds only the article number, enough for the existing-line branch of request
     * 7. ModifiersArticle starts as a new empty list for the screen to fill.
     */
    private void AskModifiers_Step2(FreezeSalesOrderLine orderLine, boolean isMenu){
        Intent intent = new Intent(this, ModifiersSelectAct.class);
        _selectedItem = new ItemDataNode();
        _selectedItem.Number = orderLine.Article;

        intent.putExtra("idLine", orderLine.IdLine);
        intent.putExtra("article", _selectedItem.Number);
        intent.putExtra("articlename", orderLine.Description);
        intent.putExtra("fromMenu", isMenu);

        ArrayList<Integer> lineModifiersNumber = new ArrayList<>();
        ArrayList<String> lineModifiersDesc = new ArrayList<>();
        for (FreezeSalesOrderLineModifier modifierLine : orderLine.Modifiers) {
            lineModifiersNumber.add(modifierLine.Modifier);
            lineModifiersDesc.add(modifierLine.Description);
        }
        intent.putExtra("lineModifiersNumber", lineModifiersNumber);
        intent.putExtra("lineModifiersDesc", lineModifiersDesc);
        Parameters.ModifiersArticle = new ArrayList<>();
        startActivityForResult(intent, 7);
    }

    /**
     * Same lookup as AskModifiers, but for options; the menu part's article is then found in
     * Parameters.ItemMenu so its own options are offered.
     */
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
                                Log.i("Error", String.valueOf(ex.getMessage()));
                                Toast.makeText(this, ex.getMessage(), Toast.LENGTH_LONG).show();
                            }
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
                                        Log.i("Error", String.valueOf(ex.getMessage()));
                                        Toast.makeText(ShowRegisterAct.this, ex.getMessage(), Toast.LENGTH_LONG).show();
                                    }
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
                AskOptions_Step2(Parameters.ItemNormal.GetArticle(orgLine.Article), orgLine, false);
            }
        }
        else {
            Toast.makeText(this, R.string.SelectLine, Toast.LENGTH_SHORT).show();
        }
    }

    private void AskOptions_Step2(ItemDataNode itemNode, FreezeSalesOrderLine orderLine, boolean isMenu){
        // No article or no child options gives the OptionsNoArticle message, and no screen opens.
        if (itemNode == null || itemNode.ChildOptions == null || itemNode.ChildOptions.length == 0){
            _andOP.ShowMessage(this, this.getString(R.string.Options),this.getString(R.string.OptionsNoArticle ));
            return;
        }

        int numberOfOptions = AndroidOperations.GetNumMaxOptions(itemNode);
        Intent intent;

        // Exactly one allowed option opens the single-choice screen; 0 or more than 1 opens the
        // multi-choice screen.
        if (numberOfOptions != 1) {
            intent = new Intent(this, MultiOptionalAct.class);
        } else { //Si el máximo de opcionales es 1, cargamos una activity que solo permita seleccionar 1 opcional.
            intent = new Intent(this, SingleOptionalAct.class);
        }
        // _selectedItem is a minimal node with the line's article, price, piece and option limit;
        // request 8 reads its Number and Piece when sending the new options.
        _selectedItem = new ItemDataNode();
        _selectedItem.Number = orderLine.Article;
        _selectedItem.Price = orderLine.Price;
        _selectedItem.Piece = orderLine.Piece;
        _selectedItem.NumMaxOptions = numberOfOptions;

        intent.putExtra("idLine",orderLine.IdLine);
        intent.putExtra("article", _selectedItem.Number);
        intent.putExtra("price", _selectedItem.Price);

        // The options text after the last "/ " is cut off when the line has options: "Burger /
        // Cheese" becomes "Burger".
        int index = orderLine.Description.lastIndexOf("/ ");
        String optDescriptionTmp = orderLine.Description;
        if (index > -1 && orderLine.Options.length > 0)
            optDescriptionTmp = orderLine.Description.substring(0, index );

        intent.putExtra("articleDescription",optDescriptionTmp);
        intent.putExtra("printedInKitchen", orderLine.PrintedInKitchen);
        intent.putExtra("numMaxOptions",numberOfOptions);
        intent.putExtra("frommenu", isMenu);
        intent.putExtra("piece", orderLine.Piece);

        // The shared list is filled with the line's options, so the screen shows them as selected.
        if(Parameters.OptionsArticle == null) Parameters.OptionsArticle = new ArrayList<>();
        Parameters.OptionsArticle.clear();
        Parameters.OptionsArticle.addAll(Arrays.asList(orderLine.Options));
        startActivityForResult(intent, 8);
    }

    /**
     * Cancelling the sale needs the CANCEL_SALES permission.
     */
    private void removeSale_Step1(){
        final AndroidOperations.PermissionResult perResult = new AndroidOperations.PermissionResult() {
            @Override
            public void Ok() {
                RemoveSaleActionStep1();
                _andOP = new AndroidOperations(ShowRegisterAct.this);
            }

            @Override
            public void NotOk() { }
        };

        AndroidOperations.CheckPermission(this, perResult, TypePermissions.CANCEL_SALES);
    }

    /**
     * Step one asks the server whether the sale can be cancelled. Result 0 shows the confirmation,
     * 1 finishes with RESULT_OK at once, and any other value does nothing. An empty reply or an
     * exception ends the screen with RESULT_FIRST_USER.
     */
    private void RemoveSaleActionStep1(){

        OkHttpStuff wcfOK = new OkHttpStuff(Parameters.WcfUrl);
        Map<String, String> parameters = new HashMap<>();
        parameters.put("deviceid", AndroidOperations.DeviceID);

        try {
            String response = wcfOK.syncGet("CancelSaleStep1/", parameters);

            if (response == null || response.isEmpty()){
                AndroidOperations.AppendLog("Restarting from RemoveSale Step1");
                setResult(RESULT_FIRST_USER);
                finish();
                return;
            }

            GenericResult result = new Gson().fromJson(response, GenericResult.class);

            if (result.Result == 0){
                RemoveSaleAsk();
            } else if (result.Result == 1){
                setResult(RESULT_OK);
                finish();
            }
        }
        catch (Exception ex){
            AndroidOperations.AppendLog("RemoveSale Step1:" + ex.getMessage());
            setResult(RESULT_FIRST_USER);
            finish();
        }
    }

    private void RemoveSaleActionStep2(){
        // With ECAskCancelTicketReason the reason is picked in a text list (type 1, request 17);
        // otherwise step three runs with an empty reason.
        if (Parameters.ECAskCancelTicketReason){
            Intent intent = new Intent(this, PredefinedTextsAct.class);
            intent.putExtra("type", 1);
            startActivityForResult(intent, 17);
        }else{
            RemoveSaleActionStep3("");
        }
    }

    /**
     * Sends the cancel with its reason; result 1 finishes with RESULT_OK, and any other result
     * leaves the screen open.
     */
    private void RemoveSaleActionStep3(String reason){

        OkHttpStuff wcfOK = new OkHttpStuff(Parameters.WcfUrl);
        Map<String, String> parameters = new HashMap<>();
        parameters.put("deviceid", AndroidOperations.DeviceID);
        parameters.put("reason", reason);

        try {
            String response = wcfOK.syncGet("CancelSaleStep2/", parameters);

            if (response == null || response.isEmpty()){
                AndroidOperations.AppendLog("Restart from RemoveSaleStep2");
                setResult(RESULT_FIRST_USER);
                finish();
                return;
            }

            GenericResult result = new Gson().fromJson(response, GenericResult.class);
            
            if (result.Result == 1){
                // Sale removed
                setResult(RESULT_OK);
                finish();
            }
        }
        catch (Exception ex){
            AndroidOperations.AppendLog("RemoveSaleStep2:" + ex.getMessage());
            setResult(RESULT_FIRST_USER);
            finish();
        }
    }

    /**
     * Yes goes on to the reason step; No only closes the dialog.
     */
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

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setIcon(R.drawable.ic_dialog_icon);
        builder.setMessage(R.string.ShowRegisterAskCancel).setPositiveButton(R.string.Yes,dialogClickListener).setNegativeButton(R.string.No, dialogClickListener)
                .setCancelable(false).show();
    }

    /**
     * Moving the sale to another table needs the TABLE_TRANSFER permission.
     */
    private void AskDoChangeTableSale(){
        final AndroidOperations.PermissionResult perResult = new AndroidOperations.PermissionResult() {
            @Override
            public void Ok() {
                DoChangeTableSale_Action();
            }

            @Override
            public void NotOk() { }
        };

        AndroidOperations.CheckPermission(this, perResult, TypePermissions.TABLE_TRANSFER);
    }

    /**
     * An empty order cannot be moved. Online, a non-empty availability message stops here. With
     * ECAskTransferReason the reason is picked first (request 26).
     */
    private void DoChangeTableSale_Action(){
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
                Log.i("Error", String.valueOf(ex.getMessage()));
                Toast.makeText(this, ex.getMessage(), Toast.LENGTH_LONG).show();
            }
        }

        if (Parameters.ECAskTransferReason){
            Intent intent = new Intent(this, PredefinedTextsAct.class);
            intent.putExtra("type", 1);
            startActivityForResult(intent, 26);
        }else{
            DoChangeTableSale_Action2("");
        }
    }

    /**
     * TableTransferAct answers on request 3, where RESULT_OK finishes this screen with RESULT_OK.
     */
    private void DoChangeTableSale_Action2(String reason) {
        Intent intent = new Intent(this, TableTransferAct.class );
        intent.putExtra("reason", reason);
        startActivityForResult(intent, 3);
    }

    /**
     * Deletes from the selected line, after permission checks that depend on its state. A line
     * printed in the kitchen needs DELETE_LINE. When it is the last kitchen-printed line outside
     * menu parts, CANCEL_SALES is needed too. A line whose ticket was printed also needs
     * DELETE_LINE_AFTER_TICKET. Then quantity 1 asks for confirmation, and a larger quantity opens
     * the quantity screen to pick how many to delete.
     */
    private void AskRemoveLine(){

        if (m_adapter.getPosition() < m_adapter.getCount() && _registerLines.getItemAtPosition(m_adapter.getPosition()) != null) {

            FreezeSalesOrderLine line = (FreezeSalesOrderLine)_registerLines.getItemAtPosition(m_adapter.getPosition());

            // Menu parts cannot be deleted one by one.
            if(line.MenuPart){
                Toast.makeText(this, R.string.CannotEditMenuPart, Toast.LENGTH_LONG).show();
                _pressed = false;
                return;
            }

            // The quantity before any edit; RemoveLineAction restores it when the deletion is
            // declined.
            final double qtyOriginal = line.Quantity;
            _screenDelete = false;

            if (line.PrintedInKitchen) { // Si la línea ya se ha impreso en cocina, pedir permiso para borrarla
                    final AndroidOperations.PermissionResult perResult = new AndroidOperations.PermissionResult() {
                        @Override
                        public void Ok() {
                            if (m_adapter.getCountNoMenuPartsAndPrintedInKitchen() == 1) { //Si es la última línea de la mesa, se pide otro permiso más
								final AndroidOperations.PermissionResult perResult = new AndroidOperations.PermissionResult() {
									@Override
									public void Ok() {
										// Inside the kitchen-printed branches only quantity
										// exactly 1 or above 1 goes on; other quantities go
										// nowhere in these branches.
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
											AndroidOperations.CheckPermission(ShowRegisterAct.this, perResult, TypePermissions.DELETE_LINE_AFTER_TICKET);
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
								AndroidOperations.CheckPermission(ShowRegisterAct.this, perResult, TypePermissions.CANCEL_SALES);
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
									AndroidOperations.CheckPermission(ShowRegisterAct.this, perResult, TypePermissions.DELETE_LINE_AFTER_TICKET);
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

					AndroidOperations.CheckPermission(this, perResult, TypePermissions.DELETE_LINE);

            }
            else {
                // La línea aún no está impresa en cocina, sin ninguna restricción.
                if (line.Quantity == 1) {
                    RemoveLineAction(line.Quantity, qtyOriginal);
                } else {
                    // Si la cantidad no es 1, se edita la cantidad a eliminar.
                    _pressed = false;
                    // _pressed is cleared first because EditAmount returns at once while it is
                    // set, and the remove button set it before calling here.
                    _screenDelete = true;
                    EditAmount((FreezeSalesOrderLine) _registerLines.getItemAtPosition(m_adapter.getPosition()));
                }
            }
        } else {
            Toast.makeText(this, R.string.SelectLine, Toast.LENGTH_SHORT).show();
        }
    }

    private void AskArticlePrice(final ItemDataNode item) {
        var intent = new Intent(ShowRegisterAct.this, AskPriceAct.class);
        // Request 6 reads the clone: a real article number adds it with the new price, and Number
        // -1 changes the price of the selected line.
        this._selectedItem = item.clone();
        this._selectedItem.Tar = item.Tar;
        startActivityForResult(intent, 6);
    }

    /**
     * Request 20 reads the clone: a real article number adds it with the new ticket text, and
     * Number -1 changes the selected line's text.
     */
    private void AskArticleText(final ItemDataNode item) {
        var intent = new Intent(ShowRegisterAct.this, AskTextAct.class);
        this._selectedItem = item.clone();
        this._selectedItem.Tar = item.Tar;
        startActivityForResult(intent, 20);
    }

    /**
     * Changing a line's price needs CHANGE_PRICE, and CHANGE_PRICE_AFTER_KITCHEN as well once the
     * line was printed in the kitchen. The price screen then opens with a Number -1 item.
     */
    public void AskArticlePrice() {
        if (_registerLines.getItemAtPosition(m_adapter.getPosition()) == null) return;

        final var line = (FreezeSalesOrderLine) _registerLines.getItemAtPosition(m_adapter.getPosition());

        // The guard is checked after the row check, so tapping with no row selected leaves
        // _pressed untouched.
        if (_pressed) return;

        _pressed = true;

        _timerPressed.start();

        AndroidOperations.PermissionResult callback = new AndroidOperations.PermissionResult() {
            @Override
            public void Ok() {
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
                    AndroidOperations.CheckPermission(ShowRegisterAct.this, callback2, TypePermissions.CHANGE_PRICE_AFTER_KITCHEN);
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
        AndroidOperations.CheckPermission(ShowRegisterAct.this, callback, TypePermissions.CHANGE_PRICE);

    }

    /**
     * Confirms removing amount units from a line that had qty. Yes goes on to the server or local
     * removal. No puts qty back on the selected line; in delete mode a menu line also gets
     * _quantity back, and online _quantity is sent to the server to undo the earlier local change.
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
                    FreezeSalesOrderLine tmpSale2 = (FreezeSalesOrderLine) _registerLines.getItemAtPosition(m_adapter.getPosition());
                    // Request 0 may already have written the reduced quantity into the row, so it
                    // is set back here.
                    tmpSale2.Quantity = qty;
                    SetCurrentLine(Parameters.QuantityFormat.format(tmpSale2.Quantity) + " " + tmpSale2.Description);

                    final FreezeSalesOrderLine tmpSale3;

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
                                    setResult(RESULT_FIRST_USER);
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

    private void RemoveLineActionStep2(final double amount, final double qty) {
        // With no row selected it only clears _pressed.
        if (_registerLines.getItemAtPosition(m_adapter.getPosition()) == null) {
            _pressed = false;
            return;
        }

        final FreezeSalesOrderLine tmpSale = (FreezeSalesOrderLine) _registerLines.getItemAtPosition(m_adapter.getPosition());

        if (Parameters.ModeOffline) {

            double q;
            // Offline, a remaining quantity keeps the row with qty minus amount (3 minus 1 leaves
            // 2); removing every unit drops the whole menu group for a menu line and the row
            // otherwise.
            if (tmpSale.Quantity != 0 && (q = qty - amount) != 0) {
                tmpSale.Quantity = q;
            }
            else if (tmpSale.Menu > 0) {
                m_adapter.RemoveMenu(tmpSale.Menu);
            } else {
                m_adapter.remove(tmpSale);
            }

            m_adapter.notifyDataSetChanged();

            if (qty - amount == 0)
                SetCurrentLine("");

            GetOrderTotal();
            _pressed = false;
            return;
        }

        // A reason is asked only when ECAskDeleteOrderLineReason is on and the line was printed in
        // the kitchen; request 18 then reads the saved line and quantities.
        if (Parameters.ECAskDeleteOrderLineReason
                && tmpSale.PrintedInKitchen) {
            _lineToDelete = tmpSale;
            _qtyToDelete = amount;
            _qtyOriginal = qty;
            var input = new Intent(ShowRegisterAct.this, PredefinedTextsAct.class);
            input.putExtra("type", 1);
            startActivityForResult(input, 18);
        } else {
            RemoveLineActionStep3(tmpSale, "", amount, qty);
        }
    }

    /**
     * Deletes amount units of the line on the server and updates the list in the callback. The
     * row, or the whole menu group, is removed when its quantity is 0 or every original unit was
     * deleted.
     */
    private void RemoveLineActionStep3(FreezeSalesOrderLine line, String motive, double amount, double qty) {
        OkHttpStuff.CallbackResult callback = new OkHttpStuff.CallbackResult() {

            @Override
            public void CallbackOk(String response, Object data) {
                if (response == null || response.isEmpty()) {
                    AndroidOperations.AppendLog("Restarting from RemoveLineActionStep2");
                    setResult(RESULT_FIRST_USER);
                    finish();
                    return;
                }
                if (!new Gson().fromJson(response, GenericResult.class).SerialIdOk) {
                    setResult(RESULT_FIRST_USER);
                    finish();
                }

                runOnUiThread(() -> {
                    if (line.Quantity == 0 || qty - amount == 0) {
                        if (line.Menu > 0) {
                            m_adapter.RemoveMenu(line.Menu);
                        } else {
                            m_adapter.remove(line);
                        }
                        SetCurrentLine("");
                    }

                    m_adapter.notifyDataSetChanged();
                    GetOrderTotal();

                    var itemClicked = Parameters.ItemNormal.GetArticle(line.Article);
                    // Sold counts go back down only for lines not yet printed in the kitchen,
                    // scaled by PieceDiscount: 2 units at 0.5 return 1.
                    if (itemClicked != null && itemClicked.SalesCount > 0 && !line.PrintedInKitchen) {
                        var toDeduct = line.PieceDiscount > 0 ? amount * line.PieceDiscount : amount;
                        itemClicked.SoldAmount = itemClicked.SoldAmount - toDeduct;
                        itemClicked.Forbidden = itemClicked.SoldAmount >= itemClicked.SalesCount;
                        ((BaseAdapter) GridviewArticles.getAdapter()).notifyDataSetChanged();
                    }
                    _pressed = false;
                });

            }

            @Override
            public void CallbackFailure() {
                AndroidOperations.AppendLog("ShowRegisterAct:DeleteLine - DISCONNECT");
                setResult(RESULT_FIRST_USER);
                finish();
            }
        };
        _wcf.DeleteLine(line.IdLine, motive, amount, callback, ShowRegisterAct.this);

    }

    /**
     * Toggles the selected line's invitation. Inviting needs INVITE_LINE; taking it back does not.
     * _pressed is cleared when this method returns, which can be before the permission dialog is
     * answered.
     */
    private void MakeInvite() {
        if (_pressed) return;

        _pressed = true;

        final FreezeSalesOrderLine line = (FreezeSalesOrderLine) _registerLines.getItemAtPosition(m_adapter.getPosition());

        if (line.Invited == false) {
            AndroidOperations.PermissionResult callback = new AndroidOperations.PermissionResult() {
                @Override
                public void Ok() {
                    MakeInvite_Action();
                }

                @Override
                public void NotOk() {
                }

            };
            AndroidOperations.CheckPermission(ShowRegisterAct.this, callback, TypePermissions.INVITE_LINE);
        } else {
            MakeInvite_Action();
        }

        _pressed = false;
    }

    private void MakeInvite_Action() {
        _pressed = true;

        if (_registerLines.getItemAtPosition(m_adapter.getPosition()) == null) return;

        final FreezeSalesOrderLine line = (FreezeSalesOrderLine) _registerLines.getItemAtPosition(m_adapter.getPosition());

        // The new state is the opposite of the current one.
        boolean invite = !line.Invited;

        if (Parameters.ModeOffline) {
            // On a menu head the whole menu's invitation changes through the adapter; on any other
            // line only that line changes.
            if (line.Menu > 0 && !line.MenuPart) {
                m_adapter.ChangeInvitation(line.Menu, invite);
            } else {
                line.Invited = invite;
            }

            m_adapter.notifyDataSetChanged();
            _pressed = false;

            GetOrderTotal();
            return;
        }

        // A reason is asked only when inviting with ECAskInviteReason on; request 19 reads the
        // line from _lineToDelete and the state from _isInvited.
        if (Parameters.ECAskInviteReason &&
                !line.Invited) {
            _lineToDelete = line;
            _isInvited = invite;
            var input = new Intent(ShowRegisterAct.this, PredefinedTextsAct.class);
            input.putExtra("type", 2);
            startActivityForResult(input, 19);
        } else {
            MakeInvite_Action2(line, invite, "");
        }
    }

    /**
     * Sends the invitation with its reason to the server and updates the line, or the whole menu
     * for a menu head, only after the reply arrives.
     */
    private void MakeInvite_Action2(FreezeSalesOrderLine line, boolean invite, String motive) {
        OkHttpStuff.CallbackResult callback = new OkHttpStuff.CallbackResult() {
            @Override
            public void CallbackOk(String response, Object data) {
                if (response == null || response.isEmpty()) {
                    AndroidOperations.AppendLog("Restarting from MakeInvite_Action");
                    setResult(RESULT_FIRST_USER);
                    finish();
                    return;
                }
                if (!new Gson().fromJson(response, GenericResult.class).SerialIdOk) {
                    setResult(RESULT_FIRST_USER);
                    finish();
                }

                if (line.Menu > 0 && !line.MenuPart) {
                    m_adapter.ChangeInvitation(line.Menu, invite);
                } else {
                    line.Invited = invite;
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
                setResult(RESULT_FIRST_USER);
                finish();
            }
        };
        new WcfOperations().LineInvite(line.IdLine, invite, callback, ShowRegisterAct.this, motive);

    }

    /**
     * Asks the server to send the order list to the kitchen again; a reply with SerialIdOk true
     * leaves the screen as it is.
     */
    private void ReprintKitchen() {
        OkHttpStuff.CallbackResult callback = new OkHttpStuff.CallbackResult() {
            @Override
            public void CallbackOk(String response, Object data) {
                if (response == null) {
                    setResult(RESULT_FIRST_USER);
                    finish();
                    return;
                }
                if (!new Gson().fromJson(response, GenericResult.class).SerialIdOk) {
                    setResult(RESULT_FIRST_USER);
                    finish();
                }
            }

            @Override
            public void CallbackFailure() {
                AndroidOperations.AppendLog("ShowRegisterAct - (ReprintKitchen - DISCONNECT");
                setResult(RESULT_FIRST_USER);
                finish();
            }
        };
        new WcfOperations().MakeRepeatListToKitchen(callback, ShowRegisterAct.this);
    }

    /**
     * An empty order cannot be split. CREATE_SUBORDER permission and a Yes in the confirmation are
     * both needed before the sale is sent.
     */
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

        AndroidOperations.CheckPermission(ShowRegisterAct.this, callback, TypePermissions.CREATE_SUBORDER);

    }

    private void AskCreateSubOrder_Action() {
        if (!Parameters.ModeOffline) {
            try {
                String msgResponse = _wcf.CheckAvailability(5000);
                if (msgResponse != null && !msgResponse.isEmpty()) {
                    _andOP.ShowMessage(this, getString(R.string.Warning) + ":", msgResponse);
                    return;
                }
            } catch (IOException e) {
                Log.i("Error", String.valueOf(e.getMessage()));
                Toast.makeText(this, e.getMessage(), Toast.LENGTH_LONG).show();
            }
        }

        OkHttpStuff.CallbackResult callback = new OkHttpStuff.CallbackResult() {
            @Override
            public void CallbackOk(String response, Object data) {
                if (response == null) {
                    setResult(RESULT_FIRST_USER);
                    finish();
                    return;
                }
                GenericResultInt gri = new Gson().fromJson(response, GenericResultInt.class);

                // A serial failure or Value -1 ends the screen with RESULT_FIRST_USER.
                if (!gri.SerialIdOk || gri.Value == -1) {
                    Parameters.SerialOk = false;
                    setResult(RESULT_FIRST_USER);
                    finish();
                    return;
                }

                // Value 1 stores the table's last sub-order number plus one for a new sub-order,
                // and any other value stores -1; the screen then finishes with RESULT_OK.
                AndroidOperations.CreateNewSubOrderNumber = gri.Value == 1 ? GetLastSubOrderNumber() + 1 : -1;
                setResult(RESULT_OK);
                finish();
            }

            @Override
            public void CallbackFailure() {
                AndroidOperations.AppendLog("ShowRegisterAct:AskCreateSubOrder - DISCONNECT");
                setResult(RESULT_FIRST_USER);
                finish();
            }
        };

        WcfOperations sendWcf = new WcfOperations();
        // Sends the sale with true as the first argument, where Send and Go pass false.
        sendWcf.wcf_MakeSend(true, true, AndroidOperations.OrderData.ApplyOfficialTip, callback, this);
    }

    /**
     * Offline it returns 0. Online it reads the table's last sub-order number with a blocking GET;
     * on any error it sets RESULT_FIRST_USER without finishing and returns 0.
     */
    private int GetLastSubOrderNumber() {
        if (Parameters.ModeOffline) return 0;

        OkHttpStuff wcf = new OkHttpStuff(Parameters.WcfUrl);
        Map<String, String> params = new HashMap<String, String>();
        params.put("deviceid", AndroidOperations.DeviceID);
        params.put("table", String.valueOf(AndroidOperations.CurrentTable));

        int out;

        try {
            String response = wcf.syncGet("GetLastSubOrderNumber/", params);
            out = new Gson().fromJson(response, int.class);
        } catch (Exception e) {
            AndroidOperations.AppendLog("GetLastSubOrderNumber(): " + e.getMessage());
            setResult(RESULT_FIRST_USER);
            return 0;
        }

        return out;
    }

    /**
     * Offline, or when VAT is included in the prices, the total is summed from the adapter;
     * otherwise the server computes it. Invited lines add nothing.
     */
    private void GetOrderTotal() {

        if (Parameters.ModeOffline || Parameters.VatIncluded) {
            double total = 0;

            for (int n = 0; n < m_adapter.getCount(); n++) {
                FreezeSalesOrderLine item = m_adapter.getItem(n);
                if (!item.Invited) {
                    // Each line adds price times quantity plus quantity times each option price: 2
                    // at 3,50 with a 0,50 option gives 7,00 + 1,00 = 8,00.
                    total += (item.Price * item.Quantity);

                    if (item.Options != null) {
                        for (FreezeSalesOrderLineOption option : item.Options) {
                            total += (item.Quantity * option.Price);
                        }
                    }

                }
            }
            _total = total;

            double finalTotal = total;
            // The label is set on the UI thread because some callers run on a callback thread.
            runOnUiThread(() -> _txtTotal.setText(Parameters.CurrentCurrencySymbol + " " + Parameters.MoneyFormatNoSymbol.format(finalTotal)));

            return;
        }

        OkHttpStuff.CallbackResult result = new OkHttpStuff.CallbackResult() {
            @Override
            public void CallbackOk(String response, Object objData) {

                if (response == null || response.isEmpty()) {
                    setResult(RESULT_FIRST_USER);
                    finish();
                    return;
                }

                GenericResultDouble grd = new Gson().fromJson(response, GenericResultDouble.class);

                if (!grd.SerialIdOk) {
                    Parameters.SerialOk = false;
                    setResult(RESULT_FIRST_USER);
                    finish();
                    return;
                }

                double value = grd.Value;
                // The server value replaces _total before the label is updated.
                _total = value;

                runOnUiThread(() -> {
                    _txtTotal.setText(Parameters.CurrentCurrencySymbol + " " + Parameters.MoneyFormatNoSymbol.format(value));
                });

            }

            @Override
            public void CallbackFailure() {
                AndroidOperations.AppendLog("ShowRegisterAct - (GetOrderTotal) DISCONNECT");
                setResult(RESULT_FIRST_USER);
                finish();
            }
        };
        // The request is started on the UI thread of MainActivity's instance, whatever thread
        // calls this method.
        MainActivity.getInstance().runOnUiThread(() -> new WcfOperations().GetOrderTotal(result, this));
    }

    /**
     * Opens the screen that edits the quantity of the given line. Per-kg articles open the kg
     * screen (request 21) unless their price comes from the scale, per-litre articles open the
     * litre screen (request 23), and others open the quantity screen (request 0).
     */
    public void EditAmount(FreezeSalesOrderLine item) {

        // Returns while another action holds the guard; AskRemoveLine clears it before calling for
        // this reason.
        if (_pressed) return;

        _editArticleKg = false;
        _editArticleLt = false;

        _pressed = true;
        _timerPressed.start();

        // With a null line an error is shown and _pressed stays set until the 2 s timer clears it.
        if (item == null) {
            _andOP = new AndroidOperations(this);
            _andOP.ShowMessage(getString(R.string.Error), getString(R.string.ShowRegisterChangeQtyError));
            return;
        }

        // The kg or litre choice depends on the article in the main tree, found by the line's
        // article number.
        var itemClicked = Parameters.ItemNormal.GetArticle(item.Article);

        if (item.MenuPart) {
            Toast.makeText(this, R.string.CannotEditMenuPart, Toast.LENGTH_LONG).show();
            _pressed = false;
            return;
        }

        if (itemClicked != null && itemClicked.PricePerKg) {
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
            intent.putExtra("quantity", item.Quantity);
            intent.putExtra("printed", item.Printed);
            intent.putExtra("printedInKitchen", item.PrintedInKitchen);
            // delete tells the quantity screen that the entry is the number of units to remove;
            // _quantity keeps the current amount for request 0 to compare.
            intent.putExtra("delete", _screenDelete);
            _quantity = item.Quantity;
            startActivityForResult(intent, 0);
        }
    }

    /**
     * Changes the course of the selected line: request 4 with isNew false writes the new course to
     * the line and, online, to the server. Any exception shows the change-quantity error.
     */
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

    /**
     * isNew comes back in the result: true adds _selectedItem with the chosen course, false
     * changes the selected line.
     */
    private void DoChangeCourse(boolean ask) {
        var intent = new Intent(ShowRegisterAct.this, SelectDinnerPassAct.class);
        intent.putExtra("isNew", ask);
        startActivityForResult(intent, 4);
    }

    /**
     * Texts longer than 24 characters keep only their first 23: a 30-character text shows 23; one
     * of exactly 24 is shown whole.
     */
    public void SetCurrentLine(String text) {
        if (text != null && text.length() > 24)
        {
            text = text.substring(0, 23);
        }
        _txtCurrentLine.setText(text);
    }

    /**
     * Leaves with RESULT_CANCELED, first asking for confirmation when the order changed in this
     * screen; No clears _pressed again.
     */
    private void AskCancelSale() {
        if (_pressed) return;
        _pressed = true;

        if (_orderChanged) {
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
     * The disabled tab button marks the visible frame; the shortcut folder check in
     * LoadBottomShortCuts relies on this.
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

    /**
     * Shows the lines frame and scrolls to CurrentPosition.
     */
    private void ShowLines() {

        _btnExpand.setEnabled(false);
        _btnExpand2.setEnabled(false);

        _btnArticles.setEnabled(true);
        _btnLines.setEnabled(false);

        _frmArticles.setVisibility(View.GONE);
        _frmLines.setVisibility(View.VISIBLE);

        _btnExpand.setEnabled(true);
        _btnExpand2.setEnabled(true);

        _registerLines.setSelection(CurrentPosition);
    }

    /**
     * RESULT_CANCELED tells the caller the sale was left without sending.
     */
    private void yesCancelSale() {

        setResult(RESULT_CANCELED);
        finish();
    }

    /**
     * The back key goes through the same confirmation as the cancel button.
     */
    @Override
    public void onBackPressed() {
        AskCancelSale();
    }

    /**
     * Chains EventDataClick calls: ResultOk gets the index passed as keyResult, so the diner flow
     * can add the next default product.
     */
    interface EventDataClickResult {
        void ResultOk(int index);
    }

    /**
     * Continues every flow that opened a child screen, chosen by request code. Most branches
     * finish the article chain with MakeAddLine, or send the edit of an existing line and redraw
     * the list, then clear _pressed and re-enable article taps after a delay.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent result) {
        if (resultCode == RESULT_FIRST_USER) {// Principal menu
            AndroidOperations.AppendLog("BackToMain FROM:" + this);
            setResult(RESULT_FIRST_USER);
            finish();
            return;
        }
        // Quantity screen. In the result, isArticle true means a line quantity was edited; false
        // means the amount label set the multiplier.
        if (requestCode == 0) {
            if (resultCode == RESULT_OK) {
                // The new quantity, 1.0 when the extra is missing.
                double quantity = result.getDoubleExtra("newQty", 1.0);
                boolean negative = result.getBooleanExtra("delete", false);
                boolean isArticleLine = result.getBooleanExtra("isArticle", false);
                if (isArticleLine) {
                    _orderChanged = true;
                    int idx;
                    double quantityToDelete;

                    quantityToDelete = quantity;
                    // In delete mode the entry is the number of units to remove: a line of 5 with
                    // 2 entered becomes 3. Removing more units than the line has is refused.
                    if (_screenDelete && _quantity > 1) {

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
                    // Lowering the quantity of a menu head is checked against its menu parts
                    // first.
                    if (quantity < qtyOriginal) {
                        try {
                            if (!MenuOperations.CanChangeAmountArticleFatherOfMenu(lineInfo, quantityToDelete, _registerLines)) {
                                _screenDelete = false;
                                _pressed = false;
                                Toast.makeText(this, R.string.CantChgMenuAmount, Toast.LENGTH_LONG).show();
                                return;
                            }

                        } catch (IOException exIO) {
                            Log.i("Error", String.valueOf(exIO.getMessage()));
                            Toast.makeText(this, exIO.getMessage(), Toast.LENGTH_LONG).show();

                        }
                    }
                    // For a line inside a promotion, PromoHeader is the IdLine of its header
                    // line. The child may not end up with more units than the header has.
                    if (lineInfo.PromoHeader > -1) {
                        // The promotion header is the row whose IdLine equals this line's
                        // PromoHeader.
                        FreezeSalesOrderLine parent = null;
                        for (int i = 0; i < _registerLines.getCount(); i++) {
                            FreezeSalesOrderLine line = (FreezeSalesOrderLine) _registerLines.getItemAtPosition(i);
                            if (line.IdLine == lineInfo.PromoHeader)
                                parent = line;
                        }
                        if (parent.Quantity < quantityToDelete) {
                            _andOP.ShowMessage(ShowRegisterAct.this, getString(R.string.PromotionTitle), getString(R.string.CantChangePromo));
                            return;
                        }
                        lineInfo.Quantity = quantityToDelete;
                    } else {
                        // For a header line, children below it with a larger quantity are lowered
                        // to the new one: header 3 to 1 with a child of 2 leaves the child at 1.
                        for (int i = idx; i < _registerLines.getCount(); i++) {
                            FreezeSalesOrderLine line = (FreezeSalesOrderLine) _registerLines.getItemAtPosition(i);
                            if (line.PromoHeader == lineInfo.IdLine && quantityToDelete < line.Quantity) {
                                line.Quantity = quantityToDelete;
                            }
                        }
                        lineInfo.Quantity = quantityToDelete;
                        // A quantity of 0 goes to the removal confirmation.
                        if (lineInfo.Quantity == 0) {
                            RemoveLineAction(quantity, qtyOriginal);
                        }
                    }

                    // Delete mode with units left goes to the removal confirmation; a plain
                    // reduction also confirms, with the difference (5 to 3 removes 2); an increase
                    // is applied locally offline, or sent online after the limit check.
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
                                            // SoldAmount drops by original minus new, scaled by
                                            // PieceDiscount; for an increase from 2 to 5 the
                                            // difference is -3, so SoldAmount rises by 3.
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
                        double currentQty = qtyOriginal;
                        double newQty = quantity;

                        if (lineInfo.PieceDiscount > 0) {
                            currentQty = currentQty * lineInfo.PieceDiscount;
                            newQty = newQty * lineInfo.PieceDiscount;
                        }

                        // An increase that would pass the limit is refused: limit 10, sold 8, and
                        // 2 raised to 5 give 8 - (2 - 5) = 11, so the old quantity comes back from
                        // _quantity.
                        if (itemPos != null && itemPos.SalesCount > 0 && ((itemPos.SoldAmount - (currentQty - newQty)) > itemPos.SalesCount)) {
                            _andOP.ShowMessage(ShowRegisterAct.this, getString(R.string.Warning), getString(R.string.LimitInfo));
                            _pressed = false;
                            lineInfo.Quantity = this._quantity;
                        } else {
                            // The value sent equals the line's new quantity in both modes.
                            _wcf.ChangeQuantity(lineInfo.IdLine, quantityToDelete, cb, this);
                        }
                    }
                    // The current-line strip shows the line's resulting quantity.
                    SetCurrentLine(Parameters.QuantityFormat.format(lineInfo.Quantity) + " " + lineInfo.Description);
                } else {
                    // The multiplier label shows the value with an "x": 3.0 shows "3.0x".
                    _currentAmount = quantity;
                    _txtAmountArticle.setText(_currentAmount + "x");
                }
            } else {
                // A cancelled quantity screen leaves delete mode and clears the guard.
                _screenDelete = false;
                _pressed = false;
            }
        } else //Numero de comensales 
            if (requestCode == 2) {
                // Diner-count screen. The server call below returns the default products to add or
                // adjust.
                Bundle bd = result.getExtras();
                boolean newSale = bd.getBoolean("newsale", false);
                if (resultCode == RESULT_OK) {
                    _orderChanged = true;
                    int tableMembers = bd.getInt("tablemembers", 1);
                    // A negative count is sent as 0.
                    if (tableMembers < 0) {
                        tableMembers = 0;
                    }
                    OkHttpStuff syncCaller = new OkHttpStuff(Parameters.WcfUrl);
                    Map<String, String> values = new HashMap<>();
                    values.put("deviceid", AndroidOperations.DeviceID);
                    values.put("tablemembers", String.valueOf(tableMembers));
                    values.put("newsale", String.valueOf(newSale));
                    // Taps stay blocked until the server answers; a non-null reply turns them on
                    // again.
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
                        // The reply is a list of articles.
                        List<ItemDataNode> resp = new Gson().fromJson(output, listType);
                        if (resp != null) {
                            AcceptArticleClicks = true;
                            // A new sale adds each default product with the diner count as its
                            // quantity, one after another: 4 diners and 2 products give two lines
                            // of 4. When the list is done, the table name is asked if required.
                            if (newSale) {
                                AndroidOperations.OrderData.TableMembers = tableMembers;
                                int members = tableMembers;
                                if (resp.size() > 0) {
                                    EventDataClickResult actionOnResponse = new EventDataClickResult() {
                                        @Override
                                        public void ResultOk(int index) {
                                            // Each ResultOk moves to the next product; after the
                                            // last one the chain ends.
                                            index++;
                                            if (index < resp.size()) {
                                                // Each product's price is set from its current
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
                                    // The shortcut panel is set up again after the first default
                                    // product starts.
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
                                // For a sale that exists, every default-per-customer line is set
                                // to the diner count. Lowering it needs the same permissions as
                                // deleting, and raising it applies directly.
                                boolean defTicket = false;
                                for (int i = 0; i < m_adapter.getCount(); i++) {
                                    FreezeSalesOrderLine line = m_adapter.getItem(i);
                                    if (line.DefaultProductPerCustomer) {
                                        defTicket = true;
                                        double quantity = tableMembers;
                                        if (quantity < line.Quantity) {
                                            final int currentMembers = tableMembers;
                                            if (line.PrintedInKitchen) {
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
                                                            AndroidOperations.CheckPermission(ShowRegisterAct.this, apm, TypePermissions.DELETE_LINE_AFTER_TICKET);
                                                        } else {
                                                            AndroidOperations.OrderData.TableMembers = currentMembers;
                                                            DoChangeAmount(line, currentMembers);
                                                        }
                                                    }

                                                    @Override
                                                    public void NotOk() {

                                                    }
                                                }, TypePermissions.DELETE_LINE);
                                            } else {
                                                if (line.Printed) {
                                                    AndroidOperations.CheckPermission(this, new AndroidOperations.PermissionResult() {


                                                        @Override
                                                        public void Ok() {
                                                            AndroidOperations.OrderData.TableMembers = currentMembers;
                                                            DoChangeAmount(line, currentMembers);
                                                        }

                                                        @Override
                                                        public void NotOk() {

                                                        }
                                                    }, TypePermissions.DELETE_LINE_AFTER_TICKET);
                                                } else {
                                                    AndroidOperations.OrderData.TableMembers = tableMembers;
                                                    DoChangeAmount(line, quantity);
                                                }
                                            }

                                        } else {
                                            AndroidOperations.OrderData.TableMembers = tableMembers;
                                            DoChangeAmount(line, quantity);
                                        }
                                    }
                                }

                                // With no default-per-customer lines, only the stored diner count
                                // changes.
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
                    // Cancelling the diner count of a new sale cancels the whole screen.
                    if (resultCode == RESULT_CANCELED && newSale) {
                        setResult(RESULT_CANCELED);
                        finish();
                    } else {
                        _pressed = false;
                    }
                }
            } else if (requestCode == 3) {
                // A finished table transfer ends this screen too.
                if (resultCode == RESULT_OK) {
                    setResult(RESULT_OK);
                    finish();
                }
                _pressed = false;
            }
        // This starts a new chain of tests, so it is also checked after the branches above; the
        // request codes differ, so only one branch matches.
        if (requestCode == 4) {

            if (resultCode == RESULT_OK) {
                int newCourse = result.getIntExtra("newCourse", 1);
                if (result.getBooleanExtra("isNew", false)) {
                    // A new article gets the chosen course and is added; text and promotion
                    // prompts run after the line exists.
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
                    // For an existing line the course is written to the selected row, then sent to
                    // the server when online.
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
            // Cleared as soon as the branch runs, even while the course change is still being
            // sent.
            _pressed = false;
        } else if (requestCode == 5) {
            // A finished payment ends this screen too.
            if (resultCode == RESULT_OK) {
                setResult(RESULT_OK);
                finish();
            }
            _pressed = false;
        } else if (requestCode == 6) {

            // Price screen.
            if (resultCode == RESULT_OK) {
                if (_selectedItem == null) {
                    _pressed = false;
                    return;
                }
                _orderChanged = true;
                double newPrice = result.getDoubleExtra("newPrice", 0.0);
                // A real article number means a new article: its price for the current table
                // tariff is replaced, or added when missing, and the chain goes on to pieces,
                // options, kg, litres, modifiers, course and text before adding.
                if (_selectedItem.Number > -1) {
                    if (_selectedItem.Tar.length > 0) {
                        boolean tariffFound = false;
                        // This entry can be the same object the tree article holds, so the new
                        // price also applies to later taps on it.
                        for (Tar tariff : _selectedItem.Tar) {
                            if (tariff.Number == AndroidOperations.CurrentTableTariff) {
                                tariffFound = true;
                                tariff.Price = newPrice;
                                break;
                            }
                        }
                        if (!tariffFound) {
                            Tar tariff = new Tar();
                            List<Tar> tariffList = new ArrayList<>(Arrays.asList(_selectedItem.Tar));
                            tariff.Number = AndroidOperations.CurrentTableTariff;
                            tariff.Price = newPrice;
                            tariffList.add(tariff);
                            _selectedItem.Tar = tariffList.toArray(new Tar[0]);
                        }

                    } else {
                        // With no tariffs the item gets a one-entry array with the new price.
                        Tar tariff = new Tar();
                        List<Tar> tariffList = new ArrayList<Tar>();
                        tariff.Number = AndroidOperations.CurrentTableTariff;
                        tariff.Price = newPrice;
                        tariffList.add(tariff);
                        Tar[] newTariff = new Tar[tariffList.size()];
                        newTariff[tariffList.size() - 1] = tariffList.get(0);
                        _selectedItem.Tar = newTariff;
                    }

                    // The price is kept for the pieces result, which writes it into its own tariff
                    // list.
                    _askPrice = true;
                    _newAskPrice = newPrice;
                    _selectedItem.Price = newPrice;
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
                        // When no further prompt is needed the line is added; a promotion prompt
                        // follows if the article has promotions.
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
                    // Number -1 changes the selected line: new price, piece reset to 0 and option
                    // prices set to 0.
                    FreezeSalesOrderLine lineInfo = (FreezeSalesOrderLine) _registerLines.getItemAtPosition(idx);
                    lineInfo.Price = newPrice;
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
                    // Offline the callback runs directly with an empty reply.
                    if (Parameters.ModeOffline) {
                        cb.CallbackOk("", null);
                        return;
                    }
                    _wcf.ChangePrice(lineInfo.IdLine, newPrice, cb, this);

                }


            } else {
                // A cancelled price screen re-enables taps at once.
                AcceptArticleClicks = true;
                _pressed = false;
            }

        } else if (requestCode == 7) {
            // Modifiers screen.
            if (resultCode == RESULT_OK) {
                if (_selectedItem == null) {
                    _pressed = false;
                    return;
                }
                _orderChanged = true;
                // The selected row index, used below to find the line in SaleLines.
                int idxNew = m_adapter.getPosition();
                // The screen returns -1 for a new article or the id of an edited line.
                int idLine = result.getIntExtra("idLine", -1);
                //New element
                if (idLine == -1) {
                    // A new article goes on to course or text, or is added with the modifiers
                    // picked.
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
                        // Offline the selected line's modifiers are replaced by the new selection,
                        // tagged with the edited line id.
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
                    // Online the modifiers are sent first; the line changes only when SerialIdOk
                    // is true.
                    OkHttpStuff.CallbackResult cb = new OkHttpStuff.CallbackResult() {
                        @Override
                        public void CallbackOk(String output, Object state) {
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
                // A cancelled modifiers screen drops both shared lists.
                AcceptArticleClicks = true;
                Parameters.OptionsArticle = null;
                Parameters.ModifiersArticle = null;
                _pressed = false;
            }

        } else if (requestCode == 8) {
            // Options screen.
            if (resultCode == RESULT_OK) {
                if (_selectedItem == null) {
                    _pressed = false;
                    return;
                }
                _orderChanged = true;
                int idxNew = m_adapter.getPosition();
                int idLine = result.getIntExtra("idLine", -1);
                String newDescription = result.getStringExtra("newDescription");
                //New element
                if (idLine == -1) {
                    // The ticket text returned with the options becomes the new article's ticket
                    // text.
                    _selectedItem.TicketText = newDescription;
                    // A new article goes on to modifiers, course or text, or is added.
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
                        ArrayList<FreezeSalesOrderLineOption> options = UpdateOptions(idLine);

                        // Offline the edited line gets the new text and options; numbering comes
                        // from UpdateOptions.
                        line.Description = newDescription;
                        line.Options = new FreezeSalesOrderLineOption[options.size()];
                        int i = 0;
                        for (FreezeSalesOrderLineOption option : options) {
                            line.Options[i] = option;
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
                    // The server gets the article, piece and selected options for the line.
                    _wcf.UpdateOptionals(idLine, _selectedItem.Number, _selectedItem.Piece, Parameters.OptionsArticle, cb, this);
                }
            } else {
                AcceptArticleClicks = true;
                Parameters.OptionsArticle = null;
                _pressed = false;
            }

        } else if (requestCode == 9) {//Menus
            // Menu screen.
            if (resultCode == RESULT_OK) {
                _orderChanged = true;
                // Without menu lines only the list and total are refreshed.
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
                    // -1 means a new menu, which is added as a line first; a real id edits the
                    // menu of that line.
                    int idx = result.getIntExtra("idline", -1);
                    AndroidOperations.ResultInterface sendMenu = () -> {
                        // The selected row is the menu head: MakeAddLine just selected the new
                        // line, or AskMenu opened the menu from this row.
                        FreezeSalesOrderLine line = (FreezeSalesOrderLine) _registerLines.getItemAtPosition(m_adapter.getPosition());
                        int insertPosition = m_adapter.getPosition() + 1;
                        int menuID = 0;
                        // Editing drops every other row of the same menu before the new parts go
                        // in.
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
                            // A new menu takes the largest Menu number plus one: with menus 1 and
                            // 3 it gets 4.
                            for (int i = 0; i < m_adapter.getCount(); i++) {
                                FreezeSalesOrderLine article = m_adapter.getItem(i);
                                if (article.Menu > menuID) {
                                    menuID = article.Menu;
                                }
                            }
                            menuID++;

                        }
                        line.Menu = menuID;
                        // The parts go in right below the head, in the order returned.
                        for (int i = 0; i < AndroidOperations.LinesInMenu.size(); i++) {
                            FreezeSalesOrderLine article = AndroidOperations.LinesInMenu.get(i);
                            article.Menu = menuID;
                            m_adapter.insert(article, insertPosition);
                            insertPosition++;
                        }

                        // A new menu turns that many units of priced default products into free
                        // lines.
                        if (idx == -1) {
                            RemoveDefaultProduct(line.Quantity);
                        }

                        if (Parameters.ModeOffline) {
                            m_adapter.notifyDataSetChanged();
                            // Offline the head article is looked up again to check for promotions.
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
                                        // Online the whole list is rebuilt from the server's copy.
                                        // The first head line in it (Menu not 0, not a part)
                                        // clears _hasAdditionalSale.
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
                    if (idx == -1) {
                        int defProdID = -1;
                        // An additional sale attaches the new menu to the last row as its
                        // promotion header.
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
            // Cleared when the branch ends, even while the menu lines are still being sent.
            _pressed = false;
        } else if (requestCode == 10) {
            // A fax or kitchen screen that returns RESULT_OK ends this screen with RESULT_OK.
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

            // Pieces screen.
            if (resultCode == RESULT_OK) {
                if (_selectedItem == null) {
                    _pressed = false;
                    return;
                }
                _orderChanged = true;
                double newPrice = result.getDoubleExtra("newPrice", 0.0);
                int pieceId = result.getIntExtra("piece", -1);
                double pieceDiscount = result.getDoubleExtra("pieceDiscount", 0.0);
                boolean dontShowOptions = result.getBooleanExtra("dontshowoptionals", false);
                String newDescription = result.getStringExtra("newDescription");
                if (_selectedItem.Number > -1) {

                    // The tariffs come from a static field the pieces screen fills.
                    _selectedItem.Tar = AskPiecesAct.tariff;
                    // A price entered earlier in the price screen goes into the current tariff
                    // entry and is then dropped.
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
                    _selectedItem.Price = newPrice;
                    _selectedItem.Piece = pieceId;
                    _selectedItem.PieceDiscount = pieceDiscount;
                    _selectedItem.TicketText = newDescription;
                    // Options and modifiers are taken again from the tree article.
                    ItemDataNode article = Parameters.ItemNormal.GetArticle(_selectedItem.Number);
                    if (article != null) {
                        _selectedItem.ChildOptions = article.ChildOptions;
                        _selectedItem.ChildModifiers = article.ChildModifiers;
                    }
                    // A menu article goes on to the quantity or the menu screen; others go on to
                    // options (unless the screen said not to show them), modifiers, course, or are
                    // added.
                    if (_selectedItem.Menu) {
                        if (!Parameters.QtyArticleMode) {
                            Intent ask = new Intent(this, AskQuantityAct.class);
                            ask.putExtra("quantity", _currentAmount);
                            ask.putExtra("isArticle", false);
                            startActivityForResult(ask, ACT_SHOWMENUQUANTITY);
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

            // Promotion screen. Taps are blocked first whatever the result.
            AcceptArticleClicks = false;
            ActivateGridDelayed();
            if (resultCode == RESULT_OK) {
                double price = result.getDoubleExtra("newPrice", 0.0);
                int articleNumber = result.getIntExtra("article", -1);
                boolean isMenu = result.getBooleanExtra("menu", false);
                // The article that offered the promotion; online it is sent with the chosen
                // article.
                int parentArticle = _selectedItem.Number;
                AndroidOperations.ResultInterface send = () -> {
                    _selectedItem = null;
                    GetOrderTotal();
                    AcceptArticleClicks = false;
                    ActivateGridDelayed();
                    _pressed = false;
                };

                // Offline the chosen article's price is set for the current tariff, and it is
                // added with the last row as its promotion header.
                if (Parameters.ModeOffline) {
                    // Offline, the chosen article is looked up in the promotions of the selected
                    // item. Its price goes into the current tariff of the chosen article, and it is
                    // added as a child of the last line in the order.
                    for (ItemDataNode article : _selectedItem.Promotions) {
                        if (article.Number == articleNumber) {
                            for (Tar tar : article.Tar) {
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
                    // A menu promotion opens the menu flow; _hasAdditionalSale makes request 9 add
                    // it free under the last row.
                    if (isMenu) {
                        _selectedItem = Parameters.ItemNormal.GetArticle(articleNumber);
                        if (!Parameters.QtyArticleMode) {
                            Intent ask = new Intent(this, AskQuantityAct.class);
                            ask.putExtra("quantity", _currentAmount);
                            ask.putExtra("isArticle", false);
                            startActivityForResult(ask, ACT_SHOWMENUQUANTITY);
                        } else {
                            ShowMenu(-1, _selectedItem, _currentAmount);
                        }
                        _hasAdditionalSale = true;
                    } else {
                        // A regular promotion article is fetched from the server, then added on
                        // the UI thread under the last row.
                        OkHttpStuff.CallbackResult cb = new OkHttpStuff.CallbackResult() {
                            @Override
                            public void CallbackOk(String output, Object state) {

                                Gson g = new Gson();
                                ItemDataNode article = g.fromJson(output, ItemDataNode.class);

                                FreezeSalesOrderLine sl = (FreezeSalesOrderLine) _registerLines.getItemAtPosition(AndroidOperations.OrderData.SaleLines.size() - 1);
                                runOnUiThread(() -> MakeAddLine(article, _currentAmount, sl.IdLine, true, true, send));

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
            // Kg screen.
            if (resultCode == RESULT_OK) {//Ask KG
                if (_selectedItem == null) {
                    _pressed = false;
                    return;
                }
                _orderChanged = true;
                // The result is an int; the price is the tariff times it divided by 1000: 250 with
                // a tariff of 12,00 gives 3,00.
                int quantity = result.getIntExtra("newKG", 0);
                _selectedItem.SetKG(quantity);
                _priceKg = quantity * _selectedItem.GetPriceTariff() / 1000.0;
                // Later prompts keep _selectedItem; ReturnAskKgLt(true) only refreshes the total
                // and the tap block.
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

                        // When re-weighing an existing line, the old line is deleted before the
                        // new one is added.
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
            // Recover-sale screen. The lines are reloaded from the server's memory; on an
            // IOException they stay as they were.
            if (resultCode == RESULT_OK) {
                List<FreezeSalesOrderLine> data = null;
                try {
                    data = _wcf.GetLinesInMemory();
                } catch (IOException exIO) {
                    Log.i("Error", String.valueOf(exIO.getMessage()));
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
            // Table-name screen.
            if (resultCode == RESULT_OK) {
                Bundle bd = result.getExtras();
                _orderChanged = true;

                String newTableName = bd.getString("tablename");
                AcceptArticleClicks = false;
                ActivateGridDelayed();
                // An empty name changes nothing; any other name is sent with its first letter in
                // upper case.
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
                            // The name is stored as typed but shown with the first letter in upper
                            // case.
                            AndroidOperations.TableName = newTableName;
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
            // Cancel-reason screen. With ForceReason an empty reason only shows a warning, and the
            // sale stays open.
            if (resultCode == RESULT_OK) {
                String message = result.getStringExtra("message");
                if (Parameters.ForceReason && Objects.requireNonNull(message).isEmpty()) {
                    _andOP.ShowMessage(ShowRegisterAct.this, getString(R.string.Warning), getString(R.string.ReasonForContinue));
                } else
                    RemoveSaleActionStep3(message);
            }
        } else if (requestCode == 18) { //Ask por motivo para eliminar una línea
            // Delete-reason screen; it goes on with the line and quantities saved before it
            // opened.
            if (resultCode == RESULT_OK) {
                String message = result.getStringExtra("message");
                if (Parameters.ForceReason && Objects.requireNonNull(message).isEmpty()) {
                    _andOP.ShowMessage(ShowRegisterAct.this, getString(R.string.Warning), getString(R.string.ReasonForContinue));
                } else
                    RemoveLineActionStep3(_lineToDelete, message, _qtyToDelete, _qtyOriginal);
            }
        } else if (requestCode == 19) { //Ask por motivo para invitar
            // Invite-reason screen; it goes on with the line and state saved before it opened.
            if (resultCode == RESULT_OK) {
                String message = result.getStringExtra("message");
                if (Parameters.ForceReason && message != null && message.isEmpty()) {

                    _andOP.ShowMessage(ShowRegisterAct.this, getString(R.string.Warning), getString(R.string.ReasonForContinue));
                } else
                    MakeInvite_Action2(_lineToDelete, _isInvited, message);
            }
        } else if (requestCode == 20) {

            // Text screen.
            if (resultCode == RESULT_OK) {
                if (_selectedItem == null) {
                    _pressed = false;
                    return;
                }
                _orderChanged = true;
                String newDescription = result.getStringExtra("newText");
                // For a new article a blank text keeps its ticket text; the line is then added.
                if (_selectedItem.Number > -1) {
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
                    // Number -1 replaces the selected line's text; offline the callback runs
                    // directly.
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
            // Kg edit of an existing line.
            if (resultCode == RESULT_OK) {//Change KG
                _orderChanged = true;
                int value = result.getIntExtra("newKG", 0);
                int idx = m_adapter.getPosition();
                FreezeSalesOrderLine line = (FreezeSalesOrderLine) _registerLines.getItemAtPosition(idx);
                line.Weight = value;
                // Weight and tariff set the price: 500 at 8,00 gives 4,00.
                line.Price = (_selectedItem.GetPriceTariff() * line.Weight) / 1000;

                // Offline the line is removed and put back at the same row as a new line: new id,
                // not printed in the kitchen.
                if (Parameters.ModeOffline) {
                    int indexInsert = m_adapter.getPosition();
                    RemoveLineActionStep2(line.Quantity, line.Quantity);
                    line.IdLine = ++(MaxID);
                    line.PrintedInKitchen = false;
                    m_adapter.insert(line, indexInsert);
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
                    _wcf.ChangeWeight(line.IdLine, value, cb, this);
                }
            }
        } else if (requestCode == 22) {

            // Litre screen; the price is litres times the tariff: 0,75 at 4,00 gives 3,00.
            if (resultCode == RESULT_OK) {// Ask LT
                if (_selectedItem == null) {
                    _pressed = false;
                    return;
                }
                _orderChanged = true;
                double quantity = result.getDoubleExtra("newLT", 0);
                _selectedItem.SetLT(quantity);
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

                        // When re-measuring an existing line, the old line is deleted before the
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
            // Litre edit of an existing line; the price is the tariff times the litres, and
            // offline the line is put back with a new id.
            if (resultCode == RESULT_OK) {

                _orderChanged = true;
                double value = result.getDoubleExtra("newLT", 0);
                int idx = m_adapter.getPosition();
                FreezeSalesOrderLine line = (FreezeSalesOrderLine) _registerLines.getItemAtPosition(idx);

                line.Litre = value;
                line.Price = _selectedItem.GetPriceTariff() * line.Litre;

                if (Parameters.ModeOffline) {
                    int indexInsert = m_adapter.getPosition();
                    RemoveLineActionStep2(line.Quantity, line.Quantity);
                    line.IdLine = ++(MaxID);
                    line.PrintedInKitchen = false;
                    m_adapter.insert(line, indexInsert);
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
                    _wcf.ChangeLitre(line.IdLine, value, cb, this);
                }
            }

        } else if (requestCode == 24) {
            // Nothing to do for this request
        } else if (requestCode == 25) {
            // Assign-to-menu screen. It runs whatever the result: offline it only redraws, and
            // online it reloads all lines.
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


            // The first row is selected again, since the list can be rebuilt.
            if (m_adapter.getSize() > 0) {
                m_adapter.setSelectedPosition(0);
                _registerLines.setSelection(0);
            }

        } else if (requestCode == 26) {//Ask reason mover mesa a mesa
            // Transfer-reason screen. With ForceReason an empty reason only shows a warning.
            if (resultCode == RESULT_OK) {
                String message = result.getStringExtra("message");
                if (Parameters.ForceReason && Objects.requireNonNull(message).isEmpty()) {
                    _andOP.ShowMessage(ShowRegisterAct.this, getString(R.string.Warning), getString(R.string.ReasonForContinue));
                } else
                    DoChangeTableSale_Action2(message);
            }
        } else if (requestCode == 1011) {
            // Code 1011 answers a permission screen through the static callback stored in
            // AndroidOperations.
            if (resultCode == RESULT_OK) {
                AndroidOperations.PermissionResultCallBack.Ok();
            } else {
                AndroidOperations.PermissionResultCallBack.NotOk();
            }
        } else if (requestCode == ACT_SHOWMENUQUANTITY) {
            // Menu quantity: the entry becomes the multiplier and the menu opens with it;
            // cancelling re-enables taps.
            if (resultCode == RESULT_OK) {
                double quantity = result.getDoubleExtra("newQty", 1.0);
                _currentAmount = quantity;
                ShowMenu(-1, _selectedItem, quantity);
            } else {
                AcceptArticleClicks = true;
            }
        }

    }

    /**
     * Sets the line to the amount; offline the list and total refresh at once, and online after
     * the server confirms.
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
                runOnUiThread(()-> {
                    m_adapter.notifyDataSetChanged();
                    GetOrderTotal();
                    _pressed = false;
                });
            }

            @Override
            public void CallbackFailure() {
                AndroidOperations.AppendLog("ShowRegisterAct - DISCONNECT");
                setResult(RESULT_FIRST_USER);
                finish();
            }
        };
        _wcf.ChangeQuantity(line.IdLine, amount, cb, this);
    }

    // Moves the given quantity from priced default-product lines into new free lines
    private void RemoveDefaultProduct(double quantity) {
        // Example: a priced default line of 3 with quantity 2 leaves it at 1 and adds a free line
        // of 2; with quantity 5 the line goes, a free line of 3 is added and 2 move on to the next
        // default line.
        double quantityToDiscount;
        for (int index = 0; index < m_adapter.getCount(); index++) {
            FreezeSalesOrderLine line = m_adapter.getItem(index);
            if (quantity <= 0.0)
                break;

            if (line.DefaultProductPerCustomer  && line.Price > 0.0) {
                if (quantity >= line.Quantity) {
                    quantityToDiscount = line.Quantity;
                    quantity -= line.Quantity;
                    line.Quantity = 0;
                } else {
                    line.Quantity -= quantity;
                    quantityToDiscount = quantity;
                    quantity = 0.0;
                }
                // The free copy gets a new local id from MaxID.
                FreezeSalesOrderLine newLine = line.clone();
                newLine.Quantity = quantityToDiscount;
                newLine.Price = 0.0;
                newLine.IdLine = ++MaxID;
                m_adapter.add(newLine);
                // An emptied line is removed and the index steps back so the next row is not
                // skipped.
                if (line.Quantity <= 0) {
                    m_adapter.remove(line);
                    index--;
                    if (m_adapter.getCount() > 0) {
                        m_adapter.setSelectedPosition(m_adapter.getPosition() - 1);
                    }
                }
             }
        }
    }

    /**
     * Deletes the selected line on the server with amount 0.0 and no reason, then drops the row or
     * its menu group in the callback.
     */
    private void RemoveArticleWithKgLt() {
        if (_registerLines.getItemAtPosition(m_adapter.getPosition()) == null)
            return;

        final FreezeSalesOrderLine lineToDelete = (FreezeSalesOrderLine) _registerLines.getItemAtPosition(m_adapter.getPosition());
        OkHttpStuff.CallbackResult cb = new OkHttpStuff.CallbackResult() {
            @Override
            public void CallbackOk(String result, Object status) {
                if (result == null || result.isEmpty()) {
                    AndroidOperations.AppendLog("Restarting from RemoveLineActionStep2");
                    setResult(RESULT_FIRST_USER);
                    finish();
                    return;
                }
                Gson gson = new Gson();
                GenericResult genericResult = gson.fromJson(result, GenericResult.class);
                if (!genericResult.SerialIdOk) {
                    setResult(RESULT_FIRST_USER);
                    finish();
                }
                runOnUiThread(() -> {
                    if (lineToDelete.Menu > 0) {
                        m_adapter.RemoveMenu(lineToDelete.Menu);
                    } else {
                        m_adapter.remove(lineToDelete);
                    }
                    m_adapter.notifyDataSetChanged();
                    GetOrderTotal();
                    _pressed = false;
                });
            }

            @Override
            public void CallbackFailure() {
                AndroidOperations.AppendLog("ShowRegisterAct:DeleteLine - DISCONNECT");
                setResult(RESULT_FIRST_USER);
                finish();
            }
        };
        _wcf.DeleteLine(lineToDelete.IdLine, "" ,0.0, cb, this);
    }

    /**
     * true keeps _selectedItem for a prompt that still needs it; false ends the chain. Both
     * refresh the total, block taps for a short time and clear _pressed.
     */
    private void ReturnAskKgLt(boolean keepSelectedItem) {
        if (!keepSelectedItem)
            _selectedItem = null;
        GetOrderTotal();
        AcceptArticleClicks = false;
        ActivateGridDelayed();
        _pressed = false;
    }
}
