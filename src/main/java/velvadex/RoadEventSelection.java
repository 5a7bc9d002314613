/*
 * The road event being composed, written by Gson under the server's field names; -1 as the type
 * and 0,0 as the place stand for nothing chosen yet.
 */
package velvadex;

import com.google.gson.annotations.SerializedName;

import order_map.GeoPosition;

/**
 * The road event the user is composing: its type, place and comment; sent to the server as is.
 */
public class RoadEventSelection {

    /**
     * Starts at -1 so isTypeSelected() is false until a type is set.
     */
    @SerializedName("road_event_type_id")
    private long typeId = -1;

    @SerializedName("lat")
    private double lat;

    @SerializedName("lon")
    private double lon;

    @SerializedName("comment")
    private String comment;

    public long getTypeId() {
        return typeId;
    }

    public void setTypeId(long typeId) {
        this.typeId = typeId;
    }

    public boolean isTypeSelected() {
        return typeId >= 0;
    }

    public void setLocation(GeoPosition position) {
        lat = position != null ? position.getLatitude() : 0;
        lon = position != null ? position.getLongitude() : 0;
    }

    /**
     * A point exactly at 0,0 reads as missing, since setLocation(null) stores the same zeros.
     */
    public boolean hasCoordinates() {
        return lat != 0 || lon != 0;
    }

    public void setComment(String comment) {
        this.comment = comment;
    }
}
