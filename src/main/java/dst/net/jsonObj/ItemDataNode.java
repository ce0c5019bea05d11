/*
 * Holds one item node with its prices per tariff, nested pieces, promotions and menu lines, and
 * two weekly time ranges per day. GetPriceTariff picks the price from the Tar array by the static
 * AndroidOperations.CurrentTableTariff, so the same node returns a different price when that value
 * changes. CanSellOnTime checks today's ranges and the previous day's ranges through CheckInTime,
 * which turns HHMM values into minutes since midnight. clone copies the node through
 * AndroidOperations.cloneObject and then rebuilds the nested arrays, recursing into each child
 * node.
 */
package dst.net.jsonObj;

import dst.net.droid.AndroidOperations;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

public class ItemDataNode {
	public int CourseNumber;
	public int Number;
	public String Description1;
	public String Description2;
	public String Description3;
	public String Description4;
	public String DescriptionPieceMenu;
	public double Price;
	public String TicketText;
	public String BackColor;
	public String TextColor;
	public Tar[] Tar;// can be null
	public boolean IsFolder;
	public boolean Forbidden;
	public int Parent;
	/**
	 * Each day has two flags, 1 and 2, one per range; CanSellOnTime uses today's flag to gate both
	 * today's range and the previous day's range with the same number.
	 */
	public boolean Fr1Enabled;
	public boolean Fr2Enabled;
	public boolean Mo1Enabled;
	public boolean Mo2Enabled;
	public boolean Sa1Enabled;
	public boolean Sa2Enabled;
	public boolean Su1Enabled;
	public boolean Su2Enabled;
	public boolean Th1Enabled;
	public boolean Th2Enabled;
	public boolean Tu1Enabled;
	public boolean Tu2Enabled;
	public boolean We1Enabled;
	public boolean We2Enabled;
	public boolean Hidden;
	public boolean DefaultProductPerCustomer;
	public int Piece;
	public int PromotionNumber;
	public int PiecePreSelected;
	public boolean IsShortCut;
	public int SalesCount;
	public boolean Menu;
	public ItemDataNode[] MenuLines;
	public boolean HasModifiersAutoShow;
	public boolean HasOptionsAutoShow;
	public boolean MenuOption;
	public int NumMandatoryModifiers;
	public int[] ChildModifiers;
	public int[] ChildOptions;
	public boolean HasPieces;
	public boolean HasPromotions;
	public boolean PricePerKg;
	public boolean PricePerLt;
	public int Weight;
	public double Litre;
	public ItemDataNode[] Pieces;
	public ItemDataNode[] Promotions;
	public double PieceDiscount;
	public boolean MenuType;
	public int NumMaxOptions;
	public boolean DontShowOptionalsOnPiece;
	public int OptionalDescType;
	public boolean PriceChanged;
	public boolean PriceFromBalance;
	public boolean AskPrice;
	public boolean AskText;
	public boolean AskDinnerPass;
	public boolean ForceDinnerPass;
	public double SoldAmount;
	/**
	 * Each hour field is read by CheckInTime as HHMM, e.g. 1330 means 13:30, and -1 in either end
	 * turns that range off.
	 */
	public short FrStartHour1;
	public short FrEndHour1;
	public short FrStartHour2;
	public short FrEndHour2;
	public short MoStartHour1;
	public short MoEndHour1;
	public short MoStartHour2;
	public short MoEndHour2;
	public short SaStartHour1;
	public short SaEndHour1;
	public short SaStartHour2;
	public short SaEndHour2;
	public short SuStartHour1;
	public short SuEndHour1;
	public short SuStartHour2;
	public short SuEndHour2;
	public short ThStartHour1;
	public short ThEndHour1;
	public short ThStartHour2;
	public short ThEndHour2;
	public short TuStartHour1;
	public short TuEndHour1;
	public short TuStartHour2;
	public short TuEndHour2;
	public short WeStartHour1;
	public short WeEndHour1;
	public short WeStartHour2;
	public short WeEndHour2;

	/**
	 * Returns the Price of the first Tar entry whose Number equals the current table tariff, or
	 * 0.0 when Tar is null, empty or has no match, so a missing tariff reads as a free price.
	 */
	public double GetPriceTariff() {
		double price = 0.0;
		if (Tar != null) {
			for (int i = 0; i < Tar.length; i++) {
				if (Tar[i].Number == AndroidOperations.CurrentTableTariff) {
					price = Tar[i].Price;
					break;
				}
			}
		}
		return price;
	}

