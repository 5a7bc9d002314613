/*
 * Holds a gateway payment's attributes as Gson reads them. Every value is a string, including the
 * amounts, the commission and the times, and none is parsed here. BaseTransaction's converters can
 * turn them into numbers and a status.
 */
package ru.zenrenix.taxophone.provider.payment_provider.models;

import com.google.gson.annotations.SerializedName;

/**
 * Attributes of a gateway payment ("data.attributes"); amounts come as strings.
 */
public class Attributes {
    /**
     * The amount arrives as text. Through BaseTransaction.getDoubleFromString, "150.50" gives
     * 150.5, while null or unreadable text gives 0.0.
     */
    @SerializedName(value = "amount")
    private String amount;
    @SerializedName(value = "card_id")
    private String cardId;
    @SerializedName(value = "commission")
    private String commission;
    @SerializedName(value = "created")
    private String created;
    @SerializedName(value = "currency")
    private String currency;
    @SerializedName(value = "description")
    private String description;
    @SerializedName(value = "failed_reason")
    private String failedReason;
    @SerializedName(value = "finished")
    private String finished;
    @SerializedName(value = "payment_aggregator")
    private String paymentAggregator;
    /**
     * The status is lowercase text such as "waiting_confirm". BaseTransaction.getFromString maps
     * it to its enum, and null or an unlisted value gives UNKNOWN.
     */
    @SerializedName(value = "status")
    private String status;

    public String getAmount() {
        return amount;
    }

    public String getCardId() {
        return cardId;
    }

    public String getCommission() {
        return commission;
    }

    public String getCreated() {
        return created;
    }

    public String getCurrency() {
        return currency;
    }

    public String getDescription() {
        return description;
    }

    public String getFailedReason() {
        return failedReason;
    }

    public String getFinished() {
        return finished;
    }

    public String getPaymentAggregator() {
        return paymentAggregator;
    }

    public String getStatus() {
        return status;
    }
}
