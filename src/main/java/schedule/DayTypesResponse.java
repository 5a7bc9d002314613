package schedule;

import com.google.gson.annotations.SerializedName;

import java.util.List;

import transit.WorkDayType;

/**
 * The work calendar's day types of a service; count is the routes version they were loaded for.
 */
public class DayTypesResponse {

    @SerializedName("count")
    private int count;

    @SerializedName("work_calendar_day_types")
    private List<WorkDayType> dayTypes;

    public DayTypesResponse(List<WorkDayType> dayTypes, int count) {
        this.dayTypes = dayTypes;
        this.count = count;
    }

    public List<WorkDayType> getDayTypes() {
        return dayTypes;
    }

    public int getCount() {
        return count;
    }
}
