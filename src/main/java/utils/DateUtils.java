/*
 * Adds day comparisons to the parsing and formatting inherited from DateUtils2; days are compared
 * after truncating both dates to midnight in the device's default time zone.
 */
package utils;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

import datetime.DatePattern;

import app.util.DateUtils2;

/**
 * DateUtils2's parsing and formatting, with day comparisons.
 */
public final class DateUtils extends DateUtils2 {
    private DateUtils() {
    }

    public static Date startOfDay(Date date) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(date);
        calendar.set(Calendar.HOUR_OF_DAY, 0);
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);
        return calendar.getTime();
    }

    /**
     * 23:59 and 00:01 of the next day give false although they are two minutes apart.
     */
    public static boolean isSameDay(Date first, Date second) {
        return startOfDay(first).equals(startOfDay(second));
    }

    /**
     * Locale.US keeps digits and names the same on every device.
     */
    public static String format(Date date, DatePattern pattern) {
        return new SimpleDateFormat(pattern.getPattern(), Locale.US).format(date);
    }

    public static boolean isBetween(Date time, Date from, Date to) {
        return isInRange(time, from, to);
    }
}
