/*
 * Shows a ruler's-days message in which the gained amount is coloured dark green and the text ends
 * with a small rating icon.
 */
package com.garvavo.kievanrus.messages;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.style.ForegroundColorSpan;
import android.text.style.ImageSpan;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.garvavo.kievanrus.R;
import com.garvavo.kievanrus.adapters.MessagesAdapter;
import com.garvavo.kievanrus.controllers.GameEngineController;
import com.garvavo.kievanrus.widgets.OpenSansTextView;

public class RulersDayMessage extends Message {

    @Override
    public void manageLayout(LinearLayout itemLayout, MessagesAdapter adapter) {
        // The amount becomes a plus sign followed by its double value with a comma as the decimal
        // mark, e.g. 1.5 gives "+1,5" and 2 gives "+2,0".
        String formattedAmount = "+" + (amount.doubleValue() + "").replace(".", ",");

        if (GameEngineController.getContext().getString(R.string.curent_locale).equals("ar")) {
            // For Arabic, a right-to-left override is placed before the plus and the characters
            // after the plus are reversed, e.g. "+1,5" becomes the override followed by "+5,1".
            formattedAmount = formattedAmount.replace("+", "\u202e+")
                    .replace(formattedAmount.substring(1), new StringBuilder(formattedAmount.substring(1)).reverse().toString());
        }

        String text = GameEngineController.getString(R.string.ruler_days_message, formattedAmount);
        // The string resource must contain formattedAmount unchanged, because its position marks
        // where the green span goes.
        int index = text.indexOf(formattedAmount);

        SpannableStringBuilder wordToSpan = new SpannableStringBuilder(text);

        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = false;
        Bitmap bitmap = BitmapFactory.decodeResource(GameEngineController.getContext().getResources(), R.drawable.ic_tool_rate, options);
        int height = GameEngineController.getContext().getResources().getDimensionPixelSize(R.dimen.font_small);
        // The icon is scaled to a square the size of the small font so it sits in line with the
        // text.
        bitmap = Bitmap.createScaledBitmap(bitmap, height, height, true);
        ImageSpan imageSpan = new ImageSpan(GameEngineController.getContext(), bitmap, ImageSpan.ALIGN_BASELINE);
        // The appended "$" is only a placeholder that the image span covers, so the span takes
        // just the last character.
        wordToSpan.append(" $");
        wordToSpan.setSpan(imageSpan, wordToSpan.length() - 1, wordToSpan.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

        // Only the amount itself is coloured, from its found index over its length.
        wordToSpan.setSpan(new ForegroundColorSpan(GameEngineController.getContext().getResources().getColor(R.color.colorDarkGreen)),
                index,
                index + formattedAmount.length(),
                Spannable.SPAN_EXCLUSIVE_EXCLUSIVE
        );

        OpenSansTextView textViewMessage = itemLayout.findViewById(R.id.infoMessage);
        textViewMessage.setText(wordToSpan, TextView.BufferType.SPANNABLE);
    }
}