	public void SetKG(int kg) {
		Weight = kg;
	}

	public void SetLT(double lt) {
		Litre = lt;
	}

	/**
	 * Returns false when the current time falls in an enabled range of today,
	 * or in the matching range of the previous day that runs past midnight.
	 */
	public boolean CanSellOnTime() {
		// Uses the device's default time zone; the current time is read once and reused for every
		// range check.
		Calendar now = Calendar.getInstance();
		int today = now.get(Calendar.DAY_OF_WEEK);
		// Each day is paired with the day before it, with Monday paired with Sunday, so a range
		// that runs past midnight still counts in the early hours. When every flag is off, or no
		// range holds the current time, the switch falls through to true.
		switch (today) {
			case Calendar.MONDAY:
				if (Mo1Enabled) {
					if (CheckInTime(now, MoStartHour1, MoEndHour1, false))// Today's range
						return false;
					if (CheckInTime(now, SuStartHour1, SuEndHour1, true))// Previous day's range
						return false;
				}
				if (Mo2Enabled) {
					if (CheckInTime(now, MoStartHour2, MoEndHour2, false))
						return false;
					if (CheckInTime(now, SuStartHour2, SuEndHour2, true))
						return false;
				}
				break;
			case Calendar.TUESDAY:
				if (Tu1Enabled) {
					if (CheckInTime(now, TuStartHour1, TuEndHour1, false))
						return false;
					if (CheckInTime(now, MoStartHour1, MoEndHour1, true))
						return false;
				}
				if (Tu2Enabled) {
					if (CheckInTime(now, TuStartHour2, TuEndHour2, false))
						return false;
					if (CheckInTime(now, MoStartHour2, MoEndHour2, true))
						return false;
				}
				break;
			case Calendar.WEDNESDAY:
				if (We1Enabled) {
					if (CheckInTime(now, WeStartHour1, WeEndHour1, false))
						return false;
					if (CheckInTime(now, TuStartHour1, TuEndHour1, true))
						return false;
				}
				if (We2Enabled) {
					if (CheckInTime(now, WeStartHour2, WeEndHour2, false))
						return false;
					if (CheckInTime(now, TuStartHour2, TuEndHour2, true))
						return false;
				}
				break;
			case Calendar.THURSDAY:
				if (Th1Enabled) {
					if (CheckInTime(now, ThStartHour1, ThEndHour1, false))
						return false;
					if (CheckInTime(now, WeStartHour1, WeEndHour1, true))
						return false;
				}
				if (Th2Enabled) {
					if (CheckInTime(now, ThStartHour2, ThEndHour2, false))
						return false;
					if (CheckInTime(now, WeStartHour2, WeEndHour2, true))
						return false;
				}
				break;
			case Calendar.FRIDAY:
				if (Fr1Enabled) {
					if (CheckInTime(now, FrStartHour1, FrEndHour1, false))
						return false;
					if (CheckInTime(now, ThStartHour1, ThEndHour1, true))
						return false;
				}
				if (Fr2Enabled) {
					if (CheckInTime(now, FrStartHour2, FrEndHour2, false))
						return false;
					if (CheckInTime(now, ThStartHour2, ThEndHour2, true))
						return false;
				}
				break;
			case Calendar.SATURDAY:
				if (Sa1Enabled) {
					if (CheckInTime(now, SaStartHour1, SaEndHour1, false))
						return false;
					if (CheckInTime(now, FrStartHour1, FrEndHour1, true))
						return false;
				}
				if (Sa2Enabled) {
					if (CheckInTime(now, SaStartHour2, SaEndHour2, false))
						return false;
					if (CheckInTime(now, FrStartHour2, FrEndHour2, true))
						return false;
				}
				break;
			case Calendar.SUNDAY:
				if (Su1Enabled) {
					if (CheckInTime(now, SuStartHour1, SuEndHour1, false))
						return false;
					if (CheckInTime(now, SaStartHour1, SaEndHour1, true))
						return false;
				}
				if (Su2Enabled) {
					if (CheckInTime(now, SuStartHour2, SuEndHour2, false))
						return false;
					if (CheckInTime(now, SaStartHour2, SaEndHour2, true))
						return false;
				}
				break;
		}
		return true;
	}

