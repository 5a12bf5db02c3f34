/*
 * Reads a font name from a view's OpenSansTextView attributes, together with the standard
 * android:textStyle, maps them to a bundled font asset and sets the resulting typeface on the
 * view.
 */
package com.garvavo.kievanrus.utils;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.widget.TextView;

import com.garvavo.kievanrus.R;

public class OpenSansUtils {

    public static void applyCustomFont(TextView customFontTextView, Context context, AttributeSet attrs) {
        // The TypedArray must be recycled after use, which happens here once the typeface has been
        // set.
        TypedArray attributeArray = context.obtainStyledAttributes(
                attrs,
                R.styleable.OpenSansTextView);

        // font name attribute of the OpenSansTextView styleable
        String fontName = attributeArray.getString(1);

        // Read straight from the raw XML attributes in the android namespace, so only a textStyle
        // written on the view itself counts, not one inherited from a style; a missing one reads
        // as NORMAL.
        int fontStyle = attrs.getAttributeIntValue("http://schemas.android.com/apk/res/android",
                "textStyle", Typeface.NORMAL);

        Typeface customFont = selectTypeface(context, fontName, fontStyle);
        customFontTextView.setTypeface(customFont);

        attributeArray.recycle();
    }

    /**
     * Compares the name against string resources. Only Open Sans varies by style, and there
     * BOLD_ITALIC and NORMAL both fall through to the regular file.
     */
    private static Typeface selectTypeface(Context context, String fontName, int fontStyle) {
        if (fontName == null) {
            return null;
        } else if (fontName.contentEquals(context.getString(R.string.font_name_source_yanonekaffeesatz))) {
            return FontCache.getTypeface(context, "fonts/yanone_kaffeesatz_bold.ttf");

        } else if (fontName.contentEquals(context.getString(R.string.font_name_source_open_sans))) {
            switch (fontStyle) {
                case Typeface.BOLD:
                    return FontCache.getTypeface(context, "fonts/open_sans_bold.ttf");
                case Typeface.ITALIC:
                    return FontCache.getTypeface(context, "fonts/open_sans_italic.ttf");
                default:
                    return FontCache.getTypeface(context, "fonts/open_sans_regular.ttf");
            }

        } else if (fontName.contentEquals(context.getString(R.string.font_name_source_open_sans_semi))) {
            return FontCache.getTypeface(context, "fonts/open_sans_semibold.ttf");

        } else if (fontName.contentEquals(context.getString(R.string.font_name_source_slavianskiy))) {
            return FontCache.getTypeface(context, "fonts/Slavianskiy.ttf");
        }

        // Missing or unknown font names return null, which leaves the view on the default typeface.
        return null;
    }
}
