// Stand-in for com.google.android.material.bottomappbar.BottomAppBar (Material Components): an android.widget.Toolbar.
package com.google.android.material.bottomappbar;

import android.content.Context;
import android.widget.Toolbar;

/**
 * Extends the framework android.widget.Toolbar, whereas Material's BottomAppBar extends the
 * AndroidX AppCompat Toolbar.
 */
public class BottomAppBar extends Toolbar {

    public BottomAppBar(Context context) {
        super(context);
    }
}
