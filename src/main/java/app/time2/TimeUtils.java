/*
 * Converts and formats dates between several zones: the zone returned by TimeManager.createZone(),
 * the device's default calendar zone, and the zones of the current order draft or pending order.
 * Those zones are read from the OrderManager and TimeManager singletons on each call. Most methods
 * copy a Date into a fresh default Calendar, add a signed minute or millisecond difference built
 * from DriverTrack.getOffsetMinutes() values, and return the result, so no Date passed in is
 * modified. toCalendarWithOffset chains subtractHours and applyZoneCorrection; addHours and
 * subtractHours share getTimeZoneCorrection, and addClockSkew uses getClockOffsetMillis.
 * formatOrderTime, formatGmtOffset and formatElapsedTime turn these values into display strings.
 */
package app.time2;

import order.OrderManager;

import app.order3.Order;
import app.order3.Order2;
import app.order3.OrderDraft;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

import app.rx.schedulers.DebugLogger;

import app.time.TimeManager;

import app.timezone.DriverTrack;

public class TimeUtils {

    /**
     * Shifts a date forward by a fractional hour count plus getTimeZoneCorrection minutes: whole
     * hours are added first, then the rounded fractional minutes and the correction in one step.
     * Example: 2.75 with correction 60 adds 2 hours, then 45 + 60 = 105 minutes. A null date
     * yields the current time with nothing added.
     */
    public static Date addHours(Date newDate, double serviceTime) {
        Calendar calendar = Calendar.getInstance();
        int hours;
        int minutes;
        if (newDate != null) {
            calendar.setTime(newDate);
            // The int cast truncates toward zero, so -1.5 gives -1 hour and round(-0.5 * 60) = -30
            // minutes, keeping both parts the same sign.
            hours = (int) serviceTime;
            calendar.add(Calendar.HOUR_OF_DAY, hours);
            minutes = (int) Math.round((serviceTime - hours) * 60);
            int correction = getTimeZoneCorrection();
            calendar.add(Calendar.MINUTE, minutes + correction);
        }
        return calendar.getTime();
    }

    /**
     * Moves a date by the createZone offset minus the draft's getServiceClass offset and drops
     * seconds and milliseconds. Example: offsets 300 and 180 add 120 minutes. If either zone is
     * null the date is only truncated to the minute. getOrderDraft() is dereferenced directly, so
     * a draft must exist before this is called.
     */
    public static Date toLocalMinute(Date date) {
        DriverTrack pendingTimeZone = TimeManager.getInstance().createZone();
        DriverTrack orderDraftTimeZone = OrderManager.getInstance().getOrderDraft().getServiceClass();
        int diff = 0;
        if (pendingTimeZone != null && orderDraftTimeZone != null) {
            diff = pendingTimeZone.getOffsetMinutes() - orderDraftTimeZone.getOffsetMinutes();
        }

        Calendar calendar = Calendar.getInstance();
        calendar.setTime(date);

        calendar.add(Calendar.MINUTE, diff);

        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);

