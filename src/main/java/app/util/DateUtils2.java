/*
 * Parses server date texts in either form into Date and Calendar, and formats dates back for
 * requests or for display. Parsing picks its pattern from the text itself, while the zone-aware
 * formatters and parseZone convert between a DriverTrack offset in minutes and its text. Many
 * public methods are aliases that delegate to parse, parseCalendar, format or formatDateTime.
 */
package app.util;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

import app.order3.Order;
import app.time.TimeManager;
import app.timezone.DriverTrack;
import language.LanguageManager;

/**
 * Server dates: "yyyyMMddHHmmss" in the server's local time, and ISO 8601 with an offset
 * ("yyyy-MM-dd'T'HH:mm:ssXXX") in the special transport and payment answers. Display texts use the
 * app's current locale.
 */
public class DateUtils2 {
    private static final String SERVER_FORMAT = "yyyyMMddHHmmss";
    private static final String ISO_FORMAT = "yyyy-MM-dd'T'HH:mm:ssXXX";

    /**
     * Protected, so this class makes no instances itself, but subclasses remain possible.
     */
    protected DateUtils2() {
    }

    private static Locale locale() {
        return LanguageManager.getInstance().getCurrentLocale();
    }

    private static TimeZone zoneOf(DriverTrack zone) {
        // Whole hours come from integer division and minutes from the absolute remainder: an
        // offset of -330 gives "GMT-05:30", and 180 gives "GMT+03:00".
        return TimeZone.getTimeZone(String.format(Locale.US, "GMT%+03d:%02d",
                zone.getUtcOffset() / 60, Math.abs(zone.getUtcOffset() % 60)));
    }

    // Either form; an unreadable text is an IllegalArgumentException.
    public static Date parse(String text) {
        if (text == null || text.isEmpty()) {
            throw new IllegalArgumentException("No date");
        }
        // The server form is digits only, so any '-' or 'T' after the first character selects the
        // ISO pattern.
        boolean iso = text.indexOf('-') > 0 || text.indexOf('T') > 0;
        try {
            // A new formatter is made for each call, because SimpleDateFormat keeps mutable state
            // and is not meant to be shared between threads.
            return new SimpleDateFormat(iso ? ISO_FORMAT : SERVER_FORMAT, Locale.US).parse(text);
        } catch (ParseException e) {
            throw new IllegalArgumentException("Bad date: " + text, e);
        }
    }

    public static Date parseDate(String text) {
        return parse(text);
    }

    public static Calendar parseCalendar(String text) {
        // Calendar.getInstance uses the device's default zone and locale, and the parsed instant
        // is then set into it.
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(parse(text));
        return calendar;
    }

    public static Calendar parseIso(String text) {
        return parseCalendar(text);
    }

    public static Calendar toCalendar(String text) {
        return parseCalendar(text);
    }

    public static Calendar getCalendarFromIso8601String(String text) {
        return parseCalendar(text);
    }

    public static Calendar getCalendarFromIso8601Str(String text) {
        return parseCalendar(text);
    }

    // The start of the day of the date.
    public static Calendar toDayCalendar(String text) {
        Calendar calendar = parseCalendar(text);
        // The fields are set in the calendar's device zone, so the start of the day is midnight
        // there, not in the text's own offset.
        calendar.set(Calendar.HOUR_OF_DAY, 0);
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);
        return calendar;
    }

    // The zone of an ISO 8601 text ("+03:00", "-0530" or "Z" at the end).
    public static DriverTrack parseZone(String text) {
        // Called only for its exception, so an unreadable text fails before the substring calls
        // below.
        parse(text);
        if (text.endsWith("Z")) {
            return new DriverTrack(0);
        }
        // The last six characters are taken: "+03:00" becomes "+0300", sign +1, digits 0300, 180
        // minutes; a tail "0-0530" has a '-', so sign -1, and 0530 gives -330.
        String digits = text.substring(text.length() - 6).replace(":", "");
        int sign = digits.contains("-") ? -1 : 1;
        digits = digits.substring(digits.length() - 4);
        int minutes = Integer.parseInt(digits.substring(0, 2)) * 60 + Integer.parseInt(digits.substring(2));
        return new DriverTrack(sign * minutes);
    }

    public static boolean isInRange(Date time, Date start, Date end) {
        // Both bounds are inclusive, and a null bound leaves that side open.
        return (start == null || !time.before(start)) && (end == null || !time.after(end));
    }

    public static Date getCurrentDate() {
        return new Date();
    }

    public static String format(Date date) {
        // Formats in the device's default zone.
        return new SimpleDateFormat(SERVER_FORMAT, Locale.US).format(date);
    }

    public static String formatDate(Date date) {
        return format(date);
    }

    // ISO 8601 in the given zone, as the server expects request times.
    public static String formatDateTime(Date date, DriverTrack zone) {
        SimpleDateFormat format = new SimpleDateFormat(ISO_FORMAT, Locale.US);
        format.setTimeZone(zoneOf(zone));
        return format.format(date);
    }

    public static String formatDate(Date date, DriverTrack zone) {
        return formatDateTime(date, zone);
    }

    public static String formatDateTime(Date date) {
        return new SimpleDateFormat("dd.MM.yyyy HH:mm", locale()).format(date);
    }

    public static String formatTime(Date date) {
        return new SimpleDateFormat("HH:mm", locale()).format(date);
    }

    public static String formatTime(Calendar calendar) {
        return formatTime(calendar.getTime());
    }

    public static String formatTime(Date date, DriverTrack zone) {
        SimpleDateFormat format = new SimpleDateFormat("HH:mm", locale());
        format.setTimeZone(zoneOf(zone));
        return format.format(date);
    }

    // "HH:mm - HH:mm" from the start over the duration, the start's date in front when asked.
    public static String formatTimeRange(Date start, int durationMinutes, boolean withDate) {
        // The long literal keeps the product from overflowing int, and 90 minutes adds 5400000 ms.
        Date end = new Date(start.getTime() + durationMinutes * 60000L);
        String range = formatTime(start) + " - " + formatTime(end);
        return withDate ? new SimpleDateFormat("dd.MM.yyyy", locale()).format(start) + " " + range : range;
    }

    // Digits in the locale's own digits.
    public static String formatForDisplay(String text) {
        return MathUtils.localizeNumber(text);
    }

    // The pre-order time: the arrival time in the order's zone, moved into the device's zone when
    // toDeviceZone is set.
    public static String formatOrderTime(Order order, boolean toDeviceZone) {
        // An order without an arrival text gives an empty string instead of a parse error.
        if (order == null || order.getCrewArrival() == null || order.getCrewArrival().isEmpty()) {
            return "";
        }
        Date time = parse(order.getCrewArrival());
        DriverTrack zone = order.getTrack();
        if (toDeviceZone && zone != null) {
            // The shift is the device offset minus the order's offset: a device at 180 and an
            // order at 240 give -60 minutes, which moves the time one hour earlier.
            time = new Date(time.getTime() + (DriverTrack.LOCAL.getUtcOffset() - zone.getUtcOffset()) * 60000L);
        }
        return TimeManager.getInstance().formatDisplayTime(time, false);
    }

    public static String getPreOrderTimeString(Order order, boolean toDeviceZone) {
        return formatOrderTime(order, toDeviceZone);
    }
}
