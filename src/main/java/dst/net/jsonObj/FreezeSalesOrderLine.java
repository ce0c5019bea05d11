/*
 * Holds one order line with its price, quantity, options and modifiers, and gives its totals. A
 * new line is built from an ItemDataNode, so its Price comes from that node's GetPriceTariff and
 * depends on the table tariff current at that moment. The totals add each option's Price to the
 * base Price and scale by Quantity. clone copies every field but shares the Options and Modifiers
 * arrays with the source, so any change to an option is seen by both lines.
 */
package dst.net.jsonObj;

public class FreezeSalesOrderLine {
	public int IdLine;
	public int Article;
	public int CourseNumber;
	public boolean DefaultProductPerCustomer;
	public String Description;
	public boolean Invited;
	public int Menu;
	public boolean MenuPart;
	public FreezeSalesOrderLineModifier[] Modifiers;
	public FreezeSalesOrderLineOption[] Options;
	public boolean Printed;
	public boolean PrintedInKitchen;
	public int PromoHeader;
	public double Quantity;
	public boolean SerialIdOk;
	public String TextFreeModifier;
	public int Weight;
	public double WeightPrice;
	public double Litre;
	public double LitrePrice;
	public int Piece;
	public double Price;
	public double PieceDiscount;
	public int NumMaxOptions;
	public boolean NewText;

	/**
	 * Copies only IdLine and leaves Options null, so GetTotalLine, GetTotalOptions and
	 * SetZeroPriceOptions throw NullPointerException on such an object until Options is set; clone
	 * sets it.
	 */
	public FreezeSalesOrderLine(FreezeSalesOrderLine f) {
		this.IdLine = f.IdLine;
	}

	/**
	 * Options and Modifiers start as empty arrays rather than null, so the totals work at once and
	 * return Price * Quantity.
	 */
	public FreezeSalesOrderLine(int num, ItemDataNode itemDataNode, double lastNumProducts) {
		IdLine = num;
		Article = itemDataNode.Number;
		Description = itemDataNode.TicketText;
		Quantity = lastNumProducts;
		// Reads the node's price for the current table tariff; if no Tar entry matches, the line
		// starts at 0.0.
		Price = itemDataNode.GetPriceTariff();
		CourseNumber = itemDataNode.CourseNumber;
		Invited = false;
		PrintedInKitchen = false;
		Options = new FreezeSalesOrderLineOption[0];
		Modifiers = new FreezeSalesOrderLineModifier[0];
		PromoHeader = -1;
		Weight = 0;
		WeightPrice = 0;
		Litre = 0;
		LitrePrice = 0;
		DefaultProductPerCustomer = itemDataNode.DefaultProductPerCustomer;
		Piece = itemDataNode.Piece;
		PieceDiscount = itemDataNode.PieceDiscount;
		NumMaxOptions = itemDataNode.NumMaxOptions;
	}

	/**
	 * Adds every option price to the base price before multiplying, e.g. Price 2.5, options 0.5
	 * and 1.0, Quantity 2 gives (2.5 + 1.5) * 2 = 8.0.
	 */
	public double GetTotalLine() {
		double total = 0;
		for (int i = 0; i < Options.length; i++)
			total += Options[i].Price;
		total = Price + total;
		return total * Quantity;
	}

	/**
	 * Same sum without the base price; for the example above it gives 1.5 * 2 = 3.0, so
	 * GetTotalLine minus this value is Price * Quantity.
	 */
	public double GetTotalOptions() {
		double total = 0;
		for (int i = 0; i < Options.length; i++)
			total += Options[i].Price;
		return total * Quantity;
	}

	/**
	 * Changes the shared option objects in place, so a clone made earlier sees the zeroed prices
	 * too.
	 */
	public void SetZeroPriceOptions() {
		for (int i = 0; i < Options.length; i++)
			Options[i].Price = 0;
	}

	/**
	 * Does not call Object.clone, so no Cloneable check is needed; the copy starts from the
	 * one-field copy constructor.
	 */
	public FreezeSalesOrderLine clone()
	{
		FreezeSalesOrderLine C = new FreezeSalesOrderLine(this);
		C.IdLine = this.IdLine;
		C.Article = this.Article;
		C.CourseNumber = this.CourseNumber;
		C.DefaultProductPerCustomer = this.DefaultProductPerCustomer;
		C.Description = this.Description;
		C.Invited = this.Invited;
		C.Menu = this.Menu;
		C.MenuPart = this.MenuPart;
		// These element copy loops never run; the arrays are shared by reference below
		for (int i = 0; i > this.Modifiers.length; i++) {
			C.Modifiers[i].IdLine = this.Modifiers[i].IdLine;
			C.Modifiers[i].Modifier = this.Modifiers[i].Modifier;
			C.Modifiers[i].Description = this.Modifiers[i].Description;
		}
		for (int i = 0; i > this.Options.length; i++) {
			C.Options[i].IdLine = this.Options[i].IdLine;
			C.Options[i].Article = this.Options[i].Article;
			C.Options[i].Price = this.Options[i].Price;
			C.Options[i].Description = this.Options[i].Description;
			for (int j = 0; j < this.Options[i].tariff.length; j++) {
				C.Options[i].tariff[j].Number = this.Options[i].tariff[j].Number;
				C.Options[i].tariff[j].Price = this.Options[i].tariff[j].Price;
			}
		}
		// After these two assignments both lines point at the same arrays, so replacing an element
		// or its Price through either line affects the other.
		C.Modifiers = this.Modifiers;
		C.NumMaxOptions = this.NumMaxOptions;
		C.Options = this.Options;
		C.Piece = this.Piece;
		C.PieceDiscount = this.PieceDiscount;
		C.Price = this.Price;
		C.PrintedInKitchen = this.PrintedInKitchen;
		C.Printed = this.Printed;
		C.PromoHeader = this.PromoHeader;
		C.Quantity = this.Quantity;
		C.SerialIdOk = this.SerialIdOk;
		C.TextFreeModifier = this.TextFreeModifier;
		C.Weight = this.Weight;
		C.WeightPrice = this.WeightPrice;
		C.Litre = this.Litre;
		C.LitrePrice = this.LitrePrice;
		C.NewText = this.NewText;
		return C;
	}
}
