package velvadex.models;

import com.google.gson.annotations.SerializedName;

/**
 * A road event type as the server sends it.
 */
public class RoadEventTypeDto {

    @SerializedName("id")
    long id;

    @SerializedName("name")
    String name;

    /** Name of the drawable that marks events of this type. */
    @SerializedName("icon")
    String icon;

    public long getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public String getIcon() {
        return icon;
    }
}
