/*
 * Gson-mapped time zone: an optional name and a UTC offset. Ordering and equality use only the
 * offset, so records with different names but the same offset are equal and compare as 0.
 */
package app.timezone;

import com.google.gson.annotations.SerializedName;

import java.util.Calendar;
import java.util.TimeZone;

public class DriverTrack implements Comparable<DriverTrack> {

    public static final DriverTrack LOCAL;
    // The zone used when none is known: the device's own.
    public static final DriverTrack TimeZoneInfo;

    static {
        // getRawOffset is in milliseconds and excludes daylight saving; dividing by 1000 and then
        // 60 gives minutes, so 10800000 becomes 180.
        TimeZone timeZone = Calendar.getInstance().getTimeZone();
        LOCAL = new DriverTrack(timeZone.getRawOffset() / 1000 / 60);
        // Same object as LOCAL, whose name is null.
        TimeZoneInfo = LOCAL;
    }

    @SerializedName("timezone")
    private String timezone;
    @SerializedName("utc_offset")
    private int utcOffset;

    /**
     * Gives Gson a no-argument constructor to build instances before it fills the annotated
     * fields.
     */
    private DriverTrack() {
    }

    public DriverTrack(int utcZoneOffset) {
        utcOffset = utcZoneOffset;
    }

    public DriverTrack(final String timeZone, final int utcZoneOffset) {
        this.timezone = timeZone;
        utcOffset = utcZoneOffset;
    }

    @Override
    public int compareTo(DriverTrack driverTrack) {
        if (utcOffset > driverTrack.getUtcOffset())
            return 1;
        if (driverTrack.getUtcOffset() > utcOffset)
            return -1;
        return 0;
    }

    public String getTimezone() {
        return timezone;
    }

    public int getUtcOffset() {
        return utcOffset;
    }

    // The UTC offset in minutes.
    public int getOffsetMinutes() {
        return utcOffset;
    }

    /**
     * All three offset getters return the same field.
     */
    public int getTimeZoneOffset() {
        return utcOffset;
    }

    @Override
    public boolean equals(Object driverTrack) {
        return (driverTrack instanceof DriverTrack) && (((DriverTrack) driverTrack).utcOffset == utcOffset);
    }

    @Override
    public String toString() {
        return "TimeZone: " + timezone + " offset: " + utcOffset;
    }
}
