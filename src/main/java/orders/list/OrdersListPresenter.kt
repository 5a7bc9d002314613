/*
 * Runs a list screen with two tabs, bundles and orders. It loads one list at a time through Rx
 * streams off the main thread, sorts it and hands it to a CurrentOrdersView, and sends taps and
 * the action button to navigation callbacks on the listener. `displayType` decides which list
 * loads and what the action button does; showTab and tab selection change it. Each stream keeps
 * its Disposable in a field, so a second load is skipped while one runs and onStop can cancel them
 * all. onData must supply the view, and setCallback the listener, before onViewAttached or onStart
 * runs.
 */
package orders.list

import app.address2.AddressBeforeCreating
import app.analytics.Analytics
import android.content.Context
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.widget.TextView
import androidx.core.content.ContextCompat
import clientinfo.ClientInfoRepository
import com.google.android.material.tabs.TabLayout
import app.crew.CrewManager
import app.util.DateUtils2
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.Flowable
import io.reactivex.disposables.Disposable
import io.reactivex.schedulers.Schedulers
import app.rx.schedulers.DebugLogger
import order.OrderManager
import app.order3.Order
import app.order3.OrderDraft
import app.order3.OrderEntity
import app.order.payment.PaymentManager
import app.requirements.RequirementsManager
import routes.RouteManager
import ru.zenrenix.taxophone.R
import ru.zenrenix.taxophone.TaxophoneApplication
import ru.zenrenix.taxophone.provider.special_transport_provider.models.OrderBundle
import app.session.SessionManager
import app.time.TimeManager
import order.OrderManager as SpecialTransportManager
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Collections
import java.util.Date
import java.util.Locale
import java.util.concurrent.TimeUnit
import javax.inject.Inject

class OrdersListPresenter(private val context: Context) : CurrentOrdersPresenter {
    /**
     * Non-null while the bundle stream runs, and loadBundles returns early while it is set.
     * doOnTerminate or disposeBundlesLoading sets it back to null.
     */
    private var bundlesDisposable: Disposable? = null
    /**
     * The same guard for the orders stream started by loadOrders.
     */
    private var ordersDisposable: Disposable? = null
    /**
     * Holds the bundle-items request started by a bundle tap; only disposeBundleDetailsLoading
     * clears it.
     */
    private var bundleDetailsDisposable: Disposable? = null
    /**
     * Null until setCallback. Every navigation call goes through it with ?., so without it taps
     * still change provider state but open nothing, and isBundleModeEnabled returns false.
     */
    private var listener: CurrentOrdersPresenter.CurrentOrdersCallback? = null
    /**
     * Starts on ORDERS. loadCurrentDisplayType, canCreateNewItem and createNewItemAction all
     * branch on it.
     */
    private var displayType = OrderListType.ORDERS
    /**
     * The last loaded orders, already sorted. filterOrders reads from here, so a chip change
     * refilters without reloading.
     */
    private val allOrders = ArrayList<OrderEntity>()
    private val allBundles = ArrayList<OrderBundle>()
    /**
     * Orders without a planned time are compared as if planned at this moment;
     * createOrderComparator resets it before each sort.
     */
    private var orderSortTime = Date()
    /**
     * Set only by onData; any method that reads it earlier throws
     * UninitializedPropertyAccessException.
     */
    private lateinit var view: CurrentOrdersView

    @Inject
    lateinit var spTransportProvider: SpecialTransportManager

    @Inject
    lateinit var crewTypesProvider: CrewManager

    @Inject
    lateinit var clientInfoProvider: ClientInfoRepository

    @Inject
    lateinit var ordersProvider: OrderManager

    @Inject
    lateinit var loggingProvider: DebugLogger

    @Inject
    lateinit var timeProvider: TimeManager

    @Inject
    lateinit var analyticsProvider: Analytics

    @Inject
    lateinit var paymentProvider: PaymentManager

    @Inject
    lateinit var requirementsProvider: RequirementsManager

    @Inject
    lateinit var routesProvider: RouteManager

    @Inject
    lateinit var applicationProvider: SessionManager

