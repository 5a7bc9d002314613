/*
 * Builds the detail screen for one past order. The constructor inflates the layout, binds the
 * child views and wires the swipe, order and transporter buttons. onReadyToShow then hands the
 * current historyItem to each section, showing or hiding sections and their dividers mostly by
 * whether the order is finished. historyItem should be set before onReadyToShow or the public
 * update methods, since most of them call errorHandler and stop when it is null. The map exists
 * only while the view is attached: it is created and positioned on attach and torn down on detach,
 * together with the crew subscriptions.
 */
package ru.zenrenix.taxophone.ui.orders_history.views

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.widget.Button
import android.widget.FrameLayout
import androidx.core.content.ContextCompat
import androidx.core.widget.NestedScrollView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import app.map.markers.OrdersHistoryMapConfigurer
import app.util.GeoUtils
import butterknife.BindView
import butterknife.ButterKnife
import order_map.MapLayer
import orderhistory.OrderHistoryManager
import ru.zenrenix.taxophone.R
import ru.zenrenix.taxophone.provider.orders_history_provider.models.OrdersHistoryItem
import ru.zenrenix.taxophone.utils.animation_utils.TransporterSlideAnimator
import ru.zenrenix.taxophone.utils.animation_utils.animateHeight
import ru.zenrenix.taxophone.utils.animation_utils.animateHide
import ru.zenrenix.taxophone.utils.animation_utils.animateShow
import ru.zenrenix.taxophone.utils.animation_utils.measureFullHeight
import ru.zenrenix.taxophone.view.view.OrdersHistoryAddressView
import ru.zenrenix.taxophone.view.view.finish_order.OrderStatisticsView
import ru.zenrenix.taxophone.view.view.map.maps.MapViewBase
import ru.zenrenix.taxophone.view.view.select_crew.CrewInfoView
import ui.widgets.OverScrollView
import io.reactivex.disposables.CompositeDisposable

/**
 * Extends OverScrollView, which receives scrollView for over-scroll setup in initialize and
 * declares the onReadyToShow hook overridden below.
 */
class OrdersHistoryDetailView(context: Context) : OverScrollView(context) {
    /**
     * addMapView places the map into this container by its id on every attach.
     */
    @BindView(R.id.map_view_container)
    lateinit var mapContainer: FrameLayout

    /**
     * setMapClickHandler attaches its handler to this layer instead of the map view, so the
     * handler survives the map being recreated on each attach.
     */
    @BindView(R.id.map_view_touch_intercept_layer)
    lateinit var mapViewTouchableLayer: View

    @BindView(R.id.order_history_detail_scroll_view)
    lateinit var scrollView: NestedScrollView

    @BindView(R.id.swipe_refresh_layout)
    lateinit var swipeRefreshLayout: SwipeRefreshLayout

    @BindView(R.id.order_history_agreement_view)
    lateinit var agreementView: AgreementView

    @BindView(R.id.order_history_detail_transporter_view)
    lateinit var transporterView: OrdersHistoryTransporterLinkView

    @BindView(R.id.order_history_detail_tariff_attr_view)
    lateinit var tariffAttrView: OrdersHistoryTariffAttrView

    @BindView(R.id.order_history_cancel_state_view)
    lateinit var cancelStateView: OrdersHistoryCancelStateView

    @BindView(R.id.order_statistics_view)
    lateinit var orderStatisticsView: OrderStatisticsView

    @BindView(R.id.order_history_detail_tips_view)
    lateinit var tipsView: OrdersHistoryTipsView

    @BindView(R.id.order_history_detail_addresses_view)
    lateinit var historyAddressView: OrdersHistoryAddressView

    @BindView(R.id.order_history_crew_category_view)
    lateinit var crewInfoView: CrewInfoView

    @BindView(R.id.order_history_crew_category_divider_view)
    lateinit var crewInfoDividerView: View

