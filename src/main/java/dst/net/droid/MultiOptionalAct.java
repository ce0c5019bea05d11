/*
 * Lets the user build the option list of one article. Options are grouped by GroupId, and each
 * group has minimum, maximum, per-option maximum and free counts taken from MultiOptionalInfoData.
 * onCreate reads the caller's extras, loads previously chosen options from
 * Parameters.OptionsArticle when an existing line is edited, counts them per group and per option,
 * then wires the list and buttons once afterLoad runs. Grid taps go through EventDataClick into
 * AddOptions, and the Delete button goes into RemoveLine; both keep _lines,
 * Parameters.OptionsArticle and the two count maps in step and redraw the list and total through
 * LoadSelectedOptions. OK checks group minimums before returning RESULT_OK, while Cancel clears
 * the shared list and returns RESULT_CANCELED.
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
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import dst.net.jsonObj.FreezeSalesOrderLineOption;
import dst.net.jsonObj.ItemDataNode;
import dst.net.jsonObj.MultiOptionalInfoData;
import dst.net.jsonObj.Tar;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;

public class MultiOptionalAct extends Activity{
	
	/**
	 * Posts _runnableEnableGrid after each accepted grid tap; the runnable is assigned only inside
	 * afterLoad, so ActivateGridDelayed needs afterLoad to have run first.
	 */
	private Handler _handler;
	private Runnable _runnableEnableGrid;
	/**
	 * Gate for grid taps: EventDataClick clears it and the delayed runnable sets it back, so taps
	 * arriving within 400 ms of an accepted one are ignored.
	 */
	public boolean _acceptArticleClicks;
	private ItemDataNode _item;
	/**
	 * Base price of the article; UpdatePrice restarts _totalPrice from it on every recount.
	 */
	private double _price;
	
	AndroidOperations _andOP;
	
	/**
	 * When true, deleting an option line first asks for the DELETE_LINE permission.
	 */
	private boolean _printedInKitchen;
	
	/**
	 * Kept index-for-index parallel with Parameters.OptionsArticle: RemoveLine removes the same
	 * position from both, so every add or remove has to touch both lists in the same order.
	 */
	private ArrayList<ItemDataNode> _lines; //Present lines
	private TextView _txtTotal;
	private OptionsSelectedAdapter _adapter;
	private ListView listOptions;
	
	/**
	 * -1 means a new line, and onCreate then starts an empty Parameters.OptionsArticle instead of
	 * reading it; the value is passed back unchanged in both result intents.
	 */
	private int _idLine; //Linea del articulo principal (padre de las opciones)
	private double _totalPrice;
	private int _article;
	private String _articleDescription;
	
	/**
	 * Option rules of the article, looked up by option number through GetInfoByNumber or by group
	 * through GetInfoByGroup.
	 */
	private List<MultiOptionalInfoData> _mList = new ArrayList<>();
	/**
	 * Counts of chosen options per GroupId and per option number; every key from _mList starts at
	 * 0 in onCreate, so get() on a group or option from _mList always finds a value to increment
	 * or decrement.
	 */
	public Map<Integer,Integer> _selectedByGroup = new HashMap<>();
	public Map<Integer,Integer> _selectedByOption = new HashMap<>();

	@Override
    public void onCreate(Bundle savedInstanceState) {
	    super.onCreate(savedInstanceState);  
	    setContentView(R.layout.multioptionals);
	     
	    setRequestedOrientation (ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
	    
	    // getExtras() is used directly, so the caller must always start this activity with extras;
	    // frommenu picks the menu or normal catalogue, and piece and numMaxOptions only go on to
	    // OptionsAdapter.
	    Bundle bd = getIntent().getExtras();
	    
	    _andOP = new AndroidOperations(this);
	    
	    _article = bd.getInt("article", 0);
	    _price = bd.getDouble("price");
	    _idLine =  bd.getInt("idLine", -1);
	    _articleDescription = bd.getString("articleDescription");
	    _printedInKitchen = bd.getBoolean("printedInKitchen", false);
	    int piece =  bd.getInt("piece", -1);
	    listOptions = findViewById(R.id.multiOptList);
	    boolean fromMenu = bd.getBoolean("frommenu", false);
	    
	    _txtTotal = findViewById(R.id.multiOptTxtTotalPrice);
	    
	    if (fromMenu)
	    	_item = Parameters.ItemMenu.GetArticle(_article);
	    else
	    	_item = Parameters.ItemNormal.GetArticle(_article);
	    
	    int numMaxOptions = bd.getInt("numMaxOptions", 0);
	    
	    // Before any option is counted the total equals the base price; UpdatePrice recomputes it
	    // once the list is loaded.
	    _totalPrice = _price;
	    
	    _acceptArticleClicks = true;
	    _handler = new Handler();
	    
	    _mList = MultiOptionalInfoData.FillMultiOptionalInfoData(_item);
	    
	    _lines = new ArrayList<>();
 
        if (_idLine == -1){ //Insertar opcion nueva
        	Parameters.OptionsArticle = new ArrayList<>();
        }else{  //Cargar opciones previas existentes
            // Rebuilds the display lines from the shared list in the same order, which sets up the
            // index parallel with _lines; only number, text and price are copied.
            for (int ii = 0; ii < Parameters.OptionsArticle.size(); ii++) {
                ItemDataNode itemdn = new ItemDataNode();
                itemdn.Number = Parameters.OptionsArticle.get(ii).Article;
                itemdn.TicketText = Parameters.OptionsArticle.get(ii).Description;
                itemdn.Price = Parameters.OptionsArticle.get(ii).Price;
                _lines.add(itemdn);
            }
        }
        // Zero-fill first so the increment below can unbox the current count.
        for (MultiOptionalInfoData m : _mList) {
            _selectedByGroup.put(m.GroupId, 0);
        }

        for (ItemDataNode itemdn: _lines) {
            for (MultiOptionalInfoData m : _mList) {
                if (itemdn.Number == m.OptNumber) {
                    _selectedByGroup.put(m.GroupId, _selectedByGroup.get(m.GroupId) + 1);
                    break;
                }
            }
        }

        for (MultiOptionalInfoData m : _mList) {
            _selectedByOption.put(m.OptNumber, 0);
        }

        // Same pass keyed by option number: with the example above, option 10 gets 2 and option 12
        // gets 1.
        for (ItemDataNode itemdn: _lines) {
            for (MultiOptionalInfoData m : _mList) {
                if (itemdn.Number == m.OptNumber) {
                    _selectedByOption.put(m.OptNumber, _selectedByOption.get(m.OptNumber) + 1);
                    break;
                }
            }
        }
        
        Button btnCancel = findViewById(R.id.multiOptBtnCancel);
        TextView txtArticle = findViewById(R.id.multiOptTxtArticle);

        GridView gView = findViewById(R.id.multiOptGridView); 
        
        Button btnDelete = findViewById(R.id.multiOptBtnDelete);
        final Button btnOk = findViewById(R.id.multiOptBtnOk);
        
        //Load theme
		LinearLayout theBackground = findViewById(R.id.background);
        theBackground.setBackgroundResource(Parameters.ThemeGradient);
        btnCancel.setBackgroundResource(Parameters.ThemeAltButton);
        btnOk.setBackgroundResource(Parameters.ThemeButton);
        btnDelete.setBackgroundResource(Parameters.ThemeButton);
        
        btnOk.setTextColor(getResources().getColor(Parameters.ThemeTextColor));
        btnCancel.setTextColor(getResources().getColor(Parameters.ThemeTextColor));
        btnDelete.setTextColor(getResources().getColor(Parameters.ThemeTextColor));
        
        TextView txtTitle = findViewById(R.id.multiTextTitle);
        txtTitle.setTextColor(getResources().getColor(Parameters.ThemeTextColor));
        txtArticle.setTextColor(getResources().getColor(Parameters.ThemeTextColor));
        _txtTotal.setTextColor(getResources().getColor(Parameters.ThemeTextColor));


        // Cancel empties the shared option list for new and edited lines alike and returns the
        // line id with RESULT_CANCELED.
        btnCancel.setOnClickListener(v -> {
            Parameters.OptionsArticle.clear();

            Bundle bd1 = new Bundle();
            bd1.putInt("idLine", _idLine);
            Intent intent1 = new Intent();
            intent1.putExtras(bd1);
            setResult(Activity.RESULT_CANCELED, intent1);
            finish();
        });

        txtArticle.setText(_articleDescription);

        // Deferred setup: it shows the current lines and total, attaches Delete and OK, and
        // creates the runnable that re-enables grid taps; until it runs, those two buttons have no
        // listener.
        AndroidOperations.ResultInterface afterLoad = () -> {
            LoadSelectedOptions();

            btnDelete.setOnClickListener(v -> {
                // A refused permission check does nothing, leaving the line in place.
                if (_printedInKitchen) {
                    AndroidOperations.CheckPermission(MultiOptionalAct.this, new AndroidOperations.PermissionResult() {
                        @Override
                        public void Ok() {
                            RemoveLine();
                        }

                        @Override
                        public void NotOk() {

                        }
                    }, TypePermissions.DELETE_LINE);
                } else {
                    RemoveLine();
                }

            });

            btnOk.setOnClickListener(v -> {
                // Checks every child group of the article against its minimum, skipping groups
                // with no info in _mList. Example: NumMinOptions 2 with one chosen shows the
                // warning and keeps the activity open.
                for (int group:_item.ChildOptions) {
                    MultiOptionalInfoData moid = MultiOptionalInfoData.GetInfoByGroup(group, _mList);
                    if (moid!=null)
                        if (moid.NumMinOptions>_selectedByGroup.get(moid.GroupId))
                        {
                            _andOP.ShowMessage(getString(R.string.Warning),getString(R.string.NumMinOptions) + " " + moid.NumMinOptions + " " + getString(R.string.Ingredients));
                            return;
                        }
                }

                // The description goes back unchanged; the chosen options are left in
                // Parameters.OptionsArticle, not in the intent.
                Bundle bd1 = new Bundle();
                bd1.putInt("idLine", _idLine);
                bd1.putString("newDescription", _articleDescription);
                Intent intent1 = new Intent ();
                intent1.putExtras(bd1);
                setResult(Activity.RESULT_OK, intent1);
                finish();
            });

            _runnableEnableGrid = () -> {
                _acceptArticleClicks = true; //Para volver a pulsar artículo
            };
        };

        // For the normal catalogue, afterLoad is handed to OptionsAdapter, which decides when to
        // call it. For menus, the adapter gets null and afterLoad runs right after, even if the
        // adapter constructor threw.
        if (!fromMenu) {
            try {
                gView.setAdapter(new OptionsAdapter(_article, numMaxOptions, piece, false, this, afterLoad));
            } catch (IOException e) {
                Log.i("Error", Objects.requireNonNull(e.getMessage()));
                Toast.makeText(this, e.getMessage(), Toast.LENGTH_LONG).show();
            }
        }
        else {

            try {
                gView.setAdapter(new OptionsAdapter(_article, numMaxOptions, piece, true, this, null));
            } catch (IOException e) {
                Log.i("Error", Objects.requireNonNull(e.getMessage()));
                Toast.makeText(this, e.getMessage(), Toast.LENGTH_LONG).show();
            }
            afterLoad.ResultOk();
        }
	}

	/**
	 * Removes the option selected in the list; the adapter reports -1 when nothing is selected.
	 * The counts for its group and option drop by one, and the same index leaves both lists. The
	 * list is rebuilt with the last row selected, and the grid is redrawn only when the group's
	 * free-option state flips. Example: NumFreeOptions 2 with 2 chosen is not pending, so removing
	 * one makes it pending and triggers the redraw.
	 */
	private void RemoveLine(){
        int position;
        position = _adapter.getPosition();
        if (position > -1) {
            MultiOptionalInfoData mInfo = MultiOptionalInfoData.GetInfoByNumber(_lines.get(position).Number, _mList);
            boolean pending = PendingFreeOptions(mInfo.GroupId);
            _selectedByGroup.put(mInfo.GroupId,_selectedByGroup.get(mInfo.GroupId) - 1);
            _selectedByOption.put(mInfo.OptNumber,_selectedByOption.get(mInfo.OptNumber) - 1);
            _lines.remove(position);
            Parameters.OptionsArticle.remove(position);
            LoadSelectedOptions();
            _adapter.setSelectedPosition(_adapter.getCount() - 1);
            _adapter.notifyDataSetChanged();
            listOptions.setSelection(listOptions.getCount() - 1);

            boolean pendingAfter = PendingFreeOptions(mInfo.GroupId);
            if (pending != pendingAfter) {
                GridView gView = findViewById(R.id.multiOptGridView);
                gView.requestLayout();
                gView.invalidateViews();
            }
        }
        else {
            // With nothing selected, the message shows only when there are lines to pick from; an
            // empty list stays silent.
            if (!_lines.isEmpty())
                _andOP.ShowMessage(getString(R.string.MultiOptional), getString(R.string.MultiOptionalRemoveInvalid));
        }
    }

	/**
	 * A new adapter is built on every call, resetting the list selection, so callers set the
	 * selected position afterwards.
	 */
	private void LoadSelectedOptions() {
		_adapter = new OptionsSelectedAdapter (this, _article, _lines);
		listOptions.setAdapter(_adapter);

		listOptions.setOnItemClickListener((av, v,  pos, id) -> _adapter.setSelectedPosition(pos));

		UpdatePrice();
	}

	/**
	 * Recomputes the total as the base price plus each line's Price and GetPriceTariff(), skipping
	 * the first NumFreeOptions lines of each group in list order; byGroup counts lines of a group
	 * seen so far. Example: NumFreeOptions 1 with lines A then B: A sees np 0, and 1 <= 0 fails,
	 * so A is free; B sees np 1 and is charged. Which line is free therefore depends on its
	 * position in _lines.
	 */
	private void UpdatePrice() {
		Map<Integer,Integer> byGroup = new HashMap<>();

		_totalPrice = _price;
		Iterator<ItemDataNode> iterator = _lines.iterator();
		for (int i=0;i<_lines.size();i++) {
			ItemDataNode itemdn = iterator.next();
			MultiOptionalInfoData mInfo = MultiOptionalInfoData.GetInfoByNumber(itemdn.Number, _mList);
			int np=0;
			if (byGroup.get(mInfo.GroupId)!=null)
				np = byGroup.get(mInfo.GroupId);
			if (mInfo.NumFreeOptions<=np) {
				_totalPrice+=itemdn.Price;
				_totalPrice+=itemdn.GetPriceTariff();
			}
			byGroup.put(mInfo.GroupId,np+1);
		}

		_txtTotal.setText(Parameters.MoneyFormatNoSymbol.format(_totalPrice));
	}

	/**
	 * Grid tap handler. An accepted tap blocks further taps until the delayed runnable fires, even
	 * when AddOptions turns the option down for a limit. The grid is redrawn only when the add
	 * changes whether the group still has free options pending, for example the tap that uses the
	 * last free slot.
	 */
	public void EventDataClick(ItemDataNode itemDataNode, ImageView img) {

		if (_acceptArticleClicks == false)
			return;

		_acceptArticleClicks = false;

		MultiOptionalInfoData mInfo = MultiOptionalInfoData.GetInfoByNumber(itemDataNode.Number, _mList);
		boolean pending = PendingFreeOptions(mInfo.GroupId);

		AddOptions(itemDataNode);

		boolean pendingAfter = PendingFreeOptions(mInfo.GroupId);
		if (pending != pendingAfter) {
			GridView gView = findViewById(R.id.multiOptGridView);
			gView.requestLayout();
			gView.invalidateViews();
		}

		//Deshabilitamos grid para dar tiempo a que se agrege el articulo al ticket y se muestre
		ActivateGridDelayed();
	}

	/**
	 * Builds two records for the tapped option: the list node copies number, text and tariff list,
	 * and the FreezeSalesOrderLineOption for Parameters.OptionsArticle copies the same plus a
	 * price. That price is the tariff entry whose Number equals
	 * AndroidOperations.CurrentTableTariff; with no match, Price is left as the new object holds
	 * it.
	 */
	private void AddOptions(ItemDataNode itemDataNode) {

		MultiOptionalInfoData mInfo = MultiOptionalInfoData.GetInfoByNumber(itemDataNode.Number, _mList);

		FreezeSalesOrderLineOption itemOpt = new FreezeSalesOrderLineOption();
		ItemDataNode itemdn = new ItemDataNode();

		itemdn.Number = itemDataNode.Number;
		itemdn.TicketText = itemDataNode.TicketText;
		itemdn.Tar = itemDataNode.Tar;

		itemOpt.Article  = itemDataNode.Number;
		itemOpt.Description = itemDataNode.TicketText;
        itemOpt.tariff = itemDataNode.Tar;
		for (Tar tar : itemDataNode.Tar)
			if (tar.Number==AndroidOperations.CurrentTableTariff) {
				itemOpt.Price = tar.Price;
				break;
			}

		// A limit of 0 means no limit. Example: NumMaxOptions 3 with 3 already chosen in the group
		// shows the warning and adds nothing.
		if ((_selectedByGroup.get(mInfo.GroupId) == mInfo.NumMaxOptions) && mInfo.NumMaxOptions > 0){
			_andOP.ShowMessage(getString(R.string.Warning), getString(R.string.NumMaxOptions) );
        	return;
        }

        // Same rule for repeats of one option: NumMaxOptionsEach 2 stops a third pick of that
        // option.
        if ((_selectedByOption.get(mInfo.OptNumber) == mInfo.NumMaxOptionsEach) && mInfo.NumMaxOptionsEach > 0){
			_andOP.ShowMessage(getString(R.string.Warning), getString(R.string.NumMaxOptionsEach) );
            return;
        }

		//Add free option ??
		if (mInfo.NumFreeOptions > _selectedByGroup.get(mInfo.GroupId)) {
			itemOpt.Price = 0.0;
        }

		// Both lists, both counts and the list refresh change together, so RemoveLine and
		// UpdatePrice see matching indexes.
		_lines.add(itemdn);

		_selectedByGroup.put(mInfo.GroupId,_selectedByGroup.get(mInfo.GroupId) + 1);
		_selectedByOption.put(mInfo.OptNumber,_selectedByOption.get(mInfo.OptNumber) + 1);

        Parameters.OptionsArticle.add(itemOpt);

        LoadSelectedOptions();
        _adapter.setSelectedPosition(_adapter.getCount()-1);
        _adapter.notifyDataSetChanged();
        listOptions.setSelection(listOptions.getCount()-1);
	}

	/**
	 * True while the group has fewer chosen options than NumFreeOptions; EventDataClick and
	 * RemoveLine compare it before and after a change.
	 */
	public boolean PendingFreeOptions(int group) {
		MultiOptionalInfoData mInfo = MultiOptionalInfoData.GetInfoByGroup(group, _mList);
		return (mInfo.NumFreeOptions > _selectedByGroup.get(mInfo.GroupId));
	}

	/**
	 * Same test, reached from an option number instead of a group.
	 */
	public boolean PendingFreeOptionsByNumber(int number) {
		MultiOptionalInfoData mInfo = MultiOptionalInfoData.GetInfoByNumber(number, _mList);
		return (mInfo.NumFreeOptions > _selectedByGroup.get(mInfo.GroupId));
	}

	//Activar grid despues de agregar el articulo al ticket
	public void ActivateGridDelayed() {
		// After 400 ms, _runnableEnableGrid sets _acceptArticleClicks back to true.
		_handler.postDelayed(_runnableEnableGrid, 400);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Results with request code 1011 go to the static
		// AndroidOperations.PermissionResultCallBack: RESULT_OK calls Ok and any other result
		// calls NotOk; other request codes are ignored.
		if (requestCode == 1011) {
			if (resultCode == RESULT_OK)
				AndroidOperations.PermissionResultCallBack.Ok();
			else
				AndroidOperations.PermissionResultCallBack.NotOk();
		}
	}
}
