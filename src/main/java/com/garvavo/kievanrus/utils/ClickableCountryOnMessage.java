package com.garvavo.kievanrus.utils;

import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.view.View;

import com.garvavo.kievanrus.interfaces.ClickCountryMessage;

/**
 * Makes the country name inside a message text clickable. The text view needs a
 * LinkMovementMethod for the taps to arrive.
 */
public class ClickableCountryOnMessage {

    /**
     * The first occurrence of countryName is linked to message.click(). A name that is not in the
     * text leaves it plain.
     */
    public static SpannableString createClickableCountry(String text, String countryName, final ClickCountryMessage message) {
        SpannableString spannable = new SpannableString(text);
        int start = countryName == null || countryName.isEmpty() ? -1 : text.indexOf(countryName);
        if (start >= 0) {
            spannable.setSpan(new ClickableSpan() {
                @Override
                public void onClick(View widget) {
                    message.click();
                }
            }, start, start + countryName.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
        return spannable;
    }
}
