/*
 * Hosts the orders-history screen as a single scrolling view that inflates its layout, binds its
 * fixed widgets and eagerly builds one instance of each child screen (list, detail, track, chat,
 * chat map, feedback, comment). The presenter side drives it through the OrdersHistoryView
 * methods: each show call attaches the matching child into the content group once and then pushes
 * data and callbacks into it. The feedback and comment children share state through this class,
 * which copies the comment into the feedback title and clears it on certain events. The top bar is
 * supplied from outside and must be handed in through initTopBar before any title update.
 */
package ru.zenrenix.taxophone.ui.orders_history

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.widget.FrameLayout
import android.widget.ProgressBar
import android.widget.TextView

import androidx.constraintlayout.widget.ConstraintLayout

import app.ui.base.Callback

import butterknife.BindView
import butterknife.ButterKnife

import kotlin.Function1 as ParamCallback
import kotlin.Function0 as UnitCallback

import com.google.android.material.snackbar.Snackbar

import order_map.ThemeColor

import orders_history.OrdersHistoryView

import ru.zenrenix.taxophone.R
import ru.zenrenix.taxophone.provider.orders_history_provider.models.OrdersHistoryItem
import ru.zenrenix.taxophone.ui.orders_history.views.OrdersHistoryChatMapView
import ru.zenrenix.taxophone.ui.orders_history.views.OrdersHistoryChatView
import ru.zenrenix.taxophone.ui.orders_history.views.OrdersHistoryCommentView
import ru.zenrenix.taxophone.ui.orders_history.views.OrdersHistoryDetailView
import ru.zenrenix.taxophone.ui.orders_history.views.OrdersHistoryFeedbackView
import ru.zenrenix.taxophone.ui.orders_history.views.OrdersHistoryListView
import ru.zenrenix.taxophone.ui.orders_history.views.OrdersHistoryTrackView
import ru.zenrenix.taxophone.utils.animation_utils.AnimationUtils2
import ru.zenrenix.taxophone.view.view.main_menu.TopBarView
import ru.zenrenix.taxophone.view.view.select_crew.ChatView

import ui.widgets.OverScrollView

/**
 * The only constructor takes a bare Context, so it cannot be inflated from XML attributes; all
 * content comes from the inflate call in init.
 */
