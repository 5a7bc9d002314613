/*
 * Gson-mapped request body for a preliminary cost calculation: pickup and stop addresses, crew
 * groups, time, promo code and payment choices, plus flags asking for a route and an estimated
 * source time. Code fills it through setters; the address list starts empty and setAddresses
 * converts the caller's pre-creation addresses into AddressItem entries. isDepartureExists reports
 * whether the first address has a location.
 */
package ru.zenrenix.taxophone.provider.order_provider.models.preliminary_cost_calculating_models;

import androidx.annotation.Keep;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.List;

import app.address2.AddressItem;
import app.address2.AddressBeforeCreating;

@Keep
public class OrderPreliminaryCostRequest {

    /**
     * Starts as an empty list so setAddresses can append to it directly.
     */
    @SerializedName("addresses")
    private List<AddressItem> addresses = new ArrayList<>();

    @SerializedName("comment")
    private String comment;

    /**
     * Primitive int, so crew_group is always sent, as 0 when setCrewGroupId was never called;
     * boxed or object fields such as clientId or promoCode are left out of the JSON while null
     * under Gson's default settings.
     */
    @SerializedName("crew_group")
    private int crewGroupId;

    @SerializedName("crew_groups_ids")
    private List<Integer> crewGroupsIds;

    @SerializedName("source_time")
    private String orderTime;

    @SerializedName("promo_code")
    private String promoCode;

    @SerializedName("cashless")
    private boolean cashless;

    @SerializedName("client_use_bonus")
    private boolean clientUseBonus;

    @SerializedName("source_time_is_now")
    private boolean sourceTimeIsNow;

    @SerializedName("client_use_bank_card")
    private boolean clientUseBankCard;

    @SerializedName("client_id")
    private Integer clientId;

    @SerializedName("need_route")
    private boolean needRoute;

    @SerializedName("need_estimated_source_time")
    private boolean needEstimatedSourceTime;

    public List<AddressItem> getAddresses() {
        return addresses;
    }

    public String getComment() {
        return comment;
    }

    public int getCrewGroupId() {
        return crewGroupId;
    }

    public String getOrderTime() {
        return orderTime;
    }

    public String getPromoCode() {
        return promoCode;
    }

    public boolean isCashless() {
        return cashless;
    }

    public boolean isClientUseBankCard() {
        return clientUseBankCard;
    }

    public boolean isClientUseBonus() {
        return clientUseBonus;
    }

    public boolean isDepartureExists() {
        // False for a missing or empty list; otherwise only the first entry counts, so addresses
        // [A without location, B with location] give false.
        if ((addresses == null) || addresses.isEmpty())
            return false;

        AddressItem address = addresses.get(0);
        return (address != null) && address.hasLocation();
    }

    public boolean isNeedRoute() {
        return needRoute;
    }

    public boolean isSourceTimeIsNow() {
        return sourceTimeIsNow;
    }

    public void setAddresses(List<AddressBeforeCreating> addresses) {
        // Appends rather than replaces: an empty argument adds one default AddressItem, and a
        // non-empty one adds a converted entry for each non-null element, so nulls are skipped and
        // calling this twice leaves both batches in the list. A null argument throws
        // NullPointerException.
        if (addresses.isEmpty()) {
            this.addresses.add(new AddressItem());
        } else {
            for (AddressBeforeCreating address : addresses) {
                if (address != null) {
                    AddressItem addressModel = new AddressItem(address, true);
                    this.addresses.add(addressModel);
                }
            }
        }
    }

    public void setCashless(boolean cashless) {
        this.cashless = cashless;
    }

    public void setClientId(Integer clientId) {
        this.clientId = clientId;
    }

    public void setClientUseBankCard(boolean clientUseBankCard) {
        this.clientUseBankCard = clientUseBankCard;
    }

    public void setClientUseBonus(boolean clientUseBonus) {
        this.clientUseBonus = clientUseBonus;
    }

    public void setComment(String comment) {
        this.comment = comment;
    }

    public void setCrewGroupId(int crewGroupId) {
        this.crewGroupId = crewGroupId;
    }

    public void setCrewGroupsIds(List<Integer> crewGroupsIds) {
        this.crewGroupsIds = crewGroupsIds;
    }

    public void setNeedEstimatedSourceTime(boolean needEstimatedSourceTime) {
        this.needEstimatedSourceTime = needEstimatedSourceTime;
    }

    public void setNeedRoute(boolean needRoute) {
        this.needRoute = needRoute;
    }

    public void setOrderTime(String orderTime) {
        this.orderTime = orderTime;
    }

    public void setPromoCode(String promoCode) {
        this.promoCode = promoCode;
    }

    public void setSourceTimeIsNow(boolean sourceTimeIsNow) {
        this.sourceTimeIsNow = sourceTimeIsNow;
    }
}
