// Stand-in for Google Pay's com.google.android.gms.wallet.IsReadyToPayRequest
// (play-services-wallet is not served by the registries here).
package com.google.android.gms.wallet;

/** The JSON of an isReadyToPay request. */
public class IsReadyToPayRequest {
    private final String json;

    private IsReadyToPayRequest(String json) {
        this.json = json;
    }

    public static IsReadyToPayRequest fromJson(String json) {
        return new IsReadyToPayRequest(json);
    }

    public String toJson() {
        return json;
    }
}
