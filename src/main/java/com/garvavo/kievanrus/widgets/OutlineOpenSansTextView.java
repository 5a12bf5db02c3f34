package com.garvavo.kievanrus.widgets;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.text.TextPaint;
import android.util.AttributeSet;

/**
 * OpenSansTextView whose letters get a dark outline, so light text stays readable on any
 * background.
 */
public class OutlineOpenSansTextView extends OpenSansTextView {

    private static final float OUTLINE_WIDTH_DP = 2f;

    /**
     * Set while onDraw swaps the text colour, so that swap does not ask for another draw.
     */
    private boolean drawingOutline;

    public OutlineOpenSansTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public OutlineOpenSansTextView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    public void invalidate() {
        if (!drawingOutline) {
            super.invalidate();
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        ColorStateList textColors = getTextColors();
        TextPaint paint = getPaint();
        drawingOutline = true;

        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeJoin(Paint.Join.ROUND);
        paint.setStrokeWidth(OUTLINE_WIDTH_DP * getResources().getDisplayMetrics().density);
        setTextColor(Color.BLACK);
        super.onDraw(canvas);

        paint.setStyle(Paint.Style.FILL);
        setTextColor(textColors);
        super.onDraw(canvas);

        drawingOutline = false;
    }
}
