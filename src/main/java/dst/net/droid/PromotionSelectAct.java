/*
 * Shows one article's promotions as up to eight price buttons, with a grid of the articles the
 * active promotion offers, and returns the article the user picks. onCreate reads the "article"
 * and "articlename" extras, applies theme colours, and loads the promotion articles. In offline
 * mode they come from the local catalogue; otherwise they come from a remote call. Both paths
 * build an ImagePromoAdapter, publish its available promotions in
 * AndroidOperations.CurrentArticlePromos, then label the buttons, wire their clicks and activate
 * promotion 0. ActivatePromo filters the grid by the chosen promotion, and EventDataClick ends the
 * activity with the picked article, while cancel or a failed fetch ends it with RESULT_CANCELED.
 */
package dst.net.droid;

import android.app.Activity;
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

import dst.net.jsonObj.ItemDataNode;
import dst.net.jsonObj.Promotion;

import java.lang.reflect.Type;
import java.util.Arrays;
import java.util.List;

public class PromotionSelectAct extends Activity
{
    WcfOperations _wcf;

    /**
     * Article number from the "article" extra, defaulting to 0; it selects the local promotions
     * offline and is sent with the remote request online.
     */
    int _article;

    private LinearLayout promoLayout;

    /**
     * Button i is child i of promoLayout and stands for entry i of CurrentArticlePromos, so layout
     * order and promotion order must match.
     */
    private Button btnPromo1;
    private Button btnPromo2;
    private Button btnPromo3;
    private Button btnPromo4;
    private Button btnPromo5;
    private Button btnPromo6;
    private Button btnPromo7;
    private Button btnPromo8;

    private ImagePromoAdapter _adapter;
    /**
     * Index of the active promotion, starting at -1 so that the first ActivatePromo(0) is not
     * skipped by its same-index check.
     */
    private int _currentPromo;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Find the layout
        setContentView(R.layout.askpromotion);

        // Allow Portrait only
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

        // Collect extra
        Bundle b = getIntent().getExtras();

        // Collect parameters
        _wcf = new WcfOperations();
        _article = b.getInt("article", 0);
        String articleName = b.getString("articlename");
        _currentPromo = -1;

        // Find the controls
        TextView txtArticle = findViewById(R.id.regtxtAdSaleArticle);
        Button btnRegAdSaleCancel = findViewById(R.id.regbtnAdSaleCancel);
        btnRegAdSaleCancel.setOnClickListener(
                v -> {
                    // Return to SaleAct
                    PromotionSelectAct.this.setResult(Activity.RESULT_CANCELED);
                    PromotionSelectAct.this.finish();
                });

        // Get the promotion buttons
        promoLayout = findViewById(R.id.adSaleLinearPromo);
        // The casts require the first eight children of the promotion layout to be Buttons.
        btnPromo1 = (Button) promoLayout.getChildAt(0);
        btnPromo2 = (Button) promoLayout.getChildAt(1);
        btnPromo3 = (Button) promoLayout.getChildAt(2);
        btnPromo4 = (Button) promoLayout.getChildAt(3);
        btnPromo5 = (Button) promoLayout.getChildAt(4);
        btnPromo6 = (Button) promoLayout.getChildAt(5);
        btnPromo7 = (Button) promoLayout.getChildAt(6);
        btnPromo8 = (Button) promoLayout.getChildAt(7);

        // Set article name
        txtArticle.setText(articleName);

        // Set theme colors (used here only once!)
        LinearLayout lin = findViewById(R.id.regMainMenu);
        lin.setBackgroundResource(Parameters.ThemeGradient);
        btnRegAdSaleCancel.setBackgroundResource(Parameters.ThemeAltButton);
        btnPromo1.setBackgroundResource(Parameters.ThemeButton);
        btnPromo2.setBackgroundResource(Parameters.ThemeButton);
        btnPromo3.setBackgroundResource(Parameters.ThemeButton);
        btnPromo4.setBackgroundResource(Parameters.ThemeButton);
        btnPromo5.setBackgroundResource(Parameters.ThemeButton);
        btnPromo6.setBackgroundResource(Parameters.ThemeButton);
        btnPromo7.setBackgroundResource(Parameters.ThemeButton);
        btnPromo8.setBackgroundResource(Parameters.ThemeButton);
        TextView txtHeader = findViewById(R.id.header);
        txtHeader.setBackgroundResource(Parameters.ThemeColor);
        btnRegAdSaleCancel.setTextColor(getResources().getColor(Parameters.ThemeTextColor));
        btnPromo1.setTextColor(getResources().getColor(Parameters.ThemeTextColor));
        btnPromo2.setTextColor(getResources().getColor(Parameters.ThemeTextColor));
        btnPromo3.setTextColor(getResources().getColor(Parameters.ThemeTextColor));
        btnPromo4.setTextColor(getResources().getColor(Parameters.ThemeTextColor));
        btnPromo5.setTextColor(getResources().getColor(Parameters.ThemeTextColor));
        btnPromo6.setTextColor(getResources().getColor(Parameters.ThemeTextColor));
        btnPromo7.setTextColor(getResources().getColor(Parameters.ThemeTextColor));
        btnPromo8.setTextColor(getResources().getColor(Parameters.ThemeTextColor));
        txtArticle.setTextColor(getResources().getColor(Parameters.ThemeTextColor));
        txtHeader.setTextColor(getResources().getColor(Parameters.ThemeTextColor));

