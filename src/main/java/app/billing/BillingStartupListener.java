/*
 * Reacts to the result of BillingClient.startConnection. On success it queries purchase history
 * for in-app and subscription products and registers each pending query with a BillingHandler,
 * which ends the connection when the last answer arrives. A failed setup or a disconnect releases
 * the handler, which ends the connection at once. The history records themselves are not read
 * here; only the completion of each query is counted.
 */
package app.billing;

import androidx.annotation.NonNull;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.PurchaseHistoryRecord;
import com.android.billingclient.api.PurchaseHistoryResponseListener;
import com.yandex.metrica.impl.ob.i_2;
import com.yandex.metrica.impl.ob.j_2;

import java.util.List;
import java.util.concurrent.Executor;

import tasks.Task;

class BillingStartupListener implements BillingClientStateListener {
    private final i_2 config;

    private final Executor ioExecutor;

    private final Executor uiExecutor;

    private final BillingClient client;

    private final j_2 dependencies;

    /**
     * Tracks the two history queries and ends this client's connection once they are done.
     */
    private final BillingHandler holder;

    BillingStartupListener(i_2 config,
                           Executor ioExecutor,
                           Executor uiExecutor,
                           BillingClient client,
                           j_2 dependencies,
                           BillingHandler holder) {
        this.config = config;
        this.ioExecutor = ioExecutor;
        this.uiExecutor = uiExecutor;
        this.client = client;
        this.dependencies = dependencies;
        this.holder = holder;
    }

    /**
     * On success the purchase history of both product types is read on the I/O executor; the
     * holder ends the connection once both answers are in. Any other outcome ends it at once.
     */
    @Override
    public void onBillingSetupFinished(@NonNull final BillingResult result) {
        ioExecutor.execute(new Task() {
            @Override
            public void runTask() {
                if (result.getResponseCode() != BillingClient.BillingResponseCode.OK) {
                    holder.release();
                    return;
                }
                for (String type : new String[]{BillingClient.SkuType.INAPP, BillingClient.SkuType.SUBS}) {
                    PurchaseHistoryResponseListener listener = new PurchaseHistoryResponseListener() {
                        @Override
                        public void onPurchaseHistoryResponse(@NonNull BillingResult historyResult, List<PurchaseHistoryRecord> records) {
                            // Removes this anonymous listener by identity; the result and the
                            // records are ignored.
                            holder.remove(this);
                        }
                    };
                    // Each listener is its own key in the set, so the two queries are counted
                    // separately. It is added before its query starts so that its callback's
                    // remove finds it.
                    holder.add(listener);
                    client.queryPurchaseHistoryAsync(type, listener);
                }
            }
        });
    }

    @Override
    public void onBillingServiceDisconnected() {
        holder.release();
    }
}
