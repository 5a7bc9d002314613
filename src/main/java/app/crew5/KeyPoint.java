package app.crew5;

import android.location.Location;

import com.google.android.gms.maps.model.LatLng;
import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.util.Calendar;
import java.util.Date;
import java.util.Objects;

import app.util.DateUtils2;

/**
 * One point of a crew track: position and server time, plus the animation state of the map
 * marker moving through it (duration to reach it, time left, start of the current move).
 */
public class KeyPoint implements Serializable {
    @SerializedName("lat")
    private double lat;
    @SerializedName("lon")
    private double lon;
    @SerializedName("time")
    private String time;

    // milliseconds the marker takes to reach this point from the previous one
    private transient long duration;
    private transient long remainingDuration;
    private transient long startTime;
    private transient Date date;

    public KeyPoint() {
    }

    public KeyPoint(double lat, double lon, Date date) {
        this.lat = lat;
        this.lon = lon;
        this.date = date;
        this.time = date != null ? DateUtils2.format(date) : null;
    }

    public double getLat() {
        return lat;
    }

    public double getLon() {
        return lon;
    }

    public double getLatitude() {
        return lat;
    }

    public double getLongitude() {
        return lon;
    }

    public LatLng getLatLng() {
        return new LatLng(lat, lon);
    }

    public LatLng getPosition() {
        return getLatLng();
    }

    public LatLng getPoint() {
        return getLatLng();
    }

    public void setLatLng(LatLng latLng) {
        if (latLng != null) {
            lat = latLng.latitude;
            lon = latLng.longitude;
        }
    }

    public void setPosition(LatLng latLng) {
        setLatLng(latLng);
    }

    public void setPoint(LatLng latLng) {
        setLatLng(latLng);
    }

    /** Server time of the point; null when the point has no readable time. */
    public Date getDate() {
        if (date == null && time != null) {
            try {
                date = DateUtils2.parse(time);
            } catch (IllegalArgumentException e) {
                return null;
            }
        }
        return date;
    }

    public Date getTime() {
        return getDate();
    }

    public Calendar getCalendar() {
        Date pointDate = getDate();
        if (pointDate == null) return null;
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(pointDate);
        return calendar;
    }

    /** A fix: both coordinates set and within range. */
    public boolean isValid() {
        return lat != 0 && lon != 0 && Math.abs(lat) <= 90 && Math.abs(lon) <= 180;
    }

    public boolean isSamePosition(KeyPoint other) {
        return other != null && lat == other.lat && lon == other.lon;
    }

    public boolean isReached(KeyPoint other) {
        return isSamePosition(other);
    }

    /** Bearing in degrees from this point to the other one. */
    public float bearingTo(KeyPoint other) {
        if (other == null) return 0f;
        Location from = new Location("");
        from.setLatitude(lat);
        from.setLongitude(lon);
        Location to = new Location("");
        to.setLatitude(other.lat);
        to.setLongitude(other.lon);
        return from.bearingTo(to);
    }

    public long getDuration() {
        return duration;
    }

    public void setDuration(long duration) {
        this.duration = duration;
    }

    public long getRemainingDuration() {
        return remainingDuration;
    }

    public void setRemainingDuration(long remainingDuration) {
        this.remainingDuration = remainingDuration;
    }

    /** Time left of an interrupted move (Kotlin callers name it elapsed). */
    public long getElapsed() {
        return remainingDuration;
    }

    public void setElapsed(long elapsed) {
        this.remainingDuration = elapsed;
    }

    public long getStartTime() {
        return startTime;
    }

    public void setStartTime(long startTime) {
        this.startTime = startTime;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        KeyPoint that = (KeyPoint) o;
        return lat == that.lat && lon == that.lon && Objects.equals(time, that.time);
    }

    @Override
    public int hashCode() {
        return Objects.hash(lat, lon, time);
    }
}
