/*
 * Shows the options of one article in a grid and returns the user's choice to the caller as an
 * idLine and a new description. The article comes from the menu or the normal item tree, depending
 * on "frommenu". Parameters.OptionsArticle, a shared static list, is reset on entry and holds at
 * most one chosen option on return. EventDataClick records a tapped option and finishes with
 * RESULT_OK; the OK button returns without an option, and Cancel returns RESULT_CANCELED. The
 * _pressed flag blocks every handler until the grid is shown and stays set once any handler
 * finishes, so one tap cannot return twice.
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
import android.widget.Toast;

import dst.net.jsonObj.FreezeSalesOrderLineOption;
import dst.net.jsonObj.ItemDataNode;
import dst.net.jsonObj.OptionInfoData;
import dst.net.jsonObj.Tar;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Objects;

public class SingleOptionalAct extends Activity
{
    private OptionsAdapter _optionsAdapter;
    private boolean _pressed;
    /**
     * Line being edited, echoed back in every result so the caller can match it; -1 when not
     * supplied.
     */
    private int _idLine;
    private String _articleDescription;
    private ItemDataNode _itemParent;
    private Handler _handler;
    /**
     * Posted 500 ms after the adapter is attached; apart from a load error, this is the only path
     * that re-enables clicks.
     */
    private Runnable _runnableEnableGrid;

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.singleptionals);

        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

        Bundle b = getIntent().getExtras();
        final int article = b.getInt("article", 0);
        _idLine = b.getInt("idLine", -1);
        int piece = b.getInt("piece", -1);
        boolean fromMenu = b.getBoolean("frommenu", false);
        // Clicks stay ignored until the grid is filled and 500 ms have passed;
        // _runnableEnableGrid then clears this flag.
        _pressed = true;
        _handler = new Handler();
        _runnableEnableGrid = () -> _pressed = false;

        if (fromMenu)
        {
            _itemParent = Parameters.ItemMenu.GetArticle(article);
        }
        else
        {
            _itemParent = Parameters.ItemNormal.GetArticle(article);
        }

        // Falls back to the article's ticket text when the caller sends no description.
        _articleDescription = b.getString("articleDescription", _itemParent.TicketText);

        Parameters.OptionsArticle = new ArrayList<FreezeSalesOrderLineOption>();
        Button btnOk = findViewById(R.id.singleOptBtnOk);
        Button btnCancel = findViewById(R.id.singleOptBtnCancel);
        TextView txtArticle = findViewById(R.id.singleOptTxtArticle);

        final GridView gridView = findViewById(R.id.singleOptGridView);
        gridView.setNumColumns(Parameters.ArticleColumns);
        LinearLayout lay = findViewById(R.id.background);
        lay.setBackgroundResource(Parameters.ThemeGradient);
        btnOk.setBackgroundResource(Parameters.ThemeButton);
        btnCancel.setBackgroundResource(Parameters.ThemeAltButton);
        btnOk.setTextColor(this.getResources().getColor(Parameters.ThemeTextColor));
        btnCancel.setTextColor(this.getResources().getColor(Parameters.ThemeTextColor));
        txtArticle.setTextColor(this.getResources().getColor(Parameters.ThemeTextColor));

        // In online mode the adapter calls this once its data is ready; otherwise it is called
        // directly below. Either way it attaches the adapter on the UI thread and starts the 500
        // ms delay.
        AndroidOperations.ResultInterface resultOk = () -> runOnUiThread(() ->
        {
            gridView.setAdapter(_optionsAdapter);
            _handler.postDelayed(_runnableEnableGrid, 500);
        });

        btnCancel.setOnClickListener(v ->
        {
            if (_pressed)
            {
                return;
            }
            _pressed = true;
            Parameters.OptionsArticle.clear();
            /* Result for Modify article */
            Bundle b1 = new Bundle();
            b1.putInt("idLine", _idLine);
            Intent intent = new Intent();
            intent.putExtras(b1);
            setResult(RESULT_CANCELED, intent);
            finish();
        });

        btnOk.setOnClickListener(v ->
        {

            if (_pressed)
            {
                return;
            }
            int minIngredients = 0;
            // Scans each child option list and keeps the minimum of the last child whose list
            // requires one; for example, children 4 and 7, with list 7 requiring 2, give 2.
            for (int i = 0; i < _itemParent.ChildOptions.length; i++)
            {
                for (OptionInfoData o : Parameters.OptionLists)
                {
                    if (o.Number == _itemParent.ChildOptions[i] && o.NumMinOptions > 0)
                    {
                        minIngredients = o.NumMinOptions;
                        break;
                    }
                }

            }
            // Any required minimum blocks the plain OK, because OK returns with no option chosen;
            // the user must pick from the grid instead.
            if (minIngredients > 0)
            {
                AndroidOperations andOp = new AndroidOperations(SingleOptionalAct.this);
                andOp.ShowMessage(getString(R.string.Warning),
                        getString(R.string.NumMinOptions) + " " + minIngredients + " "
                                + getString(R.string.Ingredients));
                return;
            }
            _pressed = true;
            Parameters.OptionsArticle.clear();
            /* Result for Modify article */
            Bundle b1 = new Bundle();
            b1.putInt("idLine", _idLine);
            b1.putString("newDescription", _articleDescription);
            Intent intent = new Intent();
            intent.putExtras(b1);
            setResult(RESULT_OK, intent);
            finish();
        });

        txtArticle.setText(_itemParent.TicketText);

        int numMaxOptions = b.getInt("numMaxOptions", 0);

        // Online, non-menu loads pass resultOk so the adapter can report when its data arrives.
        if (!Parameters.ModeOffline && !fromMenu)
        {
            try
            {
                _optionsAdapter = new OptionsAdapter(article, numMaxOptions, piece, false, this,
                        resultOk);
                gridView.setAdapter(_optionsAdapter);
            }
            catch (IOException e)
            {
                Log.i("Error", Objects.requireNonNull(e.getMessage()));
                Toast.makeText(this, e.getMessage(), Toast.LENGTH_LONG).show();
                // A failed load re-enables the buttons so the user can still leave.
                _pressed = false;

            }

        }
        else
        {
            try
            {
                _optionsAdapter = new OptionsAdapter(article, numMaxOptions, piece, fromMenu, this,
                        null);
            }
            catch (IOException e)
            {
                Log.i("Error", Objects.requireNonNull(e.getMessage()));
                Toast.makeText(this, e.getMessage(), Toast.LENGTH_LONG).show();
            }
            // Without an adapter callback, the grid is shown and clicks are scheduled to be
            // enabled straight after construction.
            resultOk.ResultOk();
        }

    }

    public void EventDataClick(ItemDataNode optionsRequest)
    {
        if (_pressed)
        {
            return;
        }
        _pressed = true;
        AddOptions(optionsRequest);
        String finalDescriptionArticle = "";
        // OptionalDescType picks how the returned description is built; unknown types return an
        // empty description.
        switch (_itemParent.OptionalDescType)
        {
        case 0: // Article name

            finalDescriptionArticle = _articleDescription;
            break;
        case 1: // Combo
            // Replaces any earlier option after the last "/ ": "Burger / Fries" with option
            // "Salad" gives "Burger / Salad", while "Burger" gives "Burger/ Salad".
            int index = _articleDescription.lastIndexOf("/ ");
            String firstPart = _articleDescription;
            if (index > -1)
            {
                firstPart = _articleDescription.substring(0, index);
            }
            finalDescriptionArticle = firstPart + "/ " + optionsRequest.TicketText;
            break;
        case 2: // Optional
            finalDescriptionArticle = optionsRequest.TicketText;
            break;
        default:
            break;
        }

        // Option number 0 stands for no option, so the original description is kept whatever the
        // type.
        if (optionsRequest.Number == 0)
        {
            finalDescriptionArticle = _articleDescription;
        }

        /* Result for Modify article */
        Bundle b1 = new Bundle();
        b1.putInt("idLine", _idLine);
        b1.putString("newDescription", finalDescriptionArticle);
        Intent intent = new Intent();
        intent.putExtras(b1);
        setResult(RESULT_OK, intent);
        finish();
    }

    private void AddOptions(ItemDataNode jsonOptions)
    {
        // Only one option is ever kept; a number-0 option leaves the list empty.
        Parameters.OptionsArticle.clear();
        if (jsonOptions.Number == 0)
        {
            return;
        }

        FreezeSalesOrderLineOption opt = new FreezeSalesOrderLineOption();
        ItemDataNode item = new ItemDataNode();
        item.Number = jsonOptions.Number;
        item.TicketText = jsonOptions.TicketText;
        item.Tar = jsonOptions.Tar;
        opt.Article = jsonOptions.Number;
        opt.Description = jsonOptions.Description1;
        opt.tariff = jsonOptions.Tar;

        // The price comes from the tariff entry matching the current table tariff; if none
        // matches, Price keeps its default.
        for (Tar t : jsonOptions.Tar)
        {
            if (t.Number == AndroidOperations.CurrentTableTariff)
            {
                opt.Price = t.Price;
                break;
            }
        }
        Parameters.OptionsArticle.add(opt);

    }
}