    /**
     * The mode matches the chip position, and the result keeps the sorted order of allOrders. Mode
     * 1 keeps drafts and normally owned Orders that are not "aborted". Mode 2 keeps non-aborted
     * Orders where the client is family owner or member. Any other mode returns an empty list.
     */
    private fun filterOrders(mode: Int): List<OrderEntity> {
        val filtered = ArrayList<OrderEntity>()
        if (allOrders.isEmpty()) return filtered
        when (mode) {
            1 -> allOrders.forEach {
                if (it is Order && (!it.isNormalOwnership() || it.getState() == "aborted")) {
                    return@forEach
                } else if (it !is Order && it !is OrderDraft) {
                    return@forEach
                }
                filtered.add(it)
            }
            2 -> allOrders.forEach {
                if (it is Order && it.getState() != "aborted" && (it.isFamilyOwner() || it.isFamilyMember())) {
                    filtered.add(it)
                }
            }
            0 -> allOrders.forEach {
                // Mode 0 checks no type, so drafts and any other entity pass unless their state is
                // "aborted".
                if (it.getState() != "aborted") filtered.add(it)
            }
        }
        return filtered
    }

    /**
     * The view calls this on chip taps; positions outside 0..2 do nothing.
     */
    private fun createChipSelectedListener(): (pos: Int) -> Unit {
        return { position ->
            if (position in 0..2) {
                // Posted 100 ms later on the calling thread's looper. myLooper()!! throws on a
                // thread without a looper, so this must run on a looper thread such as the main
                // thread.
                Handler(Looper.myLooper()!!).postDelayed({
                    view.updateFilterChips(position)
                    view.setOrdersAdapterContent(filterOrders(position))
                }, 100L)
            }
        }
    }

    private fun createTabSelectedListener(): TabLayout.OnTabSelectedListener {
        return object : TabLayout.OnTabSelectedListener {
            override fun onTabReselected(tab: TabLayout.Tab?) {}

            override fun onTabUnselected(tab: TabLayout.Tab?) {

            }

            /**
             * Tab 0 is bundles and tab 1 is orders. The switch recolours the titles, sets
             * displayType, updates the action button and cancels the other list's stream. Then the
             * new type loads with the button disabled.
             */
            override fun onTabSelected(tab: TabLayout.Tab) {
                view.clearEmptyMessage()

                val pos = tab.getPosition()
                val allTabs = view.allTabs
                if (pos > allTabs.size) return

                val bundleTitle = allTabs[0].findViewById<TextView>(R.id.tab_title)
                val orderTitle = allTabs[1].findViewById<TextView>(R.id.tab_title)
                if (pos == 0) {
                    switchToBundles(bundleTitle, orderTitle)
                } else if (pos == 1) {
                    switchToOrders(bundleTitle, orderTitle)
                }

                // Stays disabled until a load success or failure handler enables it again.
                view.setActionButtonState(false)
                loadCurrentDisplayType()
            }
        }
    }

    /**
     * Resetting orderSortTime here puts every undated order in one sort at the same moment.
     */
    private fun createOrderComparator(): Comparator<Order> {
        orderSortTime = Date()
        return Comparator<Order> { o1, o2 -> compareOrders(o1, o2) }
    }

    /**
     * Sorts ascending by planned time parsed as yyyyMMddHHmmss; a missing time or a null order
     * uses orderSortTime. Equal times fall back to getId, so two undated orders end up in id
     * order. Any parse error is logged and gives 0.
     */
    private fun compareOrders(o1: Order?, o2: Order?): Int {
        try {
            val format = "yyyyMMddHHmmss"
            val formatter = SimpleDateFormat(format, Locale.US)
            val date1 = if (o1?.getPlannedTime() != null) formatter.parse(o1.getPlannedTime().orEmpty()) else orderSortTime
            val date2 = if (o2?.getPlannedTime() != null) formatter.parse(o2.getPlannedTime().orEmpty()) else orderSortTime
            if (date1 != null && date2 != null) {
                val diff = date1.getTime().compareTo(date2.getTime())
                // Equal times with a null side return 0.
                if (diff == 0) {
                    if (o1 != null && o2 != null) {
                        return o1.getId().compareTo(o2.getId())
                    }
                } else {
                    return diff
                }
            }
        } catch (e: Throwable) {
            DebugLogger.getInstance().logException(e)
        }
        return 0
    }

