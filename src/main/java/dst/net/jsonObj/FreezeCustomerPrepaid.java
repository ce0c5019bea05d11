/*
 * Plain data holder for one prepayment: employee, method, amount, three table ids, date text and
 * sequence numbers.
 */
package dst.net.jsonObj;

public class FreezeCustomerPrepaid {
	public int Employee;
	public String PaymentMethod;
	public double Amount;
	public int CustomerType;
	public int OrderType;
	public int TableID1;
	public int TableID2;
	public int TableID3;
	public String PrepayDate;
	public int Sequence;
	public int SubOrderNumber;
	public boolean SerialIdOk;
}
