/*
 * Holds an immutable pair of client id and invoice sum that Gson writes under snake_case keys.
 * isValid requires both to be strictly positive, so zero fails.
 */
package ru.zenrenix.taxophone.provider.payment_provider.models;

import com.google.gson.annotations.SerializedName;

public class ClientInvoice {
    @SerializedName(value = "client_id")
    private final int clientId;

    @SerializedName(value = "invoice_sum")
    private final double invoiceSum;

    public ClientInvoice(int clientId, double invoiceSum) {
        this.clientId = clientId;
        this.invoiceSum = invoiceSum;
    }

    public boolean isValid() {
        return clientId > 0 && invoiceSum > 0.0D;
    }
}
