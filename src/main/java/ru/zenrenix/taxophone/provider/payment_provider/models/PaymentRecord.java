/*
 * Models a payment record for Gson: an owner id, created and updated stamps kept as plain strings,
 * and device details nested as a DeviceInfo under the "info" key. The long constructor builds that
 * DeviceInfo from flat arguments. The fields are private and have no getters, so they are reached
 * only by reflection, such as Gson's.
 */
package ru.zenrenix.taxophone.provider.payment_provider.models;

import com.google.gson.annotations.SerializedName;

public class PaymentRecord {

    @SerializedName(value = "owner_id")
    private String ownerId;

    @SerializedName(value = "created_at")
    private String createdAt;

    @SerializedName(value = "updated_at")
    private String updatedAt;

    @SerializedName(value = "info")
    private DeviceInfo info;

    static class DeviceInfo {
        @SerializedName(value = "ip")
        private String ip;

        @SerializedName(value = "tz")
        private String timezone;

        @SerializedName(value = "language")
        private String language;

        @SerializedName(value = "user_agent")
        private String userAgent;

        @SerializedName(value = "color_depth")
        private int colorDepth;

        @SerializedName(value = "java_enabled")
        private boolean javaEnabled;

        @SerializedName(value = "screen_width")
        private int screenWidth;

        @SerializedName(value = "screen_height")
        private int screenHeight;

        @SerializedName(value = "accept_header")
        private String acceptHeader;

        public DeviceInfo(String ip, String timezone, String language, String userAgent, int colorDepth, boolean javaEnabled, int screenWidth, int screenHeight, String acceptHeader) {
            this.ip = ip;
            this.timezone = timezone;
            this.language = language;
            this.userAgent = userAgent;
            this.colorDepth = colorDepth;
            this.javaEnabled = javaEnabled;
            this.screenWidth = screenWidth;
            this.screenHeight = screenHeight;
            this.acceptHeader = acceptHeader;
        }
    }

    /**
     * Leaves info, ownerId and both stamps null, unlike createEmpty.
     */
    public PaymentRecord() {

    }

    public PaymentRecord(String ownerId, String createdAt, String updatedAt, String ip, String timezone, String language, String userAgent, int colorDepth, boolean javaEnabled, int screenWidth, int screenHeight, String acceptHeader) {
        this.ownerId = ownerId;
        this.createdAt = createdAt;
        this.updatedAt = updatedAt;
        this.info = new DeviceInfo(ip, timezone, language, userAgent, colorDepth, javaEnabled, screenWidth, screenHeight, acceptHeader);
    }

    public static PaymentRecord createEmpty() {
        // Arguments follow the long constructor's order: every string empty, colorDepth,
        // screenWidth and screenHeight 0, and javaEnabled false, so info is non-null.
        return new PaymentRecord("", "", "", "", "", "", "", 0, false, 0, 0, "");
    }

}
