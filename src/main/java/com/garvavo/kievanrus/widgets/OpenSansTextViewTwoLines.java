/*
 * Text views that shrink to their widest laid-out line. onMeasure measures once, then, under an
 * AT_MOST width, measures again with the width capped at the longest line plus the compound
 * padding.
 */
package com.garvavo.kievanrus.widgets;

import android.content.Context;
import android.text.Layout;
import android.util.AttributeSet;

public class OpenSansTextViewTwoLines extends OpenSansTextView {

    public OpenSansTextViewTwoLines(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public OpenSansTextViewTwoLines(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);

        int widthMode = MeasureSpec.getMode(widthMeasureSpec);

        // For example, under AT_MOST 300 px, with wrapped lines of 250 and 180 px and 10 px
        // padding on each side, the second pass uses AT_MOST 270.
        if (widthMode == MeasureSpec.AT_MOST) {
            Layout textViewLayout = getLayout();
            if (textViewLayout != null) {
                widthMeasureSpec = MeasureSpec.makeMeasureSpec((int) Math.ceil(getMaxLineWidth(textViewLayout)) + getCompoundPaddingLeft() + getCompoundPaddingRight(), MeasureSpec.AT_MOST);
            }
        }

        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }

    /**
     * Returns 0 when the layout has no lines.
     */
    private float getMaxLineWidth(Layout textViewLayout) {
        float maxWidth = 0.0f;
        int lines = textViewLayout.getLineCount();
        for (int i = 0; i < lines; i++) {
            if (textViewLayout.getLineWidth(i) > maxWidth) {
                maxWidth = textViewLayout.getLineWidth(i);
            }
        }
        return maxWidth;
    }
}
