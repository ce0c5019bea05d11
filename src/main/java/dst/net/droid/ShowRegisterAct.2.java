package dst.net.droid;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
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
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.preference.PreferenceManager;

import com.google.gson.Gson;
import dst.net.jsonObj.Currencies;
import dst.net.jsonObj.FreezeSalesOrderLine;
import dst.net.jsonObj.GenericResultInt;
import dst.net.jsonObj.ItemDataNode;
import dst.net.tools.ActionItem;
import dst.net.tools.QuickAction;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.Date;
import java.util.Objects;

/**
 * This is the order entry screen for a table, customer or hotel room. It loads the current sale,
 * shows lines and an article grid, and sends, pays or changes the sale.
 */
public class ShowRegisterAct extends Activity {
    private AndroidOperations _andOP;
    private ItemDataNode _selectedItem;
    public Date LastArticleAdded;
    private Handler _handler;
    private Runnable _runnable;
    private Runnable _runnableDisableGrid;
    private CountDownTimer _timerPressed;
    private Context _context;
    private boolean _pressed;
    private int _waitMilliseconds;
    private int _waitMillisecondsToEnable;
    private int _currentParent;
    private WcfOperations _wcf;
    private boolean _expandedSC;
    private boolean _newSale;
    private boolean _orderChanged;
    public boolean AcceptArticleClicks;
    private int _forceDinerMode;
    private CheckBox _chkOT;
    private int _screenHotel;
    private TextView _txtTotal;
    private TextView _txtCurrentLine;

    private ListView _registerLines;
    public GridView GridviewArticles;
    private LinearLayout _lySc;
    private LinearLayout _headOptions;
    private RelativeLayout _reLLin;
    private Button _btnArticles;
    private Button _btnLines;
    private Button _btnExpand;
    private Button _btnExpand2;

    private TextView _txtAmountArticle;
    private TextView _txtTableNameCustom;
    private FrameLayout _frmLines;
    private FrameLayout _frmArticles;
    /**
     * The quantity multiplier for the next article starts at 1, shown as "1x".
     */
    private double _currentAmount=1;

    public static int MaxID = 0;

    private double _total = 0;

    private RegisterLinesAdapter m_adapter;


    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The permit-all thread policy lets the blocking calls made from onCreate and the click
        // handlers, such as CheckAvailability and GetQuantityAll, run on the main thread without
        // the default policy stopping them.
        StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
        StrictMode.setThreadPolicy(policy);

        super.onCreate(savedInstanceState);
        // The screen is locked to portrait, so the layout is never recreated by rotation.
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

        // This is a 2-second guard. Ticks are ignored, and onFinish clears _pressed, so a button
        // that set _pressed and started this timer accepts taps again after 2000 ms.
        _timerPressed = new CountDownTimer(2000, 500)
        {
            public void onTick(long millisUntilFinished) {

            }
            public void onFinish() {
                _pressed=false;
            }
        };

        Bundle extras = getIntent().getExtras();
        // The starting intent must carry extras, because getExtras is dereferenced without a
        // check. "screenHotel" equal to 1 selects the hotel room mode.
        _newSale = extras.getBoolean("newsale", false);
        _screenHotel = extras.getInt("screenHotel",0);

        //Build menu
        ActionItem dinnerItem 		= new ActionItem(2, getString(R.string.MenuDinerNum), getResources().getDrawable(R.drawable.menu_guess));
        ActionItem actionItem 		= new ActionItem(1, getString(R.string.MenuSubOrder), getResources().getDrawable(R.drawable.menu_suborder));
        ActionItem changeSaleItem 	= new ActionItem(3, getString(R.string.MenuChangeSale), getResources().getDrawable(R.drawable.menu_changesale));
        ActionItem addKitchenItem 	= new ActionItem(10, getString(R.string.MenuKitchen), getResources().getDrawable(R.drawable.menu_fax));
        ActionItem addKitchenMessage 	= new ActionItem(4, getString(R.string.KitchenMessageMenu), getResources().getDrawable(R.drawable.menu_kitchen));
        ActionItem addFaxItem 		= new ActionItem(5, getString(R.string.MenuFax), getResources().getDrawable(R.drawable.menu_fax));
        ActionItem addGoItem        = new ActionItem(6, getString(R.string.MenuGoCourses), getResources().getDrawable(R.drawable.menu_gocourse));

