package com.garvavo.kievanrus.utils;

import java.text.NumberFormat;
import java.util.Locale;

public class NumberFormatHelper {

    /**
     * When the default language is Arabic the number is returned as plain toString. Otherwise it
     * gets US grouping with the commas turned into spaces, so 1234567 becomes "1 234 567".
     */
    public static String formatNumber(Object number) {
        String lang = Locale.getDefault().getLanguage();
        if (lang.equals("ar")) {
            return number.toString();
        } else {
            return NumberFormat.getNumberInstance(Locale.US).format(number)
                    .replaceAll(",", " ");
        }

    }

}
