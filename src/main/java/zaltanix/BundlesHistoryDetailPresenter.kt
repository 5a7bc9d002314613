/*
 * Drives a screen that lists past orders and, for a chosen order, shows its bundle of related
 * orders and their tracks, moving from a list mode to a detail mode. Each step is an RxJava
 * request run on the io scheduler; its result is handled on the main thread and starts the next
 * step: list load, then order time resolution, then bundle items, then a route or track per
 * bundle. Shared state lives in jaldaToProvider (addresses, addressDraft, items, secondaryItem)
 * and in the presenter's own bundles and displayType. onData must set the view before any other
 * call, and onStop cancels every pending request.
 */
package zaltanix

import app.analytics.Analytics as AnalyticsProvider
import android.content.Context
import androidx.appcompat.app.AppCompatActivity
import app.ui.base.Callback
import zaltanix.BundlesHistoryScreen.BUNDLES_LIST
import zaltanix.BundlesHistoryScreen.BUNDLE_DETAIL
import freight.FreightOrder
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.schedulers.Schedulers
import java.io.IOException
import javax.inject.Inject
import app.rx.schedulers.DebugLogger as LoggingProvider
import order_map.GeoPosition
import order.OrderManager as OrderProvider
import ru.zenrenix.taxophone.R
import ru.zenrenix.taxophone.TaxophoneApplication
import ru.zenrenix.taxophone.provider.special_transport_provider.models.JaldaToOrder
import ru.zenrenix.taxophone.ui.bundles_history.views.BundlesHistoryDetailView
import order.OrderManager as JaldaToProvider
import app.time.TimeManager as TimeProvider
import ui.dialog.AppDialogFragment

class BundlesHistoryDetailPresenter(context: Context) : BundlesHistoryPresenter {

    /**
     * Both this field and orderProvider have the OrderManager type: this one holds the selected
     * order and bundle state, orderProvider serves routes and tariffs.
     */
    @Inject
    lateinit var jaldaToProvider: JaldaToProvider

    @Inject
    lateinit var orderProvider: OrderProvider

    @Inject
    lateinit var analyticsProvider: AnalyticsProvider

    @Inject
    lateinit var loggingProvider: LoggingProvider

    @Inject
    lateinit var timeProvider: TimeProvider

    /**
     * Set only by onData; any call that reaches the view before that throws
     * UninitializedPropertyAccessException.
     */
    private lateinit var view: ZaltaNixView

    /**
     * Holds every in-flight request so onStop can cancel them together.
     */
    private val disposables: CompositeDisposable = CompositeDisposable()

    /**
     * Chooses what refresh draws and whether onStart loads the list; it starts in list mode and
     * switches to detail once a non-empty bundle arrives.
     */
    private var displayType: BundlesHistoryScreen = BUNDLES_LIST

    var listener: BundlesHistoryPresenter.BundlesHistoryCallback? = null
        private set

    /**
     * Last result of loadBundleItems, kept so a track selection can find its bundle by order id.
     */
    private var bundles: List<JaldaToOrder?>? = null

    private val context: Context = context

    init {
        initDependencies()
    }

    /**
     * In detail mode nothing is reloaded on start, because the detail data is already held in
     * jaldaToProvider.
     */
    override fun onStart() {
        if (displayType == BUNDLES_LIST) {
            loadBundlesList(false)
        }
    }

    /**
     * clear() disposes the pending requests but keeps the container usable, so a later onStart can
     * add new ones.
     */
    override fun onStop() {
        view.showEmptyState()
        disposables.clear()
    }

    override fun onData(view: ZaltaNixView) {
        this.view = view
    }

    /**
     * The callback reads listener when it fires, so a listener set after this call is still the
     * one invoked.
     */
    override fun onBackPressed() {
        view.showHeader(createListenerCallback())
    }

    override fun showBundleList() {
        // Steps the detail view back one animation stage: ATTRS -> STATE -> NONE
        val state =
            when (view.getAnimationState()) {
                BundlesHistoryDetailView.DisplayMode.ATTRS -> BundlesHistoryDetailView.DisplayMode.STATE
                BundlesHistoryDetailView.DisplayMode.STATE -> BundlesHistoryDetailView.DisplayMode.NONE
                else -> return
            }

        view.setAnimationState(state)
    }

    override fun isAnimating(): Boolean {
        return view.getAnimationState() == BundlesHistoryDetailView.DisplayMode.NONE
    }

