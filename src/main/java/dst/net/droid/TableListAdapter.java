/*
 * Adapter that draws each table as a button whose image shows its state (Value 0, 1 or 2) and
 * whose text is either the table name or its number with sub-order. A tap stores the position and
 * plays the scale animation. When the animation ends, it calls GoToTableFloor on the hosting
 * SelectTableNumberAct with the selected table number, sub-order and open-tables flag, so the
 * context must be that activity.
 */
package dst.net.droid;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ArrayAdapter;
import android.widget.Button;

import dst.net.jsonObj.GenericResultInt;

import java.util.ArrayList;

public class TableListAdapter extends ArrayAdapter<GenericResultInt>
{
	private final Context _context;
	private final ArrayList<GenericResultInt> _items;
	private final AndroidOperations _andOP;
	private final boolean _isopentables;
	/**
	 * Index of the selected row, or -1 when none; getSelectedID and getSelectSuborder then return
	 * -1.
	 */
	private int _selectedPos = -1;

	public TableListAdapter(Context context, ArrayList<GenericResultInt> objects,
			boolean isopentables)
	{
		super(context, 0, objects);
		_items = objects;
		_context = context;
		_andOP = new AndroidOperations(context);
		_isopentables = isopentables;
	}

	public int getPosition()
	{
		return _selectedPos;
	}

	public int getSelectedID()
	{
		if (_selectedPos > -1)
		{
			return _items.get(_selectedPos).Result;
		}
		else
			return -1;
	}

	public int getSelectSuborder()
	{
		if (_selectedPos > -1)
		{
			return _items.get(_selectedPos).SubOrder;
		}
		else
			return -1;
	}

	public void setSelectedPosition(int pos)
	{
		_selectedPos = pos;
		// Redraws the grid so the new selection shows.
		notifyDataSetChanged();

	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent)
	{
		View row = convertView;
		// Background images are scaled to GetRealPixel(60) wide and GetRealPixel(60) high, or
		// GetRealPixel(120) high when names are shown.
		int width = _andOP.GetRealPixel(60);
		int height = _andOP.GetRealPixel(60);
		if (Parameters.ShowTableNames)
		{
			height = _andOP.GetRealPixel(120);
		}

		Button button;
		if (row == null)
		{
			// Text size and padding are set only on new buttons; a recycled button keeps what it
			// got when it was created.
			button = new Button(_context);
			if (Parameters.ShowTableNames)
			{
				button.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
				button.setPadding(35, 2, 35, 2);
			}
			else
			{
				button.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
				button.setPadding(5, 5, 5, 5);
			}
		}
		else
		{
			button = (Button) row;
		}

		GenericResultInt item = _items.get(position);
		if (item != null)
		{
			button.setTag(item.Result);

			if (Parameters.ShowTableNames)
			{
				// Names are cut to 14 characters in the item itself, so later draws see the
				// shortened text.
				if (item.Description.length() > 14)
				{
					item.Description = item.Description.substring(0, 14);
				}
				button.setText(item.Description);
			}
			else
			{
				// Sub-orders are shown one-based: table 12 with SubOrder 1 reads "12/2", and with
				// SubOrder 0 just "12".
				if (item.SubOrder > 0)
					button.setText(item.Result + "/"
							+ (item.SubOrder + 1));
				else
					button.setText(String.valueOf(item.Result));
			}

			// Value 0 uses the free image, and values 1 and 2 use the occupied and ticket images,
			// with separate variants when names are shown.
			if (item.Value == 0)
			{
				button.setTextColor(Color.WHITE);
				Bitmap scaled = Bitmap.createScaledBitmap(
						BitmapFactory.decodeResource(_context
								.getResources(), R.drawable.tablefree),
						width, height, true);
				button.setBackgroundDrawable(new BitmapDrawable(scaled));
			}
			else if (item.Value == 1)
			{
				button.setTextColor(Color.WHITE);
				Bitmap scaled = null;
				if (Parameters.ShowTableNames)
				{
					scaled = Bitmap.createScaledBitmap(
							BitmapFactory.decodeResource(
									_context.getResources(),
									R.drawable.tableoc2), width,
							height, true);
				}
				else
				{
					scaled = Bitmap.createScaledBitmap(
							BitmapFactory.decodeResource(
									_context.getResources(),
									R.drawable.tableoc), width,
							height, true);
				}
				button.setBackgroundDrawable(new BitmapDrawable(scaled));
			}
			else if (item.Value == 2)
			{
				button.setTextColor(Color.BLACK);
				Bitmap scaled = null;
				if (Parameters.ShowTableNames)
				{
					scaled = Bitmap.createScaledBitmap(
							BitmapFactory.decodeResource(
									_context.getResources(),
									R.drawable.tableticket2),
							width, height, true);
				}
				else
				{
					scaled = Bitmap.createScaledBitmap(
							BitmapFactory.decodeResource(
									_context.getResources(),
									R.drawable.tableticket), width,
							height, true);
				}
				button.setBackgroundDrawable(new BitmapDrawable(scaled));
			}
		}

		button.setOnClickListener(new View.OnClickListener()
		{
			public void onClick(final View v)
			{
				Animation animation = AnimationUtils.loadAnimation(_context,
						R.anim.scale_alpha);
				animation.setAnimationListener(new Animation.AnimationListener()
				{

					public void onAnimationEnd(Animation animation)
					{
						((SelectTableNumberAct) _context)
								.GoToTableFloor(getSelectedID(),
										getSelectSuborder(), _isopentables);

					}

					public void onAnimationRepeat(Animation animation)
					{

					}

					public void onAnimationStart(Animation animation)
					{

					}
				});

				// Set before the animation starts so the end callback reads this row's ID and
				// sub-order.
				_selectedPos = position;
				v.startAnimation(animation);

			}
		});
		return button;
	}
}
