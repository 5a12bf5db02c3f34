/*
 * Draws a full circular track with an arc over it, whose sweep is proportional to the clamped
 * progress, and an optional drawable inset inside the ring. The geometry is worked out again on
 * every onDraw from the current size and padding: the ring fills the largest square that fits the
 * padded area, centred in it. The setters only store state and call invalidate, so the next draw
 * uses it.
 */
package com.garvavo.kievanrus.widgets;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;

import androidx.appcompat.content.res.AppCompatResources;

/**
 * A ring that fills clockwise from the top as progress goes from 0 to 1, with an icon in its
 * middle.
 */
public class ProgressCircle extends View {

    private static final float STROKE_WIDTH_DP = 3f;

    private final Paint trackPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint progressPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF ring = new RectF();
    private float progress;
    private Drawable icon;

    public ProgressCircle(Context context) {
        super(context);
        init();
    }

    public ProgressCircle(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public ProgressCircle(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    private void init() {
        // Stroke width in pixels: 3 dp at density 2 is 6 px. Both paints share it, so the arc lies
        // exactly over the track.
        float stroke = STROKE_WIDTH_DP * getResources().getDisplayMetrics().density;
        trackPaint.setStyle(Paint.Style.STROKE);
        trackPaint.setStrokeWidth(stroke);
        trackPaint.setColor(Color.LTGRAY);
        progressPaint.setStyle(Paint.Style.STROKE);
        progressPaint.setStrokeWidth(stroke);
        // Round caps reach half a stroke width past each end of the arc's angle.
        progressPaint.setStrokeCap(Paint.Cap.ROUND);
        progressPaint.setColor(Color.DKGRAY);
    }

    /**
     * Values outside 0 to 1 are clamped.
     */
    public void setProgress(float progress) {
        // For example, 1.3 becomes 1 and -0.2 becomes 0.
        this.progress = Math.max(0f, Math.min(1f, progress));
        invalidate();
    }

    public void setProgressColor(int color) {
        progressPaint.setColor(color);
        invalidate();
    }

    public void setIcon(int drawableId) {
        icon = AppCompatResources.getDrawable(getContext(), drawableId);
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // A stroke is centred on its path, so the oval is inset by half the width to keep the
        // stroke inside the square.
        float half = progressPaint.getStrokeWidth() / 2;
        // Side of the largest square in the padded area: a 200x100 view with no padding gives 100,
        // and then left is 50, which centres the square.
        float size = Math.min(getWidth() - getPaddingLeft() - getPaddingRight(), getHeight() - getPaddingTop() - getPaddingBottom());
        float left = getPaddingLeft() + (getWidth() - getPaddingLeft() - getPaddingRight() - size) / 2;
        float top = getPaddingTop() + (getHeight() - getPaddingTop() - getPaddingBottom() - size) / 2;
        ring.set(left + half, top + half, left + size - half, top + size - half);
        canvas.drawOval(ring, trackPaint);
        // -90 degrees is the top, and a positive sweep runs clockwise, so progress 0.25 sweeps 90
        // degrees to the rightmost point.
        canvas.drawArc(ring, -90, progress * 360, false, progressPaint);
        if (icon != null) {
            // Two stroke widths in from the stroke's centre line leaves a gap of 1.5 stroke widths
            // to the ring's inner edge. The icon is stretched to this square.
            int inset = Math.round(progressPaint.getStrokeWidth() * 2);
            icon.setBounds(Math.round(ring.left) + inset, Math.round(ring.top) + inset,
                    Math.round(ring.right) - inset, Math.round(ring.bottom) - inset);
            icon.draw(canvas);
        }
    }
}
