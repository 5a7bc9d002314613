package billing

import android.os.Bundle
import app.analytics.Analytics

/**
 * Sends purchases read from the billing library to analytics, one "purchase" event each.
 */
object EventManager {
    /** Purchase history needs the network, so it is read asynchronously. */
    @JvmStatic
    fun isAsyncEnabled(): Boolean = true

    @JvmStatic
    fun sendEvents(purchases: Map<String, String>, params: Map<String, String>) {
        for (json in purchases.values) {
            val bundle = Bundle()
            params.forEach { (key, value) -> bundle.putString(key, value) }
            bundle.putString("purchase", json)
            Analytics.getInstance().logEvent("purchase", bundle)
        }
    }
}
