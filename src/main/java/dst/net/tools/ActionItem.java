/*
 * Immutable: the three final fields are set once by the constructor and only read back through the
 * getters.
 */
package dst.net.tools;

import android.graphics.drawable.Drawable;

/**
 * One entry of a QuickAction: the id handed back on a tap, its title and an icon (null for
 * none).
 */
public class ActionItem {
    private final int _actionId;
    private final String _title;
    private final Drawable _icon;

    public ActionItem(int actionId, String title, Drawable icon) {
        _actionId = actionId;
        _title = title;
        _icon = icon;
    }

    public int getActionId() {
        return _actionId;
    }

    public String getTitle() {
        return _title;
    }

    public Drawable getIcon() {
        return _icon;
    }
}
