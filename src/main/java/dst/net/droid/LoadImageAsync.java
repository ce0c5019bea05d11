/*
 * Fills a ShowRegisterAct grid with an ImageAdapter for a root folder. The background step does
 * nothing, so the adapter is built in onPostExecute on the UI thread, and ActivateGridDelayed is
 * then called.
 */
package dst.net.droid;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;
import android.widget.GridView;

import java.io.UnsupportedEncodingException;
import java.util.Objects;

public class LoadImageAsync extends AsyncTask<Void, Void, Void>
{
	GridView _grid;
	Context _context;
	int _rootFolder;
	
	/**
	 * Article clicks are blocked from construction on; the context must be a ShowRegisterAct or
	 * the cast fails.
	 */
	public LoadImageAsync(Context context, GridView grid, int rootFolder)
	{
		_grid = grid;
		_context = context;
		_rootFolder = rootFolder;
		((ShowRegisterAct)context).AcceptArticleClicks = false;
	}
	
	@Override
	protected Void doInBackground(Void... arg0)
	{
		return null;
	}

	@Override
	protected void onPostExecute(Void result)
	{
		try
		{
			ImageAdapter adapter = new ImageAdapter(_rootFolder, _context);
			_grid.setAdapter(adapter);
			((ShowRegisterAct)_context).ActivateGridDelayed();
			_grid.buildDrawingCache();
		}
		catch (UnsupportedEncodingException e)
		{
			Log.i("Error", Objects.requireNonNull(e.getMessage()));
		}
	}
}
