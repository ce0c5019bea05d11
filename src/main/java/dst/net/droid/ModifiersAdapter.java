/*
 * Backs a grid of toggle buttons, one per modifier, and keeps the activity's static lists
 * SelectedModifiers and SelectedModifiersStr in step with which buttons are checked. The
 * constructor marks entries that are already on the menu line. It also replaces the free-text
 * entry's description (id -1, at index 0) with the localized FreeText label and keeps the typed
 * text in _freeText. getView builds a new button on every call and sets its checked state from the
 * entry's Selected flag or the shared lists. Its click listener updates the entry, adds or strips
 * a With/Without prefix, and adds or removes the id and text pair in both lists together.
 */
package dst.net.droid;

import android.content.Context;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.ToggleButton;

import dst.net.jsonObj.FreezeSalesOrderLineModifier;
import dst.net.jsonObj.ItemDataModifier;

import java.util.List;

public class ModifiersAdapter extends BaseAdapter
{
	private final AndroidOperations _andOP;
	private List<ItemDataModifier> _modifierList;
	private final Context mContext;
	/**
	 * Text typed for the free-text entry, kept here because that entry's Description is
	 * overwritten with the FreeText label; getView copies it into the text field only while the
	 * field is empty.
	 */
	private String _freeText;

	/**
	 * On an empty list, get(0) throws and the catch below swallows it, so the adapter is still
	 * built with the list and an empty _freeText.
	 */
	public ModifiersAdapter(boolean fromMenu, Context c, List<ItemDataModifier> modifierList)
	{
		System.gc();
		mContext = c;
		_andOP = new AndroidOperations(c);
		try
		{
			_modifierList = modifierList;
			_freeText = "";
			// When free text is enabled, LoadModifiers always inserts the -1 entry at index 0, so
			// only that position is checked.
			if (_modifierList.get(0).Modifier == -1 && !Parameters.ECNoFreeTextModifier)
			{
				_freeText = _modifierList.get(0).Description;
				_modifierList.get(0).Description = c.getString(R.string.FreeText);
			}
			if (fromMenu)
			{
				FreezeSalesOrderLineModifier _modifier;
				// Each current modifier with a real id marks the first list entry with that id. A
				// -1 entry instead selects the free-text entry and takes its description as the
				// pending text, so the last -1 in the array wins.
				for (int i = 0; i < MenuOperations.CurrentModifiers.length; i++)
				{
					_modifier = MenuOperations.CurrentModifiers[i];
					if (_modifier.Modifier != -1)
					{
						for (int j = 0; j < _modifierList.size(); j++)
						{
							ItemDataModifier _item = _modifierList.get(j);
							if (_item.Modifier == _modifier.Modifier)
							{
								_item.Selected = true;
								break;
							}
						}
					} else
					{
						if (_modifierList.get(0).Modifier == -1)
						{
							_freeText = _modifier.Description;
							_modifierList.get(0).Selected = true;
						}
					}
				}
			}
			// Relabels index 0 again after the loop; the line's actual free text survives only in
			// _freeText.
			if (!Parameters.ECNoFreeTextModifier)
			{
				_modifierList.get(0).Description = mContext.getString(R.string.FreeText);
			}
		} catch (Exception e)
		{
			;
		}
	}

	@Override
	public int getCount()
	{
		return _modifierList.size();
	}

	@Override
	public Object getItem(int position)
	{
		return _modifierList.get(position);
	}

