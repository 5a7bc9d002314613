/*
 * Converts between Date and epoch-millisecond Long in both directions, passing null through
 * unchanged.
 */
package app.date;

import java.util.Date;

public class DateConverter {

    public static Long toMillis(Date date) {
        return date == null ? null : date.getTime();
    }

    public static Date toDate(Long date) {
        return date == null ? null : new Date(date);
    }
}