    /**
     * Cancels both list streams first so a late result cannot redraw the list during navigation.
     * Then CREATED entities go to openOrder and UNCREATED ones to openUncreatedOrder.
     */
    private fun createOrderClickListener(): (position: Int) -> Unit {
        return { position ->
            disposeBundlesLoading()
            disposeOrdersLoading()

            view.setLoading(true, true)

            view.setActionButtonState(false)

            // Indexes the list the view currently shows, which is the filtered list, not
            // allOrders.
            val orders = view.currentOrders
            if (position >= 0 && position < orders.size) {
                val item = orders.get(position)
                when (item.type) {
                    OrderEntity.OrderType.CREATED -> openOrder(item)
                    OrderEntity.OrderType.UNCREATED -> openUncreatedOrder()
                }
            }
        }
    }

    /**
     * Only ORDERS and BUNDLES start a load.
     */
    private fun loadCurrentDisplayType() {
        if (displayType == OrderListType.ORDERS) {
            loadOrders()
        } else if (displayType == OrderListType.BUNDLES) {
            loadBundles()
        }
    }


    /**
     * Fills the time zone only when it is absent; a null bundle passes through unchanged.
     */
    private fun attachBundleTime(item: OrderBundle?): OrderBundle? {
        if (item != null && item.getTimeZone() == null) {
            item.setTimeZone(timeProvider.zoneFromBundle(item))
        }
        return item
    }

    /**
     * Only preorders get a track, built from timeProvider; other orders are returned unchanged.
     */
    private fun attachOrderTime(item: Order?): Order? {
        if (item?.isPreorder() == true) {
            item.setTrack(timeProvider.zoneFromOrderInfo(item))
        }
        return item
    }

    /**
     * In orders mode with a reserved order, a new item is allowed while stops < max: 2 of 3 gives
     * true, 3 of 3 gives false. Without a reservation it needs a stop count of 0. Bundles mode
     * always allows it.
     */
    private fun canCreateNewItem(): Boolean {
        if (displayType == OrderListType.ORDERS) {
            val stops = ordersProvider.orderStopCount
            val maxPossibleStops = ordersProvider.getMaxStopsCount()
            return if (ordersProvider.isOrderReserved()) {
                stops < maxPossibleStops
            } else stops == 0
        } else if (displayType == OrderListType.BUNDLES) {
            return true
        }
        return false
    }

    /**
     * Clears the cache, shows the empty text and re-enables the button. The retry snackbar can
     * call loadBundles again because doOnTerminate has already set bundlesDisposable to null.
     */
    private fun onBundleLoadFailure(e: Throwable) {
        allBundles.clear()
        view.setLoading(false, false)
        view.setOrdersAdapterContent(emptyList())
        view.setFilterChipsVisible(false, null)

        val emptyText = context.getString(R.string.bundles_history_empty)
        view.showEmptyMessage(emptyText)
        view.setActionButtonState(true)

        val message = context.getString(R.string.family_payments_data_load_failure_msg)
        val repeat = context.getString(R.string.favorite_address_sync_repeat)
        view.showSnackbar(message, repeat) {
            loadBundles()
        }

        loggingProvider.logException(e)
    }

    /**
     * Sorts in place the list built by toList, then copies it into allBundles. Filter chips are
     * hidden because they apply only to orders.
     */
    private fun onBundleLoadSuccess(list: List<OrderBundle>) {
        Collections.sort(list, createBundleComparator())
        allBundles.clear()
        allBundles.addAll(list)

        view.setLoading(false, false)
        view.setBundlesAdapterContent(list)
        view.setFilterChipsVisible(false, null)
        view.dismissSnackbar()
        updateTabCounts()

        view.setActionButtonState(true)
    }

    /**
     * The tab counters follow the lists as they load, from the same counts the tabs were built
     * with (tab 0 bundles, tab 1 orders).
     */
    private fun updateTabCounts() {
        val allTabs = view.allTabs
        // When configureTabs built fewer than two tabs, the counters are left alone.
        if (allTabs.size < 2) return
        allTabs[0].findViewById<TextView>(R.id.order_counter).text = spTransportProvider.getBundleItemCount().toString()
        allTabs[1].findViewById<TextView>(R.id.order_counter).text = ordersProvider.getOrderCount().toString()
    }

    /**
     * Only switches state; onTabSelected starts the bundle load afterwards.
     */
    private fun switchToBundles(bundleTitle: TextView, orderTitle: TextView) {
        bundleTitle.setTextColor(ContextCompat.getColor(context, R.color.accent))
        orderTitle.setTextColor(ContextCompat.getColor(context, R.color.primary_text_color))
        displayType = OrderListType.BUNDLES

        if (canCreateNewItem()) {
            val text = context.getString(R.string.orders_list_new_bundle)
            view.showActionButton(text, createNewItemAction())
        } else {
            view.hideActionButton()
        }

        // Cancels the orders stream so its result cannot land while bundles are shown.
        disposeOrdersLoading()
    }

