package ru.zenrenix.taxophone.provider.payment_provider.models;

import com.google.gson.annotations.SerializedName;

/**
 * "data" of a balance refill (or Google Pay payment) reply; meta is read apart and set later.
 */
public class Refill {
    @SerializedName(value = "id")
    private String paymentId;
    @SerializedName(value = "type")
    private String type;
    @SerializedName(value = "attributes")
    private Attributes attributes;
    private transient Meta meta;

    public String getPaymentId() {
        return paymentId;
    }

    public String getType() {
        return type;
    }

    public Attributes getAttributes() {
        return attributes;
    }

    public Meta getMeta() {
        return meta;
    }

    public void setMeta(Meta meta) {
        this.meta = meta;
    }
}
