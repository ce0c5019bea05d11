/*
 * Shows a grid of pieces for one article and returns the chosen piece's description, price,
 * number, discount and don't-show-optionals flag, echoing the idLine extra. Cancel returns
 * RESULT_CANCELED with that idLine. Offline or when called from a menu, the adapter is built at
 * once and the ready callback runs straight away. Otherwise the adapter receives the callback to
 * call when its data is loaded. The chosen piece's tariff is handed back through the static tariff
 * field, not the intent.
 */
package dst.net.droid;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.widget.Button;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.TextView;

import dst.net.jsonObj.ItemDataNode;
import dst.net.jsonObj.Tar;

import java.io.IOException;

public class AskPiecesAct extends Activity {

	private PiecesAdapter _piecesAdapter;
	private boolean _pressed;
	private int _idLine;
	private double _forcePrice;
	private String _ticketText;
	/**
	 * Set to the chosen node's Tar just before finishing, for the caller to read after the result
	 * arrives.
	 */
	public static Tar[] tariff;
	private Runnable _runnableEnableGrid;
	private Handler _handler;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		setContentView(R.layout.askpieces);
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

		Bundle extras = getIntent().getExtras();
		final int article = extras.getInt("article", 0);
		_idLine = extras.getInt("idLine", -1);
		// -1 means no forced price; any value of 0 or more, zero included, replaces the tariff
		// price.
		_forcePrice = extras.getDouble("price", -1);	
		_ticketText = extras.getString("tickettext"); 
        boolean cridaFromMenu = extras.getBoolean("frommenu", false);
        // Taps stay ignored until the adapter is ready. The grid then unlocks 500 ms after it is
        // shown; if the adapter fails, they unlock at once so that Cancel works.
        _pressed = true;
		
		_handler = new Handler();  
		_runnableEnableGrid = () -> _pressed = false;
				
		final Button btnCancel = findViewById(R.id.askPiecesBtnCancel);
		final TextView lblArticle = findViewById(R.id.askPiecesTxtArticle); 
		lblArticle.setText(_ticketText + " " + getString(R.string.AskPiecesTitle));
		final GridView grid = findViewById(R.id.askPiecesGridView);
		final LinearLayout background = findViewById(R.id.background); 		
		
		background.setBackgroundResource(Parameters.ThemeGradient);
		btnCancel.setBackgroundResource(Parameters.ThemeAltButton);
		btnCancel.setTextColor(getResources().getColor(Parameters.ThemeTextColor));
		lblArticle.setTextColor(getResources().getColor(Parameters.ThemeTextColor));
			
		btnCancel.setOnClickListener(v -> {
			if (_pressed)
				return;
			_pressed = true;
			Bundle bundle = new Bundle();
			bundle.putInt("idLine", _idLine);
			Intent mIntent = new Intent();
			mIntent.putExtras(bundle);
			setResult(RESULT_CANCELED, mIntent);
			finish();
		});
 
        grid.setNumColumns(Parameters.ArticleColumns);

        // Attaches the adapter on the UI thread. A single piece is chosen at once, with _pressed
        // cleared first so EventDataClick is not blocked. With more pieces the grid unlocks after
        // 500 ms.
        AndroidOperations.ResultInterface resultInterface = () -> runOnUiThread(() -> {
			grid.setAdapter(_piecesAdapter);
			if (_piecesAdapter.getCount() == 1) {
				_pressed = false;
				EventDataClick((ItemDataNode)_piecesAdapter.getItem(0));
			}
			else
			{
				_handler.postDelayed(_runnableEnableGrid, 500);
			}
		});

        // The adapter is not given the callback here, so resultInterface is called directly once
        // construction returns.
        if (Parameters.ModeOffline || cridaFromMenu) {
			try {
				_piecesAdapter = new PiecesAdapter(article, cridaFromMenu, this, null);
				resultInterface.ResultOk();
			} catch (IOException e) {
				Log.e(this.getClass().getSimpleName(), String.valueOf(e.getMessage()));
				_pressed = false;
			}
		}
		else {
			try {
				_piecesAdapter = new PiecesAdapter(article, cridaFromMenu, this, resultInterface);
			} catch (IOException e) {
				Log.e(this.getClass().getSimpleName(), String.valueOf(e.getMessage()));
				_pressed = false;
			}
		}
	}

	/**
	 * Ignored while _pressed is set, which covers the start-up lock and a second tap after a
	 * choice.
	 */
	public void EventDataClick(ItemDataNode node) {
		if (_pressed)
			return;
		
		_pressed = true;
		String newDescription;
		// With an empty Description3, the text is Description1, a space, Description2, "/ " and
		// the ticket text; for example "Steak Large/ Grill". Otherwise Description3 is used
		// untrimmed, followed by "/ " and the ticket text.
		if (node.Description3.trim().isEmpty())
			newDescription =  node.Description1.trim() + " " + node.Description2.trim() + "/ " + _ticketText;
		else 
			newDescription = node.Description3 + "/ " + _ticketText;	
		
		double newPrice;
		double tariffPrice = node.GetPriceTariff();
		if (_forcePrice >= 0)
			newPrice = _forcePrice;
		else 
			newPrice = tariffPrice;			
		
		Bundle bundle = new Bundle();
		bundle.putInt("idLine", _idLine);
		bundle.putString("newDescription", newDescription);
		bundle.putDouble("newPrice", newPrice);
		bundle.putInt("piece", node.Number);
		bundle.putDouble("pieceDiscount", node.PieceDiscount);
		bundle.putBoolean("dontshowoptionals", node.DontShowOptionalsOnPiece);
		tariff = node.Tar;
		Intent mIntent = new Intent();
		mIntent.putExtras(bundle);
		setResult(RESULT_OK, mIntent);
		finish();
	}
}