        return calendar.getTime();
    }

    /**
     * Adds the millisecond value from getClockOffsetMillis to a copy of the date; the date must
     * not be null, since Calendar.setTime reads it.
     */
    public static Date addClockSkew(Date date) {
        Calendar calendarSel = Calendar.getInstance();
        calendarSel.setTime(date);
        int correction = getClockOffsetMillis();
        calendarSel.add(Calendar.MILLISECOND, correction);
        return calendarSel.getTime();
    }

    /**
     * Mirrors addHours with every amount negated: whole hours are subtracted, then the rounded
     * fractional minutes and getTimeZoneCorrection together. Example: 2.75 with correction 60
     * subtracts 2 hours, then 45 + 60 = 105 minutes. A null date yields the current time
     * unchanged.
     */
    public static Date subtractHours(Date serverDate, double serviceTime) {
        Calendar serverTime = Calendar.getInstance();
        if (serverDate != null) {
            serverTime.setTime(serverDate);

            final int hours = (int) serviceTime;
            serverTime.add(Calendar.HOUR_OF_DAY, -hours);

            final int minutes = -(int) Math.round((serviceTime - hours) * 60);
            final int correction = -getTimeZoneCorrection();
            serverTime.add(Calendar.MINUTE, minutes + correction);
        }

        return serverTime.getTime();
    }

    /**
     * Uses the opposite sign to toLocalMinute: adds the target zone offset minus the createZone
     * offset and clears seconds and milliseconds. Example: target 240 and createZone 180 give +60
     * minutes. The Calendar itself is returned, so callers can keep adjusting it, for instance
     * with roundUpToFiveMinutes.
     */
    public static Calendar getCalendarInZone(Date serverDate, DriverTrack timeZone) {
        DriverTrack phoneTz = TimeManager.getInstance().createZone();
        int diff = 0;
        if (phoneTz != null && timeZone != null) {
            diff = timeZone.getOffsetMinutes() - phoneTz.getOffsetMinutes();
        }
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(serverDate);
        calendar.add(Calendar.MINUTE, diff);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);
        return calendar;
    }

    /**
     * Adds OrderManager.getLastUpdateTime() as milliseconds, cast to int before the add. A null
     * date returns the current time unshifted.
     */
    public static Date addServerMillis(Date orderTime) {
        Calendar calendar = Calendar.getInstance();
        if (orderTime != null) {
            calendar.setTime(orderTime);
            int milliseconds = (int) OrderManager.getInstance().getLastUpdateTime();
            calendar.add(Calendar.MILLISECOND, milliseconds);
        }
        return calendar.getTime();
    }


    /**
     * Adds the order zone offset minus the createZone offset, built in two steps relative to the
     * device default zone. Example: default 180, createZone 120, order 240: first diff = 180 - 120
     * = 60, then 60 - (180 - 240) = 120, which equals 240 - 120. Each step is skipped when its
     * zone equals the default one, and the second also when the order zone is null. The calendar
     * passed in is changed and returned.
     */
    private static Calendar applyZoneCorrection(Calendar calendar, boolean pending) {
        DriverTrack orderZone;
        // When pending is true, the pending order's tariff zone is used, or
        // DriverTrack.TimeZoneInfo when there is no pending order; when it is false, the draft's
        // service class zone is used.
        if (pending){
            Order2 pendingOrder = OrderManager.getInstance().getPendingOrder();
            orderZone = pendingOrder != null ? pendingOrder.getTariff() : DriverTrack.TimeZoneInfo;
        } else {
            orderZone = OrderManager.getInstance().getOrderDraft().getServiceClass();
        }

        DriverTrack timeZone = TimeManager.getInstance().createZone();
        // Built from the JVM default zone's offset at the current instant, so it follows
        // daylight-saving changes.
        DriverTrack defaultZone = new DriverTrack(getZoneOffsetMinutes(Calendar.getInstance()));
        int diff = 0;
        if (!timeZone.equals(defaultZone))
            diff = defaultZone.getOffsetMinutes() - timeZone.getOffsetMinutes();
        if (orderZone != null && !orderZone.equals(defaultZone))
            diff = diff - (defaultZone.getOffsetMinutes() - orderZone.getOffsetMinutes());

        if (diff != 0)
            calendar.add(Calendar.MINUTE, diff);
        return calendar;
    }

    /**
     * Subtracts the zone difference from the server millisecond offset. The difference is in
     * minutes and is converted to milliseconds before it is subtracted.
     */
    public static int getClockOffsetMillis() {

        DriverTrack info = DriverTrack.TimeZoneInfo;
        DriverTrack timeZone = TimeManager.getInstance().createZone();
        long time = TimeManager.getInstance().getMillisOffset();
        if (info != null && timeZone != null) {
            // Example: info offset 180, createZone offset 120 and a millis offset of 5000 give
            // 5000 - 60 * 60,000 = -3,595,000.
            time -= ((long) info.getOffsetMinutes() - timeZone.getOffsetMinutes()) * 60L * 1000L;
        }
        return (int)time;
    }

    /**
     * Moves the minute up to the next multiple of five and leaves the seconds as they are.
     * Example: minute 12 gives 12 % 5 = 2, so 3 is added to reach 15; minute 58 adds 2 and
     * Calendar rolls into the next hour. The argument itself is changed and returned.
     */
    public static Calendar roundUpToFiveMinutes(Calendar calendar) {
        int result = calendar.get(Calendar.MINUTE) % 5;
        if (result != 0)
            calendar.add(Calendar.MINUTE, 5 - result);

        return calendar;
    }

    /**
     * Builds a "GMT±HH:MM" label from the zone's minute offset. The zone's timezone name follows
     * the label when that name exists and differs from it ignoring case. Null input gives an empty
     * string.
     */
    public static String formatGmtOffset(DriverTrack timeZoneInfo) {
        if (timeZoneInfo == null) {
            return "";
        }

        Calendar calendar = Calendar.getInstance();
        calendar.add(Calendar.MINUTE, timeZoneInfo.getOffsetMinutes());
        int offset_millis = timeZoneInfo.getOffsetMinutes() * 60 * 1000;

        // Hours and minutes come from integer division and remainder of the signed millisecond
        // offset, with the sign added separately. Example: -330 minutes is -19,800,000 ms, which
        // gives hours -5 and minutes -330 % 60 = -30, so the label is "GMT-05:30". An offset of
        // zero gets "+".
        String time = String.format(Locale.US, "%02d:%02d", Math.abs(offset_millis / (3600 * 1000)), Math.abs((offset_millis / (60 * 1000) % 60)));
        String offset = "GMT".concat(offset_millis >= 0 ? "+" : "-").concat(time);
        String name = timeZoneInfo.getTimezone() != null ? timeZoneInfo.getTimezone() : offset;

        return name.toLowerCase().equals(offset.toLowerCase()) ? offset : offset + " " + name;
    }

    /**
     * Returns the draft's own formatScheduledDate() unless the order comes from an outgoing call,
     * is not active, and both zones are known and differ. Only then is the scheduled date shifted
     * by the createZone offset minus the draft offset and formatted as yyyyMMddHHmmss in the
     * device default zone. With no scheduled date, the current time is formatted without a shift.
     */
    public static String formatOrderTime(OrderDraft order, boolean fromOutCallOrder) {
        DriverTrack pendingTimeZone = TimeManager.getInstance().createZone();
        DriverTrack orderDraftTimeZone = order.getServiceClass();
        if (!fromOutCallOrder ||
                order.isActive() || pendingTimeZone == null || orderDraftTimeZone == null
                || pendingTimeZone.equals(orderDraftTimeZone)) {
            return order.formatScheduledDate();
        }

        int diff = pendingTimeZone.getOffsetMinutes() - orderDraftTimeZone.getOffsetMinutes();
        Calendar calendar = Calendar.getInstance();
        if (order.getScheduledDate() != null) {
            calendar.setTime(order.getScheduledDate());
            calendar.add(Calendar.MINUTE, diff);
        }
        return new SimpleDateFormat("yyyyMMddHHmmss", Locale.US).format(calendar.getTime());
    }

    /**
     * Subtracts the fractional hour offset first, which also applies the negated
     * getTimeZoneCorrection, then adds the zone difference selected by pending.
     */
    public static Calendar toCalendarWithOffset(Date date, double offset, boolean pending) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(subtractHours(date, offset));

        calendar = applyZoneCorrection(calendar, pending);

        return calendar;
    }

    /**
     * Non-zero only for an existing inactive draft whose createZone zone differs from the device
     * default zone. It returns the default offset minus the createZone offset in minutes. Example:
     * default 180 and createZone 120 give 60, which addHours adds and subtractHours subtracts.
     */
    private static int getTimeZoneCorrection() {
        OrderDraft order = OrderManager.getInstance().getOrderDraft();
        if (order != null && order.isInactive()) {

            DriverTrack timeZone = TimeManager.getInstance().createZone();
            DriverTrack defaultZone = new DriverTrack(getZoneOffsetMinutes(Calendar.getInstance()));
            if (!timeZone.equals(defaultZone))
                return defaultZone.getOffsetMinutes() - timeZone.getOffsetMinutes();
        }

        return 0;
    }

    // Смещение зоны календаря от GMT в минутах
    public static int getZoneOffsetMinutes(Calendar calendar) {
        if (calendar == null) {
            return 0;
        }
        // getOffset is taken at the calendar's own instant, so daylight saving applies. Example:
        // 10,800,000 ms / 60,000 = 180. A null calendar counts as offset 0.
        return calendar.getTimeZone().getOffset(calendar.getTimeInMillis()) / (1000 * 60);
    }

    /**
     * Shifts a date into the given zone by its offset minus the createZone offset. Example: target
     * 240 and createZone 180 give +60 minutes. The input is returned unchanged, even if null, when
     * either zone is null or both are equal. A null date with a real difference shifts the current
     * time instead.
     */
    public static Date convertToZone(Date orderTime, DriverTrack orderDraftTimeZone) {
        if (orderDraftTimeZone == null)
            return orderTime;

        DriverTrack pendingTimeZone = TimeManager.getInstance().createZone();
        if (pendingTimeZone == null || pendingTimeZone.equals(orderDraftTimeZone))
            return orderTime;

        int diff = orderDraftTimeZone.getOffsetMinutes() - pendingTimeZone.getOffsetMinutes();
        Calendar calendar = Calendar.getInstance();
        if (orderTime != null) {
            calendar.setTime(orderTime);
        }
        calendar.add(Calendar.MINUTE, diff);
        return calendar.getTime();
    }


    /**
     * Shows the time elapsed since the epoch-millisecond value held in
     * OrderManager.getOrderRoute(); every result starts with a newline. An empty order time
     * returns "\n00:00" at once. A missing or unparsable route value leaves the start at now,
     * which also yields "\n00:00".
     */
    public static String formatElapsedTime(Order order) {
        String timeString = "";
        try {
            String timeFrom = order.getOrderTime();
            if (timeFrom == null || timeFrom.isEmpty())
                return "\n00:00";

            String orderRoute = OrderManager.getInstance().getOrderRoute();
            Date startDate = new Date();
            Date currentTime = new Date();
            if (orderRoute != null && !orderRoute.isEmpty()) {
                try {
                    long updTime = Long.parseLong(orderRoute);
                    startDate.setTime(updTime);
                } catch (Exception ex) {
                    DebugLogger.getInstance().logException(ex);
                }
            }
            long startMillis = startDate.getTime();
            long endMillis = currentTime.getTime();
            long diffMillis = endMillis - startMillis;
            if (diffMillis > 0) {
                // Each unit is removed before the next is read. Example: 3,725,000 ms gives 0
                // days, 1 hour, 2 minutes and 5 seconds, so "\n01:02:05"; 90,061,000 ms gives
                // "\n1:01:01:01".
                long days = TimeUnit.MILLISECONDS.toDays(diffMillis);
                diffMillis -= TimeUnit.DAYS.toMillis(days);
                long hours = TimeUnit.MILLISECONDS.toHours(diffMillis);
                diffMillis -= TimeUnit.HOURS.toMillis(hours);
                long minutes = TimeUnit.MILLISECONDS.toMinutes(diffMillis);
                diffMillis -= TimeUnit.MINUTES.toMillis(minutes);
                long seconds = TimeUnit.MILLISECONDS.toSeconds(diffMillis);
                if (days > 0)
                    timeString = String.format(Locale.US, "\n%d:%02d:%02d:%02d", days, hours, minutes, seconds);
                else if (hours > 0)
                    timeString = String.format(Locale.US, "\n%02d:%02d:%02d", hours, minutes, seconds);
                else if (minutes > 0)
                    timeString = String.format(Locale.US, "\n%02d:%02d", minutes, seconds);
                else {
                    timeString = String.format(Locale.US, "\n%02d:%02d", 0, seconds);
                }
            } else {
                timeString = "\n00:00";
            }
        } catch (Exception ex) {
            // Any exception, including one from a null order, is logged and gives "\n00:00".
            DebugLogger.getInstance().logException(ex);
            timeString = "\n00:00";
        }
        return timeString;
    }

    /**
     * True when the draft is inactive and its scheduled time is before currentTime. The scheduled
     * time is shifted by the createZone offset minus the draft offset only when compareTo ranks
     * the createZone zone above the draft's. An active draft never expires. Without a scheduled
     * date, the calendar's own creation time is compared.
     */
    public static boolean isOrderExpired(Date currentTime) {
        if (OrderManager.getInstance().getOrderDraft().isActive())
            return false;

        OrderDraft order = OrderManager.getInstance().getOrderDraft();
        DriverTrack pendingTz = TimeManager.getInstance().createZone();
        DriverTrack orderDraftTimeZone = order.getServiceClass();

        Date orderTime = order.getScheduledDate();
        Calendar orderTimeCalendar = Calendar.getInstance();
        if (pendingTz != null && orderDraftTimeZone != null && pendingTz.compareTo(orderDraftTimeZone) > 0) {
            int diff = pendingTz.getOffsetMinutes() - orderDraftTimeZone.getOffsetMinutes();
            if (orderTime != null) {
                orderTimeCalendar.setTime(orderTime);
                orderTimeCalendar.add(Calendar.MINUTE, diff);
            }

        } else if (orderTime != null) {
            orderTimeCalendar.setTime(orderTime);
        }


        return orderTimeCalendar.getTime().compareTo(currentTime) < 0;
    }

    /**
     * When the draft already has a zone and the new one differs, resets the draft to active with a
     * scheduled date of now, as normalized by TimeManager.normalizeCalendar. If that returns null,
     * the draft is left unchanged. equals is called on the previous zone, so a null new zone
     * counts as different.
     */
    public static void syncTimeZone(DriverTrack newOrderDraftTimeZone) {
        DriverTrack previousOrderDraftTimeZone;
        OrderDraft order = OrderManager.getInstance().getOrderDraft();
        previousOrderDraftTimeZone = order.getServiceClass();

        if (previousOrderDraftTimeZone != null && !previousOrderDraftTimeZone.equals(newOrderDraftTimeZone)) {
            Calendar calendar = TimeManager.getInstance().normalizeCalendar(Calendar.getInstance());

            if (calendar != null) {
                Date date = calendar.getTime();
                order.setActive(true);
                order.setScheduledDate(date);
            }
        }
    }

}