        ActionItem cancelItem 		= new ActionItem(7, getString(R.string.ShowRegisterAskCancelMenu), getResources().getDrawable(R.drawable.menu_cancelsale));
        ActionItem recoverItem 		= new ActionItem(8, getString(R.string.ShowRegisterRecoverSale), getResources().getDrawable(R.drawable.menu_gocourse));
        ActionItem tableNameItem 	= new ActionItem(9, getString(R.string.ShowRegisterTableName), getResources().getDrawable(R.drawable.menu_tablename));
        ActionItem prepaidItem      = new ActionItem(11, getString(R.string.Prepaid), getResources().getDrawable(R.drawable.menu_coins));
        ActionItem assignItem       = new ActionItem(12, getString(R.string.AssignToMenu), getResources().getDrawable(R.drawable.menu_assign));


        // Menu order follows the order of the addActionItem calls. Each item appears only when its
        // Parameters flag does not hide it.
        QuickAction qa				= new QuickAction(this, 1);
        if (!Parameters.HideTransferSale){
            qa.addActionItem(changeSaleItem);
        }
        if (!Parameters.HideSubOrders) {
            qa.addActionItem(actionItem);
        }
        if (Parameters.ECDinnerPassActive && !Parameters.HideNextCourses) {
            qa.addActionItem(addGoItem);
        }

        // Prepaid is offered only online and never on the hotel room screen.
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

