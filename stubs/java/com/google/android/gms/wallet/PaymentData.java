// Stand-in for Google Pay's com.google.android.gms.wallet.PaymentData
// (play-services-wallet is not served by the registries here).
package com.google.android.gms.wallet;

import android.content.Intent;

/** The JSON that a payment returns; it travels in an Intent extra. */
public class PaymentData implements AutoResolvableResult {
    private static final String EXTRA = "com.google.android.gms.wallet.PaymentData";

    private final String json;

    private PaymentData(String json) {
        this.json = json;
    }

    /** The payment data the intent carries, or null when it carries none. */
    public static PaymentData getFromIntent(Intent data) {
        String json = data == null ? null : data.getStringExtra(EXTRA);
        return json == null ? null : new PaymentData(json);
    }

    public String toJson() {
        return json;
    }

    @Override
    public void putIntoIntent(Intent data) {
        data.putExtra(EXTRA, json);
    }
}
