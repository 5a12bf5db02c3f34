package com.garvavo.kievanrus.utils;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

/**
 * Game dates as text. A new format is made on every call, because the calendar thread and the UI
 * thread both format dates and SimpleDateFormat is not thread-safe.
 */
public class DateFormatHelper {

    /**
     * Year first, split on dots by the controllers: 1 January 862 gives "862.01.01".
     */
    private static final String GAME_DATE_PATTERN = "yyy.MM.dd";
    /**
     * Stored country update dates, e.g. "01.01.101".
     */
    private static final String COUNTRY_UPDATE_PATTERN = "dd.MM.yyy";

    public static String createFormatPattern() {
        return GAME_DATE_PATTERN;
    }

    public static String formatDate(Date date) {
        return new SimpleDateFormat(GAME_DATE_PATTERN, Locale.ENGLISH).format(date);
    }

    /**
     * Returns null for text that is not a game date.
     */
    public static Date parseDate(String date) {
        return parse(date, GAME_DATE_PATTERN);
    }

    public static String formatDateCountryUpdate(Date date) {
        return new SimpleDateFormat(COUNTRY_UPDATE_PATTERN, Locale.ENGLISH).format(date);
    }

    /**
     * Returns null for null, empty or unparsable text.
     */
    public static Date parseDateCountryUpdate(String date) {
        return parse(date, COUNTRY_UPDATE_PATTERN);
    }

    /**
     * Minutes and seconds of a duration, e.g. 59:59. Formatted in UTC, so the device time zone
     * does not shift it.
     */
    public static String formatMinute(Date date) {
        SimpleDateFormat format = new SimpleDateFormat("mm:ss", Locale.ENGLISH);
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        return format.format(date);
    }

    private static Date parse(String date, String pattern) {
        if (date == null || date.isEmpty()) {
            return null;
        }
        try {
            return new SimpleDateFormat(pattern, Locale.ENGLISH).parse(date);
        } catch (ParseException e) {
            KievanLog.error("DateFormatHelper -> parse(" + date + ", " + pattern + "): " + e.getMessage());
            return null;
        }
    }
}
