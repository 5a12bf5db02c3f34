/*
 * Draws one or two lines of upper-cased text along an arc over the top of an image view. init
 * reads the text and colour from XML attributes and registers a layout listener that calls
 * createPath once, on the first global layout. createPath builds the arc, the paint, the line
 * split and the vertical offsets from the view's size. onDraw calls createPath itself if no path
 * exists yet, then draws both lines on the same path at different offsets.
 */
package com.garvavo.kievanrus.widgets;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.ViewTreeObserver;

import androidx.appcompat.widget.AppCompatImageView;

import com.garvavo.kievanrus.R;
import com.garvavo.kievanrus.controllers.GameEngineController;
import com.garvavo.kievanrus.utils.FontCache;

import java.util.ArrayList;

public class CircleArcTextView extends AppCompatImageView {

    private String firstWord = "";
    private String lastWord = "";

    private Path path;
    private Paint textPaint;
    private String text;
    private int colorText;

    private float firstVOffset;
    private float lastVOffset;
    float hOffset = 0.0f;
    /**
     * When set before createPath runs, both vertical offsets are pushed down by the margin_38_dp
     * dimension.
     */
    public boolean gemsRoyalV;

    public CircleArcTextView(Context context) {
        super(context);
    }

    public CircleArcTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context, attrs);
    }

    public CircleArcTextView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context, attrs);
    }

    /**
     * Keeps the global layout listener from rebuilding the path on every later layout pass; only
     * the first pass calls createPath.
     */
    public boolean init;

    public void init(final Context context, AttributeSet attrs) {
        TypedArray styleAttributes = context.obtainStyledAttributes(attrs, R.styleable.CircleArcTextView);
        // Attributes are read by index within the CircleArcTextView styleable: index 0 is the text
        // and index 1 the colour, which defaults to white.
        CharSequence textAttribute = styleAttributes.getText(0);
        text = textAttribute.toString().toUpperCase();
        colorText = styleAttributes.getColor(1, Color.WHITE);
        styleAttributes.recycle();

        ViewTreeObserver vto = getViewTreeObserver();
        vto.addOnGlobalLayoutListener(() -> {
            if (!init) {
                init = true;
                createPath(getWidth(), getHeight());
            }
        });
    }

    public void createPath(int width, int height) {
        float multiplyer = 1;
        // Long texts outside East mode scale the size divisor and the split length together. For
        // 40 characters, multiplyer is 1.25, the factor is about 39.5 and lenght is 22; at 32
        // characters or fewer, multiplyer stays 1, giving about 31.6 and 17.
        if(!GameEngineController.getInstance().isEast() && text.length() > 32) {
            multiplyer = (float)text.length() / 32.0f;
        }
        float textSizeFactor = 30.1f * multiplyer * 1.05f;
        int lenght = (int) (16 * multiplyer * 1.1);

        path = new Path();
        if (text.equals(GameEngineController.getString(R.string.gems_madness)) && GameEngineController.getString(R.string.curent_locale).equals("ar")) {
            setRotation(-5F);
            hOffset = width/20f;
        }

        // Android measures arc angles clockwise from the positive x axis, so a 230° start with an
        // 80° sweep traces the top of the oval from left to right.
        path.addArc(new RectF(width/9.13f, height/13f, width/1.125f, height/2.81f), 230, 80);
        textPaint = new Paint();
        textPaint.setColor(colorText);
        textPaint.setTextSize(height / textSizeFactor);
        textPaint.setTextAlign(Paint.Align.CENTER);
        textPaint.setFakeBoldText(true);
        textPaint.setAntiAlias(true);
        textPaint.setTypeface(FontCache.getTypeface(getContext(), "fonts/open_sans_regular.ttf"));

        // Maximum length of the first line before the text is split in two
        int borderChars = lenght;
        if(GameEngineController.getInstance().isEast()) {
            borderChars = 25;
        }
        // The split falls at the last space before borderChars. With "AAAA BBBB CCCC DDDD" and a
        // limit of 17, the spaces sit at 4, 9 and 14, giving "AAAA BBBB CCCC" and " DDDD". If no
        // space lies before the limit, neither word is assigned and both keep their previous
        // values.
        if (text.length() >= borderChars) {
            int find = text.indexOf(" ");
            ArrayList<Integer> indexes = new ArrayList<>();
            while (find >= 0) {
                indexes.add(find);
                find = text.indexOf(" ", find + 1);
            }
            for (int index = indexes.size() - 1; index >= 0; index--) {
                if (indexes.get(index) < borderChars) {
                    firstWord = text.substring(0, indexes.get(index));
                    lastWord = text.substring(indexes.get(index));
                    break;
                }
            }
        } else {
            firstWord = text;
        }
        // Replacing the empty string puts a space between every character and at both ends, and
        // trim removes the ends, so "AB" becomes "A B". This also strips the leading space that
        // lastWord carries from the split.
        firstWord = firstWord.replace("", " ").trim();
        lastWord = lastWord.replace("", " ").trim();
        // A single line is shifted below the arc by height/33.72. With two lines, the first sits
        // on the arc and the second sits height/18.74 below it.
        if (lastWord.equals("")) {
            firstVOffset = height / 33.72f;
        } else {
            firstVOffset = 0;
        }
        lastVOffset = height / 18.74f;

        if (gemsRoyalV) {
            firstVOffset += GameEngineController.getContext().getResources().getDimension(R.dimen.margin_38_dp);
            lastVOffset += GameEngineController.getContext().getResources().getDimension(R.dimen.margin_38_dp);
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // Covers a draw that happens before the layout listener has built the path.
        if (path == null) {
            createPath(getWidth(), getHeight());
        }
        if (path != null) {
            canvas.drawTextOnPath(firstWord, path, hOffset, firstVOffset, textPaint);
            canvas.drawTextOnPath(lastWord, path, hOffset, lastVOffset, textPaint);
        }
    }
}
