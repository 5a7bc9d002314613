/*
 * Builds the bundles history screen: createPresenter makes a new BundlesHistoryDetailPresenter and
 * createView a new BundlesHistoryMainView, each constructed from the stored Context.
 */
package app.di2

import android.content.Context
import zaltanix.ZaltaNixView
import zaltanix.BundlesHistoryDetailPresenter
import zaltanix.BundlesHistoryPresenter
import ru.zenrenix.taxophone.ui.bundles_history.BundlesHistoryMainView

class BundlesHistoryModule(private val context: Context) {

    fun createPresenter(): BundlesHistoryPresenter = BundlesHistoryDetailPresenter(context)

    fun createView(): ZaltaNixView = BundlesHistoryMainView(context)
}
