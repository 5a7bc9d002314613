/*
 * Holds one crew's record as Gson maps it from JSON: the car, crew, group and driver ids, the
 * car's color, mark, model and number, the driver's name, an availability flag and start and
 * finish times. No setters are declared here, and isAvailable is visible only within this package.
 */
package ru.zenrenix.taxophone.provider.special_transport_provider.models;

import com.google.gson.annotations.SerializedName;

public class CrewDetails {
    @SerializedName("car_id")
    private long carId;

    @SerializedName("car_color")
    private String carColor;

    @SerializedName("car_mark")
    private String carMark;

    @SerializedName("car_model")
    private String carModel;

    @SerializedName("car_number")
    private String carNumber;

    @SerializedName("crew_id")
    private long crewId;

    @SerializedName("crew_group_id")
    private int crewGroupId;

    @SerializedName("driver_name")
    private String driverName;

    @SerializedName("driver_id")
    private long driverId;

    @SerializedName("available")
    private boolean available;

    /**
     * Start and finish times stay the raw ISO-8601 text from the JSON. Nothing here parses or
     * checks them, and a missing key leaves the field null.
     */
    @SerializedName("finish_time_iso8601")
    private String finishTime;

    @SerializedName("start_time_iso8601")
    private String startTime;

    public String getCarColor() {
        return carColor;
    }

    public long getCarId() {
        return carId;
    }

    public String getCarMark() {
        return carMark;
    }

    public String getCarModel() {
        return carModel;
    }

    public String getCarNumber() {
        return carNumber;
    }

    public int getCrewGroupId() {
        return crewGroupId;
    }

    public long getCrewId() {
        return crewId;
    }

    public String getDriverName() {
        return driverName;
    }

    public long getDriverId() {
        return driverId;
    }

    public String getFinishTime() {
        return finishTime;
    }

    public String getStartTime() {
        return startTime;
    }

    boolean isAvailable() {
        return available;
    }
}
