/*
 * Holds one crew as Gson builds it from JSON, binding each snake_case key in @SerializedName to
 * its field, with a getter to read every field back. Only crewId, driverId, driverInfo,
 * driverPhone and partnerInfo have setters, so the other fields change only through
 * deserialization.
 */
package app.order4;

import com.google.gson.annotations.SerializedName;

public class CrewInfo {

    @SerializedName("crew_id")
    private long crewId;

    /**
     * When the key is absent the field keeps its default of 0, which hasLocation reads as no
     * position; the same holds for lon.
     */
    @SerializedName("lat")
    private double lat;

    @SerializedName("lon")
    private double lon;

    @SerializedName("car_color")
    private String carColor;

    @SerializedName("car_mark")
    private String carMark;

    @SerializedName("car_model")
    private String carModel;

    @SerializedName("car_number")
    private String carNumber;

    @SerializedName("driver_phone")
    private String driverPhone;

    @SerializedName("driver_name")
    private String driverName;

    @SerializedName("driver_id")
    private int driverId;

    @SerializedName("rating")
    private float rating;

    @SerializedName("favourite_kind")
    private String favouriteKind;

    @SerializedName("platform_crew_id")
    private String platformCrewId;

    @SerializedName("driver_info")
    private String driverInfo;

    @SerializedName("partner_info")
    private String partnerInfo;


    public int getDriverId() {
        return driverId;
    }

    public float getRating() {
        return rating;
    }

    public String getCarColor() {
        return carColor;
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

    public long getCrewId() {
        return crewId;
    }

    public String getDriverName() {
        return driverName;
    }

    public String getDriverPhone() {
        return driverPhone;
    }

    public double getLat() {
        return lat;
    }

    public double getLon() {
        return lon;
    }

    public String getFavouriteKind() {
        return favouriteKind;
    }

    /**
     * Unlike the other String getters this one never returns null: a missing platform_crew_id
     * comes back as an empty string.
     */
    public String getPlatformCrewId() {
        return platformCrewId != null ? platformCrewId : "";
    }

    /**
     * A zero in either coordinate counts as no location, so lat 55.7 with lon 0 gives false even
     * though one coordinate is set.
     */
    public boolean hasLocation() {
        return lat != 0 && lon != 0;
    }

    public String getDriverInfo() {
        return driverInfo;
    }

    public String getPartnerInfo() {
        return partnerInfo;
    }


    public void setCrewId(long crewId) {
        this.crewId = crewId;
    }

    public void setDriverId(int driverId) {
        this.driverId = driverId;
    }

    public void setDriverInfo(String driverInfo) {
        this.driverInfo = driverInfo;
    }

    public void setDriverPhone(String driverPhone) {
        this.driverPhone = driverPhone;
    }

    public void setPartnerInfo(String partnerInfo) {
        this.partnerInfo = partnerInfo;
    }
}
