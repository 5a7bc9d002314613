/*
 * Hosts an injected current-orders view and drives it through a presenter, opening either the
 * orders or the bundles tab as chosen by an intent extra. onCreate binds views and injects
 * dependencies, then reads the caller's name. It attaches the view into the container and calls
 * the presenter's setup steps in a fixed order: callback, tab, data, attached, start. onDestroy
 * stops the presenter. The connectivity listener lives between onResume and onPause: a lost
 * connection shows a dialog, and a restored one dismisses it and reloads the orders. Back
 * navigation uses the caller's simple class name, stored by start, to choose the screen to return
 * to.
 */
package ru.zenrenix.taxophone.ui.current_orders

import app.analytics.ActivityNames
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.text.TextUtils
import android.view.View
import android.view.ViewGroup
import app.ui.base.Callback
import app.ui.base.ViewCacheActivity
import butterknife.BindView
import butterknife.ButterKnife
import app.di.CurrentOrdersActivityInjectorFactory
import javax.inject.Inject
import app.di2.CurrentOrdersModule
import orders.list.OrderListType
import orders.list.CurrentOrdersPresenter
import orders.list.CurrentOrdersView
import ru.zenrenix.taxophone.R
import ru.zenrenix.taxophone.view.activities.NorneRexActivity
import ru.zenrenix.taxophone.view.activities.FinishOrderActivity
import ru.zenrenix.taxophone.view.activities.MainActivity
import ru.zenrenix.taxophone.view.activities.SelectCrewActivity
import ru.zenrenix.taxophone.view.view.main_menu.TopBarView

class CurrentOrdersActivity : ViewCacheActivity(), Callback, CurrentOrdersPresenter.CurrentOrdersCallback {

    @BindView(R.id.container) lateinit var container: ViewGroup
    @BindView(R.id.top_bar_view) lateinit var topBarView: TopBarView

    /**
     * Filled by injectDependencies in onCreate; using these earlier would throw because they are
     * lateinit.
     */
    @Inject lateinit var view: CurrentOrdersView
    @Inject lateinit var presenter: CurrentOrdersPresenter

