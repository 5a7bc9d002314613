package ru.zenrenix.taxophone.provider.payment_provider.models;

import com.google.gson.annotations.SerializedName;

/**
 * Attributes of a tips payment: the payment attributes plus the order, the initiator and the hold
 * flag.
 */
public class TipsAttributes extends Attributes {
    @SerializedName(value = "order_id")
    private String orderId;
    @SerializedName(value = "initiator_id")
    private String initiatorId;
    @SerializedName(value = "is_hold")
    private boolean hold;

    public String getOrderId() {
        return orderId;
    }

    public String getInitiatorId() {
        return initiatorId;
    }

    public boolean isHold() {
        return hold;
    }
}
