/*
 * Startup screen that brings the app to a usable state before any employee can sign in. On
 * creation it wires three buttons and starts a LoadViewTask. That task reads stored preferences
 * into the static Parameters fields and registers the device with the server. It then checks the
 * master password and loads configuration, images, lists and the article tree, while a progress
 * dialog shows each step through _handle and publishProgress. onPostExecute either enables Start,
 * or flips PanicMode and schedules another load through one of two countdown timers. Start checks
 * for an open session before opening an employee screen, and onActivityResult routes the results
 * of the password, configuration, terminal-init and permission screens using the instance flags
 * _loadOK, _serialOK, _wrongPassword, updateWarning and _pressed.
 */
package dst.net.droid;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.PackageManager.NameNotFoundException;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.Message;
import android.provider.Settings;
import android.provider.Settings.Secure;
import android.view.Display;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.preference.PreferenceManager;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.calmefen.api.exception.CalmeFenException;
import com.calmefen.sdk.CalmefenAPI;
import com.sunmi.impl.V1Printer;

import dst.net.droid.OkHttpStuff.CallbackResult;
import dst.net.jsonObj.ConfigurationData;
import dst.net.jsonObj.GenericResultInt;
import dst.net.jsonObj.ItemDataNode;
import dst.net.jsonObj.ModifierInfoData;
import dst.net.jsonObj.OptionInfoData;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Type;
import java.text.DecimalFormat;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import static dst.net.droid.AndroidOperations.CacheCleared;
import static dst.net.droid.AndroidOperations.DeviceID;
import static dst.net.droid.AndroidOperations.versionCode;
import static dst.net.droid.Employee.EmployeeImageMap;
import static dst.net.droid.Parameters.*;

public class MainActivity extends Activity {
    /**
     * Timeout in milliseconds passed to every OkHttpStuff and WcfOperations call during loading;
     * it is also the default for the "timeout" preference when none has been stored.
     */
    private static final int TIMEOUT_INIT = 5000;

    private SharedPreferences share;
    private Button _btnStart;
    private Button _btnDisconnect;
    private Button _btnConfig;
    private TextView _txtState;
    private TextView _txtPaytefMode;
    private TextView _txtRecon;
    private CountDownTimer cdTimer;
    private CountDownTimer cdTimerShort;
    /**
     * Static so the background task can reach it; each message carries a string resource id in its
     * what field, which becomes the dialog text on the thread that created the handler.
     */
    private static Handler _handle;
    private boolean _backPressed;
    /**
     * Counts consecutive failed loads across retries; reset to zero after a successful load and
     * used to choose between the short and the long retry timer.
     */
    private static int TRY_RECONNECT = 0;
    /**
     * 0 means no update notice, 1 means an update is available (server reply 2), and -1 means an
     * update is required (server reply -1), which stops retries.
     */
    private int updateWarning;
    private boolean _loadOK;
    private boolean _wrongPassword;
    private boolean _serialOK;
    private boolean _restartFromFail;
    /**
     * Guard against starting StartEmployee twice; cleared at the end of every onPostExecute and at
     * the top of every onActivityResult.
     */
    private boolean _pressed;
    private ProgressDialog progressDialog;
    /**
     * Set in the constructor, so it always points at the most recently constructed MainActivity;
     * it is passed as the context to the printer and payment SDK init calls.
     */
    private static MainActivity myContext;

    public MainActivity() {
        myContext = this;
    }

    /**
     * Returns whichever instance was built last, or null if none has been constructed yet.
     */
    public static MainActivity getInstance() {
        return myContext;
    }

