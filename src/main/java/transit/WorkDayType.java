/*
 * A named work-calendar day type with its numeric id, filled from JSON by Gson; it has no setters.
 */
package transit;

import com.google.gson.annotations.SerializedName;

public class WorkDayType {

    @SerializedName("name")
    private String name;

    @SerializedName("work_calendar_day_type_id")
    private int workCalendarDayTypeId;

    public String getName() {
        return name;
    }

    public int getWorkCalendarDayTypeId() {
        return workCalendarDayTypeId;
    }
}
