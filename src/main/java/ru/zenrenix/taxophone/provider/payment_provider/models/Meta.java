package ru.zenrenix.taxophone.provider.payment_provider.models;

import com.google.gson.annotations.SerializedName;

/**
 * "meta" of a gateway reply: how the payment is to be confirmed (3-DS page and so on).
 */
public class Meta {
    @SerializedName(value = "confirmation")
    private String confirmation;
    @SerializedName(value = "confirmation_path")
    private String confirmationPath;

    public String getConfirmation() {
        return confirmation;
    }

    public String getConfirmationPath() {
        return confirmationPath;
    }
}
