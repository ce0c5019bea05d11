/*
 * Flat settings record with public fields and no logic. Until assigned, every boolean reads false,
 * every number reads 0, and each string and list reads null. Result is an integer status carried
 * next to the settings, in the same way as the GenericResult types.
 */
package dst.net.jsonObj;

import java.util.ArrayList;

public class ConfigurationData {
	public String Description;
	public String CurrentCashMethod;
	public double MaxAmountCashMethod;
	public String CurrencySymbol;
	public int CurrencyDecimals;
	public boolean VatIncluded;
	public boolean AskTransferReason;
	public boolean AskCancelTicketReason;
	public boolean AskInviteReason;
	public boolean AskDeleteOrderLineReason;
	public boolean AccesMode;
	public boolean DinnerMode;
	public boolean SmartCashDrawer;
	public boolean ShowLimitInfo;
	public boolean ForceReason;
	public boolean QtyArticleMode;
	public boolean LiteLicense;
	public boolean SerialIdOk;
	public boolean ForceCompleteMenu;
	public boolean NoFreeTextModifier;
	public int Result;
	public boolean RequestTableName;
	public boolean RequestTableMember;
	public boolean AskTableMembersOnTransfer;
	public boolean ForceTableMembers;
	public boolean ShowLargeModifAndOptions;
	public boolean DontPrintTicketUntilPreTicket;
	public boolean NoTicketPrintMerchant;
	public boolean PaymentGatewayLicense;
	public boolean NoLineOnNewArtMod;
	/**
	 * The three text lists are not created here, so code reading them must handle null when the
	 * sender left them out.
	 */
	public ArrayList<String> CancelPredefinedTexts;
	public ArrayList<String> InvitePredefinedTexts;
	public ArrayList<String> DiscountPredefinedTexts;
	public boolean DinnerPassActive;
	public int MenuConfig;
}
