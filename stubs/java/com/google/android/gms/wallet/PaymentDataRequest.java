// Stand-in for Google Pay's com.google.android.gms.wallet.PaymentDataRequest
// (play-services-wallet is not served by the registries here).
package com.google.android.gms.wallet;

/** The JSON of a payment data request. */
public class PaymentDataRequest {
    private final String json;

    private PaymentDataRequest(String json) {
        this.json = json;
    }

    public static PaymentDataRequest fromJson(String json) {
        return new PaymentDataRequest(json);
    }

    public String toJson() {
        return json;
    }
}
