/*
 * Formats BigDecimal and other numbers as display strings, which are either returned or written
 * into OpenSansTextView widgets. Locale-aware paths go through numberInstance, which takes its
 * locale from the curent_locale string resource. getRound and getSmallerRound choose the number of
 * decimals from the size of the value.
 */
package com.garvavo.kievanrus.utils;

import com.garvavo.kievanrus.R;
import com.garvavo.kievanrus.controllers.GameEngineController;
import com.garvavo.kievanrus.widgets.OpenSansTextView;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.text.NumberFormat;
import java.util.Locale;

public class NumberHelp {

    public static String get(BigDecimal bigDecimal) {
        // RoundingMode.DOWN truncates toward zero, so 9.99 shows as 9 and -9.99 as -9.
        return get(bigDecimal, 0, RoundingMode.DOWN);
    }

    public static String getForEditText(BigDecimal bigDecimal) {
        // Always uses French formatting whatever the app language, so 12345.7 becomes 12345 with
        // French digit grouping.
        return NumberFormat.getNumberInstance(Locale.FRANCE).format(bigDecimal.setScale(0, RoundingMode.DOWN));
    }

    public static String get(BigDecimal bigDecimal, int newScale) { return get(bigDecimal, newScale, RoundingMode.DOWN); }

    public static String get(BigDecimal bigDecimal, int newScale, RoundingMode roundMode) {
        return numberInstance().format(bigDecimal.setScale(newScale, roundMode));
    }

    public static String get(Object number) {
        return numberInstance().format(number);
    }

    public static NumberFormat numberInstance() {
        Locale locale = new Locale(GameEngineController.getString(R.string.curent_locale));
        // Arabic is swapped for English, and Portuguese or Spanish for French, so those languages
        // get the separators of the substituted locale.
        if (locale.getLanguage().equals("ar")) {
            locale = Locale.ENGLISH;
        } else if (locale.getLanguage().equals("pt") || locale.getLanguage().equals("es")) {
            locale = Locale.FRANCE;
        }
        return NumberFormat.getNumberInstance(locale);
    }

    public static void set(OpenSansTextView textView, BigDecimal bigDecimal) {
        textView.setText(get(bigDecimal, 0, RoundingMode.DOWN));
    }

    public static void set(OpenSansTextView textView, BigDecimal bigDecimal, int newScale) {
        textView.setText(get(bigDecimal, newScale, RoundingMode.DOWN));
    }

    public static void set(OpenSansTextView textView, BigDecimal bigDecimal, int newScale, RoundingMode roundMode) {
        textView.setText(get(bigDecimal, newScale, roundMode));
    }

    public static void set(OpenSansTextView textView, Object number) {
        textView.setText(get(number));
    }

    public static String getSmallerRound(BigDecimal bigDecimal) {
        // Nonzero values below 0.01 get 3, 4 or 5 decimals by magnitude, through plain toString
        // with no grouping or locale. For example, 0.0034 gives "0.003" and 0.00047 gives
        // "0.0005". Any negative value also lands here and gets 5 decimals.
        if (bigDecimal.compareTo(new BigDecimal(0.01)) < 0 && !(bigDecimal.compareTo(BigDecimal.ZERO) == 0)) {
            if (bigDecimal.compareTo(new BigDecimal(0.001)) >= 0) {
                return String.valueOf(bigDecimal.setScale(3, RoundingMode.HALF_EVEN));
            } else if (bigDecimal.compareTo(new BigDecimal(0.0001)) >= 0) {
                return String.valueOf(bigDecimal.setScale(4, RoundingMode.HALF_EVEN));
            } else {
                return String.valueOf(bigDecimal.setScale(5, RoundingMode.HALF_EVEN));
            }
        } else {
            return getRound(bigDecimal);
        }
    }

    public static void setRoundText(OpenSansTextView textView, BigDecimal bigDecimal) {
        String round = getRound(bigDecimal);
        // getText returns a CharSequence, and setText is skipped when it already equals the
        // rounded string.
        if (!textView.getText().equals(round))
            textView.setText(round);
    }

    public static String getRound(BigDecimal bigDecimal) {
        // Decimal places shrink as the value grows: four below 0.001 (plain toString), three below
        // 0.01, two below 10, and one or none from 10 up. For example, 5.678 gives 5.68 and 12.34
        // gives 12.3, while 12.04 rounds to 12 at both scales and shows as 12.
        if (bigDecimal.compareTo(BigDecimal.ZERO) == 0) {
            return "0";
        } else if (bigDecimal.compareTo(new BigDecimal(0.001)) < 0) {
            return String.valueOf(bigDecimal.setScale(4, RoundingMode.HALF_EVEN));
        } else if (bigDecimal.compareTo(new BigDecimal(0.01)) < 0) {
            return get(bigDecimal, 3, RoundingMode.HALF_EVEN);
        } else if (bigDecimal.compareTo(BigDecimal.TEN) < 0) {
            return get(bigDecimal, 2, RoundingMode.HALF_EVEN);
        } else if (bigDecimal.setScale(0, RoundingMode.HALF_EVEN).compareTo(bigDecimal.setScale(1, RoundingMode.HALF_EVEN)) == 0) {
            return get(bigDecimal, 0, RoundingMode.HALF_EVEN);
        } else {
            return get(bigDecimal, 1, RoundingMode.HALF_EVEN);
        }
    }
}
