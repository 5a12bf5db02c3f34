package com.garvavo.kievanrus.models;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Path;
import android.graphics.RectF;
import androidx.appcompat.widget.AppCompatEditText;
import android.util.AttributeSet;

public class CustomEditText extends AppCompatEditText {
    private Path clipPath = new Path();
    private RectF rectF = new RectF();

    public CustomEditText(Context context) {
        super(context);
    }

    public CustomEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public CustomEditText(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // The rounded clip is rebuilt from the clip bounds of every draw, so it follows the view's
        // size and scroll, and it is applied before the content is drawn.
        rectF.set(canvas.getClipBounds());
        // The corner radius of 5 is in raw pixels, not dp.
        clipPath.reset();
        clipPath.addRoundRect(rectF, 5, 5, Path.Direction.CW);
        canvas.clipPath(clipPath);
        super.onDraw(canvas);
    }
}