            if (actionId==3){
                AskDoChangeTableSale();
            }
            else if (actionId == 7){
                removeSale_Step1();
                // From here on, later messages use an instance built on the activity rather than
                // on the application context created in onCreate.
                _andOP = new AndroidOperations(this);
            }
            else if (actionId == 1){
                // OrderType 1 means a customer order, set further down when CurrentTable is 0 and
                // a customer with Number > 0 is current. Sub-orders, diner count, table name and
                // sale recovery are refused for it, and _pressed is cleared so the other buttons
                // stay usable.
                if (AndroidOperations.OrderType==1)
                {
                    _andOP.ShowMessage(this, getString(R.string.Warning), getString(R.string.NotApplicable));
                    _pressed=false;
                }
                else
                    AskCreateSubOrder();
            }
            else if (actionId == 2)
            {
                if (AndroidOperations.OrderType==1)
                {
                    _andOP.ShowMessage(this, getString(R.string.Warning), getString(R.string.NotApplicable));
                    _pressed=false;
                }
                else
                    AskTableMembers(false);
            }
            else if (actionId == 11) {
                AskPrepaid();
            }
            else if (actionId == 6) {
                AskGoCourses();
            }
            else if (actionId == 12) {
                AssignToMenu();
            }
            else if (actionId == 10) {
                ReprintKitchen();
            } else if (actionId == 4) {
                AskKitchenMessage();
            }
            else if (actionId == 9) {
                if (AndroidOperations.OrderType==1)
                {
                    _andOP.ShowMessage(this, getString(R.string.Warning), getString(R.string.NotApplicable));
                    _pressed=false;
                }
                else
                    AskTableName();
            } else if (actionId == 8) {
                if (AndroidOperations.OrderType==1)
                {
                    _andOP.ShowMessage(this, getString(R.string.Warning), getString(R.string.NotApplicable));
                    _pressed=false;
                }
                else
                    AskSaleNumber();
            } else if (actionId == 5) {
                AskFaxPrinter();
            }
        });
        qa.setOnDismissListener((QuickAction.OnDismissListener) () ->
        {

        });

        _runnable = () ->
        {
            // This is a debounce. The total is refreshed only if more than _waitMilliseconds - 50
            // = 250 ms have passed since LastArticleAdded. A run 260 ms after the last add
            // refreshes and restamps the time; a run 200 ms after does nothing.
            if ((new Date().getTime()-LastArticleAdded.getTime()) >(_waitMilliseconds-50))
            {
                // While AcceptArticleClicks is false, the refresh is skipped entirely and
                // LastArticleAdded is left untouched.
                if (AcceptArticleClicks)
                {
                    LastArticleAdded = new Date();
                    GetOrderTotal();
                }
            }
        };
        _runnableDisableGrid = () ->
        {
            // This only re-opens article clicks. Whatever posts it decides the delay, and
            // _waitMillisecondsToEnable (400 ms) holds the configured value.
            AcceptArticleClicks = true;
        };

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

        if (Parameters.Theme==5)
        {
            _txtCurrentLine.setBackgroundResource(Parameters.ThemeColor);
            _txtCurrentLine.setTextColor(getResources().getColor(Parameters.ThemeTextColor));
            txtTable.setTextColor(getResources().getColor(Parameters.ThemeTextColor));
            _txtTableNameCustom.setTextColor(getResources().getColor(Parameters.ThemeTextColor));
        }

        if (!Parameters.QtyArticleMode)
            _txtAmountArticle.setVisibility(View.GONE);

        if (!Parameters.ShowOfficialTip)
            _chkOT.setVisibility(View.GONE);

        // definir listening
        HorizontalScrollView _horiscrolldin = findViewById(R.id.regScrollDinerMode);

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


        // With diner mode on, the eight course buttons are labelled from ECDinnerPassNames[0..7].
        // The array therefore needs at least eight non-null entries.
        if (!Parameters.ECDinnerMode && _horiscrolldin!=null)
        {
            _horiscrolldin.setVisibility(View.GONE);
            _forceDinerMode =-1;
        }
        else
        {
            _horiscrolldin.setVisibility(View.VISIBLE);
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
            // A blank or whitespace-only course name hides its button. Only visible buttons can
            // become the default selection.
            if (Parameters.ECDinnerPassNames[0].trim().isEmpty())
            {
                btnDiner1.setVisibility(View.GONE);
            }
            else
            {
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

            // The orange drawable marks the selected course. Every other button is reset to the
            // theme drawable on each click.
            Drawable defaultOrange = getResources().getDrawable(R.drawable.btn_orange);
            final Drawable defaultDrawableColor = getResources().getDrawable(Parameters.ThemeButton);

            Button finalBtnDiner1 = btnDiner1;
            Button finalBtnDiner2 = btnDiner2;
            Button finalBtnDiner3 = btnDiner3;
            Button finalBtnDiner4 = btnDiner4;
            Button finalBtnDiner5 = btnDiner5;
            Button finalBtnDiner6 = btnDiner6;
            Button finalBtnDiner7 = btnDiner7;
            Button finalBtnDiner8 = btnDiner8;

            btnDiner1.setOnClickListener(v ->
            {
                finalBtnDiner1.setBackgroundDrawable(defaultOrange);
                finalBtnDiner2.setBackgroundDrawable(defaultDrawableColor);
                finalBtnDiner3.setBackgroundDrawable(defaultDrawableColor);
                finalBtnDiner4.setBackgroundDrawable(defaultDrawableColor);
                finalBtnDiner5.setBackgroundDrawable(defaultDrawableColor);
                finalBtnDiner6.setBackgroundDrawable(defaultDrawableColor);
                finalBtnDiner7.setBackgroundDrawable(defaultDrawableColor);
                finalBtnDiner8.setBackgroundDrawable(defaultDrawableColor);

                // _forceDinerMode is the 1-based index of the selected course button. It keeps -1
                // when diner mode is off or no course name is set.
                _forceDinerMode = 1;
            });


            btnDiner2.setOnClickListener(v ->
            {
                finalBtnDiner1.setBackgroundDrawable(defaultDrawableColor);
                finalBtnDiner2.setBackgroundDrawable(defaultOrange);
                finalBtnDiner3.setBackgroundDrawable(defaultDrawableColor);
                finalBtnDiner4.setBackgroundDrawable(defaultDrawableColor);
                finalBtnDiner5.setBackgroundDrawable(defaultDrawableColor);
                finalBtnDiner6.setBackgroundDrawable(defaultDrawableColor);
                finalBtnDiner7.setBackgroundDrawable(defaultDrawableColor);
                finalBtnDiner8.setBackgroundDrawable(defaultDrawableColor);

                _forceDinerMode = 2;
            });

            btnDiner3.setOnClickListener(v ->
            {
                finalBtnDiner1.setBackgroundDrawable(defaultDrawableColor);
                finalBtnDiner2.setBackgroundDrawable(defaultDrawableColor);
                finalBtnDiner3.setBackgroundDrawable(defaultOrange);
                finalBtnDiner4.setBackgroundDrawable(defaultDrawableColor);
                finalBtnDiner5.setBackgroundDrawable(defaultDrawableColor);
                finalBtnDiner6.setBackgroundDrawable(defaultDrawableColor);
                finalBtnDiner7.setBackgroundDrawable(defaultDrawableColor);
                finalBtnDiner8.setBackgroundDrawable(defaultDrawableColor);

                _forceDinerMode = 3;
            });

            btnDiner4.setOnClickListener(v ->
            {
                finalBtnDiner1.setBackgroundDrawable(defaultDrawableColor);
                finalBtnDiner2.setBackgroundDrawable(defaultDrawableColor);
                finalBtnDiner3.setBackgroundDrawable(defaultDrawableColor);
                finalBtnDiner4.setBackgroundDrawable(defaultOrange);
                finalBtnDiner5.setBackgroundDrawable(defaultDrawableColor);
                finalBtnDiner6.setBackgroundDrawable(defaultDrawableColor);
                finalBtnDiner7.setBackgroundDrawable(defaultDrawableColor);
                finalBtnDiner8.setBackgroundDrawable(defaultDrawableColor);

                _forceDinerMode = 4;
            });

            btnDiner5.setOnClickListener(v ->
            {
                finalBtnDiner1.setBackgroundDrawable(defaultDrawableColor);
                finalBtnDiner2.setBackgroundDrawable(defaultDrawableColor);
                finalBtnDiner3.setBackgroundDrawable(defaultDrawableColor);
                finalBtnDiner4.setBackgroundDrawable(defaultDrawableColor);
                finalBtnDiner5.setBackgroundDrawable(defaultOrange);
                finalBtnDiner6.setBackgroundDrawable(defaultDrawableColor);
                finalBtnDiner7.setBackgroundDrawable(defaultDrawableColor);
                finalBtnDiner8.setBackgroundDrawable(defaultDrawableColor);

                _forceDinerMode = 5;
            });

            btnDiner6.setOnClickListener(v ->
            {
                finalBtnDiner1.setBackgroundDrawable(defaultDrawableColor);
                finalBtnDiner2.setBackgroundDrawable(defaultDrawableColor);
                finalBtnDiner3.setBackgroundDrawable(defaultDrawableColor);
                finalBtnDiner4.setBackgroundDrawable(defaultDrawableColor);
                finalBtnDiner5.setBackgroundDrawable(defaultDrawableColor);
                finalBtnDiner6.setBackgroundDrawable(defaultOrange);
                finalBtnDiner7.setBackgroundDrawable(defaultDrawableColor);
                finalBtnDiner8.setBackgroundDrawable(defaultDrawableColor);

                _forceDinerMode = 6;
            });

            btnDiner7.setOnClickListener(v ->
            {
                finalBtnDiner1.setBackgroundDrawable(defaultDrawableColor);
                finalBtnDiner2.setBackgroundDrawable(defaultDrawableColor);
                finalBtnDiner3.setBackgroundDrawable(defaultDrawableColor);
                finalBtnDiner4.setBackgroundDrawable(defaultDrawableColor);
                finalBtnDiner5.setBackgroundDrawable(defaultDrawableColor);
                finalBtnDiner6.setBackgroundDrawable(defaultDrawableColor);
                finalBtnDiner7.setBackgroundDrawable(defaultOrange);
                finalBtnDiner8.setBackgroundDrawable(defaultDrawableColor);

                _forceDinerMode = 7;
            });

            btnDiner8.setOnClickListener(v ->
            {
                finalBtnDiner1.setBackgroundDrawable(defaultDrawableColor);
                finalBtnDiner2.setBackgroundDrawable(defaultDrawableColor);
                finalBtnDiner3.setBackgroundDrawable(defaultDrawableColor);
                finalBtnDiner4.setBackgroundDrawable(defaultDrawableColor);
                finalBtnDiner5.setBackgroundDrawable(defaultDrawableColor);
                finalBtnDiner6.setBackgroundDrawable(defaultDrawableColor);
                finalBtnDiner7.setBackgroundDrawable(defaultDrawableColor);
                finalBtnDiner8.setBackgroundDrawable(defaultOrange);

                _forceDinerMode = 8;
            });

            // The click runs the same code a user tap would, so the default course gets both the
            // highlight and its _forceDinerMode value.
            if (btnDinerOne != null)
                btnDinerOne.performClick();

        }

        // Options and Modifiers honour the _pressed guard but never set it themselves.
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

        btnRemove.setOnClickListener(v -> {
            if (_pressed) {
                return;
            } else {
                // Removal only acts while the line list is shown. The 2-second guard blocks a
                // second tap from removing another line.
                if (_frmLines.getVisibility() == View.VISIBLE) {
                    _pressed = true;
                    _timerPressed.start();
                    AskRemoveLine();
                }
            }
        });

        if (! Parameters.ShowLineToolBar)
            lineToolBarLayout.setVisibility(View.GONE);

        _lySc = findViewById(R.id.regLinSC);
        _reLLin =  findViewById(R.id.relativeLines);

        // inicializar variáveis
        _andOP = new AndroidOperations(this.getApplicationContext());

        // Each expand button toggles the flag and then animates over 350 ms.
        _btnExpand.setOnClickListener(v -> {
            _expandedSC = !_expandedSC;
            ExpandCollapseSC(350);
        });
        _btnExpand2.setOnClickListener(v -> {
            _expandedSC = !_expandedSC;
            ExpandCollapseSC(350);
        });

        _registerLines = (ListView) findViewById(R.id.regLines);
        GridviewArticles = (GridView) findViewById(R.id.gridviewArticles);
        GridviewArticles.setNumColumns(Parameters.ArticleColumns);
        GridviewArticles.setHorizontalScrollBarEnabled(true);

        // OrderType is decided here: 5 on the hotel room screen (screenHotel 1), 1 for a customer
        // order on table 0, and 0 for a normal table. It is set before PrepareSalesOrder and
        // before any menu action can read it.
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

        if (AndroidOperations.CurrentTableSubOrder > 0) {
            // Sub-orders are stored 0-based but shown 1-based. For example, table 12 with
            // CurrentTableSubOrder 1 reads "<table label> 12/2". Sub-order 0 adds no suffix.
            txtTable.setText(txtTable.getText() + "/" + (AndroidOperations.CurrentTableSubOrder + 1));
        }
        // This placeholder shows until GetOrderTotal runs near the end of onCreate.
        _txtTotal.setText("0,00");

        PrepareSalesOrder();

        // A custom name is shown only when it differs from the default "<table label> <number>".
        // An empty or default name leaves the field blank.
        if (AndroidOperations.TableName!=null && !AndroidOperations.TableName.equals(getString(R.string.ShowRegisterTable) + " " + AndroidOperations.CurrentTable)){
            if (!AndroidOperations.TableName.isEmpty())
                _txtTableNameCustom.setText("/ " + AndroidOperations.TableName);
            else
                _txtTableNameCustom.setText("");
        }
        else{
            _txtTableNameCustom.setText("");
        }

        int layoutRegister;

        if (! Parameters.ECDinnerPassActive) {
            // The diner layout is used whenever course passing is active, independent of diner
            // mode.
            layoutRegister = R.layout.registeritem;
        }
        else {
            layoutRegister = R.layout.registeritemdiner;
        }
        // The line adapter is built over OrderData.SaleLines after PrepareSalesOrder, so it sees
        // the prepared order's lines.
        m_adapter = new RegisterLinesAdapter(this, layoutRegister, AndroidOperations.OrderData.SaleLines);
        LoadOrderGrid();
        // Loading the existing lines does not count as a change.
        _orderChanged = false;

        _btnArticles.setOnClickListener(v ->  ShowArticles());

        _btnLines.setOnClickListener(v ->
        {
            // Switching back to the lines view resets the quantity multiplier to 1, keeping the
            // label and value in step.
            _currentAmount=1;
            _txtAmountArticle.setText("1x");
            ShowLines();
        });

        btnCancel.setOnClickListener(v -> AskCancelSale());

        btnOptions.setOnClickListener(v -> {
            qa.show(v);
            qa.setAnimStyle(4);
        });

        // Request code 0 with isArticle false asks for the multiplier used for the next articles,
        // not a line's quantity.
        _txtAmountArticle.setOnClickListener(v -> {
            Intent intent = new Intent(this, AskQuantityAct.class);
            intent.putExtra("quantity", _currentAmount);
            intent.putExtra("isArticle", false);
            startActivityForResult(intent, 0);
        });

        // Before paying online, a non-empty availability message stops the payment. An IOException
        // is only reported, and the payment goes ahead.
        btnPay.setOnClickListener(v -> {
            if (!Parameters.ModeOffline) {
                try {
                    String res = _wcf.CheckAvailability(5000);
                    if (res != null && !res.isEmpty()) {
                        _andOP.ShowMessage(ShowRegisterAct.this, getString(R.string.Warning) + ":", res);
                        return;
                    }
                } catch (IOException e) {
                    Log.i("Error", Objects.requireNonNull(e.getMessage()));
                    Toast.makeText(ShowRegisterAct.this, e.getMessage(), Toast.LENGTH_LONG).show();
                }
            }
            // The guard check comes after the availability call, so a blocked repeat tap still
            // pays for the network round trip.
            if (_pressed) {
                return;
            }
            else {
                _pressed = true;
                _timerPressed.start();

                AskMakePayment();

            }
        });

        // Send checks availability like Pay. A non-empty message cancels the send, and an
        // IOException is only reported before the send continues.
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
                    Log.i("Error", Objects.requireNonNull(e.getMessage()));
                    Toast.makeText(ShowRegisterAct.this, e.getMessage(), Toast.LENGTH_LONG).show();
                }
            }
            if (_pressed) {
                return;
            }
            else {
                _pressed = true;

                // The expand mode is saved before sending, because every send outcome finishes
                // this activity.
                SharedPreferences.Editor spedit =
                        PreferenceManager.getDefaultSharedPreferences(this).edit();

                spedit.putBoolean("expandmode", AndroidOperations.CurrentExpandMode);
                spedit.apply();

                OkHttpStuff.CallbackResult callbackResult = new OkHttpStuff.CallbackResult() {
                    @Override
                    public void CallbackOk(String result, Object obj) {
                        if (result != null) {
                            Gson gson = new Gson();
                            GenericResultInt wt = gson.fromJson(result, GenericResultInt.class);
                            // A Value of -1 or a rejected serial also clears Parameters.SerialOk,
                            // so the caller can tell a licence failure apart from a plain
                            // disconnect.
                            if (!wt.SerialIdOk || wt.Value == -1) {
                                Parameters.SerialOk = false;
                                ShowRegisterAct.this.setResult(1);
                                ShowRegisterAct.this.finish();
                                return;
                            }
                        }
                        else {
                            ShowRegisterAct.this.setResult(1);
                            ShowRegisterAct.this.finish();
                            return;
                        }
                        // A result of -1 is Activity.RESULT_OK and is returned only when the reply
                        // parses with SerialIdOk true and Value other than -1. Every failure path
                        // returns 1, which is RESULT_FIRST_USER.
                        ShowRegisterAct.this.setResult(-1);
                        ShowRegisterAct.this.finish();
                    }

                    @Override
                    public void CallbackFailure() {
                        AndroidOperations.AppendLog("ShowRegisterAct:Constructor - DISCONNECT");
                        ShowRegisterAct.this.setResult(1);
                        ShowRegisterAct.this.finish();
                    }
                };

                // This local instance shadows the _wcf field. The second argument true marks the
                // send that closes the screen, while Go passes false.
                WcfOperations _wcf = new WcfOperations();
                _wcf.wcf_MakeSend(false, true, AndroidOperations.OrderData.ApplyOfficialTip, callbackResult, ShowRegisterAct.this);
            }
        });

        // Go skips the availability check and the _pressed guard. On success the activity stays
        // open, and only failures finish it with result 1.
        btnGo.setOnClickListener(v ->
        {
            SharedPreferences.Editor spedit =
                    PreferenceManager.getDefaultSharedPreferences(this).edit();

            spedit.putBoolean("expandmode", AndroidOperations.CurrentExpandMode);
            spedit.apply();

            OkHttpStuff.CallbackResult callbackResult = new OkHttpStuff.CallbackResult() {
                @Override
                public void CallbackOk(String result, Object obj) {
                    if (result != null) {
                        Gson gson = new Gson();
                        GenericResultInt wt = gson.fromJson(result, GenericResultInt.class);
                        if (!wt.SerialIdOk || wt.Value == -1) {
                            Parameters.SerialOk = false;
                            ShowRegisterAct.this.setResult(1);
                            ShowRegisterAct.this.finish();
                            return;
                        }
                    }
                    else {
                        ShowRegisterAct.this.setResult(1);
                        ShowRegisterAct.this.finish();
                        return;
                    }

                    // the sale stays open; mark the sent lines as printed in kitchen
                    for (FreezeSalesOrderLine line: AndroidOperations.OrderData.SaleLines) {
                        line.PrintedInKitchen = true;
                    }
                }

                @Override
                public void CallbackFailure() {
                    AndroidOperations.AppendLog("ShowRegisterAct:Constructor - DISCONNECT");
                    ShowRegisterAct.this.setResult(1);
                    ShowRegisterAct.this.finish();
                }
            };
            WcfOperations _wcf = new WcfOperations();
            _wcf.wcf_MakeSend(false, false, AndroidOperations.OrderData.ApplyOfficialTip, callbackResult, ShowRegisterAct.this);
        });

        // -1 is the top level of the article tree. Prev moves one level up through GetParent, and
        // both Prev and Home do nothing when already at the top.
        btnPrev.setOnClickListener(v -> {
            if (_currentParent!= -1) {
                GridviewArticles.removeAllViewsInLayout();
                try {
                    _currentParent= Parameters.ItemNormal.GetParent(_currentParent);
                    GridviewArticles.setAdapter(new ImageAdapter(_currentParent,  ShowRegisterAct.this));
                } catch (UnsupportedEncodingException e1) {
                    Log.i("Error", Objects.requireNonNull(e1.getMessage()));
                    Toast.makeText(ShowRegisterAct.this, e1.getMessage(), Toast.LENGTH_LONG).show();
                }
            }
        });

        btnHome.setOnClickListener(v ->{
            if (_currentParent!= -1) {
                GridviewArticles.removeAllViewsInLayout();
                try {
                    _currentParent= -1;
                    GridviewArticles.setAdapter(new ImageAdapter(_currentParent, ShowRegisterAct.this));
                } catch (UnsupportedEncodingException e1) {
                    Log.i("Error", Objects.requireNonNull(e1.getMessage()));
                    Toast.makeText(ShowRegisterAct.this, e1.getMessage(), Toast.LENGTH_LONG).show();
                }
            }
        });

        // The checkbox starts from the order's stored official-tip flag.
        _chkOT.setChecked(AndroidOperations.OrderData.ApplyOfficialTip);

        // The checkbox has already toggled when the click arrives. If permission 79 is granted the
        // new state is stored on the order; if refused, the visual toggle is undone and the order
        // keeps its value.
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
                }, 79));

        // show the total in every configured currency
        _txtTotal.setOnClickListener(v ->
        {
            // The toast appears only when more than one currency is configured. With a single
            // currency, tapping the total does nothing.
            if (Parameters.CurrencyList.size() > 1) {
                StringBuilder amountsToShow = new StringBuilder(" ");
                String amountText;
                for (Currencies currency : Parameters.CurrencyList) {
                    // Each currency's figure is the order total divided by that currency's Rate.
                    // For example, a total of 20 at Rate 1.25 shows 16,00, depending on
                    // MoneyFormatNoSymbol.
                    amountText = Parameters.MoneyFormatNoSymbol.format(_total / currency.Rate.doubleValue());
                    // The dots pad each line to roughly the same width. Take the usual count as 17
                    // - 2*len, or 17 - len once 2*len passes 17. For example, "12,50" (len 5) gets
                    // 7 dots, "1.234,56" (len 8) gets 1 dot, and a 9-character amount gets 8 dots.
                    String fill = amountText.length() * 2 <= 17 ?
                            ".................".substring(amountText.length() * 2) :
                            ".................".substring(amountText.length());
                    amountsToShow.append(currency.Description + " (" + currency.AbbrSymbol + ")" + fill + amountText);
                    amountsToShow.append("\n\r");
                }
                // This drops the trailing "\n\r" appended after the last currency, so the toast
                // does not end in a blank line.
                StringBuilder temp = new StringBuilder(amountsToShow.substring(0, amountsToShow.length() - 2));
                Spannable spannableString = new SpannableString(temp.toString());
                spannableString.setSpan(new AlignmentSpan.Standard(Layout.Alignment.ALIGN_OPPOSITE), 0, temp.length() - 1,
                        Spanned.SPAN_INCLUSIVE_INCLUSIVE);
                Toast.makeText(_context, spannableString, Toast.LENGTH_LONG).show();
            }
        });

        // The article grid starts at the top level, -1, and _currentParent is set to match only
        // once the adapter is built.
        try {
            GridviewArticles.setAdapter(new ImageAdapter(-1,  ShowRegisterAct.this));
            _currentParent = -1;
        } catch (UnsupportedEncodingException e) {
            Log.i("Error", Objects.requireNonNull(e.getMessage()));
            Toast.makeText(ShowRegisterAct.this, e.getMessage(), Toast.LENGTH_LONG).show();
        }

        LoadBottomShortCuts();
        GetOrderTotal();

        // Stock quantities are fetched only in online mode.
        if (!Parameters.ModeOffline) {
            try {
                _wcf.GetQuantityAll();
            } catch (IOException e) {
                Log.i("Error", Objects.requireNonNull(e.getMessage()));
                Toast.makeText(ShowRegisterAct.this, e.getMessage(), Toast.LENGTH_LONG).show();
            }
        }

        // _expandedSC starts as the opposite of the saved expand mode. The delayed
        // ExpandCollapseSC call below then brings the shortcut area into line with it.
        _expandedSC = ! AndroidOperations.CurrentExpandMode;
        // MaxID is static and shared by every instance, so it must be reset here before being
        // recomputed as the highest IdLine in the loaded lines. It stays 0 for an empty order.
        MaxID = 0;


        // An order that already has lines opens on the line list. An empty one opens on the
        // article grid.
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

        // The call is posted with a 30 ms delay so it runs after onCreate returns and the views
        // are attached. It goes through whichever expand button is visible. If both are gone, no
        // initial expand or collapse happens.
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
        // The item selection is cleared last, after all views and adapters are set up.
        AndroidOperations.itemsSelected = null;
    }

}