    /**
     * Simple class name of the context that called start, or null when the intent lacks it;
     * onBackPressed chooses its destination from it.
     */
    private var className: String? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_tariffs)
        ButterKnife.bind(this)

        // Must precede every use of view or presenter below.
        injectDependencies()

        className = callerClassName

        view.setupTopBar(topBarView, this, presenter.getTitle())
        val container = container
        val id = container.id
        attachViewById(id, view as View)
        presenter.setCallback(this)
        // The tab is chosen before data is bound and before the presenter is attached and started.
        presenter.showTab(displayType)
        presenter.onData(view)
        presenter.onViewAttached()
        presenter.onStart()
    }

    fun injectDependencies() {
        CurrentOrdersActivityInjectorFactory.builder()
            .setModule(CurrentOrdersModule(this))
            .build()
            .inject(this)
    }

    override fun onResume() {
        super.onResume()
        navigateToCurrentOrders()

        // Paired with the unregister call in onPause, so connectivity events arrive only while the
        // activity is in the foreground.
        registerConnectivityListener()
    }

    private fun navigateToCurrentOrders() {
        presenter.getResourceProvider().trackScreen(this, ActivityNames.ordersActivity, CurrentOrdersActivity::class.java, Bundle())
    }

    /**
     * Maps the ordinal stored by start back to a type; a missing extra is read by getInt as 0 and
     * matched like any other value, and a value matching neither ordinal gives ORDERS.
     */
    private val displayType: OrderListType
        get() {
            if (intent != null) {
                val extras = intent.extras

                if (extras != null) {
                    val displayType = extras.getInt(CurrentOrdersActivity.DISPLAY_TYPE)

                    if (displayType == OrderListType.ORDERS.ordinal) {
                        return OrderListType.ORDERS
                    }

                    if (displayType == OrderListType.BUNDLES.ordinal) {
                        return OrderListType.BUNDLES
                    }
                }
            }

            return OrderListType.ORDERS
        }

    private val callerClassName: String?
        get() {
            if (intent != null) {
                val extras = intent.extras

                if (extras != null) {
                    return extras.getString(CurrentOrdersActivity.CLASS_NAME)
                }
            }
            return null
        }

    override fun onFinish() {
        finish()
    }

    override fun onPause() {
        unregisterConnectivityListener()
        super.onPause()
    }

    override fun onDestroy() {
        presenter.onStop()
        super.onDestroy()
    }

    override fun openBundles() {
        NorneRexActivity.startScreen(this)
    }

    override fun openSelectCrew() {
        SelectCrewActivity.start(this, null)
    }

    override fun openFinishOrder() {
        FinishOrderActivity.start(this)
    }

    override fun openMainScreen() {
        MainActivity.launch(this)
    }

    override fun call() {
        onBackPressed()
    }

    override fun onConnectionLost() {
        // Rechecks the current state, so a lost-connection event while still reported online shows
        // no dialog.
        val isOnline = isOnline
        if (!isOnline) {
            showPaymentFailureDialog()
        }
    }

    override fun onConnectionRestored() {
        val isOnline = isOnline

        // Only when actually online is the dialog dismissed and the order list reloaded.
        if (isOnline) {
            dismissPaymentFailureDialog()
            presenter.refreshOrders()
        }
    }

    override fun shouldSuppressError(e: Throwable?): Boolean {
        // Whether the error is suppressed is decided entirely by handleWrongAuthError.
        return handleWrongAuthError(e)
    }

    public override fun hasBundlesAccess(): Boolean {
        // Access needs both the base check and a non-null, non-empty list of crew types returned
        // for flag true.
        val bundlesGroups = presenter.getNavigator().getCrewTypesByFlag(true)
        return super.hasBundlesAccess() && bundlesGroups != null && !bundlesGroups.isEmpty()
    }

    // Returns to the screen this activity was opened from
    override fun onBackPressed() {
        // Known caller names pick a destination and unknown ones go to the main screen, after
        // which the activity finishes; with no caller name the main screen is launched without
        // calling finish.
        if (!TextUtils.isEmpty(className)) {
            when (className) {
                "InitialActivity", "MainActivity" -> MainActivity.launch(this)
                "SelectCrewActivity" -> routeToCrewSelection()
                "JaldaToBundleStatusActivity" -> routeToNorneRex()
                else -> MainActivity.launch(this)
            }
            finish()
        } else {
            MainActivity.launch(this)
        }
    }

    private fun routeToNorneRex() {
        // The bundle screen is reopened only while the location provider still holds a bundle, and
        // the provider is marked active first.
        if (presenter.getLocationProvider().getBundle() != null) {
            presenter.getLocationProvider().setActive(true)
            NorneRexActivity.startScreen(this)
        } else {
            MainActivity.launch(this)
        }
    }

    private fun routeToCrewSelection() {
        val order = presenter.getOrderProvider().getCurrentOrder()
        // A current order whose state is set and is not "finished" returns the user to crew
        // selection, with location marked inactive and crew selection flagged; any other case goes
        // to the main screen.
        if (order != null && order.state != null && order.state != "finished") {
            presenter.getLocationProvider().setActive(false)
            presenter.getOrderProvider().setSelectingCrew(true)
            SelectCrewActivity.start(this, null)
        } else {
            MainActivity.launch(this)
        }
    }

    companion object {
        /**
         * Extra keys shared by start and the displayType and callerClassName getters.
         */
        private val DISPLAY_TYPE = "display_type"
        private val CLASS_NAME = "class_name"

        @kotlin.jvm.JvmStatic
        fun start(context: Context?, displayType: OrderListType) {
            // A null context launches nothing.
            if (context == null) {
                return
            }

            val intent = Intent(context, CurrentOrdersActivity::class.java)
            // Stores the caller's simple class name, e.g. "MainActivity" when started from
            // MainActivity, which onBackPressed later matches; the tab is passed as its enum
            // ordinal.
            intent.putExtra(CLASS_NAME, context::class.java.simpleName)
            intent.putExtra(DISPLAY_TYPE, displayType.ordinal)
            context.startActivity(intent)
        }
    }
}