    /**
     * Matches onBundleLoadFailure, but the retry action calls loadOrders.
     */
    private fun onOrdersLoadFailure(e: Throwable) {
        allOrders.clear()
        view.setLoading(false, false)
        view.setOrdersAdapterContent(emptyList())
        view.setFilterChipsVisible(false, null)

        val emptyText = context.getString(R.string.orders_activity_empty_list)
        view.showEmptyMessage(emptyText)
        view.setActionButtonState(true)

        val message = context.getString(R.string.family_payments_data_load_failure_msg)
        val repeat = context.getString(R.string.favorite_address_sync_repeat)
        view.showSnackbar(message, repeat) {
            loadOrders()
        }

        loggingProvider.logException(e)
    }

    /**
     * Runs for each list observeOrders emits, so the list-open analytics event fires on every
     * refresh. The content is filtered by the chip the view has selected. Chips show only when
     * clientInfoProvider reports client info.
     */
    private fun onOrdersLoadSuccess(list: List<Order>) {
        Collections.sort(list, createOrderComparator())
        allOrders.clear()
        allOrders.addAll(list)

        val hasClients = clientInfoProvider.hasClientsInfo()
        view.setLoading(false, false)
        view.setOrdersAdapterContent(filterOrders(view.selectedChip))
        view.setFilterChipsVisible(hasClients, createChipSelectedListener())
        view.dismissSnackbar()
        updateTabCounts()

        view.setActionButtonState(true)

        trackOrdersListOpen()
    }

    /**
     * Cancels both bundle streams, including a bundle-details request still in flight.
     */
    private fun switchToOrders(bundleTitle: TextView, orderTitle: TextView) {
        orderTitle.setTextColor(ContextCompat.getColor(context, R.color.accent))
        bundleTitle.setTextColor(ContextCompat.getColor(context, R.color.primary_text_color))
        displayType = OrderListType.ORDERS

        if (canCreateNewItem()) {
            val text = context.getString(R.string.orders_list_new_order)
            view.showActionButton(text, createNewItemAction())
        } else {
            view.hideActionButton()
        }

        disposeBundlesLoading()
        disposeBundleDetailsLoading()
    }

    /**
     * The bundle id and bundle are stored before any check, so they stay set even when the method
     * returns early. The first address becomes the destination stop. Then the bundle items are
     * fetched; on success the bundle screen opens.
     */
    private fun loadBundleDetails(bundle: OrderBundle) {
        spTransportProvider.setOrderBundleId(bundle.getId())
        spTransportProvider.setBundle(bundle)

        val addresses = bundle.getAddresses()
        // An empty list would make get(0) throw, so it returns here; a null list returns on the
        // next line through ?:.
        if (addresses?.isEmpty() == true) return

        val address = addresses?.get(0) ?: return

        ordersProvider.setDestinationStop(AddressBeforeCreating(address))

        bundleDetailsDisposable = spTransportProvider.refreshBundleItems(bundle.getId())
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe({
                    spTransportProvider.setActive(true)
                    spTransportProvider.setDirty(false)

                    // With no items nothing is selected, but the bundle screen still opens.
                    if (!it.isNullOrEmpty()) {
                        spTransportProvider.setSelectedItem(it[0])
                    }

                    listener?.openBundles()
                    listener?.onFinish()
                }) { e ->
                    view.setLoading(false, false)
                    view.setActionButtonState(true)
                    val title = context.getString(R.string.dialog_about_unable_to_cancel_order_title)
                    val buttonTitle = context.getString(R.string.user_photo_select_dialog_negative)
                    view.showSnackbar(title, buttonTitle, null)

                    loggingProvider.logException(e)
                }
    }

