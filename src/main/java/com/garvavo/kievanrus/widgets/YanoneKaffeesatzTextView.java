package com.garvavo.kievanrus.widgets;

import android.content.Context;
import androidx.appcompat.widget.AppCompatTextView;
import android.text.TextUtils;
import android.util.AttributeSet;

import com.garvavo.kievanrus.utils.YanoneKaffeesatzUtils;

public class YanoneKaffeesatzTextView extends AppCompatTextView {

    public YanoneKaffeesatzTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        YanoneKaffeesatzUtils.applyCustomFont(this, context, attrs);
        // Runs after super, so the marquee repeat limit already reflects the XML attributes when
        // init checks it.
        init();
    }

    public YanoneKaffeesatzTextView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        YanoneKaffeesatzUtils.applyCustomFont(this, context, attrs);
        init();
    }

    // Text is always stored as spannable, whatever buffer type the caller asks for.
    @Override
    public void setText(CharSequence text, BufferType type) {
        super.setText(text, BufferType.SPANNABLE);
    }

    // A repeat limit of -1 (marquee forever) turns on a scrolling single-line marquee.
    private void init() {
        if (getMarqueeRepeatLimit() == -1) {
            // A marquee scrolls only while the view is selected, so selecting it here starts
            // scrolling without the view needing focus.
            setSelected(true);
            setEllipsize(TextUtils.TruncateAt.MARQUEE);
            setSingleLine(true);
        }
    }
}
