/*
 * Screen hosting the bundle history: it builds its dependencies through an injector, places the
 * injected view into its container and drives a presenter through the activity lifecycle. The
 * presenter calls back through call() to trigger the same back handling as the system back key,
 * while screen tracking and connectivity listening follow resume and pause.
 */
package ru.zenrenix.taxophone.ui.bundles_history

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.view.ViewGroup
import app.analytics.ActivityNames
import app.di.BundlesHistoryActivityInjectorFactory
import app.di2.BundlesHistoryModule
import app.ui.base.ViewCacheActivity
import butterknife.BindView
import butterknife.ButterKnife
import zaltanix.ZaltaNixView
import zaltanix.BundlesHistoryPresenter
import zaltanix.BundlesHistoryScreen
import com.bumptech.glide.Glide
import javax.inject.Inject
import ru.zenrenix.taxophone.R

class BundlesHistoryActivity : ViewCacheActivity(), BundlesHistoryPresenter.BundlesHistoryCallback {

    companion object {
        /**
         * A null context starts nothing and raises no error.
         */
        @JvmStatic
        fun start(context: Context?) {
            if (context != null) {
                val intent = Intent(context, BundlesHistoryActivity::class.java)
                context.startActivity(intent)
            }
        }
    }

    @BindView(R.id.content_for_fragment)
    lateinit var container: ViewGroup

    @Inject
    lateinit var view: ZaltaNixView

    @Inject
    lateinit var presenter: BundlesHistoryPresenter

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_favorite_new)
        ButterKnife.bind(this)
        // Injection must run before the next lines, which read the lateinit view and presenter
        // fields.
        injectDependencies()
        attachViewById(container.id, view as View)
        presenter.setCallback(this)
        presenter.onData(view)
        presenter.onBackPressed()
        presenter.onStart()
    }

    /**
     * The presenter is stopped and the image memory cache and bundle addresses are cleared before
     * the base class tears down.
     */
    override fun onDestroy() {
        presenter.onStop()
        Glide.get(this).clearMemory()
        presenter.bundleSource.resetAddresses()
        super.onDestroy()
    }

    override fun onPause() {
        unregisterConnectivityListener()
        super.onPause()
    }

    private fun openHistory() {
        presenter.router.trackScreen(this, ActivityNames.bundlesHistoryActivity, BundlesHistoryActivity::class.java, Bundle())
    }

    override fun onResume() {
        super.onResume()
        openHistory()
        // Registered here and unregistered in onPause, so the listener is active only while the
        // screen is resumed.
        registerConnectivityListener()
    }

    /**
     * When isAnimating is true, the detail screen goes back to the list and refreshes, and any
     * other screen finishes the activity; when it is false, the bundle list is shown instead.
     */
    override fun onBackPressed() {
        if (presenter.isAnimating()) {
            if (presenter.getScreen() === BundlesHistoryScreen.BUNDLE_DETAIL) {
                presenter.setScreen(BundlesHistoryScreen.BUNDLES_LIST)
                presenter.refresh()
            } else {
                super.onBackPressed()
                finish()
            }
        } else {
            presenter.showBundleList()
        }
    }

    fun injectDependencies() {
        BundlesHistoryActivityInjectorFactory.builder()
            .bundlesHistoryModule(BundlesHistoryModule(this))
            .build()
            .inject(this)
    }

    override fun call() {
        onBackPressed()
    }
}
