/*
 * Runs the orders history screen. It shows a list of past orders and, for the chosen order, its
 * details, track, chat, chat map, a feedback form and a comment editor. displayType picks the
 * section and updateContent draws it. The chosen order lives in
 * ordersHistoryProvider.selectedOrder, which list taps, option dialogs and load chains all read.
 * Network and disk work runs in RxJava chains on the io scheduler, which switch to the main thread
 * before they touch the view. Every subscription goes into disposables, which onStop clears.
 * onData must supply the view before anything is drawn. Feedback goes out in two stages: the
 * rating first, then the photos.
 */
package orders_history

import app.analytics.Analytics
import android.content.Context
import android.graphics.Bitmap
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.text.TextUtils
import androidx.appcompat.app.AppCompatActivity
import app.address2.AddressBeforeCreating
import app.address2.AddressItem
import app.crew.CrewManager
import order.OrderManager
import app.order3.Order
import app.time.TimeManager
import app.ui.base.Callback
import clientinfo.ClientInfoRepository
import app.crew5.AssignedCrew
import app.orders.OrderListManager as CrewsManager
import history_helpers.AddressHelper
import history_helpers.FeedbackHelper
import history_helpers.OrdersFilter
import io.reactivex.Flowable
import io.reactivex.Single
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.schedulers.Schedulers
import java.io.IOException
import javax.inject.Inject
import app.util.EmailSender as UrlOpener
import app.rx.schedulers.DebugLogger
import media.ImageContentProvider
import order_map.ChatLocation
import order_map.OrderFlowStep
import order_map.PinType
import order_map.GeoPosition
import orderhistory.OrderHistoryManager
import ru.zenrenix.taxophone.R
import ru.zenrenix.taxophone.TaxophoneApplication
import ru.zenrenix.taxophone.provider.crew_types_provider.models.CrewType
import ru.zenrenix.taxophone.provider.order_provider.internal.AgreementPdf
import ru.zenrenix.taxophone.provider.order_provider.internal.OrderRemoteApi
import ru.zenrenix.taxophone.provider.order_provider.models.order_models.get_order_state_request.Feedback
import ru.zenrenix.taxophone.provider.order_provider.models.order_models.get_order_state_request.FiscalOperation
import ru.zenrenix.taxophone.provider.order_provider.models.order_models.get_order_state_request.OrderForStateResponse
import ru.zenrenix.taxophone.provider.orders_history_provider.models.OrdersHistoryItem
import ru.zenrenix.taxophone.provider.requirements_provider.models.Requirement
import ru.zenrenix.taxophone.provider.saved_addresses_provider.SavedAddressesProvider
import ru.zenrenix.taxophone.ui.agreement.AgreementActivity
import ru.zenrenix.taxophone.view.view.main_menu.TopBarView
import ru.zenrenix.taxophone.view.view.select_crew.ChatView
import order.OrderManager as JaldaToManager
import ui.dialog.AppDialogFragment
import ui.orders.history.FiscalOptionsDialog
import ui.orders.history.OrderOptionsDialog
import app.order4.CrewInfo
import ru.zenrenix.taxophone.ui.orders_history.OrdersHistoryActivity
import app.timezone.DriverTrack
import io.reactivex.SingleSource

