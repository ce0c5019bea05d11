// Stand-in for com.google.android.material.appbar.AppBarLayout (Material Components): a vertical android.widget.LinearLayout.
package com.google.android.material.appbar;

import android.content.Context;
import android.widget.LinearLayout;

/**
 * Setting a horizontal orientation is accepted here, unlike Material's AppBarLayout, which throws
 * IllegalArgumentException for anything but vertical.
 */
public class AppBarLayout extends LinearLayout {

    public AppBarLayout(Context context) {
        super(context);
        setOrientation(VERTICAL);
    }
}