    @Override
    public void onCreate(Bundle bundle) {

        super.onCreate(bundle);
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

        AndroidOperations.AppendLog("Starting APP");

        // Starts with an empty article tree, so the check on GetTotalItems during the first load
        // can decide whether the tree must be read.
        ItemNormal = new Item();
        _serialOK = true;
        _restartFromFail = false;

        // The what field is a string resource id sent from doInBackground; progressDialog must
        // already exist, which onPreExecute guarantees before any message is sent.
        _handle = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                progressDialog.setMessage(getString(msg.what));
            }
        };

        // Long retry countdown: 6000 ms with 1000 ms ticks. The first tick arrives near 6000 ms
        // left, so the text reads "Reconnect 5" or "Reconnect 6" and counts down. When it
        // finishes, a fresh LoadViewTask is started, because an AsyncTask can run only once.
        cdTimer = new CountDownTimer(6000, 1000) {

            @Override
            public void onTick(long millisUntilFinished) {

                _txtRecon.setVisibility(View.VISIBLE);
                _txtRecon.setTextColor(Color.YELLOW);
                _txtRecon.setText(getString(R.string.Reconnect) + " " + (millisUntilFinished / 1000));

            }

            @Override
            public void onFinish() {

                new LoadViewTask().execute();

            }
        };

        // Short retry countdown of 1500 ms: a tick at about 1500 ms shows 1, a tick at about 500
        // ms shows 0, and then a new load starts.
        cdTimerShort = new CountDownTimer(1500, 1000) {

            @Override
            public void onTick(long millisUntilFinished) {
                _txtRecon.setVisibility(View.VISIBLE);
                _txtRecon.setTextColor(Color.YELLOW);
                _txtRecon.setText(getString(R.string.Reconnect) + " " + (millisUntilFinished / 1000));
            }

            @Override
            public void onFinish() {
                new LoadViewTask().execute();
            }
        };

        setContentView(R.layout.main);

        _btnStart = findViewById(R.id.btnStart);
        _btnConfig = findViewById(R.id.btnConfig);
        _btnDisconnect = findViewById(R.id.btnDisconnect);
        _txtState = findViewById(R.id.textViewMainState);
        _txtRecon = findViewById(R.id.textReconn);

        Bitmap bitmap = BitmapFactory.decodeResource(getResources(), R.drawable.background);

        share = PreferenceManager.getDefaultSharedPreferences(this);
        Theme = share.getInt("theme", 0);

        Drawable draw;
        try {
            // Crops a screen-sized window centred horizontally from the top of the background. For
            // example, a 1080-pixel-wide bitmap on a 720-pixel screen gives x = 540 - 360 = 180
            // and width 720. If the bitmap is smaller than the screen, createBitmap throws and the
            // uncropped bitmap is used instead.
            Display disp = getWindowManager().getDefaultDisplay();
            int width = disp.getWidth();
            int height = disp.getHeight();
            bitmap = Bitmap.createBitmap(bitmap, bitmap.getWidth() / 2 - width / 2, 0, width, height);
            draw = new BitmapDrawable(bitmap);
        } catch (Exception e) {
            draw = new BitmapDrawable(bitmap);
        }

        LinearLayout widget;

        widget = findViewById(R.id.widgetMain1);
        widget.setBackgroundDrawable(draw);
        widget.setGravity(Gravity.CENTER_HORIZONTAL);

        // The state text and all three buttons stay hidden until onPostExecute of the first load
        // makes them visible.
        if (_txtState != null) {
            _txtState.setVisibility(View.INVISIBLE);
        }

        if (_btnStart != null) {
            _btnStart.setVisibility(View.INVISIBLE);
            // Clearing _backPressed means a later back press shows the exit toast again instead of
            // quitting.
            _btnStart.setOnClickListener((view) -> {
                _backPressed = false;

                StartEmployee(false);

            });
        }
        if (_btnConfig != null) {
            _btnConfig.setVisibility(View.INVISIBLE);
            // The retry timers are cancelled so no load starts behind the password screen. The
            // reply arrives in onActivityResult under request code 2, where an accepted password
            // opens the configuration screen.
            _btnConfig.setOnClickListener(new View.OnClickListener() {
                public void onClick(View view) {

                    cdTimer.cancel();
                    cdTimerShort.cancel();

                    _backPressed = false;

                    Intent intent = new Intent(MainActivity.this, RequestAccessPasswordAct.class);
                    intent.putExtra("password", "masterkey");
                    intent.putExtra("action", 999);

                    startActivityForResult(intent, 2);

                }
            });
        }
        if (_btnDisconnect != null) {
            _btnDisconnect.setVisibility(View.INVISIBLE);
            // Asks the server to end the session; on success the process exits, and on failure the
            // activity falls back to the framework back-press handling.
            _btnDisconnect.setOnClickListener(new View.OnClickListener() {
                public void onClick(View view) {

                    final WcfOperations wcf = new WcfOperations();

                    cdTimer.cancel();
                    cdTimerShort.cancel();

                    wcf.ExitApplication(new CallbackResult() {
                        @Override
                        public void CallbackOk(String respData, Object status) {
                            System.exit(0);
                            MainActivity.super.onBackPressed();
                        }

                        @Override
                        public void CallbackFailure() {
                            MainActivity.super.onBackPressed();
                        }
                    }, MainActivity.this);

                }
            });
        }

        // The first load of the screen; later loads are started by the timers, by onActivityResult
        // or after a failed session check.
        try {
            new LoadViewTask().execute();
        } catch (Exception e) {
            AndroidOperations.AppendLog("LoadViewTask:" + e.getMessage());
            new AndroidOperations(this).ShowMessage(getString(R.string.MainActivityInit), getString(R.string.MainActivityErrorInit));
        }
    }

    /**
     * autoLogin is true only when called from onPostExecute after a restart triggered by
     * RESULT_FIRST_USER; it is forwarded to the employee screen as an extra.
     */
    private void StartEmployee(boolean autoLogin) {

        // Ignores repeated clicks while a session check or a child screen is in progress.
        if (_pressed) return;

        _pressed = true;

        final WcfOperations wcf = new WcfOperations();

        wcf.GetCurrentSession(new CallbackResult() {

            @Override
            public void CallbackOk(String respData, Object status) {

                Gson gson = new Gson();

                GenericResultInt session = gson.fromJson(respData, GenericResultInt.class);

                // A Result below 1 counts as no usable session. The message and the release of
                // _pressed are posted to the UI thread so the Start button works again.
                if (session.Result < 1) {

                    runOnUiThread(() -> {

                        new AndroidOperations(MainActivity.this).ShowMessage(getString(R.string.MainActivityInit), getString(R.string.MainActivitySession));
                        _pressed = false;

                    });

                    return;
                } else {
                    Intent intent;
                    // TCAccessMode comes from the configuration read in ReadConfFromPos and picks
                    // one of two employee selection screens; request code 0 has no branch of its
                    // own in onActivityResult.
                    if (TCAccessMode) {
                        intent = new Intent(MainActivity.this, SelectEmployeeAct.class);
                    } else {
                        intent = new Intent(MainActivity.this, SelectEmployeeListAct.class);
                    }
                    intent.putExtra("autologin", autoLogin);
                    startActivityForResult(intent, 0);
                }
            }

            @Override
            public void CallbackFailure() {
                // On a network failure the screen is marked as not loaded and a full reload runs,
                // whose onPostExecute clears _pressed.
                AndroidOperations.AppendLog("MainActivity - (StartEmployee) DISCONNECT");
                _loadOK = false;
                new LoadViewTask().execute();

            }

        }, this);

    }

    /**
     * mkdir creates only the last directory level and its result is ignored, so a missing parent
     * leaves the directory absent.
     */
    private void createImagesDir(String workDir) {
        File vDir = new File(workDir);
        if (!vDir.exists()) {
            vDir.mkdir();
        }
    }

    /**
     * Walks the article tree recursively from the given folder. For each article, it merges the
     * settings of the option and modifier lists it refers to. Progress is reported only for nodes
     * of the top folder, because the recursion passes a null task. baseValue is a copy, so
     * progress made in subfolders never moves the caller's value.
     */
    private void LoadArticles(int folder, LoadViewTask task, int baseValue) throws IOException {

        ItemData Data = ItemNormal.GetFolder(folder);

        for (int inc1 = 0; inc1 < Data.Nodes.size(); inc1++) {
            ItemDataNode node = Data.Nodes.get(inc1);

            if (task != null) {
                // Each top-level node adds 2 to the progress. Starting from 22, the values run 24,
                // 26 ... up to 90, then drop back to 65 so the bar never reaches the end before
                // loading finishes.
                baseValue += 2;
                task.Update(baseValue);
            }

            if (node.IsFolder) {
                LoadArticles(node.Number, null, baseValue);
            } else {

                // Each child option id is compared with every entry of OptionLists, so any
                // matching entries all apply. The node keeps the largest NumMaxOptions and
                // OptionalDescType. For example, options 3 (max 2) and 7 (max 4) leave
                // NumMaxOptions at 4.
                for (int option : node.ChildOptions) {
                    for (OptionInfoData info : OptionLists) {
                        if (info.Number == option) {
                            if (info.AutoShowOptionals) node.HasOptionsAutoShow = true;
                            if (node.NumMaxOptions < info.NumMaxOptions)
                                node.NumMaxOptions = info.NumMaxOptions;
                            if (node.OptionalDescType < info.OptionalDescType)
                                node.OptionalDescType = info.OptionalDescType;
                        }
                    }
                }

                // Same merge for modifiers: any list with AutoShowModifiers sets the flag, and the
                // node keeps the largest NumMandatoryModifiers among the matching lists.
                for (int modifier : node.ChildModifiers) {
                    for (ModifierInfoData info : ModifierLists) {
                        if (info.Number == modifier) {
                            if (info.AutoShowModifiers) node.HasModifiersAutoShow = true;
                            if (node.NumMandatoryModifiers < info.NumMandatoryModifiers)
                                node.NumMandatoryModifiers = info.NumMandatoryModifiers;
                        }
                    }
                }

            }

            if (baseValue == 90) baseValue = 65;

        }

    }

    /**
     * Copies the stored preferences into the static Parameters fields, builds the server URL and
     * applies the theme. It runs on the background thread from doInBackground and returns false if
     * any step throws, which makes that load fail.
     */
    private boolean InitializeData() {

        try {
            WCFIp = share.getString("ip", "127.0.0.1");
            WCFPort = share.getString("port", "8081");
            UsePaymentMethods = share.getBoolean("usepaymethods", true);
            UsePaymentMethods2= share.getBoolean("usepaymethods2", false);
            UsePaymentMethods3= share.getBoolean("usepaymethods3", false);
            DontAllowPays = share.getBoolean("dontallowpay", false);
            SizeFont = share.getInt("sizefont", 14);
            ArticleColumns = share.getInt("columns", 4);
            Password = share.getString("password", "");
            AndroidOperations.CurrentExpandMode = share.getBoolean("expandmode", true);
            ShowLineToolBar = share.getBoolean("showlinetoolbar", false);
            WcfTimeOut = share.getInt("timeout", TIMEOUT_INIT);
            ModeOffline = share.getBoolean("offlinemode", false);
            InternalPrinter = share.getBoolean("internalprinter", false);
            ExtendedLog = share.getBoolean("extendedlog", false);
            WCFIpSec = share.getString("ipsec", "127.0.0.1");
            TableCustomerSel = share.getBoolean("tablecustomersel", false);

            ShowTableNames = share.getBoolean("showtablenames", false);
            ShowGoButton = share.getBoolean("showgobutton", false);
            ShowOfficialTip = share.getBoolean("showofficialtip", false);

            HideTransferSale = share.getBoolean("hidetransfersale", false);
            HideSubOrders = share.getBoolean("hidesuborders", false);
            HideNextCourses = share.getBoolean("hidenextcourses", false);
            HidePrepaid = share.getBoolean("hideprepaid", false);
            HideNumberOfDiners = share.getBoolean("hidenumberofdiners", false);
            HideAssignToMenu = share.getBoolean("hideassigntomenu", false);
            HideReprintKitchen = share.getBoolean("hidereprintkitchen", false);
            HideChangeTableName = share.getBoolean("hidechangetablename", false);
            HideMessageToKitchen = share.getBoolean("hidemessagetokitchen", false);
            HideFax = share.getBoolean("hidefax", false);
            HideCancelSale = share.getBoolean("hidecancelsale", false);
            HideRecoverSale = share.getBoolean("hiderecoversale", false);

            if (PanicMode && !WCFIpSec.trim().isEmpty()) {
                WcfUrl = "http://" + WCFIpSec + ":" + WCFPort + "/dstwcf/";
            } else {
                WcfUrl = "http://" + WCFIp + ":" + WCFPort + "/dstwcf/";
            }

            Theme = share.getInt("theme", 0);

            // Theme values 0 to 5 are mapped to colour and drawable resources; any other value
            // leaves the Theme* fields as they were.
            switch (Theme) {
                case 0: {
                    ThemeColor = R.color.blueColor;
                    ThemeDarkColor = R.color.darkBlueColor;
                    ThemeButton = R.drawable.btn_custom;
                    ThemeAltButton = R.drawable.btn_customred;
                    ThemeTextColor = R.color.whiteColor;
                    ThemeGradient = R.drawable.gradient;
                }
                break;
                case 1: {
                    ThemeColor = R.color.greenColor;
                    ThemeDarkColor = R.color.darkGreenColor;
                    ThemeButton = R.drawable.btn_customgreen;
                    ThemeAltButton = R.drawable.btn_customred;
                    ThemeTextColor = R.color.whiteColor;
                    ThemeGradient = R.drawable.gradientgreen;
                }
                break;
                case 2: {
                    ThemeColor = R.color.goldColor;
                    ThemeDarkColor = R.color.darkGoldColor;
                    ThemeButton = R.drawable.btn_customgold;
                    ThemeAltButton = R.drawable.btn_customred;
                    ThemeTextColor = R.color.whiteColor;
                    ThemeGradient = R.drawable.gradientgold;
                }
                break;
                case 3: {
                    ThemeColor = R.color.violetColor;
                    ThemeDarkColor = R.color.darkVioletColor;
                    ThemeButton = R.drawable.btn_customviolet;
                    ThemeAltButton = R.drawable.btn_customred;
                    ThemeTextColor = R.color.whiteColor;
                    ThemeGradient = R.drawable.gradientviolet;
                }
                break;
                case 4: {
                    ThemeColor = R.color.grayColor;
                    ThemeDarkColor = R.color.darkGrayColor;
                    ThemeButton = R.drawable.btn_customgray;
                    ThemeAltButton = R.drawable.btn_customred;
                    ThemeTextColor = R.color.whiteColor;
                    ThemeGradient = R.drawable.gradientgray;
                }
                break;
                case 5: {
                    ThemeColor = R.color.whiteColor;
                    ThemeDarkColor = R.color.almostWhiteColor;
                    ThemeButton = R.drawable.btn_customwhite;
                    ThemeAltButton = R.drawable.btn_whitered;
                    ThemeTextColor = R.color.blackColor;
                    ThemeGradient = R.drawable.gradientwhite;
                }
                break;
            }

            // LoadViewTask calls this off the UI thread: the views change on it.
            runOnUiThread(() -> {
            _btnStart.setBackgroundResource(ThemeButton);
            _btnConfig.setBackgroundResource(ThemeButton);
            _btnDisconnect.setBackgroundResource(ThemeAltButton);
            _btnStart.setTextColor(getResources().getColor(ThemeTextColor));
            _btnConfig.setTextColor(getResources().getColor(ThemeTextColor));
            _btnDisconnect.setTextColor(getResources().getColor(ThemeTextColor));
            });

        } catch (Exception ex) {
            return false;
        }

        return true;

    }

    /**
     * Back needs two presses to quit: the first only sets _backPressed and shows a toast, and the
     * second asks the server to end the session. An open progress dialog is always dismissed
     * first.
     */
    @Override
    public void onBackPressed() {

        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }

        if (_backPressed) {

            WcfOperations wcf = new WcfOperations();

            cdTimer.cancel();
            cdTimerShort.cancel();

            wcf.ExitApplication(new CallbackResult() {
                @Override
                public void CallbackOk(String respData, Object status) {
                    System.exit(0);
                    MainActivity.super.onBackPressed();
                }

                @Override
                public void CallbackFailure() {
                    MainActivity.super.onBackPressed();
                }
            }, this);

            // The activity is finished right away, without waiting for the ExitApplication
            // callback.
            super.onBackPressed();
            return;
        }

        _backPressed = true;
        Toast.makeText(this, R.string.MainActivityExit, Toast.LENGTH_SHORT).show();

    }

    /**
     * Reads the device configuration, the dinner-pass names and the dinner-pass plates with three
     * synchronous GET calls, and stores them in static fields. Called with baseValue 5, it reports
     * progress 10, 15 and 20 after each call. Any IO or parse failure propagates to
     * doInBackground, which marks the load as failed.
     */
    private void ReadConfFromPos(LoadViewTask task, int baseValue) throws IOException {

        long outdate = System.currentTimeMillis();

        OkHttpStuff okHttp = new OkHttpStuff(WcfUrl, TIMEOUT_INIT);

        Map<String, String> params = new HashMap<>();
        params.put("deviceid", DeviceID);

        String jsonData = okHttp.syncGet("ReadConfiguration/", params);

        if (task != null) {
            baseValue += 5;
            task.Update(baseValue);
        }

        Gson gson = new Gson();
        // If the server returns nothing, Gson yields null, and reading its fields throws a
        // NullPointerException that is caught in doInBackground.
        ConfigurationData conf = gson.fromJson(jsonData, ConfigurationData.class);

        long indate = System.currentTimeMillis();

        long lngDuracion = (indate - outdate);

        ECDinnerPassActive = conf.DinnerPassActive;
        TCRequestTableMember = conf.RequestTableMember;
        CurrentCurrencySymbol = conf.CurrencySymbol;
        CurrentCurrencyDecimals = conf.CurrencyDecimals;
        CurrentCashMethod = conf.CurrentCashMethod;

        TCAccessMode = conf.AccesMode;
        TCMenuConfig = conf.MenuConfig;
        ECDinnerMode = conf.DinnerMode;
        TCRequestTableName = conf.RequestTableName;
        TCNoLineOnNewArtMod = conf.NoLineOnNewArtMod;
        ECAskCancelTicketReason = conf.AskCancelTicketReason;
        ECAskDeleteOrderLineReason = conf.AskDeleteOrderLineReason;
        ECAskInviteReason = conf.AskInviteReason;
        ForceReason = conf.ForceReason;
        ECDontPrintTicketUntilPreTicket = conf.DontPrintTicketUntilPreTicket;
        TCAskTableMembersOnTransfer = conf.AskTableMembersOnTransfer;
        CancelPredefinedTexts = conf.CancelPredefinedTexts;
        InvitePredefinedTexts = conf.InvitePredefinedTexts;
        ECShowLargeModifAndOptions = conf.ShowLargeModifAndOptions;
        QtyArticleMode = conf.QtyArticleMode;
        ECShowLimitInfo = conf.ShowLimitInfo;
        ECNoFreeTextModifier = conf.NoFreeTextModifier;
        VatIncluded = conf.VatIncluded;
        NoTicketPrintMerchant = conf.NoTicketPrintMerchant;
        LiteLicense = conf.LiteLicense;
        PaymentGatewayLicense = conf.PaymentGatewayLicense;
        SmartCashDrawer = conf.SmartCashDrawer;
        TCForceTableMembers = conf.ForceTableMembers;
        MaxAmountCashMethod = conf.MaxAmountCashMethod;
        ECAskTransferReason = conf.AskTransferReason;
        ECForceCompleteMenu = conf.ForceCompleteMenu;



        // A second OkHttpStuff instance serves both dinner-pass requests, and params is rebuilt
        // with the same device id.
        OkHttpStuff okHttpDinnerPass = new OkHttpStuff(WcfUrl, TIMEOUT_INIT);

        params = new HashMap<>();
        params.put("deviceid", DeviceID);
        jsonData = okHttpDinnerPass.syncGet("ReadDinnerPassNames/", params);

        Type collectionType = new TypeToken<List<String>>() {
        }.getType();
        List<String> listNames = gson.fromJson(jsonData, collectionType);

        if (task != null) {
            baseValue += 5;
            task.Update(baseValue);
        }

        Iterator<String> itNames = listNames.iterator();
        int inc = 0;

        // At most eight names are copied. If the list is shorter, the remaining slots keep values
        // from an earlier load.
        while (itNames.hasNext() && inc < 8) {
            ECDinnerPassNames[inc] = itNames.next();
            inc++;
        }


        jsonData = okHttpDinnerPass.syncGet("ReadDinnerPassPlates/", params);

        collectionType = new TypeToken<List<Integer>>() {
        }.getType();
        List<Integer> listTypes = gson.fromJson(jsonData, collectionType);

        if (task != null) {
            baseValue += 5;
            task.Update(baseValue);
        }

        Iterator<Integer> itTypes = listTypes.iterator();
        inc = 0;

        // The plate types follow the same rule: up to eight are copied, and slots past the list
        // length are left unchanged.
        while (itTypes.hasNext() && inc < 8) {
            ECDinnerType[inc] = itTypes.next();
            inc++;
        }


        try {
            // Builds the money patterns from the configured decimals. For example, 2 decimals give
            // the symbol followed by " 0.00", and quantities always use "0.00". If the symbol
            // makes the pattern invalid, DecimalFormat throws, and the catch retries with the
            // fixed character shown below.
            MoneyFormat = new DecimalFormat(CurrentCurrencySymbol + " 0." + GetZeros(CurrentCurrencyDecimals));
            MoneyFormatNoSymbol = new DecimalFormat("0." + GetZeros(CurrentCurrencyDecimals));
            QuantityFormat = new DecimalFormat("0." + GetZeros(2));
        } catch (Exception ex) {
            CurrentCurrencySymbol = "\ufffd";
            MoneyFormat = new DecimalFormat(CurrentCurrencySymbol + " 0." + GetZeros(CurrentCurrencyDecimals));
            MoneyFormatNoSymbol = new DecimalFormat("0." + GetZeros(CurrentCurrencyDecimals));
            QuantityFormat = new DecimalFormat("0." + GetZeros(2));
        }

    }

    /**
     * Returns a string of cifras zeros, for example 3 gives "000"; zero or a negative count gives
     * an empty string.
     */
    private String GetZeros(int cifras) {

        StringBuilder zeros = new StringBuilder();

        for (int inc = 0; inc < cifras; inc++) {
            zeros.append("0");
        }

        return zeros.toString();

    }

    /**
     * Each instance runs only once, so every retry, timer finish and restart creates a new task.
     * Steps are shown with publishProgress for the bar and _handle messages for the dialog text.
     */
    class LoadViewTask extends AsyncTask<Void, Integer, Void> {

        //Before running code in separate thread
        @Override
        protected void onPreExecute() {

            //Create a new progress dialog
            progressDialog = new ProgressDialog(MainActivity.this);

            //Set the progress dialog to display a horizontal progress bar
            progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);

            //Set the dialog title to 'Loading...'
            progressDialog.setTitle(getString(R.string.LoadingTitle));

            //Set the dialog message to 'Loading application View, please wait...'
            if (PanicMode && !WCFIpSec.trim().isEmpty()) {
                // The address shown is the one InitializeData will pick, based on the same
                // PanicMode test.
                progressDialog.setMessage(getString(R.string.LoadingStep1) + WCFIpSec);
            } else {
                progressDialog.setMessage(getString(R.string.LoadingStep1) + WCFIp);
            }

            //This dialog can't be canceled by pressing the back key
            progressDialog.setCancelable(false);

            //This dialog isn't indeterminate
            progressDialog.setIcon(R.drawable.ic_dialog_icon);

            progressDialog.setIndeterminate(false);

            //The maximum number of items is 100
            progressDialog.setMax(100);

            //Set the current progress to zero
            progressDialog.setProgress(0);

            //Display the progress dialog
            progressDialog.show();

            // Get Android Device ID
            DeviceID = Settings.Secure.getString(MainActivity.this.getContentResolver(),
                    Settings.Secure.ANDROID_ID);

            // Image folders sit beside the app's files directory under its parent; createImagesDir
            // makes them during the background load.
            FileImagePath = getFilesDir().getParent() + "/images/";
            FileImagePathRender = getFilesDir().getParent() + "/imagesrender/";

            // The load flags are reset before every attempt, so onPostExecute only sees the
            // outcome of this run.
            _backPressed = false;
            _loadOK = false;
            _serialOK = true;
            _wrongPassword = false;

            TextView txtVersion, txtSerial;

            txtVersion = findViewById(R.id.textViewMainVersion);
            txtSerial = findViewById(R.id.textViewSerialNumber);
            _txtPaytefMode = findViewById(R.id.textViewPaytefMode);

            PackageManager manager = getPackageManager();
            PackageInfo info;
            try {
                info = manager.getPackageInfo(getPackageName(), 0);
                // The package version code encodes major times 1000 plus minor. For example, 2015
                // gives versionCode 2 and the label "v2.15". versionCode is also sent to the
                // server as versionapk.
                versionCode = info.versionCode / 1000;
                txtVersion.setTextColor(Color.WHITE);
                txtVersion.setText("v" + versionCode + "." + (info.versionCode - versionCode * 1000));
            } catch (NameNotFoundException e) {
                AndroidOperations.AppendLog("GetVersion:" + e.getMessage());
                e.printStackTrace();
            }

            txtSerial.setTextColor(Color.WHITE);
            txtSerial.setText("ID: " + Secure.getString(MainActivity.this.getContentResolver(),
                    Secure.ANDROID_ID));

            DeviceBrand = Build.BRAND;

        }

        //The code to be executed in a background thread.
        @Override
        protected Void doInBackground(Void... params) {

            System.gc();

            synchronized (this) {

                WcfOperations wcf;

                AndroidOperations.AppendLog("Initializing background code");

                // The progress values here are fixed checkpoints: 1 at the start, 2 once the
                // preferences have been read, 5 before the configuration is read, 20 after it, 65
                // after images, and 99 and 100 at the end.
                publishProgress(1);

                if (InitializeData()) {
                    publishProgress(2);
                    try {
                        OkHttpStuff okHttp = new OkHttpStuff(WcfUrl, TIMEOUT_INIT);

                        Map<String, String> params2 = new HashMap<>();
                        params2.put("deviceid", DeviceID);
                        params2.put("versionapk", String.valueOf(versionCode));

                        /*
                          1 -> License serial ok
                          0 -> License serial konts
                          2 -> License serial but Update Available
                         -1 -> License serial but must Update requerid now.
                         */
                        int resultado = Integer.parseInt(okHttp.syncPost("StartApplication", params2));

                        // A reply that is not an integer makes parseInt throw; the catch below
                        // then fails the load, and _serialOK stays true so a retry is scheduled.
                        if (resultado == 0) { // 0 -> License serial konts
                            _serialOK = false;
                            _loadOK = false;
                        } else {

                            // Result 1 leaves updateWarning at 0 and continues loading like result
                            // 2, but without the update notice.
                            updateWarning = 0;
                            if (resultado == -1) { // -1 -> License serial but must Update requerid now.
                                updateWarning = -1;
                                _serialOK = true;
                                _loadOK = false;
                            } else {
                                if (resultado == 2) { // 2 -> License serial but Update Available
                                    updateWarning = 1;
                                }

                                _handle.sendEmptyMessage(R.string.LoadingStep2);

                                wcf = new WcfOperations();
                                // A rejected password sets _wrongPassword, which makes
                                // onPostExecute cancel the timers and show a warning instead of
                                // retrying.
                                boolean passwordOK = wcf.CheckPassword(TIMEOUT_INIT);

                                if (!passwordOK) {
                                    _loadOK = false;
                                    _wrongPassword = true;
                                } else {
                                    // The printer is initialised before anything else loads; its
                                    // serial number is read later to decide SunmiDevice.
                                    V1Printer v1Printer = new V1Printer(myContext);
                                    v1Printer.printerInit();

                                    publishProgress(5);
                                    // Passing this lets ReadConfFromPos report progress through
                                    // Update, moving the bar from 5 to 20.
                                    ReadConfFromPos(this, 5);
                                    _handle.sendEmptyMessage(R.string.LoadingStep3);
                                    publishProgress(20);
                                    int nextVal = 20;

                                    createImagesDir(FileImagePath);
                                    createImagesDir(FileImagePathRender);

                                    boolean articlesLoaded = false;

                                    // Images are reloaded when the cache was cleared or the server
                                    // says they changed. The server is then told they are loaded,
                                    // and progress jumps to 65, so nextVal is 20 or 65 from here
                                    // on.
                                    if (CacheCleared || wcf.CheckToLoadImages(TIMEOUT_INIT)) {
                                        wcf.ReadArticlesImages(this, 20, true, TIMEOUT_INIT);
                                        wcf.SetArticlesLoaded(TIMEOUT_INIT);
                                        articlesLoaded = true;
                                        _handle.sendEmptyMessage(R.string.LoadingStep4);
                                        nextVal = 65;
                                        publishProgress(nextVal);
                                    }

                                    // Load employee images only if they are not loaded yet.
                                    if( EmployeeImageMap == null || EmployeeImageMap.size() == 0 )
                                        wcf.GetEmployeeImages(TIMEOUT_INIT);

                                    wcf.GetShortCuts(TIMEOUT_INIT);
                                    wcf.GetModifierLists(TIMEOUT_INIT);
                                    wcf.GetOptionLists(TIMEOUT_INIT);
                                    _handle.sendEmptyMessage(R.string.LoadingStep5);

                                    // Progress becomes 22 without an image reload, or 67 with one;
                                    // LoadArticles continues from this value.
                                    nextVal += 2;
                                    publishProgress(nextVal);

                                    // Read items from POS if images were reloaded
                                    // or there is no local data
                                    if (articlesLoaded || ItemNormal.GetTotalItems() == 0) {
                                        // The article tree is rebuilt from the root (folder -1)
                                        // only after an image reload or when no articles are held.
                                        // Otherwise, the tree from an earlier load is kept.
                                        ItemNormal = new Item();
                                        LoadArticles(-1, this, nextVal);
                                    }

                                    // Load currency
                                    wcf.GetCurrencyList(TIMEOUT_INIT);

                                    _handle.sendEmptyMessage(R.string.LoadingStep6);
                                    publishProgress(99);

                                    // Payment devices are probed in a fixed order: the Paytef
                                    // connection first (only with the gateway licence), then the
                                    // printer serial number, and finally the terminal-init intent
                                    // if neither was found.
                                    if (PaymentGatewayLicense) {
                                        PaytefStuff paytefStuff = new PaytefStuff();
                                        PaytefStuff.StatusResponse paytefResponse = paytefStuff.Connect();
                                        if (paytefResponse != null && paytefResponse.result.success == true) {
                                            PaytefDevice = true;
                                        }
                                    }

                                    if (!PaytefDevice && v1Printer.getPrinterSerialNo() != null) {
                                        SunmiDevice = true;
                                    }

                                    if (!PaytefDevice && !SunmiDevice && PaymentGatewayLicense) {
                                        try {
                                            // If no app answers this action,
                                            // startActivityForResult throws and the exception is
                                            // ignored. A reply arrives in onActivityResult under
                                            // request code 3, where DojoDevice is set.
                                            Intent intent = new Intent("com.dojo.action.INIT");
                                            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                                            intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
                                            startActivityForResult(intent, 3);
                                        } catch (Exception ex) {
                                            // If exception , ignore and continue
                                        }
                                    }

                                    _handle.sendEmptyMessage(R.string.LoadingStep7);
                                    publishProgress(100);

                                    // _loadOK is set only after every step succeeds; any exception
                                    // before this line leaves it false.
                                    _loadOK = true;
                                }
                            }
                        }

                    } catch (Exception ex) {
                        // Any failure discards the partly built article tree so the next load
                        // rebuilds it. updateWarning is cleared so no stale update notice is
                        // shown.
                        ItemNormal = new Item();
                        _loadOK = false;
                        updateWarning = 0;
                    }
                } else {
                    _loadOK = false;
                }
                return null;
            }

        }

        //Update the progress
        @Override
        protected void onProgressUpdate(Integer... values) {
            //set the current progress of the progress dialog
            progressDialog.setProgress(values[0]);
        }

        //after executing the code in the thread
        @Override
        protected void onPostExecute(Void result) {

            //close the progress dialog
            progressDialog.dismiss();

            // The buttons become visible after every load, but on failure Start and Disconnect are
            // disabled below.
            if (_btnStart != null) {
                _btnStart.setVisibility(View.VISIBLE);
            }

            if (_btnConfig != null) {
                _btnConfig.setVisibility(View.VISIBLE);
            }
            if (_btnDisconnect != null) {
                _btnDisconnect.setVisibility(View.VISIBLE);
            }

            if (!_loadOK) {
                // Failure handling is checked in priority order: a wrong password, then an
                // exhausted licence (_serialOK false), then a required update. Only the remaining
                // cases schedule a retry.
                TRY_RECONNECT++;
                if (_txtState != null) {
                    _txtState.setText(R.string.MainActivityNoConnect);
                    _txtState.setTextColor(Color.RED);
                    _txtState.setVisibility(View.VISIBLE);
                }
                if (_btnStart != null) {
                    _btnStart.setEnabled(false);
                }
                if (_btnDisconnect != null) {
                    _btnDisconnect.setEnabled(false);
                }

                if (_wrongPassword) {
                    cdTimer.cancel();
                    cdTimerShort.cancel();
                    new AndroidOperations(MainActivity.this).ShowMessage(getString(R.string.Warning), getString(R.string.WrongMasterPWD));
                    _txtRecon.setText("");
                } else {
                    if (_serialOK) {

                        _txtRecon.setVisibility(View.VISIBLE);

                        if (updateWarning == -1) { // -1 -> License serial but must Update requerid now.
                            cdTimer.cancel();
                            cdTimerShort.cancel();
                            new AndroidOperations(MainActivity.this).ShowMessage(getString(R.string.Warning), getString(R.string.UpdateRequired));
                            _txtRecon.setText("");

                        } else {

                            // Retry, switching between the primary and the secondary server
                            PanicMode = !PanicMode;

                            // TRY_RECONNECT has already been incremented, so failures 1 to 10
                            // retry after 1.5 seconds and the 11th and later ones after 6 seconds.
                            if (TRY_RECONNECT < 11) {
                                cdTimerShort.start();
                            } else {
                                cdTimer.start();
                            }
                        }

                    } else {
                        // 0 -> License serial konts
                        cdTimer.cancel();
                        cdTimerShort.cancel();
                        _txtRecon.setText("");
                        new AndroidOperations(MainActivity.this).ShowMessage(getString(R.string.Warning), getString(R.string.LicenseMax));
                    }
                }

            } else {
                // On success, SerialOk is set, the state turns green, the reconnect text is hidden
                // and the detected payment device is shown.
                SerialOk = true;
                if (_txtState != null) {
                    _txtState.setText(R.string.MainActivityConnect);
                    _txtState.setTextColor(Color.GREEN);
                    _txtState.setVisibility(View.VISIBLE);
                }
                if (_btnStart != null) {
                    _btnStart.setEnabled(true);
                }
                if (_btnDisconnect != null) {
                    _btnDisconnect.setEnabled(true);
                }

                if (_txtRecon != null) {
                    _txtRecon.setVisibility(View.INVISIBLE);
                }

                if (PaytefDevice) {
                    _txtPaytefMode.setTextColor(Color.YELLOW);
                    _txtPaytefMode.setText("PAYTEF ON");
                } else {
                    if (SunmiDevice) {
                        _txtPaytefMode.setTextColor(Color.YELLOW);
                        _txtPaytefMode.setText("SUNMI ON");
                    }
                }

                // updateWarning 1 comes from server reply 2; the load still succeeded, so only a
                // notice is shown.
                if (updateWarning == 1) { // 2 -> License serial but Update Available
                    new AndroidOperations(MainActivity.this).ShowMessage(getString(R.string.Warning), getString(R.string.UpdateAvailable));
                }

                // Successful load resets the retry count. After a restart caused by
                // RESULT_FIRST_USER, the employee screen is reopened automatically.
                TRY_RECONNECT = 0;
                if (_restartFromFail) {
                    _restartFromFail = false;
                    StartEmployee(true);
                }
            }
            // Runs after both outcomes, so StartEmployee can be used again after any load.
            _pressed = false;

        }

        /**
         * Public wrapper so ReadConfFromPos, LoadArticles and WcfOperations.ReadArticlesImages can
         * report progress from the background thread, since publishProgress is protected.
         */
        public void Update(int val) {
            publishProgress(val);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {

        // Every returning screen re-enables StartEmployee, whatever its request code or result.
        _pressed = false;

        // RESULT_FIRST_USER from any child screen is checked before the request code. It marks the
        // connection as lost and reloads, with _restartFromFail making the successful load reopen
        // the employee screen. This happens only when the state view exists.
        if (resultCode == RESULT_FIRST_USER) {
            if (_txtState != null) {
                _txtState.setText(R.string.MainActivityNoConnect);
                _txtState.setTextColor(Color.RED);
                _txtState.setVisibility(View.VISIBLE);

                _restartFromFail = true;

                AndroidOperations.AppendLog("Restarting APP");
                new LoadViewTask().execute();

            }
        } else if (requestCode == 1) { // vuelve de Configuracion.java
            // After the configuration screen returns RESULT_OK, a reload reads the newly stored
            // preferences through InitializeData.
            if (resultCode == RESULT_OK) {
                new LoadViewTask().execute();
            }
        } else if (requestCode == 2) { // vuelve de RequestAccessPasswordAct.java
            if (resultCode == RESULT_OK) {
                // An accepted password opens the configuration screen under request code 1.
                Intent myIntent = new Intent(this, Configuration.class);
                startActivityForResult(myIntent, 1);
            } else {

                if (!_loadOK) {
                    // Volvemos a intentar la conexion contra el POS
                    PanicMode = !PanicMode;

                    // Leaving the password screen without success resumes retrying only if the
                    // last load failed. Here the short timer is used for fewer than 5 failures and
                    // the long one from the fifth on.
                    if (TRY_RECONNECT < 5) {
                        cdTimerShort.start();
                    } else {
                        cdTimer.start();
                    }
                }

            }
        } else if (requestCode == 3) {
            if (resultCode == Activity.RESULT_OK) {
                // Retrieve the INIT_RESULT extra data (send the method result back)
                boolean result = intent.getBooleanExtra("com.dojo.extra.INIT_RESULT", false);
                // Retrieve the INIT_RESULT_DETAIL extra data (send the method INIT_RESULT_DETAIL result back
                String result_detail = intent.getStringExtra("com.dojo.extra.INIT_RESULT_DETAIL");
                // If successful method is OK or COMPLETED
                if (result && ("OK".equals(result_detail) || "COMPLETED".equals(result_detail))) {
                    // The terminal counts as ready only when init reports true and its detail is
                    // OK or COMPLETED. A failure of the SDK init call below is ignored, and
                    // DojoDevice stays true.
                    DojoDevice = true;
                    _txtPaytefMode.setTextColor(Color.YELLOW);
                    _txtPaytefMode.setText("DOJO ON");
                    try {
                        CalmefenAPI.init(myContext);
                    } catch (CalmeFenException e) {

                    }
                }
            }
        } else if (requestCode == 1011) { // vuelve el permiso

            if (resultCode == RESULT_OK) {

                // PermissionResultCallBack is called without a null check, so it has to be
                // assigned before request code 1011 is used.
                AndroidOperations.PermissionResultCallBack.Ok();

            } else {

                AndroidOperations.PermissionResultCallBack.NotOk();

            }

        }

    }
}
