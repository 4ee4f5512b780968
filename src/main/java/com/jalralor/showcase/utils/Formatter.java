/*
 * Parses and formats dates in the show database's pattern. Locale.US keeps the digits ASCII on any
 * device, and a new SimpleDateFormat per call avoids sharing that non-thread-safe class across
 * threads.
 */
package com.jalralor.showcase.utils;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Dates as the show database writes them, such as "2026-08-01 09:30:00".
 */
public class Formatter {
    private static final String DATE_TIME = "yyyy-MM-dd HH:mm:ss";

    /**
     * Text not matching the pattern throws ParseException; the device's default time zone is used.
     */
    public static Date convertStringToDate(String text) throws ParseException {
        return new SimpleDateFormat(DATE_TIME, Locale.US).parse(text);
    }

    public static String convertDateToString(Date date) {
        return new SimpleDateFormat(DATE_TIME, Locale.US).format(date);
    }
}