    /**
     * Resets the order-related state, then asks ordersProvider where to go. A finished order wins
     * over an active one. When neither holds, it returns without onFinish and the screen stays
     * open.
     */
    private fun openOrder(order: OrderEntity) {
        ordersProvider.setCurrentOrderId(order.getId())
        ordersProvider.clearPendingOrder()
        ordersProvider.resetChatManager()
        ordersProvider.getOrderDraft().setActive(true)

        paymentProvider.resetPaymentOptionsSimple()
        crewTypesProvider.setCrewSelected(true)
        requirementsProvider.clearAllCaches()

        trackOrderOpenFromList()

        when {
            ordersProvider.isOrderFinished() -> {
                // A finished order opens the finish screen with the driver marked as arrived.
                spTransportProvider.setActive(false)
                crewTypesProvider.resetTypes()
                ordersProvider.setDriverArrived(true)

                listener?.openFinishOrder()
            }
            ordersProvider.hasActiveOrder() -> {
                spTransportProvider.setActive(false)
                crewTypesProvider.resetTypes()
                listener?.openSelectCrew()
            }
            else -> return
        }

        listener?.onFinish()
    }

    /**
     * dispose does not run doOnTerminate, so the field is set to null here to let the next
     * loadBundles start.
     */
    private fun disposeBundlesLoading() {
        bundlesDisposable?.dispose()
        bundlesDisposable = null
    }

    /**
     * Restores the stored order before clearing the saved draft. A draft in state "new" opens the
     * main screen; any other state opens the finish screen. A null draft returns without
     * navigating.
     */
    private fun openUncreatedOrder() {
        ordersProvider.restoreOrderFromStore()
        ordersProvider.clearSavedDraft()
        crewTypesProvider.setCrewSelected(true)
        requirementsProvider.clearAllCaches()
        ordersProvider.resetChatManager()

        trackUncreatedOrderOpen()

        val draft = ordersProvider.getOrderDraft() ?: return

        if (draft.state == "new") {
            spTransportProvider.setActive(false)
            crewTypesProvider.resetTypes()
            listener?.openMainScreen()
        } else {
            spTransportProvider.setActive(false)
            crewTypesProvider.resetTypes()
            ordersProvider.setDriverArrived(true)

            listener?.openFinishOrder()
        }

        listener?.onFinish()
    }

    /**
     * True only when a listener exists and asks to suppress the error. With no listener, every
     * error reaches the failure handler.
     */
    private fun notifyLoadError(e: Throwable): Boolean {
        return listener?.shouldSuppressError(e) ?: false
    }

    private fun loadOrders() {
        // Skips the call while a stream is running; refreshOrders and onStart rely on this to
        // avoid duplicate subscriptions.
        if (ordersDisposable != null) return

        view.dismissSnackbar()
        view.setLoading(true, true)

        ordersDisposable = ordersProvider.observeOrders()
                .subscribeOn(Schedulers.io())
                // retries after a pause for as long as the listener accepts the error
                .retryWhen {
                    // When the listener suppresses the error, a 3000 ms timer resubscribes to
                    // observeOrders. Otherwise the error passes on to onOrdersLoadFailure.
                    it.flatMap { e -> if (notifyLoadError(e)) Flowable.timer(3000L, TimeUnit.MILLISECONDS) else Flowable.error<Long>(e) }
                }
                .flatMap {
                    // Each emitted list gets times attached on io and is collected back into one
                    // list. `?: order` only matters for a null element.
                    Flowable.fromIterable(it)
                            .subscribeOn(Schedulers.io())
                            .map { order -> attachOrderTime(order) ?: order }
                            .toList()
                            .toFlowable()
                }
                .observeOn(AndroidSchedulers.mainThread())
                .doOnTerminate { ordersDisposable = null }
                .subscribe(this::onOrdersLoadSuccess, this::onOrdersLoadFailure)
    }

    /**
     * True whenever bundle mode is off; otherwise it needs a non-empty list of system crew types.
     */
    private fun hasSelectableBundles(): Boolean {
        val crewTypes = crewTypesProvider.getSystemCrewTypes()
        return !isBundleModeEnabled() || crewTypes != null && crewTypes.isNotEmpty()
    }

    /**
     * Unlike startNewOrder, this marks the special-transport manager dirty and active and clears
     * the crew selection instead of resetting the types.
     */
    private fun startNewBundle() {
        disposeBundlesLoading()
        disposeOrdersLoading()

        view.setLoading(true, true)

        view.setActionButtonState(false)

        routesProvider.isRoutesVisible = false

        applicationProvider.resetSession()
        spTransportProvider.setDirty(true)
        crewTypesProvider.clearSelection()
        spTransportProvider.setActive(true)
        requirementsProvider.clearAllCaches()
        crewTypesProvider.setCrewSelected(true)

        listener?.openMainScreen()
        listener?.onFinish()
    }

