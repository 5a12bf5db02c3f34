/*
 * Every setText call is intercepted: image tags are found with a regex, and each tag's characters
 * are covered by an ImageSpanWithMargin built from a bitmap of the named drawable. The tag text
 * itself stays in the buffer, and no characters are removed. createIcon looks the name up among
 * the app package's drawables and draws it at the current text size.
 */
package com.garvavo.kievanrus.widgets;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.util.AttributeSet;

import androidx.appcompat.content.res.AppCompatResources;

import com.garvavo.kievanrus.utils.ImageSpanWithMargin;
import com.garvavo.kievanrus.utils.KievanLog;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Text view that shows inline icons: every "[img src=NAME/]" in its text is drawn as the drawable
 * NAME, one line of text high. Other text and spans are kept.
 */
public class NewsTextView extends OpenSansTextView {

    /**
     * Names may hold only letters, digits and underscore, so a tag with any other character stays
     * plain text; "[img src=gold/]" gives group 1 "gold".
     */
    private static final Pattern IMAGE_TAG = Pattern.compile("\\[img src=([A-Za-z0-9_]+)/]");

    public NewsTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public NewsTextView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    public void setText(CharSequence text, BufferType type) {
        // A cheap substring test skips the regex and span work for text without tags; a tag prefix
        // with a bad name still goes this way but gets no span.
        if (text == null || text.toString().indexOf("[img src=") < 0) {
            super.setText(text, type);
            return;
        }
        // Built from the original text, so spans it already has are kept; no characters are
        // removed, so the matcher's offsets on the original stay valid in the builder.
        SpannableStringBuilder builder = new SpannableStringBuilder(text);
        Matcher matcher = IMAGE_TAG.matcher(text);
        while (matcher.find()) {
            Bitmap icon = createIcon(matcher.group(1));
            // An unknown drawable leaves the tag showing as text.
            if (icon != null) {
                builder.setSpan(new ImageSpanWithMargin(getContext(), icon), matcher.start(), matcher.end(),
                        Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            }
        }
        // SPANNABLE is used whatever type the caller passed, because the builder carries spans.
        super.setText(builder, BufferType.SPANNABLE);
    }

    /**
     * The drawable scaled to the text size, keeping its proportions. Null for an unknown name.
     */
    private Bitmap createIcon(String name) {
        // getIdentifier gives 0 when no drawable has this name.
        int id = getResources().getIdentifier(name, "drawable", getContext().getPackageName());
        Drawable drawable = id == 0 ? null : AppCompatResources.getDrawable(getContext(), id);
        if (drawable == null) {
            KievanLog.error("NewsTextView -> no drawable " + name);
            return null;
        }
        int height = Math.max(1, Math.round(getTextSize()));
        // Width keeps the aspect ratio, with integer division: at height 42 a 64x32 drawable gives
        // 42*64/32 = 84. A drawable with no intrinsic size becomes a square.
        int width = drawable.getIntrinsicWidth() > 0 && drawable.getIntrinsicHeight() > 0
                ? Math.max(1, height * drawable.getIntrinsicWidth() / drawable.getIntrinsicHeight()) : height;
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        drawable.setBounds(0, 0, width, height);
        drawable.draw(new Canvas(bitmap));
        return bitmap;
    }
}
