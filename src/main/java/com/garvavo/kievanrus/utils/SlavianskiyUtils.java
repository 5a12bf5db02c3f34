package com.garvavo.kievanrus.utils;

import android.content.Context;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.widget.TextView;

public class SlavianskiyUtils {

    /**
     * The view keeps its typeface when the font cannot be loaded.
     */
    public static void applyCustomFont(TextView customFontTextView, Context context, AttributeSet attrs) {
        Typeface typeface = FontCache.getTypeface(context, "fonts/Slavianskiy.ttf");
        if (typeface != null) {
            customFontTextView.setTypeface(typeface);
        }
    }
}