    /**
     * Uses the view's current bundles; a null list or an out-of-range position starts no request.
     */
    private fun createBundleClickListener(): (position: Int) -> Unit {
        return { position ->
            disposeBundlesLoading()
            disposeOrdersLoading()

            view.setLoading(true, true)

            view.setActionButtonState(false)

            val bundles = view.currentBundles
            if (bundles != null && position >= 0 && position < bundles.size) {
                loadBundleDetails(bundles[position])
            }
        }
    }

    override fun showTab(type: OrderListType) {
        // Without this screen's bundle access (the company's special-transport groups too) no bundle loads
        // and no tab shows, so the orders show instead.
        displayType = if (isBundleModeEnabled()) type else OrderListType.ORDERS
    }

    /**
     * The guards in the load methods keep a running stream from being duplicated.
     */
    override fun refreshOrders() {
        loadCurrentDisplayType()
    }

    init {
        initDependencies()
    }

    fun initDependencies() {
        TaxophoneApplication.getInstance().injector.component.inject(this)
    }

    /**
     * Cancels all three streams. The helpers set the fields to null, so onStart can load again.
     */
    override fun onStop() {
        disposeBundlesLoading()
        disposeOrdersLoading()
        disposeBundleDetailsLoading()
    }

    /**
     * Reloads whichever list displayType selects each time the screen starts.
     */
    override fun onStart() {
        view.dismissSnackbar()
        loadCurrentDisplayType()
    }

    override fun getResourceProvider(): Analytics {
        return analyticsProvider
    }

    /**
     * The button label comes from displayType at attach time. Tabs are enabled only when there is
     * bundle access and selectable bundles. This needs onData first, and setCallback before it for
     * bundle access to count.
     */
    override fun onViewAttached() {
        val itemText = if (displayType == OrderListType.BUNDLES) {
            context.getString(R.string.orders_list_new_bundle)
        } else {
            context.getString(R.string.orders_list_new_order)
        }

        view.configureTabs(isBundleModeEnabled() && hasSelectableBundles(), createTabSelectedListener(),
                spTransportProvider.getBundleItemCount(), ordersProvider.getOrderCount())

        if (canCreateNewItem()) {
            view.showActionButton(itemText, createNewItemAction())
        } else {
            view.hideActionButton()
        }

        view.setupOrdersAdapter(createOrderClickListener())
        view.setupBundlesAdapter(createBundleClickListener())
    }

    override fun getOrderProvider(): OrderManager {
        return ordersProvider
    }

    /**
     * Reads displayType when tapped, not when created, so one action serves both tabs.
     */
    private fun createNewItemAction(): () -> Unit {
        return {
            if (displayType == OrderListType.BUNDLES) {
                startNewBundle()
            } else if (displayType == OrderListType.ORDERS) {
                startNewOrder()
            }
        }
    }

    private fun disposeOrdersLoading() {
        ordersDisposable?.dispose()
        ordersDisposable = null
    }

    private fun createBundleComparator(): Comparator<OrderBundle> {
        return Comparator<OrderBundle> { o1, o2 -> compareBundles(o1, o2) }
    }

    /**
     * Parses start times with DateUtils2.toCalendar. A missing start time or null bundle uses a
     * fresh current Calendar on each call. A null calendar or any exception gives 0.
     */
    private fun compareBundles(bundle1: OrderBundle?, bundle2: OrderBundle?): Int {
        try {
            val calendar1 = if (bundle1 != null) {
                val startTime = bundle1.getStartTime()
                if (startTime.isNullOrEmpty()) Calendar.getInstance() else DateUtils2.toCalendar(startTime)
            } else Calendar.getInstance()

            val calendar2 = if (bundle2 != null) {
                val startTime = bundle2.getStartTime()
                if (startTime.isNullOrEmpty()) Calendar.getInstance() else DateUtils2.toCalendar(startTime)
            } else Calendar.getInstance()

            if (calendar1 != null && calendar2 != null) {
                // Compared in whole seconds: 12.3 s and 12.9 s both become 12, so the ids decide.
                val diff = (calendar1.timeInMillis / 1000).compareTo(calendar2.timeInMillis / 1000)
                if (diff == 0) {
                    if (bundle1 != null && bundle2 != null) {
                        return bundle1.getId().compareTo(bundle2.getId())
                    }
                } else {
                    return diff
                }
            }
        } catch (e: Throwable) {
            DebugLogger.getInstance().logException(e)
        }
        return 0
    }

