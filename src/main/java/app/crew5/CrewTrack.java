/*
 * Holds one crew's identifying fields and its track as Gson reads them, and fills in each track
 * point's duration lazily on the first read of the points, so the marker animation knows how long
 * each move should take; replacing the points makes the next read compute them again.
 */
package app.crew5;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.util.Date;
import java.util.List;

/**
 * A crew with its recent positions (crews_tracks item): the key points oldest first.
 */
public class CrewTrack implements Serializable {
    @SerializedName("crew_id")
    private int crewId;
    @SerializedName("crew_group_id")
    private int crewGroupId;
    @SerializedName("driver_id")
    private int driverId;
    @SerializedName("route_id")
    private Integer routeId;
    @SerializedName("route_number")
    private String routeNumber;
    @SerializedName("state")
    private String state;
    @SerializedName("track")
    private List<KeyPoint> keyPoints;

    /**
     * Transient, so Gson and Java serialization skip it and it starts false, which makes the first
     * getKeyPoints call after loading compute the durations.
     */
    private transient boolean durationsSet;

    public int getCrewId() {
        return crewId;
    }

    public int getCrewGroupId() {
        return crewGroupId;
    }

    public int getDriverId() {
        return driverId;
    }

    public Integer getRouteId() {
        return routeId;
    }

    public String getRouteNumber() {
        return routeNumber;
    }

    public String getState() {
        return state;
    }

    /**
     * The track points; on first access each point gets, as its duration, the time since the
     * point before it.
     */
    public List<KeyPoint> getKeyPoints() {
        if (!durationsSet && keyPoints != null) {
            durationsSet = true;
            Date previous = null;
            for (KeyPoint point : keyPoints) {
                if (point == null) continue;
                Date date = point.getDate();
                if (previous != null && date != null) {
                    // For example, points dated 10:00:00 and 10:00:05 give 5000 ms; a point dated
                    // before the previous one gets 0 instead of a negative duration.
                    point.setDuration(Math.max(date.getTime() - previous.getTime(), 0L));
                }
                // Undated points are skipped as the reference, so the next dated point is measured
                // from the last dated one; the first dated point keeps its existing duration.
                if (date != null) previous = date;
            }
        }
        return keyPoints;
    }

    public void setKeyPoints(List<KeyPoint> keyPoints) {
        this.keyPoints = keyPoints;
        // Clearing the flag lets the next getKeyPoints call compute durations for the new list.
        durationsSet = false;
    }
}
