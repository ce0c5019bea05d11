package dst.net.droid;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Handler;
import android.util.Log;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.TranslateAnimation;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.Toast;

import dst.net.jsonObj.ArticleShortCut;
import dst.net.jsonObj.FreezeSalesOrderLine;
import dst.net.jsonObj.ItemDataNode;

import java.io.IOException;
import java.util.List;
import java.util.Objects;

/**
 * Register screen: the current sale's lines, the article grid and up to 20 shortcut buttons in a
 * panel that can be expanded or collapsed.
 */
public class ShowRegisterAct extends Activity
{
	private Button _btnArticles;



	private Button _btnExpand;
	private Button _btnExpand2;
	private boolean _screenDelete = false;
	private boolean _expandedSC;
	private RelativeLayout _reLLin;
	private LinearLayout _lySc;

	private ListView _registerLines;
	public GridView GridviewArticles;
	private LinearLayout _headOptions;
	private boolean _newSale;

	/**
	 * Height of the shortcut panel in pixels. It stays 0 until the first expand or collapse reads
	 * it from _lySc.
	 */
	private int _moveLayout = 0;

	private Context _context;
	private int _currentParent;

	private boolean _askPrice = false;
	/**
	 * Quantity used for article clicks that give no quantity of their own. It starts at 1.
	 */
	private double _currentAmount = 1;
	private double _total = 0;
	private ItemDataNode _selectedItem;
	private ItemDataNode _selectedItemAux;


	private AndroidOperations _andOP;
	private WcfOperations _wcf;

	/**
	 * Gate for every article click, both the grid and the shortcuts. The dialog branches of
	 * EventDataClick set it to false before opening a screen.
	 */
	public boolean AcceptArticleClicks;
	private Handler _handler;
	private Runnable _runnableDisableGrid;
	private int _waitMillisecondsToEnable;

	private RegisterLinesAdapter m_adapter;