    /**
     * Redraws from jaldaToProvider's cached state without any network request.
     */
    override fun refresh() {
        when (displayType) {
            BUNDLES_LIST ->
                view.showBundleItems(
                    jaldaToProvider.addresses,
                    createBundleClickHandler(),
                    createEmptyListCallback()
                )

            BUNDLE_DETAIL -> {
                // Detail is drawn only when both the draft order and a non-empty item list exist;
                // otherwise the screen is left unchanged.
                if (jaldaToProvider.addressDraft == null || jaldaToProvider.items == null || jaldaToProvider.items!!.isEmpty())
                    return

                view.showBundleDetails(
                    jaldaToProvider.addressDraft!!,
                    jaldaToProvider.items!!,
                    { listener?.call() },
                    jaldaToProvider.findCurrentService(),
                    jaldaToProvider.filteredServices,
                    jaldaToProvider.bundleItemsMap,
                    createTrackSelectHandler()
                )
            }
        }
    }

    override fun getScreen(): BundlesHistoryScreen {
        return displayType
    }

    override fun setScreen(displayType: BundlesHistoryScreen) {
        this.displayType = displayType
    }

    override fun getRouter(): AnalyticsProvider {
        return analyticsProvider
    }

    override fun setCallback(listener: BundlesHistoryPresenter.BundlesHistoryCallback) {
        this.listener = listener
    }

    override fun getBundleSource(): JaldaToProvider {
        return jaldaToProvider
    }

    /**
     * Forces a fresh list load, but only while still in list mode, so an empty-list callback
     * arriving after the switch to detail does nothing.
     */
    private fun createEmptyListCallback(): () -> Unit {
        return {
            if (displayType == BUNDLES_LIST)
                loadBundlesList(true)
        }
    }

    private fun createListenerCallback(): Callback {
        return object : Callback {
            override fun call() {
                listener?.call()
            }
        }
    }

    /**
     * The index is checked against jaldaToProvider.addresses at click time: with 2 addresses,
     * index 3 or a null entry is ignored and no request starts.
     */
    private fun createBundleClickHandler(): (Int) -> Unit {
        return {
            with(jaldaToProvider.addresses) {
                if (!isNullOrEmpty() && it in this.indices)
                    this[it]?.let {
                        view.setButtonsEnabled(true, true)
                        cancelOrder(it)
                    }
            }
        }
    }

    /**
     * Ids of 0 or less, and ids not found among the loaded bundles, are ignored, so no track
     * request starts for them.
     */
    private fun createTrackSelectHandler(): (Long) -> Unit {
        return { orderId ->
            if (orderId > 0) {
                findBundle(orderId)?.run {
                    jaldaToProvider.secondaryItem = this
                    loadTrack(orderId)
                }
            }
        }
    }

    private fun findBundle(id: Long): JaldaToOrder? {
        // The takeIf guard returns null on an empty list before find runs. Null elements never
        // match and are skipped.
        return bundles?.takeIf { it.isNotEmpty() }?.find { it?.orderId == id }
    }

    fun initDependencies() {
        TaxophoneApplication.getInstance().injector.component.inject(this)
    }

    /**
     * setButtonsEnabled(true, true) is called when a request starts and setButtonsEnabled(false,
     * false) when it ends, in every load path.
     */
    private fun loadBundlesList(forceUpdate: Boolean) {
        view.setButtonsEnabled(true, true)

        // loadAddresses runs only after loadServices emits, and its list is passed to
        // onBundlesListLoadSuccess; an error in either call goes to onBundlesListLoadError.
        val bundles =
            jaldaToProvider.loadServices()
                .subscribeOn(Schedulers.io())
                .flatMap { jaldaToProvider.loadAddresses(forceUpdate).subscribeOn(Schedulers.io()) }
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(
                    this::onBundlesListLoadSuccess,
                    this::onBundlesListLoadError
                )

        disposables.add(bundles)
    }

    /**
     * The retry always forces an update, whatever forceUpdate the failed load used.
     */
    private fun onBundlesListLoadError(error: Throwable) {
        loggingProvider.logException(error)

        view.setButtonsEnabled(false, false)
        view.showMessage(context.getString(R.string.dialog_about_unable_to_cancel_order_title),
                context.getString(R.string.chat_msg_send_error_repeat),
                { loadBundlesList(true) })
    }

    /**
     * A null or empty response only switches the loading indicator on and does not replace the
     * shown items.
     */
    private fun onBundlesListLoadSuccess(response: List<FreightOrder>?) {
        view.setButtonsEnabled(false, false)

        if (response.isNullOrEmpty())
            view.setLoadingVisible(true)
        else {
            view.setLoadingVisible(false)
            view.showBundleItems(response, createBundleClickHandler(), createEmptyListCallback())
        }
    }

