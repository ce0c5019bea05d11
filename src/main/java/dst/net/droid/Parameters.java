/*
 * Holds application-wide settings as public static fields, with no instances. Any class reads and
 * writes them directly, and nothing synchronises access. Fields without a default stay null, zero
 * or false until code elsewhere assigns them. For example, OptionsAdapter formats prices with
 * MoneyFormatNoSymbol and sizes tiles with ArticleColumns, so both must be set before option grids
 * are shown.
 */
package dst.net.droid;

import dst.net.jsonObj.ArticleShortCut;
import dst.net.jsonObj.Currencies;
import dst.net.jsonObj.FreezeSalesOrderLineModifier;
import dst.net.jsonObj.FreezeSalesOrderLineOption;
import dst.net.jsonObj.ModifierInfoData;
import dst.net.jsonObj.OptionInfoData;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.List;

public class Parameters {
	public static ArrayList<FreezeSalesOrderLineOption> OptionsArticle = null;
	public static ArrayList<FreezeSalesOrderLineModifier> ModifiersArticle = null;
	public static boolean TableCustomerSel = false;
	public static Item ItemMenu;
	public static Item ItemNormal;
	public static boolean DontAllowPays = false;
	public static List<ArticleShortCut> ShortCutsList;
	public static List<OptionInfoData> OptionLists;
	public static List<ModifierInfoData> ModifierLists;
	public static int KeyboardWait = 200;
	/**
	 * Used as a divisor for the screen width in single-choice option grids, so 0 would throw an
	 * ArithmeticException.
	 */
	public static int ArticleColumns = 4;
	public static ArrayList<Currencies> CurrencyList = null;
	public static String CurrentCurrencySymbol;
	public static int CurrentCurrencyDecimals;
	public static DecimalFormat MoneyFormat;
	/**
	 * Formats option prices in OptionsAdapter. It is null until assigned.
	 */
	public static DecimalFormat MoneyFormatNoSymbol;
	public static DecimalFormat QuantityFormat;
	public static String CurrentCashMethod;
	public static double MaxAmountCashMethod = 0d;
	public static boolean QtyArticleMode = false;
	public static boolean ForceReason = false;
	public static boolean HideCancelSale = false;
	public static boolean HideTransferSale = false;

	public static int TableMode;
	public static boolean HideChangeTableName = false;

	public static boolean HideNumberOfDiners = false;
	public static boolean HideAssignToMenu = false;
	public static boolean HidePrepaid = false;
	public static boolean HideMessageToKitchen = false;
	public static boolean HideNextCourses = false;

	public static boolean LiteLicense = false;
	public static boolean PaymentGatewayLicense = false;
	public static String PaymentGatewayMethod = "";
	public static boolean VatIncluded;
	public static boolean UsePaymentMethods = true;

	public static int TCMenuConfig = 0;
	public static boolean TCRequestTableMember = false;
	public static boolean TCAskTableMembersOnTransfer = false;
	public static boolean TCNoLineOnNewArtMod = false;
	public static boolean TCForceTableMembers = false;
	public static boolean TCRequestTableName = false;
	public static ArrayList<String> InvitePredefinedTexts = null;
	public static ArrayList<String> CancelPredefinedTexts = null;

	public static boolean ShowOfficialTip = false;
	public static boolean NoTicketPrintMerchant = false;
	public static boolean ExtendedLog = false;

	public static boolean ECDontPrintTicketUntilPreTicket = false;
	public static boolean ECDinnerMode = false;
	public static boolean ECForceCompleteMenu = false;
	public static boolean ECNoFreeTextModifier = false;
	public static boolean ECAskTransferReason = false;
	public static boolean ECAskCancelTicketReason = false;
	public static boolean ECAskInviteReason = false;
	public static boolean ECAskDeleteOrderLineReason = false;
	public static boolean ECShowLargeModifAndOptions = false;
	public static boolean ECShowLimitInfo = false;
	public static boolean ECDinnerPassActive = false;
	/**
	 * Both arrays hold 8 slots, and each slot is null until filled.
	 */
	public static String[] ECDinnerPassNames = new String[8];
	public static Integer[] ECDinnerType = new Integer[8];

	// FILE ARTICLE IMAGES PATH
	public static String FileImagePath;
	public static String FileImagePathRender;

	public static boolean ModeOffline = false;
	public static boolean SerialOk = false;
	public static boolean PanicMode = false;

	public static String Password = "";

	// WCF PARAMETERS
	public static String WCFIp = "";
	public static String WCFIpSec = "";
	public static String WCFPort = "8081";
	public static String WcfUrl = "";
	public static int WcfTimeOut = 5000;

	public static boolean ShowLineToolBar = false;

	/**
	 * The list adapters treat 5 as the light scheme: dark text on white.
	 */
	public static int Theme;
	public static int ThemeButton;
	public static int ThemeAltButton;
	/**
	 * ThemeColor, ThemeDarkColor and ThemeTextColor are passed to Resources.getColor, so they hold
	 * colour resource ids, not ARGB values.
	 */
	public static int ThemeColor;
	public static int ThemeDarkColor;
	public static int ThemeTextColor;

	public static int ThemeGradient;
	/**
	 * Multiplied by the screen density to give pixel text sizes for the tile labels and price
	 * bands.
	 */
	public static int SizeFont = 12;

	public static boolean ShowTableNames = false;
	public static boolean InternalPrinter = false;

	public static boolean SmartCashDrawer = false;
	public static int Floor = 0;
	public static boolean TCAccessMode = true;
	public static boolean HideReprintKitchen = false;
	public static boolean HideSubOrders = false;
	public static boolean HideFax = false;
	public static boolean  PaytefDevice = false;
	public static boolean DojoDevice = false;
	public static boolean SunmiDevice = false;
	public static boolean UsePaymentMethods2 = false;
	public static boolean UsePaymentMethods3 = false;
	public static String DeviceBrand;
	public static boolean ShowGoButton = false;
	public static boolean HideRecoverSale = false;

}
