/*
 * Carries one trip's result as Gson reads it from JSON: amounts split by payment method, the
 * overall sum, trip time and distance, and flags for how the trip was paid and run. Getters cover
 * every field, while setters exist only for the amounts, time and distance, so the five flags
 * change only through deserialization.
 */
package app.order4;

import com.google.gson.annotations.SerializedName;

public class TripSummary {

    @SerializedName("cash_sum")
    private double cashSum;

    @SerializedName("cashless_sum")
    private double cashlessSum;

    @SerializedName("bank_card_sum")
    private double bankCardSum;

    @SerializedName("bonus_sum")
    private double bonusSum;

    /**
     * Kept apart from the per-method amounts; nothing here derives it from them, so a setter that
     * changes one amount leaves this total as it was.
     */
    @SerializedName("sum")
    private double sum;

    @SerializedName("trip_time")
    private long tripTime;

    @SerializedName("trip_distance")
    private double tripDistance;

    @SerializedName("fixed_route")
    private boolean fixedRoute;

    @SerializedName("shared")
    private boolean shared;

    /**
     * Independent of cashlessSum: setting that amount to zero does not clear this flag, and
     * neither is checked against the other.
     */
    @SerializedName("cashless")
    private boolean cashless;

    @SerializedName("client_use_bonus")
    private boolean clientUseBonus;

    @SerializedName("client_use_bank_card")
    private boolean clientUseBankCard;

    public double getBankCardSum() {
        return bankCardSum;
    }

    public double getBonusSum() {
        return bonusSum;
    }

    public double getCashSum() {
        return cashSum;
    }

    public double getCashlessSum() {
        return cashlessSum;
    }

    public double getSum() {
        return sum;
    }

    public double getTripDistance() {
        return tripDistance;
    }

    public long getTripTime() {
        return tripTime;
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

    public void setBankCardSum(double bankCardSum) {
        this.bankCardSum = bankCardSum;
    }

    public void setBonusSum(double bonusSum) {
        this.bonusSum = bonusSum;
    }

    public void setCashSum(double cashSum) {
        this.cashSum = cashSum;
    }

    public void setCashlessSum(double cashlessSum) {
        this.cashlessSum = cashlessSum;
    }

    public void setSum(double sum) {
        this.sum = sum;
    }

    public void setTripDistance(double tripDistance) {
        this.tripDistance = tripDistance;
    }

    public void setTripTime(long tripTime) {
        this.tripTime = tripTime;
    }

    /** The trip goes by a route fixed in advance (no detours priced in). */
    public boolean isFixedRoute() {
        return fixedRoute;
    }

    /** A shared ride with other passengers. */
    public boolean isShared() {
        return shared;
    }
}