    @BindView(R.id.order_history_rating_view)
    internal lateinit var orderRatingView: OrderHistoryRatingView

    @BindView(R.id.order_history_add_rating_view)
    lateinit var addRatingView: OrdersHistoryAddFeedbackView

    @BindView(R.id.order_history_transporter_content_view)
    lateinit var transporterContentView: OrdersHistoryTransporterInfoView

    @BindView(R.id.order_history_transporter_shadow_view)
    lateinit var transporterShadowView: View

    @BindView(R.id.order_history_close_transporter_button)
    lateinit var closeTransporterButton: Button

    @BindView(R.id.order_history_detail_buttons_detail_view)
    lateinit var moreOptionsButton: Button

    @BindView(R.id.order_history_detail_buttons_repeat_view)
    lateinit var repeatOrderButton: Button

    @BindView(R.id.order_history_bottom_placeholder)
    lateinit var bottomPlaceHolder: View

    @BindView(R.id.order_history_option_separator_view)
    lateinit var optionSeparatorView: View

    @BindView(R.id.order_history_order_statistics_divider_view)
    lateinit var orderStatisticsDividerView: View

    @BindView(R.id.order_history_agreement_divider_view)
    lateinit var orderAgreementDividerView: View

    @BindView(R.id.order_history_cancel_divider_view)
    lateinit var orderCancelDividerView: View

    @BindView(R.id.order_history_rating_divider_view)
    lateinit var orderRatingDividerView: View

    @BindView(R.id.order_history_transporter_divider_view)
    lateinit var transporterDividerView: View

    @BindView(R.id.order_history_answers_divider_view)
    lateinit var orderAnswersDividerView: View

    /**
     * Non-null only from onAttachedToWindow until onDetachedFromWindow; every use goes through a
     * null check or a safe call.
     */
    private var mapView: MapViewBase? = null

    /**
     * Built once in setUpTransporterClicks over transporterContentView and transporterShadowView;
     * setTransporterInfo and hideTransporter drive it.
     */
    private var transporterSlideAnimator: TransporterSlideAnimator? = null

    /**
     * Last view passed to setTransporterInfo, handed to the animator on both show and hide; it may
     * be null.
     */
    private var transporterLinkView: View? = null

    /**
     * Passed to crewInfoView on each crew update and released with clear() on detach, so its lifetime
     * follows window attachment, not the view object.
     */
    private val crewSelectionCache: CompositeDisposable = CompositeDisposable()



    /**
     * Read only by updateStatistics, so a change takes effect on the next onReadyToShow.
     */
    private var statisticsEnabled = true

    var historyItem: OrdersHistoryItem? = null

    /**
     * Called each time an update method finds historyItem null; when it is null itself, that
     * report is skipped.
     */
    var errorHandler: (() -> Unit)? = null



    /**
     * Changed only inside the lambdas handed to the animator by setTransporterInfo and
     * hideTransporter.
     */
    var isCloseTransporterShown: Boolean = false
        private set

    /**
     * Runs in the constructor, so every bound view exists before any public method can be called.
     */
    init {
        initialize()
    }

    /**
     * A finished order hides the cancel section and its divider. An unfinished one shows them,
     * passing the item before onReadyToShow so the child renders current data.
     */
    private fun updateCancelState() {
        val item = historyItem
        if (item == null) {
            errorHandler?.invoke()
            return
        }

        if (item.isFinished) {
            cancelStateView.visibility = View.GONE
            orderCancelDividerView.visibility = View.GONE
        } else {
            cancelStateView.visibility = View.VISIBLE
            orderCancelDividerView.visibility = View.VISIBLE
            cancelStateView.historyItem = this.historyItem
            cancelStateView.onReadyToShow()
        }
    }

