/*
 * The font is applied through OpenSansUtils after the superclass constructor returns, so it
 * replaces any typeface set while the button was built from its style and attributes. Both
 * constructors make the call, since neither delegates to the other.
 */
package com.garvavo.kievanrus.widgets;

import android.content.Context;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatButton;

import com.garvavo.kievanrus.utils.OpenSansUtils;

/**
 * Button in the font named by its layout attributes, like OpenSansTextView.
 */
public class OpenSansButton extends AppCompatButton {

    public OpenSansButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        OpenSansUtils.applyCustomFont(this, context, attrs);
    }

    public OpenSansButton(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        OpenSansUtils.applyCustomFont(this, context, attrs);
    }
}
