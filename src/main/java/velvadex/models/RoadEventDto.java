/*
 * Gson target for a road event from the server; absent fields keep Gson's defaults, 0 or null.
 */
package velvadex.models;

import com.google.gson.annotations.SerializedName;

/**
 * A road event as the server sends it; times are "yyyyMMddHHmmss".
 */
public class RoadEventDto {

    @SerializedName("id")
    long id;

    /**
     * Either key fills typeId; if an answer carried both, Gson keeps the last one it reads.
     */
    @SerializedName(value = "road_event_type_id", alternate = {"type_id"})
    long typeId;

    @SerializedName("lat")
    double lat;

    @SerializedName("lon")
    double lon;

    @SerializedName("comment")
    String comment;

    /**
     * Also filled from "time"; a missing value leaves null, which RoadEvent reads as no start.
     */
    @SerializedName(value = "start_time", alternate = {"time"})
    String startTime;

    @SerializedName("end_time")
    String endTime;

    public long getId() {
        return id;
    }

    public long getTypeId() {
        return typeId;
    }

    public double getLat() {
        return lat;
    }

    public double getLon() {
        return lon;
    }

    public String getComment() {
        return comment;
    }

    public String getStartTime() {
        return startTime;
    }

    public String getEndTime() {
        return endTime;
    }
}