    override fun getNavigator(): CrewManager {
        return crewTypesProvider
    }

    /**
     * Must run before any method that touches the view.
     */
    override fun onData(view: CurrentOrdersView) {
        this.view = view
    }

    override fun getLocationProvider(): SpecialTransportManager {
        return spTransportProvider
    }

    /**
     * The checks run in order: no regular types plus canUseCrew gives the only-bundles title;
     * canUseCrew alone gives the bundles title; otherwise the orders title.
     */
    override fun getTitle(): String {
        return when {
            !crewTypesProvider.hasRegularTypes() && spTransportProvider.canUseCrew() -> context.getString(R.string.only_bundles_title)
            spTransportProvider.canUseCrew() -> context.getString(R.string.bundles_title)
            else -> context.getString(R.string.orders_activity_title)
        }
    }

    override fun setCallback(listener: CurrentOrdersPresenter.CurrentOrdersCallback) {
        this.listener = listener
    }

    private fun disposeBundleDetailsLoading() {
        bundleDetailsDisposable?.dispose()
        bundleDetailsDisposable = null
    }

    /**
     * With no listener this is false, so showTab forces ORDERS and loadBundles returns at once.
     */
    private fun isBundleModeEnabled(): Boolean {
        return listener?.hasBundlesAccess() ?: false
    }

    private fun startNewOrder() {
        disposeBundlesLoading()
        disposeOrdersLoading()

        view.setLoading(true, true)

        view.setActionButtonState(false)

        val type = crewTypesProvider.getCurrentCrewType()
        // A delivery crew type turns the crew cache on before the session is reset.
        if (type?.isDelivery() == true) crewTypesProvider.setCacheEnabled(true)

        routesProvider.isRoutesVisible = false

        applicationProvider.resetSession()
        // Marks the special-transport manager not dirty and inactive, so the main screen opens in
        // regular order mode.
        spTransportProvider.setDirty(false)
        crewTypesProvider.resetTypes()
        spTransportProvider.setActive(false)
        requirementsProvider.clearAllCaches()
        crewTypesProvider.setCrewSelected(true)

        listener?.openMainScreen()
        listener?.onFinish()

        trackNewOrderFromList()
    }

    private fun trackNewOrderFromList() {
        analyticsProvider.logCustomEvent("on_new_order_from_list", Bundle())
    }

    private fun trackOrderOpenFromList() {
        analyticsProvider.logCustomEvent("on_order_open_from_list", Bundle())
    }

    private fun trackOrdersListOpen() {
        analyticsProvider.logCustomEvent("on_orders_list_open", Bundle())
    }

    private fun trackUncreatedOrderOpen() {
        // Goes through Analytics.getInstance() rather than analyticsProvider.
        Analytics.getInstance().logCustomEvent("on_uncreated_order_open_from_list", Bundle())
    }

    private fun loadBundles() {
        // Without bundle access nothing loads and the current view state stays as it is.
        if (!isBundleModeEnabled()) return
        if (bundlesDisposable != null) return

        view.dismissSnackbar()
        view.setLoading(true, true)

        // loadServices runs first, then each list emitted by pollBundles goes through
        // attachBundleTime. retryWhen sits after both steps, so a suppressed error resubscribes
        // from loadServices.
        bundlesDisposable = spTransportProvider.loadServices()
                .toFlowable()
                .subscribeOn(Schedulers.io())
                .flatMap { spTransportProvider.pollBundles() }
                .subscribeOn(Schedulers.io())
                // retries after a pause for as long as the listener accepts the error
                .retryWhen {
                    it.flatMap { e -> if (notifyLoadError(e)) Flowable.timer(3000L, TimeUnit.MILLISECONDS) else Flowable.error<Long>(e) }
                }
                .flatMap { list ->
                    Flowable.fromIterable(list)
                            .subscribeOn(Schedulers.io())
                            .map { attachBundleTime(it) ?: it }
                            .toList()
                            .toFlowable()
                }
                .observeOn(AndroidSchedulers.mainThread())
                .doOnTerminate { bundlesDisposable = null }
                .subscribe(this::onBundleLoadSuccess, this::onBundleLoadFailure)
    }

    companion object
}
