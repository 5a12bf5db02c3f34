/*
 * Draws a bitmap span whose bottom edge can be moved by a ratio before the normal ImageSpan
 * drawing runs, and ImageSpan places the image relative to that bottom.
 */
package com.garvavo.kievanrus.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.text.style.ImageSpan;

public class ImageSpanWithMargin extends ImageSpan {

    /**
     * -1 means no ratio was given, so draw passes its bounds through unchanged.
     */
    private float heightRatio = -1;

    public ImageSpanWithMargin(Context context, Bitmap bitmap) {
        super(context, bitmap);
    }

    public ImageSpanWithMargin(Context context, Bitmap bitmap, int verticalAlignment) {
        super(context, bitmap, verticalAlignment);
    }

    public ImageSpanWithMargin(Context context, Bitmap bitmap, float heightRatio) {
        super(context, bitmap);
        this.heightRatio = heightRatio;
    }

    public ImageSpanWithMargin(Context context, Bitmap bitmap, int verticalAlignment, float heightRatio) {
        super(context, bitmap, verticalAlignment);
        this.heightRatio = heightRatio;
    }

    @Override
    public void draw(Canvas canvas, CharSequence text, int start, int end, float x, int top, int y, int bottom, Paint paint) {
        if (heightRatio != -1) {
            // For example, bottom 100 with ratio 0.8 gives 80; if the drawable's bounds end at 90,
            // the clamp below raises it back to 90 so the image is never cut off.
            bottom = (int) (bottom * heightRatio);
            if (bottom < getDrawable().getBounds().bottom)
                bottom = getDrawable().getBounds().bottom;
        }
        super.draw(canvas, text, start, end, x, top, y, bottom, paint);
    }
}
