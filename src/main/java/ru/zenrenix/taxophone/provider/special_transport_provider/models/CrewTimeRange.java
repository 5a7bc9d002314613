/*
 * Carries a crew group id with start and finish times as ISO-8601 strings, which Gson maps to the
 * shown JSON keys. The constructor stores its arguments unchanged.
 */
package ru.zenrenix.taxophone.provider.special_transport_provider.models;

import com.google.gson.annotations.SerializedName;

public class CrewTimeRange {

    @SerializedName("crew_group_id")
    public int groupId;

    @SerializedName("start_time_iso8601")
    private String startTime;

    @SerializedName("finish_time_iso8601")
    private String finishTime;

    public CrewTimeRange(int groupId, String startTime, String finishTime) {
        this.groupId = groupId;
        this.startTime = startTime;
        this.finishTime = finishTime;
    }

}