    private fun updateCrewInfo() {
        val item = historyItem
        if (item == null) {
            errorHandler?.invoke()
            return
        }

        val assignedCrew = historyItem?.assignedCrew
        if (assignedCrew != null) {
            crewInfoView.visibility = View.VISIBLE
            // The crew divider shows only for finished orders.
            if (item.isFinished) {
                crewInfoDividerView.visibility = View.VISIBLE
            } else {
                crewInfoDividerView.visibility = View.GONE
            }
            // The shared cache is handed over before availableCrew is set, so any subscriptions
            // the binder adds are cleared on detach.
            crewInfoView.initCrewBinder(crewSelectionCache)
            crewInfoView.availableCrew = assignedCrew
            crewInfoView.onReadyToShow()
            crewInfoView.animateShow()
        } else {
            crewInfoView.visibility = View.GONE
            crewInfoDividerView.visibility = View.GONE
            crewInfoView.animateHide()
        }
    }

    /**
     * The display type is set before the item and onReadyToShow on every call.
     */
    private fun updateHistoryAddress() {
        historyItem ?: run {
            errorHandler?.invoke()
            return
        }

        historyAddressView.setDisplayType(OrdersHistoryAddressView.DisplayType.DETAIL)
        historyAddressView.setOrdersHistoryItem(historyItem)
        historyAddressView.onReadyToShow()
    }

    /**
     * Handles hiding only. A finished order returns at once, leaving the rating views to
     * updateFeedbackRating. An unfinished order hides the rating view and its divider, plus the
     * answers divider unless add-rating is visible. A null item runs errorHandler, hides both
     * dividers and still falls through to hide the rating view.
     */
    private fun updateOrderRating() {
        val item = historyItem

        if (item == null) {
            errorHandler?.invoke()
            orderRatingDividerView.visibility = View.GONE
            orderAnswersDividerView.visibility = View.GONE
        } else {
            if (item.isFinished) {
                return
            }

            orderRatingDividerView.visibility = View.GONE

            if(isAddRatingGone()) {
                orderAnswersDividerView.visibility = View.GONE
            }
        }
        orderRatingView.visibility = View.GONE
    }

    /**
     * statisticsEnabled is checked before the finished state, so disabling it hides statistics for
     * every order. Only finished orders show them, using the history display type.
     */
    private fun updateStatistics() {
        val item = historyItem
        if (item == null) {
            errorHandler?.invoke()
            return
        }

        if (!statisticsEnabled) {
            orderStatisticsView.visibility = View.GONE
            orderStatisticsDividerView.visibility = View.GONE
            return
        }

        if (item.isFinished) {
            orderStatisticsView.setCurrentDisplayType(ORDER_STATISTICS_DISPLAY_TYPE_HISTORY)
            orderStatisticsView.setCurrentHistoryItem(historyItem)
            orderStatisticsView.onReadyToShow()
            orderStatisticsView.visibility = View.VISIBLE
            orderStatisticsDividerView.visibility = View.VISIBLE
        } else {
            orderStatisticsView.visibility = View.GONE
            orderStatisticsDividerView.visibility = View.GONE
        }
    }

    /**
     * Unlike the other sections, tariff attributes are never shown or hidden here; only the item
     * is passed on.
     */
    private fun updateTariffAttr() {
        if (historyItem == null) {
            errorHandler?.invoke()
            return
        }
        tariffAttrView.historyItem = historyItem
        tariffAttrView.onReadyToShow()
    }

    /**
     * An unfinished order hides tips, but the item is still passed on and onReadyToShow still
     * runs. A finished order leaves the visibility as it was.
     */
    private fun updateTips() {
        val item = historyItem
        if (item == null) {
            errorHandler?.invoke()
            tipsView.visibility = View.GONE
            return
        }
        if (!item.isFinished) {
            tipsView.visibility = View.GONE
        }
        tipsView.historyItem = historyItem
        tipsView.onReadyToShow()
    }

