/*
 * Gson-mapped record of one fiscal operation tied to an order: which kind of charge it covers and
 * a URL string returned with it.
 */
package ru.zenrenix.taxophone.provider.order_provider.models.order_models.get_order_state_request;

import androidx.annotation.Keep;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

@Keep
public class FiscalOperation implements Serializable {
    @SerializedName("kind")
    private OperationKind kind;

    @SerializedName("url")
    private String url;

    public OperationKind getKind() {
        return kind;
    }

    public String getUrl() {
        return url;
    }

    /**
     * A kind value outside these three names leaves kind null after Gson parsing, so callers
     * switching on getKind must handle null.
     */
    public enum OperationKind {
        @SerializedName("order_payment")
        ORDER_PAYMENT,
        @SerializedName("tips")
        TIPS,
        @SerializedName("cancel_order_penalty")
        CANCEL_ORDER_PENALTY
    }
}
