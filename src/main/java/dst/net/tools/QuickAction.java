/*
 * Builds a popup menu of ActionItems on a PopupWindow. Each added item becomes a TextView row
 * (title with its icon on the left) inside a LinearLayout wrapped in a ScrollView, so a long list
 * scrolls. A tap on a row reports the item's position and action id to the click listener, then
 * dismisses the window, and the window's own dismiss callback then calls the dismiss listener.
 * Both listeners are read from their fields at the moment they fire, so they can be set or
 * replaced at any time, also after items are added.
 */
package dst.net.tools;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.ScrollView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

/**
 * A popup list of actions, each a title with its icon, shown under a view. A tap hands the
 * item's position (0-based, in the order the items were added) and its action id to the
 * listener, then closes the popup.
 */
public class QuickAction {

    public interface OnActionItemClickListener {
        void onItemClick(QuickAction source, int pos, int actionId);
    }

    public interface OnDismissListener {
        void onDismiss();
    }

    private final Context _context;
    private final PopupWindow _window;
    /**
     * Holds one row per item, added in the same order as _items, so a row's child index equals its
     * position.
     */
    private final LinearLayout _track;
    /**
     * Only grows: nothing in the class removes items, so a position handed to the listener never
     * shifts.
     */
    private final List<ActionItem> _items = new ArrayList<>();
    private OnActionItemClickListener _itemClickListener;
    private OnDismissListener _dismissListener;

    /**
     * @param orientation LinearLayout.VERTICAL (1) lists the items one under another,
     *                    LinearLayout.HORIZONTAL (0) side by side.
     */
    public QuickAction(Context context, int orientation) {
        _context = context;
        _track = new LinearLayout(context);
        _track.setOrientation(orientation);

        ScrollView scroller = new ScrollView(context);
        scroller.addView(_track);

        // The last argument makes the popup focusable. Together with the background drawable and
        // outside touches, this lets a tap outside the list or the back key close it.
        _window = new PopupWindow(scroller, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, true);
        _window.setBackgroundDrawable(new ColorDrawable(Color.DKGRAY));
        _window.setOutsideTouchable(true);
        // Wraps the user's listener instead of passing it on, so setOnDismissListener can be
        // called later or with null without touching the window.
        _window.setOnDismissListener(() -> {
            if (_dismissListener != null) _dismissListener.onDismiss();
        });
    }

    public void addActionItem(ActionItem action) {
        // Taken before the add, so the first item gets 0, the second 1, and so on. The row's click
        // handler keeps this copy.
        final int pos = _items.size();
        _items.add(action);

        TextView row = new TextView(_context);
        row.setText(action.getTitle());
        row.setTextColor(Color.WHITE);
        row.setTextSize(TypedValue.COMPLEX_UNIT_SP, 20);
        row.setGravity(Gravity.CENTER_VERTICAL);
        // Padding and drawable padding are raw pixels, while the text size is in scaled sp.
        row.setPadding(16, 12, 16, 12);
        row.setCompoundDrawablePadding(12);
        row.setCompoundDrawablesWithIntrinsicBounds(action.getIcon(), null, null, null);
        row.setOnClickListener(v -> {
            // The listener runs while the popup is still showing, and the dismiss (and so
            // onDismiss) follows it. With no listener set, a tap still closes the popup.
            if (_itemClickListener != null) _itemClickListener.onItemClick(this, pos, action.getActionId());
            _window.dismiss();
        });
        _track.addView(row);
    }

    public void setOnActionItemClickListener(OnActionItemClickListener listener) {
        _itemClickListener = listener;
    }

    public void setOnDismissListener(OnDismissListener listener) {
        _dismissListener = listener;
    }

    /** Shows the list just under the anchor view. */
    public void show(View anchor) {
        // Places the popup's top-left corner at the anchor's bottom-left corner.
        _window.showAsDropDown(anchor);
    }

    /** The popup keeps the platform's default animation whatever style is asked. */
    public void setAnimStyle(int animStyle) {
    }
}
