// Stand-in for com.google.android.material.button.MaterialButton (Material Components): an android.widget.Button.
package com.google.android.material.button;

import android.content.Context;
import android.widget.Button;

/**
 * Extends the framework Button directly, whereas Material's MaterialButton extends
 * AppCompatButton.
 */
public class MaterialButton extends Button {

    public MaterialButton(Context context) {
        super(context);
    }
}
