package dst.net.droid;

import android.app.Activity;
import android.content.Context;
import android.os.CountDownTimer;
import android.os.Handler;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import dst.net.jsonObj.FreezeSalesOrderLine;
import dst.net.jsonObj.ItemDataNode;
import java.util.Date;

public class ShowRegisterAct extends Activity {

	private Context _context;
	private AndroidOperations _andOP;
	
	private int _waitMillisecondsToEnable = 0;
	private int _waitMilliseconds = 0;
	private Handler _handler;
	private Runnable _runnable;
	private CountDownTimer _timerPressed;
	private boolean _pressed;
	private ItemDataNode _selectedItem, _selectedItemAux;
	public Date LastArticleAdded;
	public int CurrentPosition;
	public boolean AcceptArticleClicks;
	private double _quantity = 0d;
	private ListView _registerLines;
	private Button _btnLines, _btnArticles, _btnExpand, _btnExpand2;
	private RegisterLinesAdapter m_adapter;
	/**
	 * _orderChanged and _isInvited start false by Java's field defaults.
	 */
	private boolean _screenDelete = false, _orderChanged, _isInvited;
	/**
	 * The twelve option ids are distinct and run from 1 to 12; a new one must not reuse a value.
	 */
	private static final int ID_SUBORDER = 1, ID_GUESSNUMBER = 2, ID_CHANGESALE = 3, ID_KITCHENMESSAGE = 4, ID_FAX = 5, ID_GOCOURSES = 6
			, ID_CANCELSALE = 7, ID_RECOVERSALE = 8, ID_CHANGETABLENAME = 9, ID_REPEATKITCHEN = 10, ID_PREPAID = 11, ID_ASSIGNTOMENU = 12;
	public GridView GridviewArticles;
	private LinearLayout _lySc, _headOptions;
	private FrameLayout _frmArticles, _frmLines;
	private RelativeLayout _reLLin;
	private boolean _newSale, _expandedSC;
	private int _currentParent, _forceDinerMode, _screenHotel;
	private double _qtyToDelete, _qtyOriginal;
	private FreezeSalesOrderLine _lineToDelete;
	private TextView _txtTableNameCustom;
	private TextView _txtCurrentLine;
	/**
	 * Being static, this value is shared by every instance of the activity and outlives any single
	 * instance for as long as the process runs.
	 */
	public static int MaxID;
	/**
	 * 1100 lies outside the 1 to 12 range of the option ids above, so the two sets of codes cannot
	 * collide.
	 */
	private static final int ACT_SHOWMENUQUANTITY = 1100;
	private int _moveLayout = 0;
	private boolean _hasAdditionalSale = false, _editArticleKg = false, _editArticleLt = false;
	private WcfOperations _wcf;
	private Runnable _runnableDisableGrid;
	private TextView _txtAmountArticle;
	private double _priceKg = 0d, _priceLt = 0d;
	private boolean _askPrice = false;
	private double _newAskPrice = 0;
	private double _currentAmount = 1d;
	private double _total = 0d;
	private TextView _txtTotal;
	private CheckBox _chkOT;

}
