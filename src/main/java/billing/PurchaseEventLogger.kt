/*
 * Sends the app's pending in-app purchases as events, but only when the billing library's Purchase
 * class is present and a tracker exists with tracking turned on. The tracker runs the flush
 * asynchronously or synchronously, depending on EventManager. The flush passes the pending
 * purchase list and the event parameters to EventManager, then clears the list. Every function
 * first checks ErrorReporter's disabled flag, and hands any Throwable to ErrorReporter instead of
 * letting it escape.
 */
package billing

import android.content.Context
import crashguard.ErrorReporter

object PurchaseEventLogger {
    @JvmStatic
    fun startTracking(context: Context) {
        if (ErrorReporter.isDisabled(PurchaseEventLogger::class.java)) return
        try {
            // The Purchase class is looked up by name, so nothing is tracked when the billing
            // library is absent from the app.
            if (ClassLookup.find("com.android.billingclient.api.Purchase") != null) {
                val tracker = BillingTracker.getTracker(context)
                if (tracker != null && BillingTracker.trackingEnabled().get()) {
                    if (EventManager.isAsyncEnabled()) {
                        tracker.runAsync("inapp") { flushPurchasesAsync() }
                    } else {
                        tracker.runSync("inapp") { flushPurchasesSync() }
                    }
                }
            }
        } catch (error: Throwable) {
            ErrorReporter.report(error, PurchaseEventLogger::class.java)
        }
    }

    private fun flushPurchasesAsync() {
        if (ErrorReporter.isDisabled(PurchaseEventLogger::class.java)) return
        try {
            flushPurchases()
        } catch (error: Throwable) {
            ErrorReporter.report(error, PurchaseEventLogger::class.java)
        }
    }

    private fun flushPurchasesSync() {
        if (ErrorReporter.isDisabled(PurchaseEventLogger::class.java)) return
        try {
            flushPurchases()
        } catch (error: Throwable) {
            ErrorReporter.report(error, PurchaseEventLogger::class.java)
        }
    }

    private fun flushPurchases() {
        if (ErrorReporter.isDisabled(this)) return
        try {
            EventManager.sendEvents(
                BillingTracker.pendingPurchases(),
                BillingTracker.eventParams()
            )
            // The list is cleared only after sendEvents returns, so if sending throws, the pending
            // purchases stay for a later flush.
            BillingTracker.pendingPurchases().clear()
        } catch (error: Throwable) {
            ErrorReporter.report(error, this)
        }
    }
}