    /**
     * Refreshes every section in a fixed order. updateOrderRating reads addRatingView's
     * visibility, so an earlier showAddRating call decides which dividers stay. A null historyItem
     * makes errorHandler run once per section, seven times in total.
     */
    public override fun onReadyToShow() {
        updateHistoryAddress()
        updateStatistics()
        updateCancelState()
        updateTips()
        updateCrewInfo()
        updateOrderRating()
        updateTariffAttr()
    }

    /**
     * Showing installs a listener that forwards onAccept to agreementLoadHandler. Hiding sets the
     * listener to null, so a hidden view holds no handler.
     */
    fun showAgreement(visible: Boolean, agreementLoadHandler: () -> Unit) {
        if (!visible) {
            agreementView.visibility = View.GONE
            orderAgreementDividerView.visibility = View.GONE
            agreementView.listener = null
        } else {
            agreementView.visibility = View.VISIBLE
            orderAgreementDividerView.visibility = View.VISIBLE
            agreementView.listener =
                object : AgreementView.OfferListener {
                    override fun onAccept() {
                        agreementLoadHandler.invoke()
                    }
                }
        }
    }

    /**
     * With feedback present, the divider shows and the placeholder animates to normal_margin
     * height. Without feedback, the placeholder is made visible and the divider hidden, along with
     * the answers divider when add-rating is not visible. In both cases the rating view gets the
     * item, but its visibility is not changed here.
     */
    fun updateFeedbackRating() {
        if (historyItem == null) {
            errorHandler?.invoke()
            return
        }

        if (historyItem?.feedback != null) {
            orderRatingDividerView.visibility = View.VISIBLE
            bottomPlaceHolder.animateHeight(
                context.resources.getDimension(R.dimen.normal_margin).toInt()
            )
        } else {
            bottomPlaceHolder.visibility = View.VISIBLE
            orderRatingDividerView.visibility = View.GONE

            if(isAddRatingGone()) {
                orderAnswersDividerView.visibility = View.GONE
            }
        }

        orderRatingView.historyItem = historyItem
        orderRatingView.onReadyToShow()
    }

    /**
     * Feeds into buttonsBlockHeight, so call it before setTransporterInfo to make the slide offset
     * match the buttons shown.
     */
    fun setOptionsVisible(visible: Boolean) {
        val visibility = if (visible) View.VISIBLE else View.GONE
        optionSeparatorView.visibility = visibility
        repeatOrderButton.visibility = visibility
        moreOptionsButton.visibility = visibility
    }

    fun setStatisticsEnabled(enabled: Boolean) {
        statisticsEnabled = enabled
    }

    /**
     * Mirrors showAgreement for the transporter link: a click listener is set only while the link
     * is visible.
     */
    fun showTransporter(visible: Boolean, transporterLoadHandler: () -> Unit) {
        if (!visible) {
            transporterDividerView.visibility = View.GONE
            transporterView.visibility = View.GONE
            transporterView.listener = null
        } else {
            transporterView.visibility = View.VISIBLE
            transporterDividerView.visibility = View.VISIBLE
            transporterView.listener =
                object : OrdersHistoryTransporterLinkView.ClickListener {
                    override fun onClick() {
                        transporterLoadHandler.invoke()
                    }
                }
        }
    }

    /**
     * Does nothing when the animator is null. The close button and the flag change inside the
     * lambda handed to hide, not before it.
     */
    fun hideTransporter() {
        transporterSlideAnimator?.hide(transporterLinkView) {
            closeTransporterButton.visibility = View.GONE
            isCloseTransporterShown = false
        }
    }

    /**
     * Fills the content view first, then makes linkView close the panel on click, then asks the
     * animator to show with buttonsBlockHeight as the offset. A null linkView still gets the
     * content filled and shown, but no click listener.
     */
    fun setTransporterInfo(driverInfo: String?, partnerInfo: String?, linkView: View?) {
        transporterLinkView = linkView
        transporterContentView.driverInfo = driverInfo
        transporterContentView.partnerInfo = partnerInfo
        transporterContentView.onReadyToShow()
        linkView?.setOnClickListener { hideTransporter() }
        transporterSlideAnimator?.show(transporterLinkView, buttonsBlockHeight) {
            closeTransporterButton.visibility = View.VISIBLE
            isCloseTransporterShown = true
        }
    }

