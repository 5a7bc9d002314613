package app.billing;

import com.android.billingclient.api.PurchasesUpdatedListener;

/**
 * Exists because the billing client builder will not build without a purchases listener.
 */
class NoopPurchasesListener implements PurchasesUpdatedListener {
}