    /**
     * All four error handlers show the same title and message; only the retry action differs, and
     * each retry repeats the failed step with the same argument.
     */
    private fun showCancelOrderError(error: Throwable, order: FreightOrder) {
        loggingProvider.logException(error)

        view.setButtonsEnabled(false, false)
        view.showMessage(context.getString(R.string.dialog_about_unable_to_cancel_order_title),
                context.getString(R.string.chat_msg_send_error_repeat),
                { cancelOrder(order) })
    }

    /**
     * Resolving the order time comes first; only when it succeeds are the order's bundle items
     * requested.
     */
    private fun cancelOrder(order: FreightOrder) {
        val cancel =
            timeProvider.resolveOrderTime(order)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(
                    { loadBundles(order) },
                    { error -> showCancelOrderError(error, order) }
                )

        disposables.add(cancel)
    }

    /**
     * map runs on the io thread, so the blocking route fetch in enrichFirstBundle stays off the
     * main thread, and an exception thrown there reaches showBundleLoadError.
     */
    private fun loadBundles(order: FreightOrder) {
        val bundles =
            jaldaToProvider.loadBundleItems(order.getId())
                .subscribeOn(Schedulers.io())
                .map { enrichFirstBundle(it) }
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(
                    { onBundleLoadSuccess(it, order) },
                    { error -> showBundleLoadError(error, order) }
                )

        disposables.add(bundles)
    }

    /**
     * The track is stored on jaldaToProvider.secondaryItem, which the select handler has already
     * set to the chosen bundle.
     */
    private fun loadTrack(orderId: Long) {
        view.setButtonsEnabled(true, true)

        val track =
            orderProvider.loadTariffs(orderId)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(
                    this::onTrackLoadSuccess,
                    { error -> showTrackLoadError(error, orderId) }
                )

        disposables.add(track)
    }

    private fun onTrackLoadSuccess(response: List<GeoPosition>?) {
        view.setButtonsEnabled(false, false)

        // If secondaryItem is null, the loaded positions are dropped.
        jaldaToProvider.secondaryItem?.setEntries(response)
        view.hideLoading()
    }

    private fun showTrackLoadError(error: Throwable, orderId: Long) {
        loggingProvider.logException(error)

        view.setButtonsEnabled(false, false)
        view.showMessage(context.getString(R.string.dialog_about_unable_to_cancel_order_title),
                context.getString(R.string.chat_msg_send_error_repeat),
                { loadTrack(orderId) })
    }

    // Fills the first bundle with its route and makes it the selected one
    @Throws(IOException::class)
    private fun enrichFirstBundle(it: List<JaldaToOrder?>?): List<JaldaToOrder?>? {
        // Only element 0 is enriched; later bundles get their data when chosen through the track
        // select handler.
        it?.takeIf { it.isNotEmpty() }?.get(0)?.let {
            it.setEntries(orderProvider.fetchRoutes(it.orderId))
            jaldaToProvider.secondaryItem = it
        }

        return it
    }

    private fun showBundleLoadError(error: Throwable, order: FreightOrder) {
        loggingProvider.logException(error)

        view.setButtonsEnabled(false, false)
        view.showMessage(context.getString(R.string.dialog_about_unable_to_cancel_order_title),
                context.getString(R.string.chat_msg_send_error_repeat),
                { loadBundles(order) })
    }

    /**
     * Runs on the main thread after enrichFirstBundle has filled the first bundle.
     */
    private fun onBundleLoadSuccess(response: List<JaldaToOrder?>?, order: FreightOrder) {
        // Stored before the empty check, so after an empty result findBundle matches nothing.
        bundles = response

        view.setButtonsEnabled(false, false)
        jaldaToProvider.addressDraft = order

        // For an empty result the screen stays in list mode; the dialog appears only when context
        // is an AppCompatActivity, otherwise nothing is shown.
        if (response.isNullOrEmpty()) {
            (context as? AppCompatActivity)?.let {
                AppDialogFragment.Builder(it)
                        .setTitleRes(R.string.dialog_alert_title)
                        .setMessageRes(R.string.empty_orders_bundle_dialog_msg)
                        .setFirstButton(android.R.string.ok, null)
                        .setCancelable(true)
                        .show(null)
            }

            return
        }

        // The mode switch must come before refresh, because refresh picks its branch from
        // displayType.
        setScreen(BUNDLE_DETAIL)
        refresh()
    }
}