    fun stopAgreementLoading() {
        agreementView.setLoading(false)
    }

    fun stopRefreshing() {
        swipeRefreshLayout.isRefreshing = false
    }

    /**
     * The placeholder height depends on the branch: small_margin when add-rating is shown,
     * extra_medium_margin when hidden. Hiding also removes the click listener and both the rating
     * and answers dividers, so the old clickHandler can no longer fire.
     */
    fun showAddRating(visible: Boolean, clickHandler: (() -> Unit)?) {
        if (historyItem == null) {
            errorHandler?.invoke()
            return
        }

        if (visible) {
            orderAnswersDividerView.visibility = View.VISIBLE
            addRatingView.visibility = View.VISIBLE
            addRatingView.ratingClickableView.setOnClickListener {
                clickHandler?.invoke()
            }
            bottomPlaceHolder.animateHeight(
                context.resources.getDimension(R.dimen.small_margin).toInt()
            )
        } else {
            addRatingView.visibility = View.GONE
            addRatingView.ratingClickableView.setOnClickListener(null)
            orderRatingDividerView.visibility = View.GONE
            orderAnswersDividerView.visibility = View.GONE
            bottomPlaceHolder.animateHeight(
                context.resources.getDimension(R.dimen.extra_medium_margin).toInt()
            )
        }
    }

    /**
     * Handlers stay until replaced. setCanRepeatOrder disables the repeat button without removing
     * its handler.
     */
    fun setOrderButtonHandlers(repeatClickHandler: () -> Unit, moreOptionsClickHandler: () -> Unit) {
        repeatOrderButton.setOnClickListener { repeatClickHandler() }
        moreOptionsButton.setOnClickListener { moreOptionsClickHandler() }
    }

    /**
     * Map height minus the addresses margin, truncated by toInt. For example, 300.0 and 40.0 give
     * 260.
     */
    private val bottomPadding: Int
        get() {
            val mapContentHeight = context.resources.getDimension(R.dimen.orders_history_map_height)
            val addressesViewMargin =
                context.resources.getDimension(R.dimen.orders_history_addresses_margin)

            return (mapContentHeight - addressesViewMargin).toInt()
        }

    /**
     * Zero when both buttons are not visible. Otherwise it is the taller button's measured height
     * plus smallest_margin plus small_margin twice. For example, buttons of 48 and 56 with margins
     * 4 and 8 give 56 + 4 + 8 + 8 = 76. Each dimension is truncated before being added.
     */
    private val buttonsBlockHeight: Int
        get() {
            var buttonsHeight = 0

            if (repeatOrderButton.visibility == View.VISIBLE || moreOptionsButton.visibility == View.VISIBLE) {
                buttonsHeight =
                    repeatOrderButton.measureFullHeight().coerceAtLeast(moreOptionsButton.measureFullHeight())
            }

            if (repeatOrderButton.visibility == View.VISIBLE || moreOptionsButton.visibility == View.VISIBLE) {
                buttonsHeight += context.resources.getDimension(R.dimen.smallest_margin).toInt()
                buttonsHeight += context.resources.getDimension(R.dimen.small_margin).toInt()
                buttonsHeight += context.resources.getDimension(R.dimen.small_margin).toInt()
            }

            return buttonsHeight
        }

    /**
     * Creates a new map on each attach and places it through the base class helper. If creation
     * yields null, nothing is added and setUpMap returns early.
     */
    private fun addMapView() {
        mapView = OrdersHistoryMapConfigurer().createMap(context, null)

        mapView?.let {
            showViewInGroup(R.id.map_view_container, it)
        }
    }

