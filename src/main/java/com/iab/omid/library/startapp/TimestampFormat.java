/*
 * Static helpers that turn an epoch-millisecond time into text or into separate calendar fields,
 * all in the device's default time zone. Each call creates its own formatter or calendar, so
 * nothing is shared between calls.
 */
package com.iab.omid.library.startapp;

import com.startapp.networkTest.utils.date.DateTimeParts;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

/**
 * Timestamp texts and parts in the default time zone.
 */
public class TimestampFormat {
    /** Tableau's date-time text: 2024-03-01 14:05:09.250 */
    public static String tableau(long millis) {
        // Locale.US keeps the digits and fields in this fixed form whatever the device locale is.
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.US).format(new Date(millis));
    }

    /** ISO 8601 date-time text with the zone's offset: 2024-03-01T14:05:09.250+01:00 */
    public static String iso8601(long millis) {
        return new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSXXX", Locale.US).format(new Date(millis));
    }

    public static DateTimeParts parts(long millis) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(millis);
        DateTimeParts parts = new DateTimeParts();
        parts.year = calendar.get(Calendar.YEAR);
        // Calendar.MONTH counts from 0, so adding 1 gives 1 to 12; for example, March reads 2 and
        // is stored as 3.
        parts.month = calendar.get(Calendar.MONTH) + 1;
        parts.day = calendar.get(Calendar.DAY_OF_MONTH);
        parts.hour = calendar.get(Calendar.HOUR_OF_DAY);
        parts.minute = calendar.get(Calendar.MINUTE);
        parts.second = calendar.get(Calendar.SECOND);
        parts.millisecond = calendar.get(Calendar.MILLISECOND);
        return parts;
    }
}