        // Start the promotions
        if (Parameters.ModeOffline)
        {
            // Offline path: the article's local Promotions array is wrapped as a List without
            // copying, then handed to the adapter.
            List<ItemDataNode> promos = Arrays.asList(Parameters.ItemNormal.GetArticle(_article).Promotions);
            _adapter = new ImagePromoAdapter(this, promos);

            // Set global
            AndroidOperations.CurrentArticlePromos = _adapter.GetAvailablePromos();
            // These run only after CurrentArticlePromos is set, because all three read it;
            // ActivatePromo(0) also needs at least one available promotion.
            SetButtonNames();
            SetButtonPromoEvents();
            ActivatePromo(0);
        }
        else
        {
            // Get the promotion articles
            OkHttpStuff.CallbackResult callback = new OkHttpStuff.CallbackResult() {
                // Parsing and adapter creation run on the callback's thread; only the view work
                // below is moved to the UI thread.
                @Override
                public void CallbackOk(String result, Object extra) {

                    // Parse the article list
                    Type listType = new TypeToken<List<ItemDataNode>>() {}.getType();
                    // The TypeToken keeps the generic List<ItemDataNode> type so Gson builds
                    // ItemDataNode elements rather than untyped maps.
                    List<ItemDataNode> promos = new Gson().fromJson(result, listType);

                    // Create adapter
                    _adapter = new ImagePromoAdapter(PromotionSelectAct.this, promos);

                    // Set global
                    AndroidOperations.CurrentArticlePromos = _adapter.GetAvailablePromos();

                    // Buttons can only be set on the UI Thread
                    runOnUiThread(() -> {
                        SetButtonNames();
                        SetButtonPromoEvents();
                        ActivatePromo(0);
                    });
                }

                @Override
                public void CallbackFailure() {
                    // A failed fetch leaves the caller with the same RESULT_CANCELED a user cancel
                    // gives, so the caller cannot tell the two apart.
                    AndroidOperations.AppendLog("PromotionSelectAct:GetPromoArticles - DISCONNECT");

                    // Return to SaleAct
                    PromotionSelectAct.this.setResult(Activity.RESULT_CANCELED);
                    PromotionSelectAct.this.finish();
                }
            };
            _wcf.GetPromoArticles(_article, callback, PromotionSelectAct.this);
        }
    }

    /**
     * Labels each of the eight slots with its promotion's Price followed by a fixed suffix
     * character. Slots past the end of the list, or holding a null promotion, are hidden with
     * GONE. For example, with three promotions, buttons 4 to 8 disappear.
     */
    private void SetButtonNames()
    {
        // Place names!
        for (int i = 0; i < 8; i++)
        {
            Button btnPromo = (Button)promoLayout.getChildAt(i);

            // Set correctly the buttons, hide the unused ones
            if (AndroidOperations.CurrentArticlePromos.size() > i)
            {
                Promotion prom = AndroidOperations.CurrentArticlePromos.get(i);
                if (prom != null)
                {
                    btnPromo.setText(prom.Price + "\ufffd");
                }
                else
                {
                    btnPromo.setVisibility(View.GONE);
                }
            }
            else btnPromo.setVisibility(View.GONE);
        }
    }

    /**
     * Each button is bound to its own fixed index; hidden buttons also get listeners, but a GONE
     * view cannot be tapped.
     */
    private void SetButtonPromoEvents()
    {
        // Numeric button events!
        btnPromo1.setOnClickListener(
                v -> {ActivatePromo(0);});
        btnPromo2.setOnClickListener(
                v -> {ActivatePromo(1);});
        btnPromo3.setOnClickListener(
                v -> {ActivatePromo(2);});
        btnPromo4.setOnClickListener(
                v -> {ActivatePromo(3);});
        btnPromo5.setOnClickListener(
                v -> {ActivatePromo(4);});
        btnPromo6.setOnClickListener(
                v -> {ActivatePromo(5);});
        btnPromo7.setOnClickListener(
                v -> {ActivatePromo(6);});
        btnPromo8.setOnClickListener(
                v -> {ActivatePromo(7);});
    }

    /**
     * Returns at once for the promotion that is already active. Otherwise it disables only the
     * active button, so it reads as selected, and re-enables the rest. It then filters the adapter
     * by that promotion's Number and rebinds the grid. For example, tapping the third button sets
     * _currentPromo to 2 and disables child 2.
     */
    private void ActivatePromo(int promo)
    {
        // Change button
        if (_currentPromo == promo)
            return;

        // Enable/disable
        _currentPromo = promo;
        // Loops over every child of the layout rather than a fixed eight, so hidden buttons are
        // enabled too.
        for (int i = 0; i < promoLayout.getChildCount(); i++)
            ((Button) promoLayout.getChildAt(i)).setEnabled(i != _currentPromo);

        // Find the controls
        GridView gridview = findViewById(R.id.gridviewAdPromoArticles);

        // Load articles for chosen promo!
        _adapter.ApplyPromoFilter(
                AndroidOperations.CurrentArticlePromos.get(_currentPromo).Number);

        // Setting the same adapter again makes the grid rebuild its cells from the newly filtered
        // data.
        gridview.setAdapter(_adapter);
    }

    /**
     * Finishes with RESULT_OK and a bundle holding the article's tariff price ("newPrice"), its
     * number ("article") and its menu flag ("menu").
     */
    public void EventDataClick(ItemDataNode dataNode)
    {
        // Select this promotion!
        Bundle bundle = new Bundle();
        bundle.putDouble("newPrice", dataNode.GetPriceTariff());
        bundle.putInt("article", dataNode.Number);
        bundle.putBoolean("menu", dataNode.Menu);
        Intent returningPacket = new Intent();
        returningPacket.putExtras(bundle);
        setResult(Activity.RESULT_OK, returningPacket);
        finish();
    }
}