    /**
     * The map must be added before setUpMap, which returns when mapView is null.
     */
    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        addMapView()
        setUpMap()
    }

    /**
     * Releases the map before super. Markers are cleared, the map is locked and destroyed, and its
     * listener is removed. Dropping the reference lets the next attach build a new map. clear()
     * disposes the crew subscriptions but keeps the CompositeDisposable usable for later
     * updateCrewInfo calls.
     */
    override fun onDetachedFromWindow() {
        mapView?.let {
            it.clearMapMarkers()
            it.isMapLocked = true
            it.onDestroyMap()
            it.setListener(null)
        }
        mapView = null
        crewSelectionCache.clear()
        super.onDetachedFromWindow()
    }

    fun setImageSelectHandler(imageClickHandler: (Int) -> Unit) {
        orderRatingView.setImageSelectionListener(imageClickHandler)
    }

    fun setMapClickHandler(mapClickHandler: () -> Unit) {
        mapViewTouchableLayer.setOnClickListener {
            mapClickHandler.invoke()
        }
    }

    /**
     * After a swipe, the spinner stays until the host calls stopRefreshing.
     */
    fun setRefreshLayout(contentUpdateHandler: () -> Unit) {
        swipeRefreshLayout.setOnRefreshListener {
            contentUpdateHandler.invoke()
        }
    }

    /**
     * Order matters: the layout must be inflated into this view before ButterKnife binds the
     * lateinit fields, and each later step uses bound views.
     */
    private fun initialize() {
        LayoutInflater.from(context).inflate(R.layout.orders_history_detail_view, this, true)
        ButterKnife.bind(this)
        setupOverScroll(scrollView)
        setUpSwipeAndButtons()
        setUpTransporterClicks()
    }

    /**
     * The close button starts hidden and is revealed only by setTransporterInfo's lambda. Both it
     * and the shadow close the panel.
     */
    private fun setUpTransporterClicks() {
        closeTransporterButton.text = context.getText(R.string.app_error_dialog_btn)
        closeTransporterButton.setOnClickListener { hideTransporter() }
        transporterShadowView.setOnClickListener { hideTransporter() }
        closeTransporterButton.visibility = View.GONE
        transporterSlideAnimator =
            TransporterSlideAnimator(transporterContentView, transporterShadowView)
    }

    private fun setUpSwipeAndButtons() {
        swipeRefreshLayout.setColorSchemeColors(
            ContextCompat.getColor(context, R.color.accent)
        )
        repeatOrderButton.text = context.getText(R.string.order_history_repeat_order)
        moreOptionsButton.text = context.getText(R.string.order_history_menu_more_options)
    }

    /**
     * Returns true for INVISIBLE as well as GONE, since anything but VISIBLE counts.
     */
    private fun isAddRatingGone() = addRatingView.visibility != View.VISIBLE

    /**
     * Skips setup unless a map exists and OrderHistoryManager has a selected order. Padding and
     * marker type are set before the map is positioned at GeoUtils' route target. The posted
     * resume reads mapView again, so a detach before it runs leaves nothing to resume.
     */
    private fun setUpMap() {
        val map = mapView
        if (map == null || OrderHistoryManager.getInstance().selectedOrder == null) {
            return
        }
        map.setBottomPadding(bottomPadding)
        val routeTarget = GeoUtils.getRouteTarget()
        map.markersDisplayingType = MapLayer.ORDERS_HISTORY_DETAIL
        map.setMapInitialPosition(routeTarget)
        map.moveMapToPoint(routeTarget, false)
        map.post { mapView?.onResumeMap() }
    }
    
    /**
     * Toggles only the enabled state; setOptionsVisible handles visibility.
     */
    fun setCanRepeatOrder(enabled: Boolean) {
        repeatOrderButton.isEnabled = enabled
    }

    companion object {
        /**
         * Display type passed to orderStatisticsView for finished orders.
         */
        private const val ORDER_STATISTICS_DISPLAY_TYPE_HISTORY = "history"
    }
}