internal class OrdersHistoryMainView @JvmOverloads constructor(
    context: Context
): OverScrollView(context), OrdersHistoryView {

    /**
     * Shown with the empty-history message by showEmptyState and blanked by hideEmptyState; both
     * fade it through AnimationUtils2.
     */
    @BindView(R.id.orders_history_view_empty_history)
    lateinit var emptyHistoryTextView: TextView

    /**
     * Covers the content during full-screen loading; its visibility follows only the isFullScreen
     * flag in setLoading.
     */
    @BindView(R.id.orders_history_view_white_flap)
    lateinit var whiteFlapView: View

    /**
     * Anchor for the Snackbar, so messages appear inside this screen's root layout.
     */
    @BindView(R.id.orders_history_view_root)
    lateinit var rootView: ConstraintLayout

    @BindView(R.id.orders_history_view_wait_progress)
    lateinit var waitProgress: ProgressBar

    @BindView(R.id.orders_history_view_container)
    lateinit var containerFrameLayout: FrameLayout

    /**
     * Child screens are built once in createChildViews and reused; switching screens re-attaches
     * these same instances rather than creating new ones.
     */
    private lateinit var listView: OrdersHistoryListView
    private lateinit var detailView: OrdersHistoryDetailView
    private lateinit var trackView: OrdersHistoryTrackView
    private lateinit var chatView: OrdersHistoryChatView
    private lateinit var chatMapView: OrdersHistoryChatMapView
    private lateinit var feedbackView: OrdersHistoryFeedbackView
    private lateinit var commentView: OrdersHistoryCommentView
    /**
     * Not created here; assigned only by initTopBar, so setTopBarTitle called earlier throws an
     * uninitialized-property error.
     */
    private lateinit var topBarView: TopBarView
    /**
     * Kept across calls so one Snackbar instance is reused and re-texted instead of stacking new
     * ones.
     */
    private var snackbar: Snackbar? = null

    init {
        initView()
    }

    /**
     * Inflation must come before ButterKnife.bind, because binding looks up the ids inside the
     * inflated layout; child views are created last and do not depend on the bindings.
     */
    private fun initView() {
        LayoutInflater.from(context).inflate(R.layout.layout_orders_history_main_view, this, true)
        ButterKnife.bind(this)

        createChildViews()
    }

    private fun createChildViews() {
        listView = OrdersHistoryListView(context)
        detailView = OrdersHistoryDetailView(context)
        trackView = OrdersHistoryTrackView(context)
        chatView = OrdersHistoryChatView(context)
        chatMapView = OrdersHistoryChatMapView(context)
        feedbackView = OrdersHistoryFeedbackView(context)
        commentView = OrdersHistoryCommentView(context)
    }

    /**
     * Relies on initTopBar having stored the top bar; onReadyToShow is re-invoked so the new
     * titles take effect.
     */
    override fun setTopBarTitle(title: String, subtitle: String?) {
        topBarView.setTitles(title, subtitle)
        topBarView.onReadyToShow()
    }

    /**
     * Hands the feedback view the caller's file list and then refreshes its photos with an empty
     * list.
     */
    override fun setFeedbackFiles(oldListCopy: MutableList<String>) {
        feedbackView.setSendFiles(oldListCopy)
        feedbackView.refreshPhotos(ArrayList())
    }

    /**
     * Reports editing while the detail view's transporter panel is open, as hideDetails is the
     * call that closes it.
     */
    override fun isDetailEditing(): Boolean {
        return detailView.isCloseTransporterShown
    }

    override fun onReadyToShow() {
        // nothing to do
    }

    override fun hideEmptyState() {
        emptyHistoryTextView.text = null

        AnimationUtils2.animateVisibility(
            emptyHistoryTextView,
            false,
            null
        )
    }

    /**
     * Stores the item and all four handlers before attaching, and installs a listener so that when
     * sending becomes available the pending comment in commentView is cleared.
     */
    override fun showFeedback(currentHistoryItem: OrdersHistoryItem,
                              addCommentClickHandler: UnitCallback<Unit>,
                              saveFeedbackClickHandler: UnitCallback<Unit>,
                              addPhotoLinkHandler: UnitCallback<Unit>,
                              showImageClickHandler: ParamCallback<String, Unit>) {

        feedbackView.historyItem = currentHistoryItem
        feedbackView.setCommentClickHandler(addCommentClickHandler)
        feedbackView.setSendClickHandler(saveFeedbackClickHandler)
        feedbackView.setAddPhotoLinkHandler(addPhotoLinkHandler)
        feedbackView.showImageClickHandler = showImageClickHandler
        feedbackView.listener = object : OrdersHistoryFeedbackView.FeedbackListener {
            override fun onSendAvailabilityChanged(available: Boolean) {
                if(available){
                    commentView.comment = null
                }
            }
        }

        // Guarded so a repeated call only updates handlers and does not attach the feedback view a
        // second time.
        if (!containsViewInGroup(
                R.id.orders_history_view_content,
                feedbackView
            )
        ) {
            showViewInGroup(
                R.id.orders_history_view_content,
                feedbackView
            )
        }
    }

    /**
     * The item is not passed to the comment view; the call only makes sure the comment view is
     * attached.
     */
    override fun showComment(currentHistoryItem: OrdersHistoryItem) {
        if (!containsViewInGroup(
                R.id.orders_history_view_content,
                commentView
            )) {
            showViewInGroup(
                R.id.orders_history_view_content,
                commentView
            )
        }
    }

    override fun showChatMap(currentHistoryItem: OrdersHistoryItem) {
        if (!containsViewInGroup(
                R.id.orders_history_view_content,
                chatMapView
            )) {
            showViewInGroup(
                R.id.orders_history_view_content,
                chatMapView
            )
        }
    }

    override fun showEmptyState() {
        emptyHistoryTextView.setText(R.string.activity_address_history_empty_msg)

        AnimationUtils2.animateVisibility(
            emptyHistoryTextView,
            true,
            null
        )
    }

    /**
     * Exposes the comment view's input widget, for example so a caller can focus it or hide the
     * keyboard.
     */
    override fun getOrderCommentView(): View {
        return commentView.orderComment
    }

    /**
     * Besides showing the list, every list update resets the feedback view and clears the comment,
     * so returning to the list discards an unfinished review.
     */
    override fun setOrdersList(itemsList: ArrayList<OrdersHistoryItem>) {
        if (!containsViewInGroup(
                R.id.orders_history_view_content,
                listView
            )) {
            showViewInGroup(
                R.id.orders_history_view_content,
                listView
            )
        }

        listView.setOrdersListContent(itemsList)
        feedbackView.resetState()
        commentView.clearComment()
    }

    /**
     * Any visible message is dismissed first, then the cached Snackbar is reused or created on
     * first use with LENGTH_SHORT.
     */
    override fun showSnackbar(text: String, actionText: String?, onActionClick: UnitCallback<Unit>?) {
        snackbar?.let { currentSnackbar ->
            if (currentSnackbar.isShown) {
                currentSnackbar.dismiss()
            }
        }

        val snackBar = snackbar ?: Snackbar.make(
            rootView,
            text,
            Snackbar.LENGTH_SHORT
        ).also { snackbar = it }
        // Needed because a reused Snackbar still carries the previous text; on first creation this
        // repeats the text given to make.
        snackBar.setText(text)
        // With no actionText the button falls back to the app's error-dialog label; the click
        // dismisses through the cached field, which is non-null by this point because it was just
        // assigned above.
        snackBar.setAction(actionText ?: context.getString(R.string.app_error_dialog_btn)) {
            snackbar!!.dismiss()
            onActionClick?.invoke()
        }
        snackBar.show()
    }

    override fun selectStateFilterTab(position: Int) {
        listView.updateFilterChips(position)
    }

    override fun showTrack(currentHistoryItem: OrdersHistoryItem) {
        if (!containsViewInGroup(
                R.id.orders_history_view_content,
                trackView
            )
        ) {
            showViewInGroup(
                R.id.orders_history_view_content,
                trackView
            )
        }
    }

    /**
     * A null comment becomes an empty title, so the feedback view never receives null; e.g. no
     * comment typed yields setCommentTitle("").
     */
    override fun applyCommentToFeedback() {
        val commentValue = commentView.comment ?: ""
        feedbackView.setCommentTitle(commentValue)
    }

    /**
     * Null while nothing has been entered or after the feedback listener or setOrdersList has
     * cleared it.
     */
    override fun getCommentValue(): String? {
        return commentView.comment
    }

    /**
     * Returns the item last stored by showFeedback, which is the order whose review is being
     * edited.
     */
    override fun getEditedHistoryItem(): OrdersHistoryItem? {
        return feedbackView.historyItem
    }

    override fun getFavoriteKind(): String {
        return feedbackView.favoriteKind
    }

    override fun getRatingValue(): Int {
        return feedbackView.ratingValue
    }

    /**
     * Unlike showSnackbar this never creates a Snackbar; with none cached it does nothing.
     */
    override fun dismissSnackbar() {
        snackbar?.let { currentSnackbar ->
            if (currentSnackbar.isShown) {
                currentSnackbar.dismiss()
            }
        }
    }

    override fun hideDetails() {
        detailView.hideTransporter()
    }

    override fun showFilterChips(showFilters: Boolean, onFilterSelected: ParamCallback<Int, Unit>?) {
        listView.showFilterChips(showFilters, onFilterSelected)
    }

    override fun showDetailDialog(address: String?, details: String?, dialogDetailView: View?) {
        detailView.setTransporterInfo(address, details, dialogDetailView)
    }

    override fun resetDetailView() {
        detailView.stopAgreementLoading()
    }

    /**
     * The item is assigned before the detail view is attached; the remaining setup then runs on
     * every call, so re-showing the same view refreshes all handlers and flags.
     */
    override fun showOrderDetails(currentHistoryItem: OrdersHistoryItem,
                                  mapClickHandler: UnitCallback<Unit>,
                                  errorShowHandler: UnitCallback<Unit>,
                                  showAddRating: Boolean,
                                  canRepeatOrder: Boolean,
                                  addRatingHandler: UnitCallback<Unit>?,
                                  imageClickHandler: ParamCallback<Int, Unit>,
                                  repeatClickHandler: UnitCallback<Unit>,
                                  moreOptionsClickHandler: UnitCallback<Unit>,
                                  refreshHandler: UnitCallback<Unit>,
                                  optionsVisible: Boolean,
                                  statisticsEnabled: Boolean,
                                  showAgreement: Boolean,
                                  agreementLoadHandler: UnitCallback<Unit>,
                                  showTransporter: Boolean,
                                  transporterLoadHandler: UnitCallback<Unit>) {

        detailView.historyItem = currentHistoryItem
        if (!containsViewInGroup(
                R.id.orders_history_view_content,
                detailView
            )) {
            showViewInGroup(
                R.id.orders_history_view_content,
                detailView
            )
        }
        detailView.setMapClickHandler(mapClickHandler)
        detailView.setRefreshLayout(refreshHandler)
        detailView.errorHandler = errorShowHandler
        detailView.showAddRating(showAddRating, addRatingHandler)
        detailView.updateFeedbackRating()
        detailView.setImageSelectHandler(imageClickHandler)
        detailView.setOrderButtonHandlers(repeatClickHandler, moreOptionsClickHandler)
        // Ends any pull-to-refresh spinner started through the refresh handler set above, since a
        // fresh show means the data has arrived.
        detailView.stopRefreshing()
        detailView.setCanRepeatOrder(canRepeatOrder)
        detailView.setStatisticsEnabled(statisticsEnabled)
        detailView.showAgreement(showAgreement, agreementLoadHandler)
        detailView.showTransporter(showTransporter, transporterLoadHandler)
        // setOptionsVisible runs after onReadyToShow, so the options flag is applied once the view
        // has been readied.
        detailView.onReadyToShow()
        detailView.setOptionsVisible(optionsVisible)
    }

    /**
     * The two flags are independent: setLoading(false, true) hides the spinner but leaves the
     * white flap visible, and setLoading(true, false) shows the spinner over visible content.
     */
    override fun setLoading(isLoading: Boolean, isFullScreen: Boolean) {
        waitProgress.visibility = if (isLoading) View.VISIBLE else View.GONE
        whiteFlapView.visibility = if (!isFullScreen) View.GONE else View.VISIBLE
    }

    /**
     * The item is set before attaching; the chat listener is supplied separately through
     * setChatListener.
     */
    override fun showChat(currentHistoryItem: OrdersHistoryItem) {
        chatView.historyItem = currentHistoryItem
        if (!containsViewInGroup(
                R.id.orders_history_view_content,
                chatView
            )) {
            showViewInGroup(
                R.id.orders_history_view_content,
                chatView
            )
        }
    }

    override fun setChatListener(chatListener: ChatView.ChatListener?) {
        chatView.setChatListener(chatListener)
    }

    override fun setFavoriteKind(kind: String) {
        feedbackView.favoriteKind = kind
    }

    override fun setFeedbackWasSent(wasSent: Boolean) {
        feedbackView.feedbackWasSent = wasSent
    }

    /**
     * Wraps the plain function in RefreshListener because the list view expects its own Listener
     * interface.
     */
    override fun setListView(refreshHandler: UnitCallback<Unit>) {
        listView.listener = RefreshListener(refreshHandler)
    }

    override fun setupOrdersAdapter(itemClickHandler: ParamCallback<Int, Unit>) {
        listView.setupOrdersAdapter(itemClickHandler)
    }

    override fun setupStateFilterTabs(tabSelectHandler: ParamCallback<Int, Unit>) {
        listView.setupStateFilterTabs(tabSelectHandler)
    }

    /**
     * Stores the externally owned top bar for later title updates and styles it with a white theme
     * and title shown; a null onBackClick leaves the click listener installed but doing nothing.
     */
    override fun initTopBar(topBarView: TopBarView,
                            onBackClick: Callback?,
                            title: String) {

        this.topBarView = topBarView

        with(topBarView) {
            setShouldShowTitle(true)
            setBackButtonFlags(
                true,
                false
            )
            applyTitleStyle()
            setBackgroundType(ThemeColor.WHITE)
            setBackBackgroundType(ThemeColor.WHITE)
            setClickListener { onBackClick?.call() }
            setTitle(title)
            onReadyToShow()
        }
    }

    /**
     * Adapts a no-argument Kotlin function to OrdersHistoryListView.Listener by forwarding
     * onRefresh to it.
     */
    private class RefreshListener(private val refreshHandler: UnitCallback<Unit>) : OrdersHistoryListView.Listener {
        override fun onRefresh() {
            refreshHandler.invoke()
        }
    }
}