	// Called once an article click has been handled
	interface EventDataClickResult
	{
		void ResultOk(int keyResult);
	}

	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo)
	{
		super.onCreateContextMenu(menu, v, menuInfo);
		// Clearing first keeps the items from being added twice if the base class already added
		// some.
		menu.clear();
		menu.setHeaderTitle(R.string.Options);
		// Every item gets the same id (the view's id), so onContextItemSelected can only tell them
		// apart by title.
		menu.add(Menu.NONE, v.getId(), 0, getString(R.string.MenuPrice));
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
		if (item.getTitle() == getString(R.string.MenuPrice))
		{
			AskArticlePrice();
		}
		else if (item.getTitle() == getString(R.string.MenuQuantity))
		{
			// Quantity editing needs a selected register line. The adapter's position is that
			// selection.
			if (_registerLines.getItemAtPosition(m_adapter.getPosition()) != null)
			{
				_screenDelete = false;
				EditAmount((FreezeSalesOrderLine) _registerLines.getItemAtPosition(m_adapter.getPosition()));
			}
			else
				Toast.makeText(this, R.string.SelectLine, Toast.LENGTH_SHORT).show();
		}
		else if (item.getTitle() == getString(R.string.MenuOptions))
			AskOptions();
		else if (item.getTitle() == getString(R.string.MenuModifiers))
			AskModifiers();
		else if (item.getTitle() == getString(R.string.MenuMenu))
			AskMenu();
		else if (item.getTitle() == getString(R.string.MenuDelete))
			AskRemoveLine();
		else if (item.getTitle() == getString(R.string.ShowRegisterInvite))
			MakeInvite();

		// The Back item and any unmatched title close the menu without doing anything else.
		return true;
	}

	private void ExpandCollapseSC(int milliseconds)
	{
		_headOptions.setEnabled(false);

		// The panel height is measured only once. Row removal in LoadBottomShortCuts changes that
		// height, so it has to run before this.
		if (_moveLayout <= 0)
			_moveLayout = _lySc.getHeight();

		if (_expandedSC)
		{
			// Collapse
			AndroidOperations.CurrentExpandMode = false;
			_btnExpand.setText(getString(R.string.Expand));
			_btnExpand2.setText(getString(R.string.Expand));

			// A TranslateAnimation only moves the drawing. The end listener then sets the real
			// margin so the layout stays where the animation left it.
			TranslateAnimation ts = new TranslateAnimation(0, 0, 0, _moveLayout * -1);
			ts.setFillEnabled(true);
			ts.setAnimationListener(new Animation.AnimationListener() {

				@Override
				public void onAnimationEnd(Animation arg0) {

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
		} else {
			// Expand
			AndroidOperations.CurrentExpandMode = true;
			_btnExpand.setText(getString(R.string.Collapse));
			_btnExpand2.setText(getString(R.string.Collapse));

			TranslateAnimation ts = new TranslateAnimation(0, 0, 0, _moveLayout);
			ts.setDuration(350);
			ts.setFillEnabled(true);
			ts.setAnimationListener(new Animation.AnimationListener() {

				@Override
				public void onAnimationEnd(Animation arg0)
				{
					RelativeLayout.LayoutParams lp2 = (RelativeLayout.LayoutParams) _reLLin.getLayoutParams();
					// The top margin equals the panel height, so the lines area sits just below
					// the expanded shortcuts.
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

	private void AskGoCourses()
	{
		// The availability check runs only online. In offline mode the courses screen opens
		// straight away.
		if (!Parameters.ModeOffline)
			try
			{
				String availableInfo = _wcf.CheckAvailability(5000);
				// A non-empty availability message blocks the courses screen. An IOException is
				// only reported, and the screen still opens.
				if ((availableInfo != null) && (!availableInfo.isEmpty())) {
					_andOP.ShowMessage(this, getString(R.string.Warning) + ":", availableInfo);
					return;
				}
			}
			catch (IOException e)
			{
				Log.i("Error", Objects.requireNonNull(e.getMessage()));
				Toast.makeText(this, e.getMessage(), Toast.LENGTH_LONG).show();
			}

		Intent pad = new Intent(this, GoCoursesAct.class);
		startActivityForResult(pad, 11);
	}

	private void AskPrepaid()
	{
		AndroidOperations.PermissionResult PrepaidPermission = new AndroidOperations.PermissionResult()
		{
			@Override
			public void Ok()
			{
				// A sale that has not been frozen yet cannot be prepaid, so it only gets a
				// warning.
				if (_newSale)
					_andOP.ShowMessage(ShowRegisterAct.this, getString(R.string.Warning), getString(R.string.PrepaidNoFreezed));
				else
					Prepaid_Action();
			}

			@Override
			public void NotOk() {}
		};

		// The prepaid screen opens only after permission 83 is granted.
		AndroidOperations.CheckPermission(this, PrepaidPermission, 83);
	}

	private void Prepaid_Action()
	{
		Intent pad = new Intent(this, ShowPrepaidAct.class);
		pad.putExtra("total", _total);
		startActivityForResult(pad, 24);
	}

	private void AssignToMenu()
	{
		if (_registerLines.getItemAtPosition(m_adapter.getPosition()) == null)
		{
			_andOP.ShowMessage(this, getString(R.string.AssignToMenu), getString(R.string.SelectLine));
			return;
		}

		FreezeSalesOrderLine line = (FreezeSalesOrderLine) _registerLines.getItemAtPosition(m_adapter.getPosition());

		// Only the head line of a menu can be assigned. Lines with no menu (-1) and lines that are
		// parts of a menu are refused.
		if ((line.Menu == -1) || (line.MenuPart))
		{
			_andOP.ShowMessage(this, getString(R.string.AssignToMenu), getString(R.string.NoMenuItem));
			return;
		}

		ItemDataNode article = Parameters.ItemNormal.GetArticle(line.Article);

		Intent pad = new Intent(this, AssignToMenuActionAct.class);
		pad.putExtra("idline", line.IdLine);
		pad.putExtra("menuType", article.MenuType);
		startActivityForResult(pad, 25);
	}

	private void LoadBottomShortCuts()
	{

		List<ArticleShortCut> scs = Parameters.ShortCutsList;
		// With no shortcut list, the buttons and rows are left exactly as the layout defines them.
		if (scs == null)
			return;

		// All 20 buttons are disabled first, so only positions that appear in the list end up
		// enabled.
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
			// Position must be 0 to 19. GetButton has no button for any other value.
			btn = GetButton(sc.Position);
			btn.setEnabled(true);

			final Button button = btn;
			btn.setText(sc.Description1 + " " + sc.Description2);
			btn.setOnClickListener(v ->
			{
				// Shortcut clicks obey the same gate as grid clicks.
				if (!AcceptArticleClicks) return;

				// A folder shortcut also switches to the article grid when that button is enabled,
				// so the loaded folder becomes visible.
				if (sc.Article.IsFolder && _btnArticles.isEnabled()) {
					ShowArticles();
				}

				Animation anim = AnimationUtils.loadAnimation(ShowRegisterAct.this, R.anim.scaledown_alpha);
				anim.setDuration(200);
				button.startAnimation(anim);
				EventDataClick(sc.Article, null,true, 0, null);
			});

			if (sc.Article.IsFolder)
			{
				btn.setTextColor(Color.BLACK);
				btn.setBackgroundResource(R.drawable.folder);
			}

			// Positions map to rows of five: 0-4 is row 1, 5-9 row 2, 10-14 row 3 and 15-19 row 4.
			if (sc.Position < 5)
				ln1 = true;
			else if (sc.Position < 10)
				ln2 = true;
			else if (sc.Position < 15)
				ln3 = true;
			else if (sc.Position < 20)
				ln4 = true;
		}

		// Rows without any shortcut are removed from the panel, which shrinks the height the
		// expand animation uses.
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

		// An empty list leaves no shortcuts at all, so the expand buttons are hidden.
		if (scs.isEmpty())
		{
			_btnExpand.setVisibility(View.GONE);
			_btnExpand2.setVisibility(View.GONE);
		}
	}

	/**
	 * Maps a zero-based index to the one-based button ids, for example 0 to regbtnBut1 and 19 to
	 * regbtnBut20. Any other index returns null.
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

	public void EventDataClick(final ItemDataNode article, final ImageView imagefolder, boolean add, final int keyResult, final EventDataClickResult functionResult)
	{
		// Uses the current default quantity.
		EventDataClick(article, imagefolder, _currentAmount, add, keyResult, functionResult);
	}

	/**
	 * The first matching article flag decides the action, so the order of these branches matters.
	 * Example: an article with both AskPrice and HasPieces only gets the price prompt.
	 * functionResult runs once the dialog has been launched, not after it returns. Only the
	 * plain-add branch calls it after MakeAddLine completes.
	 */
	public void EventDataClick(final ItemDataNode article, final ImageView imagefolder, double quantity, final boolean add, final int keyResult, final EventDataClickResult functionResult)
	{
		if (!AcceptArticleClicks) return;

		_selectedItemAux = article;
		_askPrice = false;

		if (article.IsFolder)
		{
			// Opening a folder makes it the current parent and reloads the grid with its contents.
			_currentParent = article.Number;
			new LoadImageAsync(_context, GridviewArticles, article.Number).execute((Void) null);

			if (functionResult != null)
				functionResult.ResultOk(keyResult);
		}
		else if (article.AskPrice)
		{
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
			// No delayed re-enable is scheduled in this branch, so clicks stay blocked after it.
			AcceptArticleClicks = false;
			_selectedItem = article.clone();
			dst.net.jsonObj.Tar = dst.net.jsonObj.Tar;

			// When QtyArticleMode is off, the quantity is asked first (request 1100). Otherwise
			// the menu opens with the current amount.
			if (!Parameters.QtyArticleMode)
			{
				Intent pad2 = new Intent(this, AskQuantityAct.class);
				pad2.putExtra("quantity", _currentAmount);
				pad2.putExtra("isArticle", false);
				startActivityForResult(pad2, 1100);
			}
			else
				ShowMenu(-1, article, _currentAmount);

			if (functionResult != null)
				functionResult.ResultOk(keyResult);
		}
		else if (article.HasOptionsAutoShow && (article.ChildOptions != null) && (article.ChildOptions.length > 0))
		{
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

			ItemDataNode pass = new ItemDataNode();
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
			MakeAddLine(article, quantity, -1, add, false, () ->
			{
				// Promotions are offered only after the line has been added.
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

	public void ActivateGridDelayed()
	{
		// Posts _runnableDisableGrid after _waitMillisecondsToEnable. Callers set
		// AcceptArticleClicks to false just before this call.
		_handler.postDelayed(_runnableDisableGrid, _waitMillisecondsToEnable);
	}

	private void AskArticleKG(ItemDataNode article)
	{
		Intent pad = new Intent(this, AskKilogramSelectAct.class);
		// _selectedItem keeps the article until the request-14 result comes back.
		_selectedItem = article.clone();
		dst.net.jsonObj.Tar = dst.net.jsonObj.Tar;

		startActivityForResult(pad, 14);
	}

	private void AskArticleLT(ItemDataNode article)
	{
		Intent pad = new Intent(this, AskLitreSelectAct.class);
		_selectedItem = article.clone();
		dst.net.jsonObj.Tar = dst.net.jsonObj.Tar;

		startActivityForResult(pad, 22);
	}

	private void ShowMenu(int ArticleIdLine, ItemDataNode article, double quantity)
	{
		String infoArticle = article.Description1 + " " + article.Description2 + " " + article.Description3 + " " + article.Description4;

		Intent pad;
		// TCMenuConfig 0 selects MenuActionAct. Any other value selects MenuActionHelperAct.
		if (Parameters.TCMenuConfig == 0)
			pad = new Intent(this, MenuActionAct.class);
		else
			pad = new Intent(this, MenuActionHelperAct.class);

		pad.putExtra("article", article.Number);
		pad.putExtra("articleName", infoArticle);
		pad.putExtra("menuType", article.MenuType);
		pad.putExtra("idline", ArticleIdLine);
		pad.putExtra("quantity", quantity);
		startActivityForResult(pad, 9);
	}

	private void AskArticleModifiers(ItemDataNode article)
	{
		Intent pad = new Intent(this, ModifiersSelectAct.class);
		_selectedItem = article.clone();
		dst.net.jsonObj.Tar = dst.net.jsonObj.Tar;

		pad.putExtra("idLine", -1);
		pad.putExtra("article", _selectedItem.Number);
		pad.putExtra("articlename", _selectedItem.Description1 + " " + _selectedItem.Description2 + " " + _selectedItem.Description3 + " " + _selectedItem.Description4);
		startActivityForResult(pad, 7);
	}

	private void AskArticlePromotion(ItemDataNode article)
	{
		Intent pad = new Intent(this, PromotionSelectAct.class);
		_selectedItem = article.clone();
		dst.net.jsonObj.Tar = dst.net.jsonObj.Tar;

		pad.putExtra("idLine", -1);
		pad.putExtra("article", _selectedItem.Number);
		pad.putExtra("articlename", _selectedItem.Description1 + " " + _selectedItem.Description2 + " " + _selectedItem.Description3 + " " + _selectedItem.Description4);
		startActivityForResult(pad, 13);
	}

	private void AskArticleOptionals(ItemDataNode article)
	{
		int maxop = AndroidOperations.GetNumMaxOptions(article);

		Intent pad;

		// Exactly one allowed option uses the single-choice screen. Every other count uses the
		// multi-choice screen.
		if (maxop != 1)
			pad = new Intent(this, MultiOptionalAct.class);
		else
			pad = new Intent(this, SingleOptionalAct.class);

		_selectedItem = article.clone();
		dst.net.jsonObj.Tar = dst.net.jsonObj.Tar;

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
		dst.net.jsonObj.Tar = dst.net.jsonObj.Tar;

		pad.putExtra("idLine", -1);
		pad.putExtra("article", _selectedItem.Number);
		// The price extra is -1 when the article does not ask for a price. Otherwise it carries
		// the tariff price.
		if (article.AskPrice)
			pad.putExtra("price", article.GetPriceTariff());
		else
			pad.putExtra("price", -1);
		pad.putExtra("tickettext", article.TicketText);
		pad.putExtra("frommenu", false);
		pad.putExtra("articleDescription", _selectedItem.Description1 + " " + _selectedItem.Description2 + " " + _selectedItem.Description3 + " " + _selectedItem.Description4);

		startActivityForResult(pad, 12);
	}

}