class OrdersHistoryPresenter(context: Context) :
    OrdersHistoryFragmentApi {

    /**
     * Used for string lookups, dialogs and dialing. Opening the agreement screen and the
     * favourites dialog both cast it to AppCompatActivity, so any other Context makes those paths
     * throw ClassCastException.
     */
    private val context: Context
    /**
     * Set by onData. Every drawing path reads it, so any call that reaches the view before onData
     * throws UninitializedPropertyAccessException.
     */
    private lateinit var view: OrdersHistoryView
    /**
     * Host callbacks from setCallbacks. Every use goes through ?., so until the callbacks are set
     * those signals are silently dropped.
     */
    private var listener: OrdersHistoryFragmentApi.OrdersHistoryCallbacks? = null

    @Inject
    lateinit var analyticsProvider: Analytics

    @Inject
    lateinit var clientInfoProvider: ClientInfoRepository

    @Inject
    lateinit var ordersHistoryProvider: OrderHistoryManager

    @Inject
    lateinit var loggingProvider: DebugLogger

    /**
     * Imported under an alias. Used here to check favourites support and to load crew photos.
     */
    @Inject
    lateinit var crewsProvider: CrewsManager

    /**
     * Has the same OrderManager type as orderProvider through an import alias. It is only handed
     * to addressHelper.applyToOrder when an order is repeated.
     */
    @Inject
    lateinit var jaldaToProvider: JaldaToManager

    @Inject
    lateinit var savedAddressesProvider: SavedAddressesProvider

    @Inject
    lateinit var timeProvider: TimeManager

    /**
     * Only consulted in applyCrewState, to clear the selection when the crew is a partner crew.
     */
    @Inject
    lateinit var crewTypesProvider: CrewManager

    @Inject
    lateinit var mediaContentProvider: ImageContentProvider

    /**
     * The main order API here: feedback submission, photo upload, call requests, agreement loading
     * and the order draft that the repeat and reuse actions fill.
     */
    @Inject
    lateinit var orderProvider: OrderManager

    /**
     * The section that updateContent and getTitle draw. It starts on the list and changes only
     * through openSection.
     */
    private var displayType = OrdersHistorySection.ORDERS_LIST

    // Set once the rating has been sent; after that only the photos are left to upload.
    private var feedbackPending = false
    /**
     * Set from the host through setFilterVisible. It is passed to addressHelper.canAddFeedback
     * and, negated, to the detail view.
     */
    private var filterVisible = false

    // Test switch: when set, photo uploads fail after the third one.
    private var simulateFailures = false
    /**
     * Counts uploadPhotoPath calls while simulateFailures is on. uploadPhotos resets it to 0, so
     * with five photos the fourth call throws and the fifth never runs.
     */
    private var failureCount = 0
    /**
     * The slot number sent with each photo. It starts at 1 and rises only after the server accepts
     * a non-empty encoding, so it keeps counting across batches for the life of this presenter.
     */
    private var photoCounter = 1
    /**
     * 0 or 1, set by the state tabs. A value of 0 makes getFilteredOrders pass true as the filter
     * flag.
     */
    private var historyFilter = 0
    /**
     * 0, 1 or 2, set by the type chips and handed unchanged to OrdersFilter.filter.
     */
    private var listMode = 0
    /**
     * Paths that uploadPhotoPath has started on. On an upload error they go back to the view
     * through setFeedbackFiles; every success path clears them.
     */
    private val photoPaths = ArrayList<String>()
    /**
     * Local copy of the loaded history, and the list every filter runs on. When it is empty,
     * showing the list triggers a fresh load.
     */
    private var ordersList = ArrayList<OrdersHistoryItem>()
    /**
     * Holds every Rx subscription made here, so that onStop can cut them all off together.
     */
    private val disposables: CompositeDisposable = CompositeDisposable()
    private val ordersFilter: OrdersFilter = OrdersFilter()
    private val addressHelper: AddressHelper = AddressHelper()
    private val feedbackHelper: FeedbackHelper = FeedbackHelper()

    init {
        this.context = context
        injectDependencies()
    }

    private fun injectDependencies() {
        TaxophoneApplication.getInstance().injector.component.inject(this)
    }

    override fun getSection(): OrdersHistorySection {
        return displayType
    }

    override fun getAnalytics(): Analytics {
        return analyticsProvider
    }

    /**
     * The title comes from the current section, so call this after openSection to get the matching
     * text.
     */
    override fun bindTopBar(topBarView: TopBarView, callback: Callback?) {
        view.initTopBar(topBarView, callback, getTitle())
    }

    /**
     * Track chips are offered only when a current client exists and reports an individual family
     * account; a null client counts as no. The adapter, retry, tab, chip and chat listeners wired
     * here read presenter state when they fire, not when they are wired.
     */
    override fun showContent() {
        var supportsTrack = true
        if (clientInfoProvider.getCurrentClient()?.isIndividualFamilyAccount() != true) {
            supportsTrack = false
        }
        view.setupOrdersAdapter(ordersAdapterAction)
        view.setListView(retryAction)
        view.setupStateFilterTabs(stateFilterAction)
        view.showFilterChips(supportsTrack, typeFilterAction)
        view.setChatListener(createChatListener())
    }

    /**
     * Draws the current section and sets its title. Only the detail section gets a subtitle, and
     * the feedback section also asks the view to apply the comment once the form is shown.
     */
    override fun updateContent() {
        when (displayType) {
            OrdersHistorySection.ORDERS_LIST -> {
                updateOrdersList()
                view.setTopBarTitle(getTitle())
            }
            OrdersHistorySection.ORDER_DETAIL -> {
                openSelectedOrder()
                view.setTopBarTitle(getTitle(), getOrderSubtitle())
            }
            OrdersHistorySection.ORDER_TRACK -> {
                showTrack()
                view.setTopBarTitle(getTitle())
            }
            OrdersHistorySection.ORDER_CHAT -> {
                showChat()
                view.setTopBarTitle(getTitle())
            }
            OrdersHistorySection.ORDER_CHAT_MAP -> {
                showRoute()
                view.setTopBarTitle(getTitle())
            }
            OrdersHistorySection.ORDER_FEEDBACK -> {
                showOrderFeedback()
                view.setTopBarTitle(getTitle())
                view.applyCommentToFeedback()
            }
            OrdersHistorySection.ORDER_COMMENT -> {
                showCommentKeyboard()
                view.setTopBarTitle(getTitle())
            }
        }
    }

    override fun showProgress() {
        view.setLoading(true, true)
    }

    override fun setCallbacks(callbacks: OrdersHistoryFragmentApi.OrdersHistoryCallbacks) {
        listener = callbacks
    }

    /**
     * Only records the section. Every caller here follows it with updateContent to redraw.
     */
    override fun openSection(section: OrdersHistorySection) {
        displayType = section
    }

    /**
     * Resumes feedback. Once the rating has gone out, only the photos are uploaded; otherwise the
     * whole rating, comment and photo send runs.
     */
    override fun refreshOrders() {
        if (feedbackPending) {
            uploadPhotos()
        } else {
            finishFeedback()
        }
    }

    /**
     * Resets chat state and drops the history, its cache and the chosen images held by the
     * providers. The local ordersList is left as it is.
     */
    override fun clearFilters() {
        orderProvider.resetChatManager()
        ordersHistoryProvider.clearHistory()
        ordersHistoryProvider.clearCache()
        mediaContentProvider.clearSelectedImages()
    }

    /**
     * Returns a new listener on each call. Its handlers read the provider's current selection when
     * they are tapped.
     */
    override fun getOrderOptionsListener(): OrderOptionsDialog.OrderOptionsListener {
        return object : OrderOptionsDialog.OrderOptionsListener {
            /**
             * Every option works on ordersHistoryProvider.selectedOrder, not on the item the dialog
             * passes in. A null current item stops the action with a message.
             */
            override fun onDeleteOrder(item: OrdersHistoryItem?) {
                if (ordersHistoryProvider.selectedOrder == null) {
                    view.showSnackbar(
                        context.getString(R.string.dialog_about_unable_to_cancel_order_title)
                    )
                    return
                }
                val selectedOrder: OrdersHistoryItem = ordersHistoryProvider.selectedOrder
                removeOrder(selectedOrder)
            }

            /**
             * Starts a new order that ends at the chosen order's arrival point. It needs a
             * selection with loaded details and room for another order. A null arrival address
             * does nothing and shows nothing.
             */
            override fun onInsertArrival(item: OrdersHistoryItem?) {
                if (ordersHistoryProvider.selectedOrder == null) {
                    view.showSnackbar(
                        context.getString(R.string.dialog_about_unable_to_cancel_order_title)
                    )
                    return
                }
                if (ordersHistoryProvider.selectedOrder.isDetailsLoaded()) {
                    if (!orderProvider.isOrderAllowed()) {
                        view.showSnackbar(context.getString(R.string.orders_max_limit_warning))
                        return
                    }
                    // Read before the draft changes, so applyCrewState routes on the state from
                    // before this order was set up.
                    val hasActiveOrder = addressHelper.hasActiveOrder()
                    val arrivalAddress =
                        ordersHistoryProvider.selectedOrder!!.getArrivalAddress()
                    if (arrivalAddress != null) {
                        // The arrival is reused when the order was cancelled or the address has
                        // coordinates; otherwise the user only gets a message. Reuse clears the
                        // draft's preliminary info and drop-off, makes the address the last point,
                        // and points address search at the arrival pin and step.
                        if (ordersHistoryProvider.isOrderCancelled() || arrivalAddress.hasLocation()) {
                            val address = AddressBeforeCreating(arrivalAddress)
                            orderProvider.setPreliminaryInfo(null)
                            orderProvider.getOrderDraft().setLastPoint(address)
                            savedAddressesProvider.setSearchFilter(PinType.ARRIVAL)
                            orderProvider.setDropoffPoint(null)
                            savedAddressesProvider.setBundleOptions(OrderFlowStep.SELECTING_ARRIVAL_ADDRESS)
                            logOrdersHistoryArrival()
                            applyCrewState(hasActiveOrder)
                            return
                        }
                        view.showSnackbar(context.getString(R.string.arrival_address))
                    }
                } else {
                    view.showSnackbar(context.getString(R.string.dialog_about_unable_to_cancel_order_title))
                }
            }

            /**
             * Opens the chat section only when the selected order's details are loaded.
             */
            override fun onViewChat(item: OrdersHistoryItem?) {
                if (ordersHistoryProvider.selectedOrder == null) {
                    view.showSnackbar(
                        context.getString(R.string.dialog_about_unable_to_cancel_order_title)
                    )
                    return
                }
                if (ordersHistoryProvider.selectedOrder.isDetailsLoaded()) {
                    openSection(OrdersHistorySection.ORDER_CHAT)
                    updateContent()
                } else {
                    view.showSnackbar(
                        context.getString(R.string.dialog_about_unable_to_cancel_order_title)
                    )
                }
            }

            /**
             * Unlike the other options, this one reads the item the dialog passes. A single
             * operation with a non-empty URL opens that URL directly. If that URL is empty, the
             * multiple-operations check alone decides what follows. Several operations go to the
             * host with a listener that opens whichever one is picked. Null operations do nothing.
             */
            override fun onFiscalOperations(item: OrdersHistoryItem?) {
                if (item == null) {
                    return
                }
                val fiscalOperations: List<FiscalOperation>? =
                    item.getHistoryItemDetails().getFiscalOperations()
                if (fiscalOperations == null) {
                    return
                }
                if (item.isOnlySingleFiscalOperationExists()) {
                    val url: String? = fiscalOperations.first().getUrl()
                    if (!url.isNullOrEmpty()) {
                        UrlOpener.open(
                            context, fiscalOperations.first().getUrl(), loggingProvider
                        )
                        return
                    }
                }
                if (item.isMultipleFiscalOperationExists()) {
                    listener?.onFeedbackSend(item, createFiscalOperationListener())
                }
            }

            /**
             * Repeats the chosen order through addressHelper.applyToOrder with false as the flag
             * (repeatAction passes true), then points address search at the departure pin and
             * step.
             */
            override fun onRepeatReverse(item: OrdersHistoryItem?) {
                if (ordersHistoryProvider.selectedOrder == null) {
                    view.showSnackbar(
                        context.getString(R.string.dialog_about_unable_to_cancel_order_title)
                    )
                    return
                }
                if (ordersHistoryProvider.selectedOrder.isDetailsLoaded()) {
                    if (orderProvider.isOrderAllowed()) {
                        val hasActiveOrder = addressHelper.hasActiveOrder()
                        addressHelper.applyToOrder(
                            ordersHistoryProvider.selectedOrder!!,
                            false,
                            ordersHistoryProvider,
                            jaldaToProvider
                        )
                        savedAddressesProvider.setSearchFilter(PinType.DEPARTURE)
                        // The server time sync is fire-and-forget; the flow carries on without
                        // waiting for it.
                        syncServerTime()
                        savedAddressesProvider.setBundleOptions(OrderFlowStep.SELECTING_DEPARTURE_ADDRESS)
                        applyCrewState(hasActiveOrder)
                        logOrdersHistoryReverse()
                    } else {
                        view.showSnackbar(context.getString(R.string.orders_max_limit_warning))
                    }
                } else {
                    view.showSnackbar(context.getString(R.string.dialog_about_unable_to_cancel_order_title))
                }
            }

            /**
             * Starts a new order from the chosen order's departure. The provider builds the
             * pickup, which becomes both the departure and the destination stop. A null departure
             * address does nothing.
             */
            override fun onInsertDeparture(item: OrdersHistoryItem?) {
                if (ordersHistoryProvider.selectedOrder == null) {
                    view.showSnackbar(
                        context.getString(R.string.dialog_about_unable_to_cancel_order_title)
                    )
                    return
                }
                if (ordersHistoryProvider.selectedOrder.isDetailsLoaded()) {
                    if (!orderProvider.isOrderAllowed()) {
                        view.showSnackbar(context.getString(R.string.orders_max_limit_warning))
                        return
                    }
                    val hasActiveOrder = addressHelper.hasActiveOrder()
                    val departureAddress =
                        ordersHistoryProvider.selectedOrder!!.getDepartureAddress()
                    if (departureAddress != null) {
                        // The pickup is built before the allowed check; it becomes the first
                        // point of the new order.
                        val pickup: AddressBeforeCreating =
                            ordersHistoryProvider.getOrderStatusInfo(departureAddress)
                        // Reuse needs the order to be rated or the address to have coordinates;
                        // otherwise only a message is shown.
                        if (ordersHistoryProvider.isOrderRated() || departureAddress.hasLocation()) {
                            orderProvider.setPreliminaryInfo(null)
                            orderProvider.setDepartureAddress(pickup)
                            orderProvider.setDestinationStop(pickup)
                            savedAddressesProvider.setSearchFilter(PinType.DEPARTURE)
                            orderProvider.setDropoffPoint(null)
                            syncServerTime()
                            savedAddressesProvider.setBundleOptions(OrderFlowStep.SELECTING_DEPARTURE_ADDRESS)
                            logOrdersHistoryDeparture()
                            applyCrewState(hasActiveOrder)
                            return
                        }
                        view.showSnackbar(context.getString(R.string.departure_address))
                    }
                } else {
                    view.showSnackbar(context.getString(R.string.dialog_about_unable_to_cancel_order_title))
                }
            }

            /**
             * Does nothing without a selection that has details. When call requests are enabled,
             * the server is asked to call back for this order. Otherwise the phone is dialed only
             * if the details allow calling, and callDispatcher repeats that check itself.
             */
            override fun onDriverCall(item: OrdersHistoryItem?) {
                if (ordersHistoryProvider.selectedOrder?.getHistoryItemDetails() == null) {
                    return
                }
                if (canRequestCall()) {
                    val orderId: Long = ordersHistoryProvider.selectedOrder.getOrderId()
                    sendCallRequest(orderId)
                } else {
                    val details = ordersHistoryProvider.selectedOrder?.getHistoryItemDetails()
                    if (details == null || details.canCall()) {
                        callDispatcher()
                    }
                }
            }
        }
    }

    override fun setFilterVisible(visible: Boolean) {
        filterVisible = visible
    }

    override fun onData(view: OrdersHistoryView) {
        this.view = view
    }

    /**
     * Acts only while a sent rating still waits for its photos. It drops the pending flag and
     * reloads the selected order, which showOrderDetails then redraws. The section does not change
     * here.
     */
    override fun onBackPressed() {
        if (feedbackPending) {
            feedbackPending = false
            val item: OrdersHistoryItem? = ordersHistoryProvider.selectedOrder
            if (item != null) {
                reloadOrder(item)
            }
        }
    }

    fun canRequestCall(): Boolean {
        return orderProvider.isCallRequestEnabled()
    }

    /**
     * The result is only reported to the user; nothing else changes.
     */
    private fun sendCallRequest(orderId: Long) {
        disposables.add(
            orderProvider.requestCallback(orderId)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe({ showCallRequestSent() },
                    { throwable: Throwable -> onCallRequestError(throwable) })
        )
    }

    private fun showCallRequestSent() {
        view.showSnackbar(context.getString(R.string.select_crew_activity_call_request_send))
    }

    /**
     * An OrderBlockedException gets the expired text and any other error gets the general text.
     * Both are logged.
     */
    private fun onCallRequestError(t: Throwable) {
        val message: String =
            if (t is OrderRemoteApi.OrderBlockedException) context.getString(R.string.call_request_send_expired_eror) else context.getString(
                R.string.call_request_send_error
            )
        view.showSnackbar(message)
        loggingProvider.logException(t)
    }

    /**
     * A when used as a value must cover every section, so adding a section fails to compile until
     * it gets a title here.
     */
    private fun getTitle(): String {
        return when (displayType) {
            OrdersHistorySection.ORDERS_LIST -> context.getString(R.string.activity_orders_history_title_list_view)
            OrdersHistorySection.ORDER_DETAIL -> context.getString(R.string.activity_orders_history_title_detail_view)
            OrdersHistorySection.ORDER_TRACK -> context.getString(R.string.order_history_view_track)
            OrdersHistorySection.ORDER_CHAT -> context.getString(R.string.order_history_view_chat)
            OrdersHistorySection.ORDER_CHAT_MAP -> context.getString(R.string.chat_msg_driver_coords_header)
            OrdersHistorySection.ORDER_FEEDBACK -> context.getString(R.string.orders_history_add_feedback)
            OrdersHistorySection.ORDER_COMMENT -> context.getString(
                R.string.order_comment_title
            )
        }
    }

    /**
     * With no selection nothing is drawn, though updateContent still sets the title. The route,
     * chat and comment helpers below follow the same rule.
     */
    private fun showTrack() {
        val item: OrdersHistoryItem? = ordersHistoryProvider.selectedOrder
        if (item != null) {
            view.showTrack(item)
        }
    }

    private fun showRoute() {
        val item: OrdersHistoryItem? = ordersHistoryProvider.selectedOrder
        if (item != null) {
            view.showChatMap(item)
        }
    }

    /**
     * Each read of these action properties builds a new lambda, and each lambda reads presenter
     * state when it runs. This one shows the driver's phone and name, anchored to the host's
     * anchorView, or to null when no host is set.
     */
    private val crewCallAction: () -> Unit
        get() = {
            if (ordersHistoryProvider.selectedOrder != null) {
                val assignedCrew: AssignedCrew? =
                    ordersHistoryProvider.selectedOrder.getAssignedCrew()
                if (assignedCrew != null) {
                    view.showDetailDialog(
                        assignedCrew.getDriverPhone(), assignedCrew.getDriverName(),
                        listener?.anchorView
                    )
                }
            }
        }
    /**
     * Row positions are 0-based but photo slots are 1-based: tapping position 0 opens slot 1.
     * Out-of-range positions and unavailable photos are ignored.
     */
    private val photoClickAction: (Int) -> Unit
        get() = { position ->
            val selectedOrder: OrdersHistoryItem? =
                ordersHistoryProvider.selectedOrder
            if (selectedOrder != null) {
                val feedback: Feedback? = selectedOrder.getFeedback()
                if (feedback != null) {
                    val photos: List<Feedback.Photos>? = feedback.getPhotos()
                    if (photos != null) {
                        if (position >= 0 && position < photos.size) {
                            val photo: Feedback.Photos? = photos[position]
                            if (photo != null && photo.isAvailable()) {
                                openFeedbackPhoto(selectedOrder, position + 1)
                            }
                        }
                    }
                }
            }
        }
    /**
     * Tab 0 sets historyFilter to 0; tab 1 sets it to 1 and logs the event; any other position
     * keeps the old value. The list is redrawn 100 ms later through a Handler on the calling
     * thread's Looper, so this must run on a thread that has one, or myLooper()!! throws.
     */
    private val stateFilterAction: (Int) -> Unit
        get() = { position ->
            when (position) {
                0 -> historyFilter = 0
                1 -> {
                    historyFilter = 1
                    logAbortedOrdersSelected()
                }
            }
            Handler(Looper.myLooper()!!).postDelayed({ showOrdersList() }, 100L)
        }
    /**
     * Retries the load for the list or detail section and does nothing in any other section. A
     * null selection makes reloadOrder show a message instead.
     */
    private val retryAction: () -> Unit
        get() = {
            if (displayType == OrdersHistorySection.ORDERS_LIST) {
                loadOrdersList()
            } else if (displayType == OrdersHistorySection.ORDER_DETAIL) {
                reloadOrder(ordersHistoryProvider.selectedOrder)
            }
        }
    /**
     * Chip positions 0 to 2 set listMode; other positions keep it. After 100 ms the state tab with
     * the same index is selected and the list redrawn, so chip 2 leads to selectStateFilterTab(2).
     */
    private val typeFilterAction: (Int) -> Unit
        get() = { position ->
            when (position) {
                0 -> listMode = 0
                1 -> listMode = 1
                2 -> listMode = 2
            }
            Handler(Looper.myLooper()!!).postDelayed({
                view.selectStateFilterTab(position)
                showOrdersList()
            }, 100L)
        }
    /**
     * The tapped position indexes the same filtered list that showOrdersList gave the view, built
     * from the same historyFilter and listMode, so the row maps to the same item. The detail opens
     * only if the provider kept the selection.
     */
    private val ordersAdapterAction: (Int) -> Unit
        get() = { position ->
            val filtered = historyFilter == 0
            val list: ArrayList<OrdersHistoryItem> = getFilteredOrders(filtered)
            if (position >= 0 && position < list.size) {
                ordersHistoryProvider.setSelectedOrder(list[position])
                if (ordersHistoryProvider.selectedOrder != null) {
                    openSection(OrdersHistorySection.ORDER_DETAIL)
                    updateContent()
                }
            }
        }

    /**
     * Uploads the photos feedbackHelper picks from photoPaths, one at a time on the io thread. The
     * host gets onTrackClick before and onChatClick after. On success the paths are cleared, the
     * edited order reloads and the detail section returns. An error stops the remaining uploads,
     * is logged and hands photoPaths to the view. A rejected path is already in that list, because
     * uploadPhotoPath records paths before sending. With nothing to upload, the success steps run
     * at once.
     */
    private fun uploadPhotos() {
        failureCount = 0
        if (feedbackHelper.getPhotosToUpload(photoPaths).isNotEmpty()) {
            listener?.onTrackClick()
            disposables.add(Flowable.fromIterable(feedbackHelper.getPhotosToUpload(photoPaths))
                .subscribeOn(Schedulers.io())
                .map { path: String -> uploadPhotoPath(path) }
                .doOnNext { path: String -> if (!photoPaths.contains(path)) photoPaths.add(path) }
                .toList()
                .toFlowable()
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe({ uploadedPaths: List<String> ->
                    photoPaths.clear()
                    listener?.onChatClick()
                    reloadOrder(view.getEditedHistoryItem())
                    openSection(OrdersHistorySection.ORDER_DETAIL)
                    updateContent()
                }, { throwable: Throwable ->
                    listener?.onChatClick()
                    loggingProvider.logException(throwable)
                    listener?.onCommentClick()
                    view.setFeedbackFiles(photoPaths)
                }))
        } else {
            photoPaths.clear()
            listener?.onChatClick()
            reloadOrder(view.getEditedHistoryItem())
            openSection(OrdersHistorySection.ORDER_DETAIL)
            updateContent()
        }
    }

    /**
     * Runs on the io thread for each path. Files smaller than the size limit load through
     * loadSmall and others through loadLarge; with a limit of 5.0 and a size of 3.2, loadSmall is
     * used. A null bitmap or an empty encoding skips the send and the slot, yet still counts as
     * success. A rejected send throws IOException, which ends the whole batch.
     */
    private fun uploadPhotoPath(originalPath: String): String {
        // With the test switch on, the fourth call since the last reset throws before the path is
        // recorded.
        if (simulateFailures) {
            failureCount++
            if (failureCount > 3) {
                throw IOException("TEST")
            }
        }
        if (!photoPaths.contains(originalPath)) {
            photoPaths.add(originalPath)
        }
        val limit: Double = mediaContentProvider.getSizeLimit()
        val photoSize: Double = mediaContentProvider.getSize(originalPath)
        var hash: String? = null
        val photo: Bitmap? =
            if (photoSize < limit) mediaContentProvider.loadSmall(originalPath) else mediaContentProvider.loadLarge(
                originalPath
            )
        if (photo != null) {
            hash = mediaContentProvider.encode(photo)
            // Recycled right after encoding, so the bitmap must not be used past this point.
            photo.recycle()
        }
        if (hash != null && hash.length > 0) {
            val success: Boolean =
                orderProvider.sendRequirementCheck(photoCounter, hash, getEditedOrderId())
            if (!success) {
                throw IOException("feedback_photo_error")
            }
            // Advanced only after the server accepted the photo, so two accepted photos in a row
            // use slots 1 and 2.
            photoCounter++
        }
        return originalPath
    }

    /**
     * Uses the submission with requirements when the order manager has feedback requirements, and
     * the one without otherwise.
     */
    private fun finishFeedback() {
        if (orderProvider.hasFeedbackRequirements()) {
            sendFeedback()
        } else {
            sendFeedbackNoRequirements()
        }
    }

    /**
     * Logs analytics first, then sends the rating, the raw comment, the requirements from
     * getRequirements(true), the order id and the favourite kind. If the server accepts,
     * feedbackPending is set and marked on the view before mediaContentProvider.selectedImages
     * upload. Then if the photos fail, the next Done or refreshOrders retries only the photos. A
     * false reply becomes a feedback_error exception and takes the error branch, which hands
     * photoPaths back to the view.
     */
    private fun sendFeedback() {
        var comment: String? = view.getCommentValue()
        if (comment == null) {
            comment = ""
        }
        if ("black" == view.getFavoriteKind()) {
            analyticsProvider.logDriverBlacklisted()
            logAddDriverToBlackList()
        }
        if ("favourite" == view.getFavoriteKind()) {
            analyticsProvider.logDriverFavorited()
            logAddDriverToFavorite()
        }
        logRatingChange()
        logFeedbackChange()
        logFeedbackComment()
        analyticsProvider.logRatingSent(view.getRatingValue())
        // Cleared before the send, so only this round's paths are kept for the error branch.
        photoPaths.clear()
        listener?.onTrackClick()
        val requirements: List<Requirement> = orderProvider.getRequirements(true)
        // Ratings below 0 are sent as 0: -1 sends 0, while 4 sends 4.
        val rating: Int = if (view.getRatingValue() > -1) view.getRatingValue() else 0
        val orderId: Long = getEditedOrderId()
        disposables.add(
            orderProvider.submitRequirementsAsync(
                requirements,
                rating,
                comment,
                orderId,
                view.getFavoriteKind()
            ).toFlowable()
                .observeOn(AndroidSchedulers.mainThread())
                .flatMap<List<String>> { success: Boolean ->
                    if (success) {
                        feedbackPending = true
                        view.setFeedbackWasSent(true)
                        Flowable.fromIterable(mediaContentProvider.selectedImages)
                            .subscribeOn(Schedulers.io())
                            .map { path: String -> uploadPhotoPath(path) }
                            .toList()
                            .toFlowable()
                    } else {
                        Flowable.error(Exception("feedback_error"))
                    }
                }
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe({ uploadedPaths: List<String> ->
                    photoPaths.clear()
                    listener?.onChatClick()
                    reloadOrder(view.getEditedHistoryItem())
                    openSection(OrdersHistorySection.ORDER_DETAIL)
                    updateContent()
                }, { throwable: Throwable ->
                    listener?.onChatClick()
                    loggingProvider.logException(throwable)
                    listener?.onCommentClick()
                    view.setFeedbackFiles(photoPaths)
                })
        )
    }

    /**
     * Clears the provider's saved list and ordersList before loading, so a failed load leaves an
     * empty list rather than stale rows.
     */
    private fun loadOrdersList() {
        view.dismissSnackbar()
        view.setLoading(true, true)
        ordersHistoryProvider.saveHistoryList(null)
        ordersList.clear()
        disposables.add(ordersHistoryProvider.loadHistory()
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(::onOrdersLoaded, ::onListLoadFailed))
    }

    /**
     * Appends to ordersList, which loadOrdersList emptied. A null or empty result shows the empty
     * state, and showOrdersList applies the current filters either way.
     */
    private fun onOrdersLoaded(orders: List<OrdersHistoryItem>?) {
        view.setLoading(false, false)
        if (!orders.isNullOrEmpty()) {
            ordersList.addAll(orders)
        } else {
            view.showEmptyState()
        }
        showOrdersList()
    }

    /**
     * Shows a message whose button reruns loadOrdersList, and logs the error.
     */
    private fun onListLoadFailed(t: Throwable) {
        view.setLoading(false, false)
        val message: String = context.getString(R.string.family_payments_data_load_failure_msg)
        val button: String = context.getString(R.string.chat_msg_send_error_repeat)
        view.showSnackbar(
            message,
            button,
            { loadOrdersList() })
        loggingProvider.logException(t)
    }

    /**
     * A historyFilter of 0 means the filter flag is true. The view gets its own freshly filtered
     * list, and the empty state follows the same filter.
     */
    private fun showOrdersList() {
        val history = historyFilter == 0
        val list: ArrayList<OrdersHistoryItem> = getFilteredOrders(history)
        view.setOrdersList(getFilteredOrders(history))
        view.setLoading(false, false)
        if (list.isEmpty()) {
            view.showEmptyState()
        } else {
            view.hideEmptyState()
        }
    }

    /**
     * When the list has rows it is shown without a request. An empty list, including an empty
     * history, loads again each time it is shown. Drawing the list also clears feedbackPending,
     * which ends any pending photo stage.
     */
    private fun updateOrdersList() {
        if (ordersList.isEmpty()) {
            loadOrdersList()
        } else {
            showOrdersList()
        }
        feedbackPending = false
    }

    /**
     * Each detail opening resets the order manager's chat state. Orders without loaded details are
     * fetched first and drawn in onCrewLoaded. The detail analytics event is logged only when the
     * details were already present.
     */
    private fun openSelectedOrder() {
        if (ordersHistoryProvider.selectedOrder == null) {
            return
        }
        orderProvider.resetChatManager()
        if (!ordersHistoryProvider.selectedOrder!!.isDetailsLoaded()) {
            loadOrderDetails()
        } else {
            showOrderDetails()
            logOrdersHistoryDetail()
        }
    }

    private fun showOrderDetails() {
        val canAddFeedback = addressHelper.canAddFeedback(ordersHistoryProvider.selectedOrder, filterVisible)
        // The feedback callback is null when addressHelper refuses feedback for this order and
        // filter state.
        val feedbackCallback: (() -> Unit)? = if (canAddFeedback) feedbackAction else null
        val item: OrdersHistoryItem? = ordersHistoryProvider.selectedOrder
        if (item != null) {
            // The arguments must follow the view method's parameter order; the many booleans can
            // be swapped without a compile error.
            view.showOrderDetails(
                item, trackAction, loadErrorAction, canAddFeedback,
                canRepeatOrder(), feedbackCallback, photoClickAction, repeatAction,
                menuAction, retryAction, !filterVisible,
                orderProvider.isOrderConfirmed(), hasCrewGroup(), downloadAgreementAction,
                hasAssignedCrew(), crewCallAction
            )
        }
    }

    /**
     * A message with an empty button label and no action.
     */
    private val loadErrorAction: () -> Unit
        get() = {
            view.showSnackbar(
                context.getString(R.string.family_payments_data_load_failure_msg),
                "", null
            )
        }
    /**
     * Switches to the track section and logs the event through the Analytics singleton.
     */
    private val trackAction: () -> Unit
        get() = {
            openSection(OrdersHistorySection.ORDER_TRACK)
            updateContent()
            Analytics.getInstance().logTrackOpened()
        }

    /**
     * Shows the form with its comment, done, add-photo and open-photo actions, then asks the host
     * to hide the keyboard for the comment view.
     */
    private fun showOrderFeedback() {
        val item: OrdersHistoryItem? = ordersHistoryProvider.selectedOrder
        if (item != null) {
            view.showFeedback(
                item, openCommentAction, doneAction,
                addPhotoAction, photoOpenAction
            )
            listener?.onHideKeyboard(view.getOrderCommentView())
        }
    }

    /**
     * The argument is a photo path; null or empty is ignored. Once the rating is sent, the viewer
     * gets a copy of the chosen images, otherwise an empty list. Its close callback later passes
     * that list to view.setFeedbackFiles.
     */
    private val photoOpenAction: (String?) -> Unit
        get() = { text ->
            if (!text.isNullOrEmpty()) {
                val photos: List<String> =
                    if (feedbackPending) copyPhotoPaths() else emptyList()
                listener?.onOpenMediaViewer(text, true, OrdersLoadedCallback(this, photos))
            }
        }

    /**
     * Copies the provider's list, so later changes to that list do not alter what a close callback
     * hands the view. A null list gives an empty one.
     */
    private fun copyPhotoPaths(): List<String> {
        val paths: List<String>? = mediaContentProvider.selectedImages
        if (paths != null) {
            val result = ArrayList<String>()
            result.addAll(paths)
            return result
        }
        return emptyList()
    }

    /**
     * Opens the viewer with no path, using OrdersHistoryLoadedCallback, which behaves like
     * OrdersLoadedCallback.
     */
    private val addPhotoAction: () -> Unit
        get() = {
            val photos: List<String> =
                if (feedbackPending) copyPhotoPaths() else emptyList()
            listener?.onOpenMediaViewer(null, true, OrdersHistoryLoadedCallback(this, photos))
            logAddPhoto()
        }
    /**
     * Records the order's id as the feedback order before the form is drawn.
     */
    private val feedbackAction: () -> Unit
        get() = {
            if (ordersHistoryProvider.selectedOrder != null) {
                openSection(OrdersHistorySection.ORDER_FEEDBACK)
                orderProvider.setFeedbackOrderId(ordersHistoryProvider.selectedOrder.getOrderId())
                updateContent()
            }
        }
    /**
     * Switches to comment editing; updateContent then asks the host to show the keyboard.
     */
    private val openCommentAction: () -> Unit
        get() = {
            openSection(OrdersHistorySection.ORDER_COMMENT)
            updateContent()
        }
    private val doneAction: () -> Unit
        get() = { onFeedbackDoneClicked() }
    /**
     * Works like the dialog's reverse option but passes true as the applyToOrder flag. The repeat
     * event is logged whether or not the order limit stopped it. A missing selection or missing
     * details shows a message and logs nothing.
     */
    private val repeatAction: () -> Unit
        get() = {
            if (ordersHistoryProvider.selectedOrder != null && ordersHistoryProvider.selectedOrder.isDetailsLoaded()) {
                if (orderProvider.isOrderAllowed()) {
                    val hasActiveOrder = addressHelper.hasActiveOrder()
                    addressHelper.applyToOrder(
                        ordersHistoryProvider.selectedOrder!!,
                        true,
                        ordersHistoryProvider,
                        jaldaToProvider
                    )
                    savedAddressesProvider.setSearchFilter(PinType.DEPARTURE)
                    syncServerTime()
                    savedAddressesProvider.setBundleOptions(OrderFlowStep.SELECTING_DEPARTURE_ADDRESS)
                    applyCrewState(hasActiveOrder)
                } else {
                    view.showSnackbar(context.getString(R.string.orders_max_limit_warning))
                }
                logOrdersHistoryRepeat()
            } else {
                view.showSnackbar(context.getString(R.string.dialog_about_unable_to_cancel_order_title))
            }
        }
    /**
     * Passes the selection, which may be null, to the host and logs the event.
     */
    private val menuAction: () -> Unit
        get() = {
            listener?.onItemClick(ordersHistoryProvider.selectedOrder)
            logOrdersHistoryMenu()
        }
    /**
     * Loads the agreement as Base64 for the selection, saves it, then renders a preview bitmap.
     * Both the success and the error handler reset the detail view on the main thread. With no
     * selection, only an error message shows.
     */
    private val downloadAgreementAction: () -> Unit
        get() = {
            if (ordersHistoryProvider.selectedOrder != null) {
                disposables.add(
                    orderProvider.loadAgreement(
                        ordersHistoryProvider.selectedOrder.getOrderId()
                    )
                        .subscribeOn(Schedulers.io())
                        .flatMap { agreement: String -> Single.just(AgreementPdf.saveAgreementFromBase64(agreement)) }
                        .flatMap { saved: Boolean ->
                            Single.fromCallable {
                                // Throwing inside fromCallable turns a failed save into an error
                                // for showAgreementLoadError.
                                if (!saved) throw IOException("agreement not saved")
                                AgreementPdf.renderAgreementPreview()
                            }
                        }
                        .observeOn(AndroidSchedulers.mainThread())
                        .subscribe(
                            ::onAgreementLoaded,
                            ::showAgreementLoadError
                        )
                )
            } else {
                view.showSnackbar(context.getString(R.string.download_agreement_error))
            }
        }

    /**
     * A null preview shows an error instead of opening the agreement screen.
     */
    private fun onAgreementLoaded(bitmap: Bitmap?) {
        view.resetDetailView()
        if (bitmap != null) {
            AgreementActivity.start(context as AppCompatActivity)
        } else {
            view.showSnackbar(context.getString(R.string.download_agreement_error))
        }
    }

    private fun showAgreementLoadError(t: Throwable) {
        view.resetDetailView()
        view.showSnackbar(context.getString(R.string.download_agreement_error))
        loggingProvider.logException(t)
    }

    private fun showChat() {
        val item: OrdersHistoryItem? = ordersHistoryProvider.selectedOrder
        if (item != null) {
            view.showChat(item)
        }
    }

    /**
     * Draws the comment editor and asks the host to show the keyboard for it.
     */
    private fun showCommentKeyboard() {
        val item: OrdersHistoryItem? = ordersHistoryProvider.selectedOrder
        if (item != null) {
            view.showComment(item)
            listener?.onShowKeyboard(view.getOrderCommentView())
        }
    }

    /**
     * Loads details for the selection in this order: drop the cached crew entry, re-fetch by id if
     * the response has id 0, fill the route unless one is present, write details into the item,
     * save it, load crew photos, and drop the crew cache again. Each step re-reads selectedOrder,
     * so the selection must stay set until the chain ends; a null there becomes an error in
     * onDetailsError.
     */
    private fun loadOrderDetails() {
        view.setLoading(true, true)
        view.dismissSnackbar()
        disposables.add(ordersHistoryProvider.fetchOrderState(
            ordersHistoryProvider.selectedOrder
        )
            .subscribeOn(Schedulers.io())
            .observeOn(Schedulers.io())
            .flatMap { response: OrderForStateResponse? -> updateOrderState(response) }
            .flatMap { order: OrderForStateResponse ->
                resolveOrderResponse(
                    order,
                    ordersHistoryProvider.selectedOrder!!
                )
            }
            .flatMap { order: OrderForStateResponse ->
                loadOrderForItem(
                    order, ordersHistoryProvider.selectedOrder!!,
                    false
                )
            }
            .flatMap { order: OrderForStateResponse ->
                ordersHistoryProvider.applyOrderDetails(
                    order,
                    ordersHistoryProvider.selectedOrder!!
                )
            }
            .doOnSuccess {
                ordersHistoryProvider.saveItem(
                    ordersHistoryProvider.selectedOrder!!
                )
            }
            .flatMap { order: OrderForStateResponse -> loadAssignedCrew(order) }
            .flatMap { crew: AssignedCrew -> ensureAssignedCrew(crew) }
            .doOnSuccess { crew: AssignedCrew ->
                ordersHistoryProvider.removeOrderFromCache(
                    crew
                )
            }
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(::onCrewLoaded, ::onDetailsError)
        )
    }

    /**
     * An order id of 0 in the response means the state is fetched again by the item's own id: a
     * response id of 0 with item id 1234 loads "1234". Any other id passes through unchanged.
     */
    private fun resolveOrderResponse(
        response: OrderForStateResponse,
        item: OrdersHistoryItem
    ): Single<OrderForStateResponse> {
        if (response.getOrderId() == 0L) {
            return orderProvider.loadOrderState(item.getOrderId().toString())
        }
        return Single.just(response)
    }

    /**
     * A null response or item gives an empty response. With forceLoad set, or when neither the
     * response nor the item has route points, the track is loaded from the server. When only the
     * item has points, they are copied in: 0 response points and 12 item points yield a response
     * with those 12. Points already in the response are kept.
     */
    private fun loadOrderForItem(
        response: OrderForStateResponse?, selectedItem: OrdersHistoryItem?,
        forceLoad: Boolean
    ): Single<OrderForStateResponse> {
        if (response == null || selectedItem == null) {
            return Single.just(OrderForStateResponse())
        }
        val items: ArrayList<GeoPosition>? = response.getRoutePoints()
        val details: ArrayList<GeoPosition>? = selectedItem.getOrderTrack()
        val allowDetails = (items == null || items.isEmpty()) && (details == null || details.isEmpty())
        if (allowDetails || forceLoad) {
            return orderProvider.loadOrderTrack(response)
        }
        if (items == null || items.isEmpty()) {
            if (details == null || details.isEmpty()) {
                return Single.just(OrderForStateResponse())
            }
            response.setRoutePoints(details)
        }
        return Single.just(response)
    }

    /**
     * For unfinished orders, crew photos are loaded on a fresh AssignedCrew. Finished orders pass
     * through without a request.
     */
    private fun loadAssignedCrew(response: OrderForStateResponse): Single<AssignedCrew> {
        val assigned = AssignedCrew(response.getCrewInfo())
        if (!ordersHistoryProvider.isOrderFinished(assigned)) {
            return crewsProvider.loadPhotos(AssignedCrew(response.getCrewInfo()))
        }
        return Single.just(assigned)
    }

    /**
     * The retry reruns the whole detail load; the error is logged.
     */
    private fun onDetailsError(throwable: Throwable) {
        view.setLoading(false, false)
        view.showSnackbar(
            context.getString(R.string.family_payments_data_load_failure_msg), context.getString(
                R.string.chat_msg_send_error_repeat
            )
        ) { loadOrderDetails() }
        loggingProvider.logException(throwable)
    }

    /**
     * The crew value is not used. Details are drawn only if the selection reports loaded details;
     * otherwise a retry message appears.
     */
    private fun onCrewLoaded(crew: AssignedCrew) {
        view.setLoading(false, false)
        if (ordersHistoryProvider.selectedOrder != null
            && ordersHistoryProvider.selectedOrder!!.isDetailsLoaded()
        ) {
            showOrderDetails()
        } else {
            view.showSnackbar(
                context.getString(R.string.family_payments_data_load_failure_msg),
                context.getString(
                    R.string.chat_msg_send_error_repeat
                )
            ) { loadOrderDetails() }
        }
    }

    /**
     * Answers from the view's detail-editing state; the presenter keeps no load flag of its own.
     */
    override fun isLoading(): Boolean {
        return view.isDetailEditing()
    }

    /**
     * A null response or one with id 0 passes through unchanged. Otherwise the cached entry for
     * that crew is found and removed.
     */
    private fun updateOrderState(response: OrderForStateResponse?): Single<OrderForStateResponse> {
        if (response != null && response.getOrderId() != 0L) {
            val cached: AssignedCrew =
                ordersHistoryProvider.findCachedOrder(AssignedCrew(response.getCrewInfo()))
            ordersHistoryProvider.removeOrderFromCache(cached)
        }
        return Single.just(response)
    }

    /**
     * Unfinished orders also load the small photo; finished orders pass through.
     */
    private fun ensureAssignedCrew(crew: AssignedCrew): Single<AssignedCrew> {
        return if (!ordersHistoryProvider.isOrderFinished(crew)) {
            crewsProvider.loadPhotoSmall(crew)
        } else Single.just(crew)
    }

    /**
     * Returns 0 when the view has no edited item, and that 0 then goes out as the order id.
     */
    private fun getEditedOrderId(): Long {
        val edited: OrdersHistoryItem? = view.getEditedHistoryItem()
        return edited?.getOrderId() ?: 0L
    }

    /**
     * True only when the selection has a crew group that is a client agreement.
     */
    private fun hasCrewGroup(): Boolean {
        if (ordersHistoryProvider.selectedOrder != null) {
            val crewGroup: CrewType? =
                ordersHistoryProvider.selectedOrder.getCrewGroup()
            if (crewGroup != null) {
                return crewGroup.isClientAgreement()
            }
        }
        return false
    }

    /**
     * True if the crew has a driver name or a driver phone; an empty name with a phone still
     * counts.
     */
    private fun hasAssignedCrew(): Boolean {
        if (ordersHistoryProvider.selectedOrder != null) {
            val assignedCrew: AssignedCrew? =
                ordersHistoryProvider.selectedOrder.getAssignedCrew()
            if (assignedCrew != null) {
                return !(assignedCrew.getDriverName().isNullOrEmpty()
                        && assignedCrew.getDriverPhone().isNullOrEmpty())
            }
        }
        return false
    }

    /**
     * Any positive rating, non-empty comment, favourite change or address edit counts. A rating of
     * 0 on its own does not.
     */
    private fun hasUnsavedChanges(): Boolean {
        var comment: String? = view.getCommentValue()
        if (comment == null) {
            comment = ""
        }
        return view.getRatingValue() > 0 || comment.length > 0 || isFavoriteChanged() ||
                addressHelper.isEdited(orderProvider)
    }

    /**
     * Decides what Done does, in this order. If nothing changed, it goes back to the detail
     * section. A low rating without a required comment stops here. An already-sent rating uploads
     * the remaining photos or returns to the detail section. Otherwise the rating is sent, first
     * asking for confirmation when favourites are on and the kind is favourite.
     */
    private fun onFeedbackDoneClicked() {
        if (!hasUnsavedChanges()) {
            openSection(OrdersHistorySection.ORDER_DETAIL)
            updateContent()
            return
        }
        val ratingValue = view.getRatingValue()
        // Ratings 1 to 3 need a comment when the order manager requires one. Rating 2 with an
        // empty comment calls onDetailClose and sends nothing; rating 4 goes on.
        if (ratingValue in 1..3 && OrderManager.getInstance().isCommentRequiredForLowRating()) {
            if (TextUtils.isEmpty(view.getCommentValue())) {
                listener?.onDetailClose()
                return
            }
        }
        if (feedbackPending) {
            if (feedbackHelper.hasPhotosToUpload(photoPaths)) {
                uploadPhotos()
                return
            }
            photoPaths.clear()
            listener?.onChatClick()
            reloadOrder(view.getEditedHistoryItem())
            openSection(OrdersHistorySection.ORDER_DETAIL)
            updateContent()
            return
        }
        val favoriteKind = view.getFavoriteKind()
        if (crewsProvider.isFavoritesEnabled() && "favourite" == favoriteKind) {
            // The dialog is not cancelable, so one button always runs and both end in
            // finishFeedback. No sets the kind to usual unless it is black.
            AppDialogFragment.Builder(context as AppCompatActivity)
                .setTitleRes(R.string.finish_order_rating_keep_in_favorites_dialog_title)
                .setMessageRes(R.string.finish_order_rating_keep_in_favorites_dialog_msg)
                .setFirstButton(R.string.app_yes) {
                    view.setFavoriteKind("favourite")
                    finishFeedback()
                }
                .setSecondButton(R.string.app_no) {
                    if ("black" != view.getFavoriteKind()) {
                        view.setFavoriteKind("usual")
                    }
                    finishFeedback()
                }
                .setCancelable(false)
                .show(null)
        } else {
            finishFeedback()
        }
    }

    /**
     * Deletes the order from history, then its cached item, then its cached crew. Only the crew
     * deletion's boolean reaches onOrderRemoved; the item deletion's result is dropped.
     */
    private fun removeOrder(item: OrdersHistoryItem) {
        view.dismissSnackbar()
        view.setLoading(true, true)
        logOrdersHistoryRemove()
        disposables.add(
            ordersHistoryProvider.deleteOrderFromHistory(item)
                .subscribeOn(Schedulers.io())
                .andThen(ordersHistoryProvider.deleteCachedItem(item))
                .flatMap { deleted: Boolean ->
                    ordersHistoryProvider.deleteCachedItem(
                        item.getAssignedCrew()
                    )
                }
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(
                    { success: Boolean -> onOrderRemoved(success, item) },
                    { throwable: Throwable -> onOrderRemoveFailed(throwable, item) })
        )
    }

    /**
     * The retry reruns removal for the same item.
     */
    private fun onOrderRemoveFailed(throwable: Throwable, item: OrdersHistoryItem) {
        view.setLoading(false, false)
        view.showSnackbar(
            context.getString(R.string.family_payments_data_load_failure_msg), context.getString(
                R.string.chat_msg_send_error_repeat
            )
        ) { removeOrder(item) }
        loggingProvider.logException(throwable)
    }

    /**
     * On success the item is removed locally and the list returns; a false result offers a retry.
     */
    private fun onOrderRemoved(success: Boolean, item: OrdersHistoryItem) {
        view.setLoading(false, false)
        if (success) {
            removeFromOrdersList(item)
            openSection(OrdersHistorySection.ORDERS_LIST)
            updateContent()
        } else {
            view.showSnackbar(
                context.getString(R.string.family_payments_data_load_failure_msg), context.getString(
                    R.string.chat_msg_send_error_repeat
                )
            ) { removeOrder(item) }
        }
    }

    /**
     * If the item is in the provider's list, it is removed there, from ordersList and from the
     * cache. If it is missing and that list is empty, an empty list is saved. ordersList is then
     * rebuilt from the provider's list; a null list leaves ordersList untouched.
     */
    private fun removeFromOrdersList(item: OrdersHistoryItem) {
        val list: MutableList<OrdersHistoryItem>? = ordersHistoryProvider.getOrderList()
        if (list != null) {
            if (addressHelper.indexOf(item, list) != -1) {
                list.remove(item)
                ordersList.remove(item)
                ordersHistoryProvider.removeCachedItem(item)
            } else if (list.isEmpty()) {
                ordersHistoryProvider.saveHistoryList(ArrayList())
            }
            ordersList.clear()
            ordersList.addAll(list)
        }
    }

    /**
     * Reloads an order from scratch; a null item shows a message with no retry. The cached item
     * and crew are deleted and the state fetched. Then the route is always reloaded because
     * forceLoad is true, the details are applied, stale cache entries are removed, the item is
     * re-saved and crew photos load. It works on the given item, but onOrderReloaded judges
     * success by the selection.
     */
    private fun reloadOrder(item: OrdersHistoryItem?) {
        if (item == null) {
            view.showSnackbar(
                context.getString(R.string.dialog_about_unable_to_cancel_order_title),
                "",
                null
            )
            return
        }
        view.setLoading(true, true)
        view.dismissSnackbar()
        disposables.add(
            ordersHistoryProvider.deleteCachedItem(item)
                .subscribeOn(Schedulers.io())
                .observeOn(Schedulers.io())
                .flatMap { ordersHistoryProvider.deleteCachedItem(item.getAssignedCrew()) }
                .flatMap { ordersHistoryProvider.fetchOrderState(item) }
                .flatMap { response: OrderForStateResponse? -> updateOrderState(response) }
                .flatMap { response: OrderForStateResponse? -> resolveOrderResponse(response!!, item) }
                .flatMap { response: OrderForStateResponse? -> loadOrderForItem(response, item, true) }
                .flatMap { response: OrderForStateResponse? ->
                    ordersHistoryProvider.applyOrderDetails(response, item)
                }
                .doOnSuccess {
                    ordersHistoryProvider.removeCachedItem(item.getAssignedCrew())
                    ordersHistoryProvider.removeCachedItem(item)
                    ordersHistoryProvider.saveItem(item)
                }
                .flatMap { response: OrderForStateResponse? -> loadAssignedCrew(response!!) }
                .flatMap { crew: AssignedCrew -> ensureAssignedCrew(crew) }
                .doOnSuccess { crew: AssignedCrew -> ordersHistoryProvider.removeOrderFromCache(crew) }
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(
                    { onOrderReloaded(item) },
                    { throwable: Throwable -> onOrderReloadFailed(throwable, item) })
        )
    }

    /**
     * Draws details only if the selection has loaded details; otherwise it offers to reload the
     * same item.
     */
    private fun onOrderReloaded(item: OrdersHistoryItem) {
        view.setLoading(false, false)
        if (ordersHistoryProvider.selectedOrder != null
            && ordersHistoryProvider.selectedOrder!!.isDetailsLoaded()
        ) {
            showOrderDetails()
            return
        }
        view.showSnackbar(
            context.getString(R.string.family_payments_data_load_failure_msg),
            context.getString(R.string.chat_msg_send_error_repeat)
        ) { reloadOrder(item) }
    }

    private fun onOrderReloadFailed(throwable: Throwable, item: OrdersHistoryItem) {
        view.setLoading(false, false)
        view.showSnackbar(
            context.getString(R.string.family_payments_data_load_failure_msg),
            context.getString(R.string.chat_msg_send_error_repeat)
        ) { reloadOrder(item) }
        loggingProvider.logException(throwable)
    }

    /**
     * slot is 1-based. A path already stored for this item and slot opens at once; otherwise the
     * photo is downloaded, saved and then opened.
     */
    private fun openFeedbackPhoto(item: OrdersHistoryItem, slot: Int) {
        view.dismissSnackbar()
        val path: String? = ordersHistoryProvider.getItemState(item, slot)
        if (!path.isNullOrEmpty()) {
            listener?.onOpenMediaViewer(path)
        } else {
            view.setLoading(true, true)
            disposables.add(orderProvider.loadFeedbackPhoto(item.getOrderId(), slot)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(
                    { loadedPath: String? -> onPhotoChosen(loadedPath, item, slot) },
                    { throwable: Throwable -> onPhotoLoadFailed(throwable, item, slot) })
            )
        }
    }

    /**
     * An empty path shows an error. A bitmap that fails to load, or a save that returns no path,
     * ends without any message.
     */
    private fun onPhotoChosen(path: String?, item: OrdersHistoryItem, slot: Int) {
        view.setLoading(false, false)
        if (!path.isNullOrEmpty()) {
            view.dismissSnackbar()
            val photo: Bitmap? = mediaContentProvider.loadBitmap(path)
            if (photo != null) {
                val photoPath: String? = ordersHistoryProvider.saveOrderImage(photo, item, slot)
                if (!photoPath.isNullOrEmpty()) {
                    listener?.onOpenMediaViewer(photoPath)
                }
            }
        } else {
            view.showSnackbar(context.getString(R.string.orders_history_feedback_photo_load_error))
        }
    }

    /**
     * The retry downloads the same slot again.
     */
    private fun onPhotoLoadFailed(throwable: Throwable, item: OrdersHistoryItem, slot: Int) {
        view.setLoading(false, false)
        loggingProvider.logException(throwable)
        view.showSnackbar(
            context.getString(R.string.orders_history_feedback_photo_load_error),
            context.getString(R.string.chat_msg_send_error_repeat)
        ) { openFeedbackPhoto(item, slot) }
    }

    /**
     * Passes the list mode, the flag derived from historyFilter, and then the local list.
     */
    private fun getFilteredOrders(filtered: Boolean): ArrayList<OrdersHistoryItem> {
        return ordersFilter.filter(listMode, filtered, ordersList)
    }

    /**
     * Each of these log helpers fires only when its part of the feedback is present: a positive
     * rating, requirements on the current order, or a non-empty comment.
     */
    private fun logRatingChange() {
        if (view.getRatingValue() > 0) {
            analyticsProvider.logCustomEvent("on_rating_change", Bundle())
        }
    }

    private fun logFeedbackChange() {
        val order: Order? = orderProvider.getCurrentOrder()
        if (order != null) {
            val requirements: Collection<*>? = order.getRequirements()
            if (requirements != null && !requirements.isEmpty()) {
                analyticsProvider.logCustomEvent("on_feedback_change", Bundle())
            }
        }
    }

    private fun logFeedbackComment() {
        val isCommentEmpty =
            view.getCommentValue() == null || view.getCommentValue()!!.isEmpty()
        if (!isCommentEmpty) {
            analyticsProvider.logCustomEvent("on_feedback_comment", Bundle())
        }
    }

    private fun logAddDriverToBlackList() {
        analyticsProvider.logCustomEvent("on_add_driver_to_black_list", Bundle())
    }

    private fun logAddDriverToFavorite() {
        analyticsProvider.logCustomEvent("on_add_driver_to_favorite", Bundle())
    }

    /**
     * True when the chosen kind turns the crew's stored kind from favourite to usual or back, or
     * when the chosen kind is "black".
     */
    private fun isFavoriteChanged(): Boolean {
        // With favourites off, this returns false for every kind, black included.
        if (!crewsProvider.isFavoritesEnabled()) {
            return false
        }
        // A missing edited item, crew or stored kind counts as usual, so picking favourite in that
        // case is a change.
        val storedKind = view.getEditedHistoryItem()?.assignedCrew?.favouriteKind ?: "usual"
        if ("favourite" == storedKind
            && "usual" == view.getFavoriteKind()
        ) {
            return true
        }
        if ("usual" == storedKind
            && "favourite" == view.getFavoriteKind()
        ) {
            return true
        }
        return "black" == view.getFavoriteKind()
    }

    private fun logAddPhoto() {
        analyticsProvider.logCustomEvent("on_add_photo", Bundle())
    }

    /**
     * Dials the client phone from the details, or an empty string when there is none, and only if
     * the details are missing or allow calling.
     */
    private fun callDispatcher() {
        val details = ordersHistoryProvider.selectedOrder?.getHistoryItemDetails()
        if (details == null || details.canCall()) {
            val phone: String? =
                ordersHistoryProvider.selectedOrder?.getHistoryItemDetails()?.getClientPhone()
            addressHelper.dial(context, phone ?: "")
        }
    }

    /**
     * Fire-and-forget: errors are only logged and nothing touches the view, so the chain stays on
     * the io thread.
     */
    private fun syncServerTime() {
        disposables.add(timeProvider.sendInitialOrderTime()
            .subscribeOn(Schedulers.io())
            .observeOn(Schedulers.io())
            .subscribe(
                { },
                { throwable: Throwable -> loggingProvider.logException(throwable) })
        )
    }

    /**
     * Redraws whichever section is current.
     */
    override fun onStart() {
        updateContent()
    }

    /**
     * Drops the loads still running; the screen is going away.
     */
    override fun onStop() {
        // clear, unlike dispose, leaves the container usable, so chains started after a later
        // onStart are still tracked.
        disposables.clear()
    }

    /**
     * A text from the driver as the history shows it: one kind of line break, no blanks around it.
     */
    private fun mapIncomingText(text: String): String {
        // For example, "  hi\r\nthere " becomes "hi\nthere".
        return text.replace("\r\n", "\n").trim()
    }

    private fun logOrdersHistoryReverse() {
        analyticsProvider.logCustomEvent("on_orders_history_reverse", Bundle())
    }

    private fun logOrdersHistoryRepeat() {
        analyticsProvider.logCustomEvent("on_orders_history_repeat", Bundle())
    }

    private fun logOrdersHistoryDetail() {
        analyticsProvider.logCustomEvent("on_orders_history_detail", Bundle())
    }

    private fun logOrdersHistoryDeparture() {
        analyticsProvider.logCustomEvent("on_orders_history_departure", Bundle())
    }

    private fun logOrdersHistoryArrival() {
        analyticsProvider.logCustomEvent("on_orders_history_arrival", Bundle())
    }

    private fun logOrdersHistoryMenu() {
        analyticsProvider.logCustomEvent("on_orders_history_menu", Bundle())
    }

    private fun logOrdersHistoryRemove() {
        analyticsProvider.logCustomEvent("on_orders_history_remove", Bundle())
    }

    private fun logAbortedOrdersSelected() {
        analyticsProvider.logCustomEvent("on_aborted_orders_selected", Bundle())
    }

    /**
     * Partner crews have their selection cleared first. The host then gets onMapClick if an order
     * was active before the draft changed, and onCallClick otherwise.
     */
    private fun applyCrewState(hasActiveOrder: Boolean) {
        if (crewTypesProvider.isPartnerCrew()) {
            crewTypesProvider.clearSelection()
        }
        if (hasActiveOrder) {
            listener?.onMapClick()
        } else {
            listener?.onCallClick()
        }
    }

    private fun getOrderSubtitle(): String {
        return addressHelper.getSubtitle(ordersHistoryProvider.selectedOrder)
    }

    /**
     * Uses the OrderHistoryManager and OrderManager singletons rather than the injected fields.
     * Returns true only when the history is loaded, another order is allowed, and at least one of
     * the two addresses has a title or a location.
     */
    private fun canRepeatOrder(): Boolean {
        val repeatEnabled = OrderHistoryManager.getInstance().isHistoryLoaded()
        val canCreate = OrderManager.getInstance().isOrderAllowed()
        val departureAddress: AddressItem =
            ordersHistoryProvider.selectedOrder?.getDepartureAddress() ?: AddressItem()
        val arrivalAddress: AddressItem =
            ordersHistoryProvider.selectedOrder?.getArrivalAddress() ?: AddressItem()
        return repeatEnabled && canCreate && (!isAddressEmpty(departureAddress) || !isAddressEmpty(arrivalAddress))
    }

    /**
     * && binds tighter than ||. A null address, or one with an empty title and no location, is
     * empty; an empty title with coordinates is not.
     */
    private fun isAddressEmpty(address: AddressItem?): Boolean {
        return address == null || TextUtils.isEmpty(address.getTitle()) && !address.hasLocation()
    }

    /**
     * Chat loading drives the progress indicator, with its second flag false. A tap on the
     * driver's location opens the chat map section.
     */
    private fun createChatListener(): ChatView.ChatListener {
        return object : ChatView.ChatListener {
            override fun onLoadingFinished() {
                view.setLoading(false, false)
            }

            override fun onLoadingStarted() {
                view.setLoading(true, false)
            }

            override fun onMessagesChanged() {}

            override fun onError(e: Throwable?): Boolean {
                return false
            }

            override fun onDriverLocationClick(location: ChatLocation?) {
                openSection(OrdersHistorySection.ORDER_CHAT_MAP)
                updateContent()
            }

            override fun onNewMessage() {}

            override fun onChatHidden() {}
        }
    }

    /**
     * Opens the URL of whichever fiscal operation is picked.
     */
    private fun createFiscalOperationListener(): FiscalOptionsDialog.FiscalOperationListener {
        return object : FiscalOptionsDialog.FiscalOperationListener {
            override fun onOperationSelected(operation: FiscalOperation) {
                UrlOpener.open(context, operation.getUrl(), loggingProvider)
            }
        }
    }

    /**
     * Resumes with photos only if the rating already went out. Otherwise it sends null
     * requirements and the comment after feedbackHelper.formatComment. Analytics, the rating floor
     * and the photo stage work as in sendFeedback, but photoPaths is not cleared before sending
     * here.
     */
    private fun sendFeedbackNoRequirements() {
        if (feedbackPending) {
            uploadPhotos()
            return
        }
        var commentValue: String? = view.getCommentValue()
        if (commentValue == null) {
            commentValue = ""
        }
        if ("black" == view.getFavoriteKind()) {
            analyticsProvider.logDriverBlacklisted()
            logAddDriverToBlackList()
        }
        if ("favourite" == view.getFavoriteKind()) {
            analyticsProvider.logDriverFavorited()
            logAddDriverToFavorite()
        }
        logRatingChange()
        logFeedbackChange()
        logFeedbackComment()
        analyticsProvider.logRatingSent(view.getRatingValue())
        listener?.onTrackClick()
        val rating = if (view.getRatingValue() > -1) view.getRatingValue() else 0
        val comment = feedbackHelper.formatComment(commentValue, context)
        val orderId = getEditedOrderId()
        disposables.add(orderProvider.submitRequirementsAsync(
            null, rating, comment, orderId, view.getFavoriteKind()
        ).toFlowable().observeOn(AndroidSchedulers.mainThread()).flatMap<List<String>> { success: Boolean ->
            if (success) {
                feedbackPending = true
                view.setFeedbackWasSent(true)
                Flowable.fromIterable(mediaContentProvider.selectedImages).subscribeOn(Schedulers.io())
                    .map { path: String -> uploadPhotoPath(path) }.toList().toFlowable()
            } else {
                Flowable.error(Exception("feedback_error"))
            }
        }.subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread())
            .subscribe({ uploadedPaths: List<String> ->
                photoPaths.clear()
                listener?.onChatClick()
                reloadOrder(view.getEditedHistoryItem())
                openSection(OrdersHistorySection.ORDER_DETAIL)
                updateContent()
            }, { error: Throwable ->
                listener?.onChatClick()
                loggingProvider.logException(error)
                listener?.onCommentClick()
                view.setFeedbackFiles(photoPaths)
            }))
    }

    /**
     * Function adapters for Rx operators. This one checks an order's status by its string through
     * the OrderManager singleton.
     */
    internal object ProviderSearchFunction :
        Function1<String, SingleSource<out Boolean?>> {
        override operator fun invoke(it: String): SingleSource<out Boolean?> {
            return OrderManager.getInstance().checkOrderStatusAsync(it)
        }
    }

    /**
     * Ignores its Boolean and loads the crew photo through the OrderManager singleton.
     */
    internal object BitmapLoadFunction :
        Function1<Boolean, SingleSource<out Bitmap?>> {
        override operator fun invoke(it: Boolean): SingleSource<out Bitmap?> {
            return OrderManager.getInstance().loadCrewPhoto()
        }
    }

    /**
     * Forwards a preview bitmap to onAgreementLoaded; the failure handler below forwards errors to
     * showAgreementLoadError.
     */
    private class AgreementLoadSuccessHandler internal constructor(private val presenter: OrdersHistoryPresenter) :
        Function1<Bitmap?, Unit> {
        private fun handleAgreementLoaded(agreementBitmap: Bitmap?) {
            presenter.onAgreementLoaded(agreementBitmap)
        }

        override operator fun invoke(agreementBitmap: Bitmap?) {
            handleAgreementLoaded(agreementBitmap)
        }
    }

    private class AgreementLoadFailureHandler internal constructor(private val presenter: OrdersHistoryPresenter) :
        Function1<Throwable, Unit> {
        private fun handleAgreementLoadFailure(throwable: Throwable) {
            presenter.showAgreementLoadError(throwable)
        }

        override operator fun invoke(throwable: Throwable) {
            handleAgreementLoadFailure(throwable)
        }
    }

    /**
     * Close callback for the media viewer. It hands the list captured when the viewer opened to
     * view.setFeedbackFiles, so later changes to the chosen images are not seen.
     */
    class OrdersLoadedCallback internal constructor(
        private val presenter: OrdersHistoryPresenter,
        private val items: List<String>
    ) : OrdersHistoryActivity.CloseListener {
        override fun execute() {
            presenter.view.setFeedbackFiles(items)
        }
    }

    /**
     * Forwards loaded list results to onOrdersLoaded.
     */
    private class OrdersHistoryLoadSuccessHandler internal constructor(private val presenter: OrdersHistoryPresenter) :
        Function1<List<OrdersHistoryItem>?, Unit> {
        override operator fun invoke(ordersHistoryItems: List<OrdersHistoryItem>?) {
            presenter.onOrdersLoaded(ordersHistoryItems)
        }
    }

    /**
     * Forwards list load errors to onListLoadFailed, which offers a retry.
     */
    private class OrdersHistoryLoadFailureHandler internal constructor(private val presenter: OrdersHistoryPresenter) :
        Function1<Throwable, Unit> {
        private fun handleOrdersHistoryLoadFailure(throwable: Throwable) {
            presenter.onListLoadFailed(throwable)
        }

        override operator fun invoke(throwable: Throwable) {
            handleOrdersHistoryLoadFailure(throwable)
        }
    }

    /**
     * Wraps updateOrderState as a function for flatMap.
     */
    private class OrderHistoryItemLoadSuccessHandler internal constructor(private val presenter: OrdersHistoryPresenter) :
        Function1<OrderForStateResponse?, Single<OrderForStateResponse>> {
        override operator fun invoke(state: OrderForStateResponse?): Single<OrderForStateResponse> {
            return presenter.updateOrderState(state)
        }
    }

    /**
     * Applies mapIncomingText; a null text throws through !!. TextMapperCallback below does the
     * same.
     */
    private class DriverTextMapper internal constructor(private val presenter: OrdersHistoryPresenter) :
        Function1<String?, String> {
        override operator fun invoke(incomingText: String?): String {
            return presenter.mapIncomingText(incomingText!!)
        }
    }

    private class TextMapperCallback(private val presenter: OrdersHistoryPresenter) :
        Function1<String?, String> {
        override operator fun invoke(incomingText: String?): String {
            return presenter.mapIncomingText(incomingText!!)
        }
    }

    /**
     * Wraps the CrewInfo in an AssignedCrew and passes it to onCrewLoaded, which ignores the crew
     * itself.
     */
    private class HistoryDetailLoadSuccessHandler internal constructor(private val presenter: OrdersHistoryPresenter) :
        Function1<CrewInfo?, Unit> {
        private fun handleHistoryDetailLoaded(crewInfo: CrewInfo?) {
            presenter.onCrewLoaded(AssignedCrew(crewInfo))
        }

        override operator fun invoke(crewInfo: CrewInfo?) {
            handleHistoryDetailLoaded(crewInfo)
        }
    }

    /**
     * Sends detail load errors to onDetailsError, which offers a retry.
     */
    private class HistoryDetailLoadFailureHandler internal constructor(private val presenter: OrdersHistoryPresenter) :
        Function1<Throwable, Unit> {
        private fun handleHistoryDetailFailure(throwable: Throwable) {
            presenter.onDetailsError(throwable)
        }

        override operator fun invoke(throwable: Throwable) {
            handleHistoryDetailFailure(throwable)
        }
    }

        /**
         * Sends call request errors to onCallRequestError.
         */
        private class ConnectFailureHandler internal constructor(private val presenter: OrdersHistoryPresenter) :
            Function1<Throwable, Unit> {
            private fun handleConnectFailure(throwable: Throwable) {
                presenter.onCallRequestError(throwable)
            }

            override operator fun invoke(throwable: Throwable) {
                handleConnectFailure(throwable)
            }
        }

        /**
         * Behaves the same as OrdersLoadedCallback; the add-photo action uses it.
         */
        class OrdersHistoryLoadedCallback internal constructor(
            private val presenter: OrdersHistoryPresenter,
            private val items: List<String>
        ) : OrdersHistoryActivity.CloseListener {
            override fun execute() {
                presenter.view.setFeedbackFiles(items)
            }
        }

    internal object IgnoreDriverTrackFunction :
        Function1<DriverTrack?, Unit> {
        override operator fun invoke(track: DriverTrack?) {
            // the received track is deliberately ignored
        }
    }

    /**
     * Logs any throwable, null included, through the given DebugLogger.
     */
    private class LogHandledExceptionFunction internal constructor(private val logger: DebugLogger) :
        Function1<Throwable?, Unit> {
        private fun logHandledException(throwable: Throwable?) {
            logger.logException(throwable)
        }

        override operator fun invoke(throwable: Throwable?) {
            logHandledException(throwable)
        }
    }
}