	/**
	 * Returns true when the current time lies in [start, end) in minutes. With checkPastDay set,
	 * both ends are moved back one day, 1440 minutes, so that only the part after midnight of
	 * yesterday's range can match today.
	 */
	public boolean CheckInTime(Calendar now, short StartHour, short EndHour, boolean checkPastDay) {
		if (StartHour != -1 && EndHour != -1) {
			// Minutes since midnight, 0 to 1439.
			int now_minutes = now.get(Calendar.HOUR_OF_DAY) * 60 + now.get(Calendar.MINUTE);
			// Splits HHMM by 100, e.g. 2215 gives hour 22 and minute 15.
			int startHour = StartHour / 100;
			int startMin = StartHour % 100;
			int endHour = EndHour / 100;
			int endMin = EndHour % 100;
			int canSellStartTime;
			int canSellEndTime;
			if (checkPastDay) {
				canSellStartTime = startHour * 60 + startMin - 1440;
				canSellEndTime = endHour * 60 + endMin - 1440;
			} else {
				canSellStartTime = startHour * 60 + startMin;
				canSellEndTime = endHour * 60 + endMin;
			}
			// An end before the start means the range crosses midnight. For example, 2200 to 0200
			// for today gives 1320 to 120, which widens to 1320 to 1560, so 23:30 (1410) matches
			// but 01:00 (60) does not. As the previous day it gives -120 to -1320, which widens to
			// -120 to 120, so 01:00 matches. A previous-day range that does not cross midnight,
			// such as 0900 to 1700, stays below zero and never matches. When start equals end the
			// range is empty.
			if (canSellEndTime < canSellStartTime)
				canSellEndTime = canSellEndTime + 1440;
			// The end minute is excluded, so a range ending at 1700 no longer matches at 17:00.
			if (now_minutes >= canSellStartTime
					&& now_minutes < canSellEndTime)
				return true;
		}
		return false;
	}

	public ItemDataNode clone() {
		// Starts from AndroidOperations.cloneObject; the steps below then replace each nested
		// array so that the copy does not share those arrays with this node.
		ItemDataNode copy = (ItemDataNode) AndroidOperations.cloneObject(this);
		// Each piece is cloned recursively, so a null element in Pieces throws
		// NullPointerException.
		if (this.Pieces != null) {
			List<ItemDataNode> clones = new ArrayList<ItemDataNode>(this.Pieces.length);
			for (ItemDataNode p : this.Pieces)
				clones.add(p.clone());
			copy.Pieces = clones.toArray(new ItemDataNode[clones.size()]);
			// Points each cloned piece back at the source piece's Tar array, which discards the
			// tariff copy made by the recursive clone, so tariff price changes on a piece show up
			// in both trees.
			for (int i = 0; i < this.Pieces.length; i++)
				copy.Pieces[i].Tar = this.Pieces[i].Tar;
		}
		if (this.Promotions != null) {
			List<ItemDataNode> clones = new ArrayList<ItemDataNode>(this.Promotions.length);
			for (ItemDataNode p : this.Promotions)
				clones.add(p.clone());
			copy.Promotions = clones.toArray(new ItemDataNode[clones.size()]);
		}
		if (this.MenuLines != null) {
			List<ItemDataNode> clones = new ArrayList<ItemDataNode>(this.MenuLines.length);
			for (ItemDataNode p : this.MenuLines)
				clones.add(p.clone());
			copy.MenuLines = clones.toArray(new ItemDataNode[clones.size()]);
		}
		// Each Tar element is copied with its own clone, so GetPriceTariff on the copy reads
		// independent entries.
		if (this.Tar != null) {
			List<Tar> clones = new ArrayList<Tar>(this.Tar.length);
			for (Tar p : this.Tar)
				clones.add(p.clone());
			copy.Tar = clones.toArray(new Tar[clones.size()]);
		}
		// Array clone is enough for int arrays because their elements are values.
		if (this.ChildOptions != null) {
			copy.ChildOptions = this.ChildOptions.clone();
		}
		if (this.ChildModifiers != null) {
			copy.ChildModifiers = this.ChildModifiers.clone();
		}
		return copy;
	}

}
