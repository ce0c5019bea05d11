/*
 * Lets the user pick a hotel room to charge a sale to. Rooms arrive as JSON from a room-list
 * request and are grouped into floors by the first digit of each room number. The room grid shows
 * only the floor passed to FilterRooms, which after loading is the first floor found.
 * GoShowSelectTicket either asks the user to confirm the stored room name and opens ticket
 * selection (hotel screen mode 1), or asks the server to open that room as a sale and starts the
 * register. Child results come back through onActivityResult, which passes a "back to main" result
 * up or frees the table lock when the register is cancelled.
 */
package dst.net.droid;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import dst.net.jsonObj.GenericResult;
import dst.net.jsonObj.GenericResultInt;
import dst.net.jsonObj.Table;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ShowSelectRoomAct extends Activity
{
	private GridView grdRooms, grdFloorRooms;
	private FloorRoomAdapter _floorroomAdapter;
	private RoomListAdapter _roomAdapter;
	/**
	 * Full room list from the last successful load; FilterRooms and LoadFloorRoom both read it, so
	 * neither may run before the load callback has filled it.
	 */
	private List<GenericResultInt> _lstRooms;
	private double _orderTotal, _changeAmount;
	/**
	 * Hotel screen mode from the launching intent; 1 sends a room choice through
	 * ConfirmByRoomName, and any other value sends it to the server.
	 */
	private int _screenHotel;

	/**
	 * Distinct floor digits, in the order they first appear in _lstRooms.
	 */
	private ArrayList<Integer> _floors = new ArrayList<Integer>();
	private AndroidOperations _andOP;

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		_andOP = new AndroidOperations(this);
		Bundle b = getIntent().getExtras();
		_orderTotal = b.getDouble("orderTotal", 0);
		_changeAmount = b.getDouble("change", 0);
		_screenHotel = b.getInt("screenHotel", 0);

		setContentView(R.layout.showselectroom);

		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

		grdRooms = findViewById(R.id.gridViewRooms);
		grdFloorRooms = findViewById(R.id.listViewFloorsRoom);

		// The load is asynchronous, so both grids stay empty until its callback fills them.
		LoadRooms();

		Button btnCancel = findViewById(R.id.buttonBackRooms);
		btnCancel.setOnClickListener(new View.OnClickListener()
		{
			public void onClick(View v)
			{
				/* No room was chosen, return cancel result */
				ShowSelectRoomAct.this.setResult(RESULT_CANCELED);
				ShowSelectRoomAct.this.finish();
			}
		});

		LinearLayout lay = findViewById(R.id.background);
		lay.setBackgroundResource(Parameters.ThemeGradient);

		TextView tv = findViewById(R.id.header);
		tv.setTextColor(getResources().getColor(Parameters.ThemeTextColor));
		btnCancel.setBackgroundResource(Parameters.ThemeAltButton);
		btnCancel.setTextColor(getResources().getColor(
				Parameters.ThemeTextColor));
	}

	private void LoadFloorRoom()
	{
		_floors = new ArrayList<Integer>();

		for (GenericResultInt r : _lstRooms)
		{
			// The floor is the first character of the room number, so 305 and 3 both give floor 3,
			// and 1205 gives floor 1.
			String number = Integer.toString(r.Value).substring(0, 1);
			if (!_floors.contains(Integer.parseInt(number)))
			{
				_floors.add(Integer.parseInt(number));
				
			}
		}
		
		_floorroomAdapter = new FloorRoomAdapter(ShowSelectRoomAct.this, _floors);

		// The adapter is attached on the UI thread because this runs from the network callback.
		runOnUiThread(new Runnable()
		{
			public void run()
			{
				grdFloorRooms.setAdapter(_floorroomAdapter);
				grdFloorRooms.buildDrawingCache();
				if(_floorroomAdapter.getCount() > 0)
				{
					// Selection starts at the first floor, matching the FilterRooms call that
					// LoadRooms makes with _floors.get(0).
					Parameters.Floor = 0;
					_floorroomAdapter.setSelectedPosition(0);					
				}
			}
		});
	}

	// Load numbers and status from rooms
	public void LoadRooms()
	{
		OkHttpStuff.CallbackResult callbackLoadRooms = new OkHttpStuff.CallbackResult()
		{
			public void CallbackOk(String result, Object data)
			{
				Type listType = new TypeToken<List<GenericResultInt>>()
				{
				}.getType();
				_lstRooms = new Gson().fromJson(result, listType);
				
				LoadFloorRoom();
				if(!_floors.isEmpty())
				{
					FilterRooms(_floors.get(0));
				}

			}

			public void CallbackFailure()
			{
				// A failed load ends the activity with the result that onActivityResult treats as
				// "back to main".
				ShowSelectRoomAct.this.setResult(RESULT_FIRST_USER);
				ShowSelectRoomAct.this.finish();
			}

		};

		WcfOperations ws = new WcfOperations();
		ws.GetRoomList(callbackLoadRooms, this);
	}

	public void FilterRooms(int floor)
	{
		ArrayList<GenericResultInt> filteredRooms = new ArrayList<GenericResultInt>();
		for(GenericResultInt r : _lstRooms)
		{			
			String number = Integer.toString(r.Value);
			// Prefix match on the room number text, so floor 2 keeps 201 and 215 but not 120.
			if(number.startsWith(String.valueOf(floor)))
			{
				filteredRooms.add(r);
			}
		}
		
		_roomAdapter = new RoomListAdapter(ShowSelectRoomAct.this, filteredRooms);

		runOnUiThread(new Runnable()
		{
			public void run()
			{
				grdRooms.setAdapter(_roomAdapter);
				grdRooms.buildDrawingCache();
			}
		});
	}

	private void ConfirmByRoomName()
	{

		DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener()
		{
			public void onClick(DialogInterface dialog, int which)
			{
				switch (which)
				{
				case DialogInterface.BUTTON_POSITIVE:
					Intent intent = new Intent(ShowSelectRoomAct.this,
							ShowSelectTicketAct.class);
					intent.putExtra("directPayment", false);
					intent.putExtra("orderTotal", _orderTotal);
					intent.putExtra("change", _changeAmount);
					// Request code 5; when ticket selection returns RESULT_OK, this activity also
					// closes with RESULT_OK.
					startActivityForResult(intent, 5);
					break;

				case DialogInterface.BUTTON_NEGATIVE:
					break;
				}
			}
		};

		AlertDialog.Builder builder = new AlertDialog.Builder(
				ShowSelectRoomAct.this);

		builder.setIcon(R.drawable.ic_dialog_icon);
		// An empty or missing room name is stored back as "-" so the prompt always shows
		// something.
		if (AndroidOperations.RoomName == null
				|| AndroidOperations.RoomName.isEmpty())
			AndroidOperations.RoomName = "-";

		builder.setMessage(
				getString(R.string.AssignPaymentRoomName) + " "
						+ AndroidOperations.RoomName + "?")
				.setPositiveButton(R.string.Yes, dialogClickListener)
				.setNegativeButton(R.string.No, dialogClickListener)
				.setCancelable(false).show();
	}

	public void GoShowSelectTicket(final int number)
	{

		// Zero is treated as no room selected and only shows an invalid-room message.
		if (number != 0)
		{
			if (_screenHotel == 1)
			{
				ConfirmByRoomName();
			}
			else
			{

				OkHttpStuff doReq = new OkHttpStuff(Parameters.WcfUrl);

				Map<String, String> postDataParams = new HashMap<String, String>();
				postDataParams.put("deviceid",
						AndroidOperations.DeviceID);
				postDataParams.put("number", String.valueOf(number));
				postDataParams.put("orderType",
						String.valueOf(AndroidOperations.OrderType));

				// The chosen room is stored before the request is sent, so it is set whatever the
				// response turns out to be.
				AndroidOperations.LineNumberRoom = number;
				doReq.asyncGet("SelectRoomToSale/", postDataParams,
						

				new OkHttpStuff.CallbackResult()
				{
					public void CallbackOk(String result, Object data)
					{
						Table table = new Gson().fromJson(result,
								Table.class);
						// A failed serial check clears Parameters.SerialOk and unwinds to the main
						// screen.
						if (!table.SerialIdOk)
						{
							Parameters.SerialOk = false;
							ShowSelectRoomAct.this.setResult(RESULT_FIRST_USER);
							ShowSelectRoomAct.this.finish();
							return;
						}
						else if (table.Number > 0)
						{

							// A positive table number means the server accepted the room; the sale
							// state is reset (order type 5, sub-order 0, no customer) before the
							// register opens with request code 1.
							Intent intent = new Intent(
									ShowSelectRoomAct.this,
									ShowRegisterAct.class);
							AndroidOperations.OrderType = 5;
							AndroidOperations.CurrentTableSubOrder = 0;
							AndroidOperations.CurrentCustomer = null;

							intent.putExtra("newsale", table.NewSale);
							intent.putExtra("screenHotel", 1);

							startActivityForResult(intent, 1);
						}
						else
						{
							// Otherwise the server's Description is shown as the reason; this runs
							// on the UI thread because it is called from a network callback.
							runOnUiThread(() -> {
								_andOP
								.ShowMessage(
										getString(R.string.SelectRoomNumber),
										table.Description);

							});
						}
					}

					public void CallbackFailure()
					{
						ShowSelectRoomAct.this.setResult(RESULT_CANCELED);
						ShowSelectRoomAct.this.finish();
					}

				}, this);
			}
		}
		else
		{
			_andOP.ShowMessage(getString(R.string.SelectRoomNumber),
					getString(R.string.SelectRoomInvalid));
		}
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode,
			Intent data)
	{
		if (resultCode == RESULT_FIRST_USER)
		{
			// A child activity asked to go back to the main screen
			AndroidOperations
					.AppendLog("BackToMain FROM:" + this.toString());
			setResult(RESULT_FIRST_USER);
			finish();
		}
		else if (requestCode == 1 && resultCode == RESULT_CANCELED)
		{

			// Request code 1 returning cancelled means the register was left without finishing, so
			// the room's table lock is released; a bad serial or a failed call unwinds to the main
			// screen.
			OkHttpStuff.CallbackResult callbackFreeTableLock = new OkHttpStuff.CallbackResult()
			{
				public void CallbackOk(String result, Object data)
				{
					GenericResult r = new Gson().fromJson(result,
							GenericResult.class);
					if (!r.SerialIdOk)
					{
						ShowSelectRoomAct.this.setResult(RESULT_FIRST_USER);
						ShowSelectRoomAct.this.finish();
						return;
					}
				}

				public void CallbackFailure()
				{
					ShowSelectRoomAct.this.setResult(RESULT_FIRST_USER);
					ShowSelectRoomAct.this.finish();
				}

			};

			WcfOperations ws = new WcfOperations();
			ws.FreeTableLock(callbackFreeTableLock, this);
		}
		// This is checked separately from the chain above; only a ticket selection that returns
		// RESULT_OK closes this screen with RESULT_OK.
		if (requestCode == 5 && resultCode == RESULT_OK)
		{
			setResult(RESULT_OK);
			finish();
		}
	}
}
