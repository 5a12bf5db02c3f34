/*
 * Text views that apply the custom font. init turns on marquee scrolling when the marquee repeat
 * limit is -1, and appends a colon once when the custom "colon" attribute is true.
 */
package com.garvavo.kievanrus.widgets;

import android.content.Context;
import android.text.TextUtils;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatTextView;

import com.garvavo.kievanrus.utils.OpenSansUtils;

public class OpenSansTextView extends AppCompatTextView {

    public OpenSansTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        OpenSansUtils.applyCustomFont(this, context, attrs);
        init(attrs);
    }

    public OpenSansTextView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        OpenSansUtils.applyCustomFont(this, context, attrs);
        init(attrs);
    }

    /**
     * attrs is dereferenced here, so both constructors require a non-null AttributeSet.
     */
    private void init(AttributeSet attrs) {
        // A repeat limit of -1 means the marquee repeats forever. The marquee only runs on a
        // selected, single-line view with marquee ellipsizing.
        if (getMarqueeRepeatLimit() == -1) {
            setSelected(true);
            setEllipsize(TextUtils.TruncateAt.MARQUEE);
            setSingleLine(true);
        }
        // The colon is added once, at construction. Text set later does not get it.
        if(attrs.getAttributeBooleanValue("http://schemas.android.com/apk/res-auto", "colon",false)) {
            setText(getText().toString().concat(":"));
        }

    }

}
