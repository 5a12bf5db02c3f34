/*
 * A RecyclerView clipped to a rounded rectangle whose corner radii scale with the screen size.
 * init fills the radii once. The first onDraw builds the clip path from the canvas clip bounds,
 * and every draw then applies that same path.
 */
package com.garvavo.kievanrus.widgets;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Path;
import android.graphics.RectF;
import android.util.AttributeSet;

import androidx.recyclerview.widget.RecyclerView;

import com.garvavo.kievanrus.utils.DisplayMetricsHelper;

public class RecyclerViewCustom extends RecyclerView {

    private boolean isFirst = true;
    private Path clipPath;
    private RectF rectF;
    private float[] radiuses;

    public RecyclerViewCustom(Context context) {
        super(context);
        init();
    }

    public RecyclerViewCustom(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public RecyclerViewCustom(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    public void init() {
        clipPath = new Path();
        rectF = new RectF();
        radiuses = new float[8];
        // addRoundRect reads the radii as (x, y) pairs for the top-left, top-right, bottom-right
        // and bottom-left corners. Horizontal radii come from the width and vertical radii from
        // the height. For example, 1080x1920 gives about 35.4 and 45.2, with the top-left corner
        // divided by 1.09 to about 32.5 and 41.5.
        float corners = (float) DisplayMetricsHelper.getScreenHeight() / 42.5f;
        float corners2 = (float)DisplayMetricsHelper.getScreenWidth() / 30.5f;
        radiuses[0] = corners2 / 1.09f;
        radiuses[1] = corners / 1.09f;
        radiuses[2] = corners2;
        radiuses[3] = corners;
        radiuses[4] = corners2;
        radiuses[5] = corners;
        radiuses[6] = corners2;
        radiuses[7] = corners;

    }

    @Override
    public void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // The path is built only once, so a later change in size keeps the first rectangle.
        if (isFirst) {
            rectF.set(canvas.getClipBounds());
            clipPath.addRoundRect(rectF, radiuses, Path.Direction.CW);
            isFirst = false;
        }
        // The clip is set after super.onDraw, so it affects what is drawn on this canvas
        // afterwards, not the content already drawn.
        canvas.clipPath(clipPath);
    }
}
