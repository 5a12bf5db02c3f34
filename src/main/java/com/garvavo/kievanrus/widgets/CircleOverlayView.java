/*
 * Dims a whole view with a translucent black layer and cuts see-through holes around one
 * rectangle, several rectangles or a circle, each ringed by a pulsing green outline. Drawing goes
 * into an off-screen bitmap obtained from HighlightController; dispatchDraw paints that bitmap
 * over the layout's children. Each highlight method clears the bitmap, repaints the dim layer,
 * erases the hole and strokes the outline. It then replaces the shared greenRunnable, which
 * TimerController reposts every 100 ms to change the outline's alpha and invalidate the view.
 * stopAnimation removes that runnable.
 */
package com.garvavo.kievanrus.widgets;

import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.widget.LinearLayout;

import androidx.core.content.ContextCompat;

import com.garvavo.kievanrus.R;
import com.garvavo.kievanrus.activities.Map3DActivity;
import com.garvavo.kievanrus.controllers.GameEngineController;
import com.garvavo.kievanrus.controllers.HighlightController;
import com.garvavo.kievanrus.controllers.InteractiveController;
import com.garvavo.kievanrus.controllers.TimerController;
import com.garvavo.kievanrus.controllers3DBattle.GameController;

import java.util.List;

public class CircleOverlayView extends LinearLayout {
    /**
     * Used both as the outline stroke width and as the corner radius of the rounded holes, in
     * pixels.
     */
    private static final int RECT_STROKE = 3;
    /**
     * Padding in pixels added on every side of a target rect, so a rect (100,200,300,260) gets a
     * hole and outline at (92,192,308,268).
     */
    private static final int RECT_OFFSET = 8;

    /**
     * Bitmap taken from HighlightController; everything this view shows on top of its children is
     * drawn here through osCanvas.
     */
    private Bitmap bitmap;
    private Canvas osCanvas;
    private Paint greenPaint;
    private RectF rectGreen;
    private Runnable greenRunnable;
    /**
     * Outline alpha, from 0 to 255, stepped by 30 per frame. Rising from 0, it goes 30, 60 … 240,
     * then clamps at 255 and turns down through 225 … 15, then clamps at 0 and turns up. One full
     * pulse takes 18 frames, about 1.8 s.
     */
    private int greenAlpha;
    private boolean greenUp;
    /**
     * Set to this by each highlight method so the runnable can invalidate the view from the timer
     * callback.
     */
    private CircleOverlayView currentInstance;
    private static final int GREEN_ANIMATION_FRAME_TIME = 100;
    private static final int GREEN_ANIMATION_FRAME_DELTA_ALPHA = 30;

    public CircleOverlayView(Context context) {
        super(context);
    }

