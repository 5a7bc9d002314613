package billing

import android.content.Context
import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.BillingClientStateListener
import com.android.billingclient.api.BillingResult
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicBoolean

/**
 * Reads the client's purchases from the billing library into [pendingPurchases] (token to the
 * purchase's JSON), then runs the caller's block. The connection is made once, when the first
 * tracker is asked for; tracking is on while it is up.
 */
class BillingTracker private constructor(private val client: BillingClient) {

    /** Owned purchases of the type, as the Play store keeps them on the device. */
    fun runSync(type: String, block: () -> Unit) {
        client.queryPurchasesAsync(type) { result, purchases ->
            if (result.responseCode == BillingClient.BillingResponseCode.OK) {
                purchases.forEach { pending[it.purchaseToken] = it.originalJson }
            }
            block()
        }
    }

    /** The purchase history of the type, which the Play store fetches over the network. */
    fun runAsync(type: String, block: () -> Unit) {
        client.queryPurchaseHistoryAsync(type) { result, records ->
            if (result.responseCode == BillingClient.BillingResponseCode.OK) {
                records?.forEach { pending[it.purchaseToken] = it.originalJson }
            }
            block()
        }
    }

    companion object {
        private var tracker: BillingTracker? = null
        private val enabled = AtomicBoolean(false)
        private val pending: MutableMap<String, String> = ConcurrentHashMap()
        private val params: MutableMap<String, String> = ConcurrentHashMap()

        @JvmStatic
        @Synchronized
        fun getTracker(context: Context): BillingTracker? {
            tracker?.let { return it }
            val client = BillingClient.newBuilder(context.applicationContext)
                .setListener { _, _ -> }
                .enablePendingPurchases()
                .build()
            params["package_name"] = context.packageName
            client.startConnection(object : BillingClientStateListener {
                override fun onBillingSetupFinished(result: BillingResult) {
                    enabled.set(result.responseCode == BillingClient.BillingResponseCode.OK)
                }

                override fun onBillingServiceDisconnected() {
                    enabled.set(false)
                }
            })
            return BillingTracker(client).also { tracker = it }
        }

        @JvmStatic
        fun trackingEnabled(): AtomicBoolean = enabled

        @JvmStatic
        fun pendingPurchases(): MutableMap<String, String> = pending

        @JvmStatic
        fun eventParams(): Map<String, String> = params
    }
}
