package ru.zenrenix.taxophone.provider.payment_provider.models;

import com.google.gson.annotations.SerializedName;

/**
 * "data" of the aggregator's reply to an order payment made with Google Pay or SberPay.
 */
public class GpayTransactionResponse {
    @SerializedName(value = "id")
    private String id;
    @SerializedName(value = "type")
    private String type;
    @SerializedName(value = "attributes")
    private Attributes attributes;

    public String getId() {
        return id;
    }

    public Attributes getAttributes() {
        return attributes;
    }
}
