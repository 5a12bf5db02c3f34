/*
 * A text view that, after the base view is built, passes itself, its context and XML attributes to
 * SlavianskiyUtils.applyCustomFont.
 */
package com.garvavo.kievanrus.widgets;

import android.content.Context;
import androidx.appcompat.widget.AppCompatTextView;
import android.util.AttributeSet;

import com.garvavo.kievanrus.utils.SlavianskiyUtils;

public class SlavianskiyTextView extends AppCompatTextView {

    public SlavianskiyTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        SlavianskiyUtils.applyCustomFont(this, context, attrs);
    }

    public SlavianskiyTextView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        // Same font call as the two-argument constructor, so passing a default style doesn't skip
        // it.
        SlavianskiyUtils.applyCustomFont(this, context, attrs);
    }
}
