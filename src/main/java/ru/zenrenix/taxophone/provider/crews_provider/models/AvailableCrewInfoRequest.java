/*
 * Gson data holder whose fields are written under the JSON keys named in @SerializedName: trip
 * addresses, a comment, client id, requirement ids and attribute states, crew group, payment flags
 * and a requested time.
 */
package ru.zenrenix.taxophone.provider.crews_provider.models;

import androidx.annotation.Keep;

import com.google.gson.annotations.SerializedName;

import java.util.List;

import app.address2.AddressItem;

import app.order4.RequirementState;

@Keep
public class AvailableCrewInfoRequest {
    /**
     * Fourteen-digit pattern, running from year down to seconds with no separators.
     */
    public static final String SOURCE_TIME_FORMAT = "yyyyMMddHHmmss";

    @SerializedName("addresses")
    public List<AddressItem> addresses;

    @SerializedName("comment")
    public String comment;

    @SerializedName("client_id")
    public int clientId;

    @SerializedName("requirements")
    public List<Long> requirements;

    @SerializedName("attribute_values")
    private List<RequirementState> attributeValues;

    /**
     * Boxed, so unlike the other numeric field it can be null.
     */
    @SerializedName("crew_group")
    public Integer crewGroupId;

    @SerializedName("client_use_bonus")
    public boolean clientUseBonus;

    @SerializedName("client_use_bank_card")
    public boolean clientUseBankCard;

    @SerializedName("source_time_is_now")
    public boolean sourceTimeIsNow;

    @SerializedName("source_time")
    public String sourceTime;
}