	@Override
	public long getItemId(int position)
	{
		// The id is the modifier number, so the free-text entry reports -1.
		return _modifierList.get(position).Modifier;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent)
	{

		View _view;
		Log.i("getView()", "GETTING VIEW_POSITION[" + position + "]" + (convertView != null ? convertView.toString() : "null"));
		// Both branches create a new ToggleButton; convertView being null only chooses which
		// labelling and state logic runs.
		if (convertView == null)
		{
			_view = new ToggleButton(mContext);
			((ToggleButton) _view).setPadding(2, 2, 2, 2);
			((ToggleButton) _view).setHeight(_andOP.GetRealPixel(70));
			((ToggleButton) _view).setGravity(Gravity.TOP | Gravity.CENTER_HORIZONTAL);
			ItemDataModifier modifier = _modifierList.get(position);
			// Ids of zero or below get the FreeText label, and only when free text is enabled;
			// otherwise the button is left without text.
			if (modifier.Modifier > 0)
			{
				((ToggleButton) _view).setText(modifier.Description);
				((ToggleButton) _view).setTextOn(modifier.Description);
				((ToggleButton) _view).setTextOff(modifier.Description);
			} else
			{
				if (!Parameters.ECNoFreeTextModifier)
				{
					((ToggleButton) _view).setText(mContext.getString(R.string.FreeText));
					((ToggleButton) _view).setTextOn(mContext.getString(R.string.FreeText));
					((ToggleButton) _view).setTextOff(mContext.getString(R.string.FreeText));
				}
			}
			((ToggleButton) _view).setTag(modifier.Modifier);
			// A checked entry not yet in the shared lists is appended to both in the same step, so
			// position i in the ids list still pairs with position i in the strings list.
			if (modifier.Selected
					|| (ModifiersSelectAct.SelectedModifiers != null && ModifiersSelectAct.SelectedModifiers
					.contains(modifier.Modifier)))
			{
				((ToggleButton) _view).setChecked(true);
				if (ModifiersSelectAct.SelectedModifiers != null
						&& !ModifiersSelectAct.SelectedModifiers.contains(modifier.Modifier))
				{
					ModifiersSelectAct.SelectedModifiers.add(modifier.Modifier);
					ModifiersSelectAct.SelectedModifiersStr.add(modifier.Description);
				}
				// The free-text row is the first child of the grid's parent layout, and its first
				// child is the text field. The saved text goes in only when the field is empty, so
				// text already typed is not overwritten.
				if (modifier.Modifier == -1)
				{
					LinearLayout ll = (LinearLayout) ((LinearLayout) parent.getParent()).getChildAt(0);
					TextView ft = (TextView) ll.getChildAt(0);
					ll.setVisibility(View.VISIBLE);
					if (_freeText != null && !_freeText.isEmpty() && ft.getText().length() == 0)
					{
						ft.setText(_freeText);
					}
				}
			} else
			{
				if (ModifiersSelectAct.SelectedModifiers != null && ModifiersSelectAct.SelectedModifiers.contains(modifier.Modifier))
				{
					ModifiersSelectAct.SelectedModifiers.remove(modifier.Modifier);
					if (ModifiersSelectAct.SelectedModifiersStr != null)
					{
						ModifiersSelectAct.SelectedModifiersStr.remove(modifier.Description);
					}
				}
			}
		} else
		{
			// On this path the text is always the entry's Description, and state is applied only
			// when the shared list exists. The free-text row is shown or hidden to match;
			// INVISIBLE keeps its space in the layout.
			_view = new ToggleButton(mContext);
			((ToggleButton) _view).setPadding(2, 2, 2, 2);
			((ToggleButton) _view).setHeight(_andOP.GetRealPixel(70));
			((ToggleButton) _view).setGravity(Gravity.TOP | Gravity.CENTER_HORIZONTAL);
			ItemDataModifier modifier = _modifierList.get(position);
			((ToggleButton) _view).setText(modifier.Description);
			((ToggleButton) _view).setTextOn(modifier.Description);
			((ToggleButton) _view).setTextOff(modifier.Description);
			((ToggleButton) _view).setTag(modifier.Modifier);
			LinearLayout ll = (LinearLayout) ((LinearLayout) parent.getParent()).getChildAt(0);
			if (ModifiersSelectAct.SelectedModifiers != null)
			{
				if (modifier.Selected || ModifiersSelectAct.SelectedModifiers.contains(modifier.Modifier))
				{
					((ToggleButton) _view).setChecked(true);
					if (!ModifiersSelectAct.SelectedModifiers.contains(modifier.Modifier))
					{
						ModifiersSelectAct.SelectedModifiers.add(modifier.Modifier);
						ModifiersSelectAct.SelectedModifiersStr.add(modifier.Description);
					}
					if (modifier.Modifier == -1) // free text
					{
						ll.setVisibility(View.VISIBLE);
					}
				} else
				{
					if (ModifiersSelectAct.SelectedModifiers.contains(modifier.Modifier))
					{
						ModifiersSelectAct.SelectedModifiers.remove(modifier.Modifier);
						ModifiersSelectAct.SelectedModifiersStr.remove(modifier.Description);
					}
					if (modifier.Modifier == -1) // free text
					{
						ll.setVisibility(View.INVISIBLE);
					}
				}
			}
		}
		// The tag holds the boxed modifier number, so parsing its string gives the id back; the
		// entry is then found by id, not by the view's position.
		_view.setOnClickListener(v -> {
			final ToggleButton toggleButton = (ToggleButton) v;
			int _idmodifier = Integer.parseInt(toggleButton.getTag().toString());
			int _index = getIndex(_idmodifier);
			// For a With/Without modifier, checking prefixes the description with the localized
			// With or Without word, chosen by the radio state, plus a space, unless it already
			// starts with that word. The prefixed text is stored on the entry and shown on the
			// button.
			if (_idmodifier != -1)
			{
				if (toggleButton.isChecked())
				{
					if (_index > -1)
					{
						_modifierList.get(_index).Selected = true;
					}
					if (_modifierList.get(_index).UseWithWithout)
					{
						String x = _modifierList.get(_index).Description;
						if (ModifiersSelectAct._WITHSelected)
						{
							if (!x.startsWith(mContext.getString(R.string.With)))
								x = mContext.getString(R.string.With) + " " + x;
						} else
						{
							if (!x.startsWith(mContext.getString(R.string.Without)))
								x = mContext.getString(R.string.Without) + " " + x;
						}
						_modifierList.get(_index).Description = x;
						toggleButton.setText(x);
					}
					// The button's current text is added, so the strings list holds exactly the
					// label shown; the activity later tests it with startsWith(With) to set
					// IsWith.
					ModifiersSelectAct.SelectedModifiers.add(_idmodifier);
					ModifiersSelectAct.SelectedModifiersStr.add((String) toggleButton.getText());
				} else
				{
					// Read before the prefix is stripped, so the removal below matches the string
					// that was added (the button's text is already back to its plain off-text).
					String x = _modifierList.get(_index).Description;
					if (_index > -1)
					{
						_modifierList.get(_index).Selected = false;
					}
					if (_modifierList.get(_index).UseWithWithout)
					{
						String aux = _modifierList.get(_index).Description;
						// Removes the matched prefix word and the single space that follows it,
						// restoring the plain description on both the entry and the button.
						if (aux.startsWith(mContext.getString(R.string.With)))
							aux = aux.substring(mContext.getString(R.string.With).length() + 1);
						else if (aux.startsWith(mContext.getString(R.string.Without)))
							aux = aux.substring(mContext.getString(R.string.Without).length() + 1);
						_modifierList.get(_index).Description = aux;
						toggleButton.setText(aux);
					}
					// Integer.valueOf makes this remove(Object), which removes the id, rather than
					// remove(int index).
					ModifiersSelectAct.SelectedModifiers.remove(Integer.valueOf(_idmodifier));
					ModifiersSelectAct.SelectedModifiersStr.remove(x);
				}
			} else
			{
				// Free text clears the field on every toggle. Checking adds -1 with an empty
				// string placeholder, which the accept handler fills from the field, then shows
				// the row and opens the keyboard.
				LinearLayout ll = (LinearLayout) ((LinearLayout) parent.getParent()).getChildAt(0);
				TextView ft = (TextView) ll.getChildAt(0);
				ft.setText("");
				if (toggleButton.isChecked())
				{
					if (_index > -1)
					{
						_modifierList.get(_index).Selected = true;
					}
					ModifiersSelectAct.SelectedModifiers.add(_idmodifier);
					ModifiersSelectAct.SelectedModifiersStr.add("");
					ll.setVisibility(View.VISIBLE);
					ft.requestFocusFromTouch();
					// The cast requires that this adapter is created with a ModifiersSelectAct as
					// its context.
					AndroidOperations.showInputMethod((ModifiersSelectAct) mContext);
				} else
				{
					if (_index > -1)
					{
						_modifierList.get(_index).Selected = false;
					}
					ll.setVisibility(View.INVISIBLE);
					AndroidOperations.hideInputMethod((ModifiersSelectAct) mContext, ft);
					// remove the free text entry at its own position in the selection
					int _selectedIndex = ModifiersSelectAct.SelectedModifiers.indexOf(_idmodifier);
					if (_selectedIndex > -1)
					{
						ModifiersSelectAct.SelectedModifiers.remove(_selectedIndex);
						ModifiersSelectAct.SelectedModifiersStr.remove(_selectedIndex);
					}
				}
			}
		});
		return _view;
	}

	/**
	 * Linear search that returns the position of the first entry with this id, or -1 when none
	 * matches.
	 */
	private int getIndex(int modifierId)
	{
		int ret = -1;
		for (int i = 0; i < _modifierList.size(); i++)
		{
			if (_modifierList.get(i).Modifier == modifierId)
			{
				ret = i;
				break;
			}
		}
		return ret;
	}

}