    public CircleOverlayView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public CircleOverlayView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        // Children are drawn first, so the bitmap's dim layer covers them except where holes were
        // erased.
        super.dispatchDraw(canvas);
        if (bitmap == null) {
            createWindowFrame();
        }
        canvas.drawBitmap(bitmap, 0, 0, null);
    }

    protected void createWindowFrame() {
        // In a Map3DActivity context, HighlightController is first told to drop its bitmap, so
        // getBitmap afterwards may supply a different one.
        if (GameEngineController.getContext() instanceof Map3DActivity) {
            HighlightController.getInstance().setBitmapNull();
        }
        bitmap = HighlightController.getInstance().getBitmap();
        osCanvas = new Canvas(bitmap);
        RectF outerRectangle = new RectF(0, 0, getWidth(), getHeight());
        Paint backgroundPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        backgroundPaint.setColor(ContextCompat.getColor(getContext(), R.color.colorBlackTransparent));
        osCanvas.drawRect(outerRectangle, backgroundPaint);

    }

    @Override
    protected void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE && GameEngineController.getContext() instanceof Map3DActivity) {
            if (GameController.ourInstance() != null && GameController.ourInstance().interactiveController != null) {
                // Only steps 6 through 9 of the interactive controller react to a switch to
                // landscape.
                if (GameController.ourInstance().interactiveController.getStep() > 5 && GameController.ourInstance().interactiveController.getStep() < 10) {
                    GameController.ourInstance().interactiveController.orientationChanged();
                }
            }
        }
    }

    public void drawRectangleForRect(Rect rect) {
        // Returns early before the view has been measured, since the dim layer and the hole depend
        // on its size.
        if (getWidth() == 0 || getHeight() == 0) {
            return;
        }
        if (bitmap == null) {
            createWindowFrame();
        }
        osCanvas = new Canvas(bitmap);
        currentInstance = this;
        RectF outerRectangle = new RectF(0, 0, getWidth(), getHeight());
        // CLEAR wipes every earlier hole and outline so that only the new highlight remains.
        osCanvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);
        Paint backgroundPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        backgroundPaint.setColor(ContextCompat.getColor(getContext(), R.color.colorBlackTransparent));
        osCanvas.drawRect(outerRectangle, backgroundPaint);
        Paint eraserPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        eraserPaint.setColor(0);
        // With a fully transparent colour, SRC_OUT writes zero alpha wherever the shape is drawn,
        // turning that area of the dim layer into a clear hole.
        eraserPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_OUT));
        RectF innerRectangle = new RectF(rect.left - RECT_OFFSET, rect.top - RECT_OFFSET, rect.right + RECT_OFFSET, rect.bottom + RECT_OFFSET);
        if(osCanvas != null){
            osCanvas.drawRoundRect(innerRectangle, RECT_STROKE, RECT_STROKE, eraserPaint);
        }
        greenPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        // This first outline uses the greenAlpha left by any earlier animation, because the reset
        // to 0 comes after it.
        greenPaint.setColor(Color.argb(greenAlpha, 0, 255, 0));
        greenPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_OVER));
        greenPaint.setStyle(Paint.Style.STROKE);
        greenPaint.setStrokeWidth(RECT_STROKE);
        rectGreen = new RectF(rect.left - RECT_OFFSET, rect.top - RECT_OFFSET, rect.right + RECT_OFFSET, rect.bottom + RECT_OFFSET);
        if(osCanvas != null){
            osCanvas.drawRoundRect(rectGreen, RECT_STROKE, RECT_STROKE, greenPaint);
        }
        // The previous animation, whichever method started it, is cancelled before greenRunnable
        // is replaced, so only one pulse runs at a time.
        TimerController.removeCallbacks(greenRunnable);
        // Each frame moves alpha one step and redraws the outline over the same pixels. It then
        // invalidates the view so dispatchDraw shows the new bitmap, and reposts itself.
        greenRunnable = () -> {
            if (greenUp) {
                greenAlpha += GREEN_ANIMATION_FRAME_DELTA_ALPHA;
                if (greenAlpha > 255) {
                    greenAlpha = 255;
                    greenUp = false;
                }
            } else {
                greenAlpha -= GREEN_ANIMATION_FRAME_DELTA_ALPHA;
                if (greenAlpha < 0) {
                    greenAlpha = 0;
                    greenUp = true;
                }
            }
            greenPaint.setColor(Color.argb(greenAlpha, 0, 255, 0));
            // SRC discards the destination colour, so each frame's stroke replaces the pixels
            // under it instead of blending over earlier frames.
            greenPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC));
            if(osCanvas != null){
                osCanvas.drawRoundRect(rectGreen, RECT_STROKE, RECT_STROKE, greenPaint);
            }
            currentInstance.invalidate();
            TimerController.postDelayed(greenRunnable, GREEN_ANIMATION_FRAME_TIME);
        };
        // Every new highlight starts its pulse from transparent and rising.
        greenAlpha = 0;
        greenUp = true;
        TimerController.postDelayed(greenRunnable, GREEN_ANIMATION_FRAME_TIME);
    }

    /**
     * Same steps as the single-rect version, but it erases and outlines every rect in the list. An
     * empty list leaves the whole view dimmed, with no outline.
     */
    public void drawRectangleForRect(List<Rect> rects) {
        if (getWidth() == 0 || getHeight() == 0) {
            return;
        }
        if (bitmap == null) {
            createWindowFrame();
        }
        osCanvas = new Canvas(bitmap);
        currentInstance = this;
        RectF outerRectangle = new RectF(0, 0, getWidth(), getHeight());
        osCanvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);
        Paint backgroundPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        backgroundPaint.setColor(ContextCompat.getColor(getContext(), R.color.colorBlackTransparent));
        osCanvas.drawRect(outerRectangle, backgroundPaint);
        Paint eraserPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        eraserPaint.setColor(0);
        eraserPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_OUT));
        for (Rect rect : rects) {
            RectF innerRectangle = new RectF(rect.left - RECT_OFFSET, rect.top - RECT_OFFSET, rect.right + RECT_OFFSET, rect.bottom + RECT_OFFSET);
            if(osCanvas != null){
                osCanvas.drawRoundRect(innerRectangle, RECT_STROKE, RECT_STROKE, eraserPaint);
            }
        }
        greenPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        greenPaint.setColor(Color.argb(greenAlpha, 0, 255, 0));
        greenPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_OVER));
        greenPaint.setStyle(Paint.Style.STROKE);
        greenPaint.setStrokeWidth(RECT_STROKE);
        for (Rect rect : rects) {
            rectGreen = new RectF(rect.left - RECT_OFFSET, rect.top - RECT_OFFSET, rect.right + RECT_OFFSET, rect.bottom + RECT_OFFSET);
            if(osCanvas != null){
                osCanvas.drawRoundRect(rectGreen, RECT_STROKE, RECT_STROKE, greenPaint);
            }
        }
        TimerController.removeCallbacks(greenRunnable);
        // The runnable keeps a reference to the rects list itself, so it rebuilds every outline
        // each frame from whatever the list holds at that moment.
        greenRunnable = () -> {
            if (greenUp) {
                greenAlpha += GREEN_ANIMATION_FRAME_DELTA_ALPHA;
                if (greenAlpha > 255) {
                    greenAlpha = 255;
                    greenUp = false;
                }
            } else {
                greenAlpha -= GREEN_ANIMATION_FRAME_DELTA_ALPHA;
                if (greenAlpha < 0) {
                    greenAlpha = 0;
                    greenUp = true;
                }
            }
            greenPaint.setColor(Color.argb(greenAlpha, 0, 255, 0));
            greenPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC));
            for (Rect rect : rects) {
                rectGreen = new RectF(rect.left - RECT_OFFSET, rect.top - RECT_OFFSET, rect.right + RECT_OFFSET, rect.bottom + RECT_OFFSET);
                if(osCanvas != null){
                    osCanvas.drawRoundRect(rectGreen, RECT_STROKE, RECT_STROKE, greenPaint);
                }
            }
            currentInstance.invalidate();
            TimerController.postDelayed(greenRunnable, GREEN_ANIMATION_FRAME_TIME);
        };
        greenAlpha = 0;
        greenUp = true;
        TimerController.postDelayed(greenRunnable, GREEN_ANIMATION_FRAME_TIME);
    }

    public void stopAnimation() {
        // Only stops the pulse; the bitmap keeps its last frame until it is cleared or redrawn.
        TimerController.removeCallbacks(greenRunnable);
    }

    public void drawCircleForRect(Rect rect) {
        // Unlike the rect methods, this checks osCanvas rather than bitmap and does not check the
        // view's size before drawing.
        if (osCanvas == null) {
            createWindowFrame();
        }
        osCanvas = new Canvas(bitmap);
        currentInstance = this;
        RectF outerRectangle = new RectF(0, 0, getWidth(), getHeight());
        osCanvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);
        Paint backgroundPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        backgroundPaint.setColor(ContextCompat.getColor(getContext(), R.color.colorBlackTransparent));
        osCanvas.drawRect(outerRectangle, backgroundPaint);
        Paint eraserPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        eraserPaint.setColor(0);
        eraserPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_OUT));
        // The radius comes from half the rect's width, using integer division, plus 10 px. A rect
        // 81 px wide gives 40 + 10 = 50. The height is ignored, so the circle is centred on the
        // rect but may not cover a tall one.
        float radius = (rect.width() / 2) + 10;
        if(osCanvas != null){
            osCanvas.drawCircle(rect.centerX(), rect.centerY(), radius, eraserPaint);
        }
        greenPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        greenPaint.setColor(Color.argb(greenAlpha, 0, 255, 0));
        greenPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_OVER));
        greenPaint.setStyle(Paint.Style.STROKE);
        greenPaint.setStrokeWidth(RECT_STROKE);
        rectGreen = new RectF(rect.left - RECT_OFFSET, rect.top - RECT_OFFSET, rect.right + RECT_OFFSET, rect.bottom + RECT_OFFSET);
        if(osCanvas != null){
            osCanvas.drawCircle(rect.centerX(), rect.centerY(), radius, greenPaint);
        }
        TimerController.removeCallbacks(greenRunnable);
        greenRunnable = () -> {
            if (greenUp) {
                greenAlpha += GREEN_ANIMATION_FRAME_DELTA_ALPHA;
                if (greenAlpha > 255) {
                    greenAlpha = 255;
                    greenUp = false;
                }
            } else {
                greenAlpha -= GREEN_ANIMATION_FRAME_DELTA_ALPHA;
                if (greenAlpha < 0) {
                    greenAlpha = 0;
                    greenUp = true;
                }
            }
            greenPaint.setColor(Color.argb(greenAlpha, 0, 255, 0));
            greenPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC));
            if(osCanvas != null){
                osCanvas.drawCircle(rect.centerX(), rect.centerY(), radius, greenPaint);
            }
            currentInstance.invalidate();
            TimerController.postDelayed(greenRunnable, GREEN_ANIMATION_FRAME_TIME);
        };
        greenAlpha = 0;
        greenUp = true;
        TimerController.postDelayed(greenRunnable, GREEN_ANIMATION_FRAME_TIME);
    }

    /**
     * Restores the plain dim layer with no hole. It does not remove greenRunnable, so a running
     * pulse keeps stroking its outline until stopAnimation is called.
     */
    public void clear() {
        if (osCanvas == null) {
            return;
        }
        RectF outerRectangle = new RectF(0, 0, getWidth(), getHeight());
        osCanvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);
        Paint backgroundPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        backgroundPaint.setColor(ContextCompat.getColor(getContext(), R.color.colorBlackTransparent));
        osCanvas.drawRect(outerRectangle, backgroundPaint);
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        // Creates the bitmap on the first layout unless InteractiveController reports its close
        // dialog as open.
        if (bitmap == null && !InteractiveController.getInstance().isCloseDialogOpened()) {
            createWindowFrame();
        }
    }

    @Override
    public boolean isInEditMode() {
        // Reports edit mode as true for every instance, whatever the context.
        return true;
    }
}
