/*
 * One scheduled trip of a route: stop times for the direct and back ways, the days of the week it
 * runs, and the work day types it applies to. The constructor takes days and day types first.
 * Pairs such as getDirectWay and getForwardStopTimes return the same stored array, not a copy.
 */
package transit;

import com.google.gson.annotations.SerializedName;

public class Trip {
    
    @SerializedName("direct_way")
    private final StopTime[] directWay;
    
    @SerializedName("back_way")
    private final StopTime[] backWay;
    
    @SerializedName("days_of_week")
    private final int[] daysOfWeek;
    
    @SerializedName("work_day_types")
    private final WorkDayType[] workDayTypes;

    public Trip(int[] daysOfWeek, WorkDayType[] workDayTypes, StopTime[] directWay, StopTime[] backWay) {
        this.daysOfWeek = daysOfWeek;
        this.workDayTypes = workDayTypes; 
        this.directWay = directWay;
        this.backWay = backWay;
    }

    public StopTime[] getBackWay() {
        return backWay;
    }

    public int[] getDaysOfWeek() {
        return daysOfWeek;
    }

    public StopTime[] getDirectWay() {
        return directWay;
    }

    public WorkDayType[] getWorkDayTypes() {
        return workDayTypes;
    }
    

    public StopTime[] getForwardStopTimes() {
        return directWay;
    }

    public StopTime[] getBackwardStopTimes() {
        return backWay;
    }

    public int[] getDays() {
        return daysOfWeek;
    }
}
