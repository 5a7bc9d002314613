/*
 * Gson fills the id, type and tips attributes by their serialized names, and the getters hand them
 * on unchanged; the meta block is attached afterwards by the caller.
 */
package ru.zenrenix.taxophone.provider.payment_provider.models;

import com.google.gson.annotations.SerializedName;

/**
 * "data" of a tips payment reply; meta is read apart and set later.
 */
public class Tips {
    @SerializedName(value = "id")
    private String paymentId;
    @SerializedName(value = "type")
    private String type;
    @SerializedName(value = "attributes")
    private TipsAttributes attributes;
    /**
     * Transient, so Gson neither reads nor writes it; getMeta returns null until setMeta is
     * called.
     */
    private transient Meta meta;

    public String getPaymentId() {
        return paymentId;
    }

    public String getType() {
        return type;
    }

    public TipsAttributes getAttributes() {
        return attributes;
    }

    public Meta getMeta() {
        return meta;
    }

    public void setMeta(Meta meta) {
        this.meta = meta;
    }
}
