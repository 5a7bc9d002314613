package app.billing;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesUpdatedListener;

import java.util.List;

/**
 * Exists because the billing client builder will not build without a purchases listener.
 */
class NoopPurchasesListener implements PurchasesUpdatedListener {
    /**
     * The app sells nothing through the billing client, so no purchase flow reports here.
     */
    @Override
    public void onPurchasesUpdated(@NonNull BillingResult result, @Nullable List<Purchase> purchases) {
    }
}
