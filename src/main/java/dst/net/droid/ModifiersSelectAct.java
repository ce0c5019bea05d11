/*
 * Shows the modifiers available for one article in a grid and returns the ones the user picks.
 * onCreate reads the article, line id and the line's current modifiers from the intent extras and
 * loads the article's own modifier lists, falling back to all lists when it has none.
 * LoadModifiers then builds the adapter and wires the buttons. The selection lives in the static
 * lists SelectedModifiers and SelectedModifiersStr, which ModifiersAdapter shares and which stay
 * aligned by index. On accept, the free-text field is merged in as id -1, mandatory counts per
 * group are checked, and the result is published as Parameters.ModifiersArticle before finishing
 * with RESULT_OK.
 */
package dst.net.droid;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.TextView;

import dst.net.jsonObj.ArticleModifierInfoData;
import dst.net.jsonObj.FreezeSalesOrderLineModifier;
import dst.net.jsonObj.ItemDataModifier;
import dst.net.jsonObj.ItemDataNode;
import dst.net.jsonObj.ModifierInfoData;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ModifiersSelectAct extends Activity
{
	/**
	 * Parallel lists: entry i of the ids pairs with entry i of the strings (a label or free text),
	 * so every add and remove must touch both at the same position.
	 */
	public static ArrayList<Integer> SelectedModifiers;
	public static ArrayList<String> SelectedModifiersStr;
	/**
	 * Set by the radio buttons and read by the adapter to choose the With or Without prefix;
	 * onCreate resets it to true.
	 */
	public static boolean _WITHSelected;
	/**
	 * Marks that the stored free text has already been copied into the field; it is not cleared
	 * anywhere in this class.
	 */
	public static boolean _hasEntered;
	private boolean _showAll;
	private boolean _showWithWithout;
	private boolean _fromMenu;
	private List<ItemDataModifier> _listModifiers;
	private ModifiersAdapter _modAdap;
	private Button acceptButton;
	private Button cancelButton;
	private CheckBox _chkShowAll;
	private int _article;
	private int _idline;
	private TextView _txtArticleName;
	private RadioButton radioButtonWith;
	private RadioButton radioButtonWithout;
	private List<ModifierInfoData> _mList = new ArrayList<>();
	/**
	 * Modifier ids and descriptions of the line being edited, aligned by index; they come from the
	 * intent and may be null.
	 */
	private static ArrayList<Integer> _lineModifiersNumber;
	private static ArrayList<String> _lineModifiersDesc;
	private ItemDataNode _item;
	private TextView _textViewFree;

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.askmodifiers);
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		Bundle bundle = getIntent().getExtras();
		// The lists are created only when null, so lists left over from a run that was not
		// cancelled or destroyed carry over.
		if (SelectedModifiers == null)
			SelectedModifiers = new ArrayList<>();
		if (SelectedModifiersStr == null)
			SelectedModifiersStr = new ArrayList<>();
		if (_lineModifiersNumber == null)
			_lineModifiersNumber = new ArrayList<>();
		if (_lineModifiersDesc == null)
			_lineModifiersDesc = new ArrayList<>();
		_article = bundle.getInt("article",0);
		_idline = bundle.getInt("idLine", -1);
		String strItemName = bundle.getString("articlename");
		_fromMenu = bundle.getBoolean("fromMenu", false);
		_txtArticleName = findViewById(R.id.H2);
		// These overwrite the lists created above and become null when the extras are absent;
		// every later use checks for null.
		_lineModifiersNumber = bundle.getIntegerArrayList("lineModifiersNumber");
		_lineModifiersDesc = bundle.getStringArrayList("lineModifiersDesc");
		_WITHSelected = true;
		_showAll = false;
		radioButtonWith = findViewById(R.id.radioButtonWith);
		radioButtonWithout = findViewById(R.id.radioButtonWithout);

		_txtArticleName.setText(strItemName);

		_chkShowAll = findViewById(R.id.AllModifiers);
		acceptButton = findViewById(R.id.modifiersAccept);
		cancelButton = findViewById(R.id.modifiersCancel);
        ((LinearLayout) findViewById(R.id.background)).setBackgroundResource(Parameters.ThemeGradient);
        acceptButton.setBackgroundResource(Parameters.ThemeButton);
        cancelButton.setBackgroundResource(Parameters.ThemeAltButton);
        acceptButton.setTextColor(getResources().getColor(Parameters.ThemeTextColor));
        cancelButton.setTextColor(getResources().getColor(Parameters.ThemeTextColor));
        ((TextView) findViewById(R.id.H1)).setTextColor(getResources().getColor(Parameters.ThemeTextColor));
		_txtArticleName.setTextColor(getResources().getColor(Parameters.ThemeTextColor));
		_chkShowAll.setTextColor(getResources().getColor(Parameters.ThemeTextColor));
		if (_fromMenu)
		{
			_item = Parameters.ItemMenu.GetArticle(_article);
		} else
		{
			_item = Parameters.ItemNormal.GetArticle(_article);
		}

		_mList = ModifierInfoData.FillModifierInfoData(_item);

		// With _listModifiers still null, GetListModifiers(false) returns null when the article
		// has no matching child lists, so the screen switches to show-all and ticks the box.
		_listModifiers = GetListModifiers(false);
		if (_listModifiers == null)
		{
			_showAll = true;
			_chkShowAll.setChecked(true);
			_listModifiers = GetListModifiers(true);
		}
		LoadModifiers();
	}

	private void LoadModifiers()
	{
		// An empty list is replaced so the free-text entry can still be inserted at index 0.
		if (_listModifiers == null || _listModifiers.isEmpty())
		{
			_listModifiers = new ArrayList<>(1);
		}
		if (!Parameters.ECNoFreeTextModifier)
		{
			ItemDataModifier _modificador = new ItemDataModifier();
			_modificador.Modifier = -1;

			// The edited line's existing free text becomes this entry's description and is marked
			// selected.
			if (_lineModifiersNumber != null && _lineModifiersDesc != null && _lineModifiersNumber.contains(-1))
			{
				_modificador.Description = _lineModifiersDesc.get(_lineModifiersNumber.indexOf(-1));
				// A reload (the show-all box) finds it already selected.
				if (!SelectedModifiers.contains(-1))
				{
					SelectedModifiers.add(-1);
					SelectedModifiersStr.add(_modificador.Description);
				}
			}
			_listModifiers.add(0, _modificador);
		}

		// The adapter is reused unless a handler nulls it; the show-all toggle does so to wrap the
		// rebuilt list. Only a menu line being edited (idLine set) shows its current modifiers.
		if (_modAdap == null)
		{
			_modAdap = new ModifiersAdapter(_fromMenu && _idline != -1, this, _listModifiers);
		}
		GridView gridview = findViewById(R.id.modifiersGridView);
		gridview.setNumColumns(Parameters.ArticleColumns);
		gridview.removeAllViewsInLayout();
		gridview.setAdapter(_modAdap);
		_textViewFree = findViewById(R.id.modifierFreeText);
		AndroidOperations.hideInputMethod(ModifiersSelectAct.this, _textViewFree);
		// Cancel nulls the shared lists so the next opening starts from fresh lists.
		cancelButton.setOnClickListener(v -> {
			SelectedModifiers = null;
			SelectedModifiersStr = null;
			_modAdap = null;
			_txtArticleName = null;
			setResult(RESULT_CANCELED);
			finish();
			AndroidOperations.hideInputMethod(ModifiersSelectAct.this, _textViewFree);
		});
		if (Parameters.ECNoFreeTextModifier)
			_chkShowAll.setVisibility(View.INVISIBLE);
		// Toggling rebuilds the list for the new mode and drops the adapter, so LoadModifiers
		// wraps the new list and reattaches every listener.
		_chkShowAll.setOnClickListener(v -> {
			_showAll = !_showAll;
			_listModifiers = GetListModifiers(_showAll);
			_modAdap = null;
			LoadModifiers();
		});
		acceptButton.setOnClickListener(v -> {

			AndroidOperations _m = new AndroidOperations(ModifiersSelectAct.this);
			Intent mIntent = new Intent();
			Bundle bundle = new Bundle();
			bundle.putInt("idLine", _idline);
			// A non-empty field adds -1 with its text, or overwrites the string at the last -1
			// position. An empty field drops the -1 pair from both lists, so no blank free text is
			// sent.
			if (_textViewFree.getText().length() > 0)
			{

				if (!SelectedModifiers.contains(-1))
				{
					SelectedModifiers.add(-1);
					SelectedModifiersStr.add(String.valueOf(_textViewFree.getText()));
				} else
				{
					final int _index = SelectedModifiers.lastIndexOf(-1);
					SelectedModifiersStr.set(_index, String.valueOf(_textViewFree.getText()));
				}
			} else
			{
				if (SelectedModifiers.contains(-1))
				{
					final int _id = SelectedModifiers.indexOf(-1);
					if (SelectedModifiers != null && SelectedModifiers.contains(-1))
					{
						SelectedModifiers.remove(_id);
						SelectedModifiersStr.remove(_id);
					}
				}
			}
			_modAdap = null;
			// Every group starts at 0, and each selected id adds one to the group of the first
			// ModifierInfoData with that Number. Example: a group with NumMandatoryModifiers 2 and
			// one selected member shows the warning, and the activity stays open.
			Map<Integer, Integer> _mSelectedGroups = new HashMap<>();
			for (ModifierInfoData m : _mList)
			{
				_mSelectedGroups.put(m.GroupId, 0);
			}
			for (int i = 0; i < SelectedModifiers.size(); i++)
			{
				for (ModifierInfoData m : _mList)
				{
					if (SelectedModifiers.get(i) == m.Number)
					{
						_mSelectedGroups.put(m.GroupId, _mSelectedGroups.get(m.GroupId) + 1);
						break;
					}
				}
			}
			// Zero means the group has no requirement. Otherwise the count must match exactly, so
			// selecting more than the required number also blocks accepting.
			for (int g_id : _item.ChildModifiers)
			{
				ModifierInfoData m = ModifierInfoData.GetInfoByGroup(g_id, _mList);
				if (m != null && m.NumMandatoryModifiers != 0 && m.NumMandatoryModifiers != _mSelectedGroups.get(m.GroupId))
				{
					_m.ShowMessage(getString(R.string.Warning), getString(R.string.MandatoryModifiers));
					return;
				}
			}
			mIntent.putExtras(bundle);
			// Results keep selection order. IsWith is true only for With/Without modifiers whose
			// stored label starts with the localized With word.
			Parameters.ModifiersArticle = new ArrayList<FreezeSalesOrderLineModifier>();
			for (int i = 0; i < SelectedModifiers.size(); i++)
			{
				FreezeSalesOrderLineModifier m = new FreezeSalesOrderLineModifier();
				m.Description = SelectedModifiersStr.get(i);
				m.Modifier = SelectedModifiers.get(i);
				m.UseWithWithout = GetModifierUseWithWithout(m.Modifier);
				m.IsWith = (m.UseWithWithout && SelectedModifiersStr.get(i).startsWith(getString(R.string.With)));
				Parameters.ModifiersArticle.add(m);
			}
			setResult(RESULT_OK, mIntent);
			finish();
		});
		LinearLayout titleLayout = findViewById(R.id.modlinearLayoutTitle);
		titleLayout.requestFocus();
		// When free text is selected, its row is shown. The field is filled only while _hasEntered
		// is false, and both branches then set the flag, so the fill happens at most once.
		if (SelectedModifiers.contains(-1))
		{
			if (!_hasEntered)
			{
				_textViewFree.setText(SelectedModifiersStr.get(0));
				_hasEntered = true;
			}
			((LinearLayout) findViewById(R.id.askModFreeText)).setVisibility(View.VISIBLE);
		} else
		{
			if (!_hasEntered)
			{
				_hasEntered = true;
			}
		}
		// Any editor action on the free-text field only hides the keyboard and consumes the event.
		_textViewFree.setOnEditorActionListener((v, actionId, event) -> {
			AndroidOperations.hideInputMethod(ModifiersSelectAct.this, v);
			return true;
		});

		// _showWithWithout comes from the latest GetListModifiers call: the radio buttons appear
		// only when a listed modifier uses With/Without.
		if (_showWithWithout)
		{
			radioButtonWith.setVisibility(View.VISIBLE);
			radioButtonWithout.setVisibility(View.VISIBLE);
		} else
		{
			radioButtonWith.setVisibility(View.GONE);
			radioButtonWithout.setVisibility(View.GONE);
		}
	}

	/**
	 * Show-all gathers the articles of every list in Parameters.ModifierLists and skips ids
	 * already added. Otherwise it takes only the lists whose Number is in the article's
	 * ChildModifiers, without removing duplicates. Entries on the edited line are preselected with
	 * the line's description; the others get Description1, a space and Description2.
	 */
	private List<ItemDataModifier> GetListModifiers(boolean pShowAll)
	{
		List<ArticleModifierInfoData> _listMod = new ArrayList<>();
		ItemDataNode _node;
		if (_fromMenu)
			_node = Parameters.ItemMenu.GetArticle(_article);
		else
			_node = Parameters.ItemNormal.GetArticle(_article);
		if (_listModifiers != null)
		{
			// The current list is cleared in place. When nothing is found, this emptied list, or
			// null on first use, is what gets returned.
			_listModifiers.clear();
		}
		_showWithWithout = false;
		if (pShowAll)
		{
			for (ModifierInfoData m : Parameters.ModifierLists)
			{
				_listMod.addAll(Arrays.asList(m.Articles));
			}
			if (!_listMod.isEmpty())
			{
				_listModifiers = new ArrayList<>(_listMod.size() + 1);
				for (int i = 0; i < _listMod.size(); i++)
				{
					ItemDataModifier _modificador = new ItemDataModifier();
					_modificador.Modifier = _listMod.get(i).Number;
					_modificador.UseWithWithout = _listMod.get(i).UseWithWithout;
					boolean isInsert = true;
					if (_lineModifiersNumber != null && _lineModifiersNumber.contains(_modificador.Modifier))
					{
						_modificador.Selected = true;
						_modificador.Description = _lineModifiersDesc.get(_lineModifiersNumber.indexOf(_modificador.Modifier));
					} else
					{
						_modificador.Selected = false;
						_modificador.Description = _listMod.get(i).Description1 + " " + _listMod.get(i).Description2;
					}
					// a modifier shared by several lists is shown only once
					for (ItemDataModifier m : _listModifiers)
					{
						if (m.Modifier == _modificador.Modifier)
						{
							isInsert = false;
							break;
						}
					}
					if (isInsert)
					{
						_listModifiers.add(_modificador);
						if (_modificador.UseWithWithout)
						{
							_showWithWithout = true;
						}
					}
				}
			}
		} else
		{
			if (_node != null && _node.ChildModifiers != null && _node.ChildModifiers.length > 0)
			{
				for (int x : _node.ChildModifiers)
				{
					for (ModifierInfoData m : Parameters.ModifierLists)
					{
						if (m.Number == x)
						{
							_listMod.addAll(Arrays.asList(m.Articles));
						}
					}
				}
				if (!_listMod.isEmpty())
				{
					_listModifiers = new ArrayList<>(_listMod.size() + 1);
					for (int i = 0; i < _listMod.size(); i++)
					{
						ItemDataModifier _modificador = new ItemDataModifier();
						_modificador.Modifier = _listMod.get(i).Number;
						_modificador.UseWithWithout = _listMod.get(i).UseWithWithout;
						if (_lineModifiersNumber != null && _lineModifiersNumber.contains(_modificador.Modifier))
						{
							_modificador.Selected = true;
							_modificador.Description = _lineModifiersDesc.get(_lineModifiersNumber.indexOf(_modificador.Modifier));
						} else
						{
							_modificador.Selected = false;
							_modificador.Description = _listMod.get(i).Description1 + " " + _listMod.get(i).Description2;
						}
						_listModifiers.add(_modificador);
						if (_modificador.UseWithWithout)
						{
							_showWithWithout = true;
						}
					}
				}
			}
		}
		return _listModifiers;
	}

	/**
	 * Back acts like cancel: it nulls the shared lists and returns RESULT_CANCELED.
	 */
	@Override
	public void onBackPressed()
	{
		SelectedModifiers = null;
		SelectedModifiersStr = null;
		_modAdap = null;
		_txtArticleName = null;
		setResult(RESULT_CANCELED);
		finish();
	}

	@Override
	protected void onPause()
	{
		super.onPause();
		if (_textViewFree != null)
			AndroidOperations.hideInputMethod(ModifiersSelectAct.this, _textViewFree);
	}

	@Override
	protected void onDestroy()
	{
		super.onDestroy();
		// The shared lists are also nulled on destroy, so onCreate recreates them for the next
		// article.
		SelectedModifiers = null;
		SelectedModifiersStr = null;
	}

	public void onRadioButtonClick(View view)
	{
		// Only a button that is now checked changes the flag.
		boolean checked = ((RadioButton) view).isChecked();

		switch (view.getId())
		{
			case R.id.radioButtonWith:
				if (checked)
					_WITHSelected = true;
				break;
			case R.id.radioButtonWithout:
				if (checked)
					_WITHSelected = false;
				break;
		}
	}

	/**
	 * Searches every list for the id and returns the first match's flag; ids found in no list,
	 * such as -1, give false.
	 */
	boolean GetModifierUseWithWithout(int pModifier)
	{
		for (ModifierInfoData d : Parameters.ModifierLists)
		{
			for (ArticleModifierInfoData a : d.Articles)
			{
				if (a.Number == pModifier)
				{
					return a.UseWithWithout;
				}
			}
		}
		return false;
	}
}
