/*
 * Bundle history content view: it inflates a layout with a top bar, a content area, a progress
 * bar, a flap view and an empty-history text, and swaps a list view and a detail view into that
 * content area on request. Showing the list reveals the top bar and pins content below a
 * guideline; showing details hides the top bar and pins content to the top of the root. Messages
 * go through one reused snackbar, and map refreshing and releasing are delegated to the detail
 * view.
 */
package ru.zenrenix.taxophone.ui.bundles_history

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.widget.FrameLayout
import android.widget.ProgressBar
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.constraintlayout.widget.ConstraintSet
import app.ui.base.Callback
import zaltanix.ZaltaNixView
import butterknife.BindView
import butterknife.ButterKnife
import com.google.android.material.snackbar.Snackbar
import freight.FreightOrder
import order_map.ThemeColor
import ru.zenrenix.taxophone.R
import ru.zenrenix.taxophone.provider.special_transport_provider.models.OrderBundle
import ru.zenrenix.taxophone.provider.special_transport_provider.models.JaldaToOrder
import ru.zenrenix.taxophone.provider.special_transport_provider.models.WorkType
import ru.zenrenix.taxophone.ui.bundles_history.views.BundlesHistoryDetailView
import ru.zenrenix.taxophone.ui.bundles_history.views.BundlesHistoryListView
import ru.zenrenix.taxophone.utils.animation_utils.AnimationHelper
import ru.zenrenix.taxophone.view.view.main_menu.TopBarView
import ui.widgets.OverScrollView
import java.util.concurrent.ConcurrentHashMap

class BundlesHistoryMainView(context: Context) : OverScrollView(context), ZaltaNixView {

    @BindView(R.id.bundles_history_root_view)
    lateinit var rootView: ConstraintLayout

    @BindView(R.id.bundles_history_top_bar)
    lateinit var topBarView: TopBarView

    @BindView(R.id.bundles_history_container_frame_layout)
    lateinit var containerFrameLayout: FrameLayout

    @BindView(R.id.wait_progress)
    lateinit var waitProgress: ProgressBar

    @BindView(R.id.white_flap_view)
    lateinit var whiteFlapView: View

    @BindView(R.id.empty_history_text_view)
    lateinit var emptyHistoryTextView: TextView

    /**
     * Created on the first message and reused afterwards, so at most one snackbar exists per view.
     */
    private var snackbar: Snackbar? = null

    /**
     * Both child views are built once in initView but only added to the content area when first
     * shown.
     */
    private lateinit var listView: BundlesHistoryListView
    private lateinit var detailView: BundlesHistoryDetailView

    init {
        initView()
    }

    override fun onReadyToShow() {}

    /**
     * True shows the empty-history text and hides the list; false does the reverse.
     */
    override fun setLoadingVisible(enabled: Boolean) {
        if (enabled) {
            emptyHistoryTextView.visibility = View.VISIBLE
            listView.visibility = View.GONE
        } else {
            emptyHistoryTextView.visibility = View.GONE
            listView.visibility = View.VISIBLE
        }
    }

    override fun hideLoading() {
        detailView.refreshMap()
    }

    override fun showEmptyState() {
        detailView.releaseMap()
    }

    override fun getAnimationState(): BundlesHistoryDetailView.DisplayMode {
        return detailView.currentAnimationState
    }

    /**
     * The detail view handles a back press before the new state is stored.
     */
    override fun setAnimationState(state: BundlesHistoryDetailView.DisplayMode) {
        detailView.handleBackPress()
        detailView.currentAnimationState = state
    }

    /**
     * isDisabled toggles the progress bar and isVisible the white flap view, each independently of
     * the other.
     */
    override fun setButtonsEnabled(isDisabled: Boolean, isVisible: Boolean) {
        waitProgress.visibility = if (isDisabled) View.VISIBLE else View.GONE
        whiteFlapView.visibility = if (!isVisible) View.GONE else View.VISIBLE
    }

    override fun showHeader(backHandler: Callback?) {
        with(topBarView) {
            setShouldShowTitle(true)
            setTitle(context.getString(R.string.bundles_history_menu_title))
            applyTitleStyle()
            setBackgroundType(ThemeColor.WHITE)
            setBackBackgroundType(ThemeColor.WHITE)
            // The click goes to the supplied handler; with a null handler the button does nothing.
            backButton.setOnClickListener { view -> invokeBackHandler(backHandler, view) }
            setBackButtonFlags(true, false)
            onReadyToShow()
        }
    }

    private fun invokeBackHandler(backHandler: Callback?, view: View) {
        backHandler?.call()
    }

    /**
     * Shows the list: the top bar animates in if it was gone, the refresh spinner stops, and the
     * adapter gets the new items and handlers and is told to redraw.
     */
    override fun showBundleItems(
        items: List<FreightOrder>?,
        itemClickHandler: ((newSelectedIndex: Int) -> Unit)?,
        listUpdateHandler: () -> Unit
    ) {
        if (topBarView.visibility == View.GONE) {
            AnimationHelper.show(topBarView) {
                doNothing()
            }
        }
        constrainContentToGuideline()
        listView.swipeRefreshLayout.isRefreshing = false
        listView.getAdapter().setItems(items)
        listView.listener = ListUpdateCallback(listUpdateHandler)
        listView.setItemSelectionListener(itemClickHandler)
        listView.getAdapter()
            .notifyDataSetChanged()
        // The check keeps the list from being added to the content area a second time when it is
        // shown again.
        if (!containsViewInGroup(R.id.bundles_history_view_content, listView)) {
            showViewInGroup(R.id.bundles_history_view_content, listView)
        }
    }

    override fun showBundleDetails(
        bundle: FreightOrder,
        orders: List<JaldaToOrder>,
        backHandler: (() -> Unit)?,
        favoriteOrderType: WorkType?,
        orderTypes: List<WorkType>?,
        availableOrders: ConcurrentHashMap<OrderBundle, List<JaldaToOrder>>?,
        updateCallback: Function1<Long, Unit>?
    ) {
        // The bar becomes GONE only at the end of its hide animation, while the content is pinned
        // to the root's top right away.
        if (topBarView.visibility != View.GONE) {
            AnimationHelper.hide(topBarView) { topBarView.visibility = View.GONE }
        }
        constrainContentToTop()
        detailView.setOrderSelectListener(updateCallback)
        // The raw order is wrapped in a new OrderBundle on every call.
        detailView.setCurrentBundle(OrderBundle(bundle))
        detailView.setOrders(orders)
        detailView.showCrewInfo()
        detailView.setBackClickHandler(backHandler)
        detailView.setWorkType(favoriteOrderType)
        detailView.setWorkTypes(orderTypes)
        detailView.setOrderBundles(availableOrders)
        if (!containsViewInGroup(R.id.bundles_history_view_content, detailView)) {
            showViewInGroup(R.id.bundles_history_view_content, detailView)
        }
        // The map refresh runs 500 ms later on the detail view's message queue, after this method
        // and the view insertion above have returned.
        detailView.postDelayed({
            detailView.refreshMap()
        }, 500)
    }

    override fun showMessage(
        text: String,
        closeButtonText: String?,
        callback: (() -> Unit)?
    ) {
        // A snackbar still on screen is dismissed before its text and action are replaced.
        if (snackbar != null) {
            if (snackbar!!.isShown) {
                snackbar!!.dismiss()
            }
        }

        if (snackbar == null) {
            snackbar = Snackbar.make(rootView, text, Snackbar.LENGTH_SHORT)
        }
        snackbar!!.setText(text)
        // A null button text falls back to the app's error dialog button string; tapping the
        // action dismisses the snackbar and then runs the callback, if any.
        snackbar!!.setAction(closeButtonText ?: context.getString(R.string.app_error_dialog_btn)) { view ->
            onSnackbarAction(this, callback, view)
        }
        snackbar!!.show()
    }

    private fun onSnackbarAction(
        mainView: BundlesHistoryMainView,
        callback: (() -> Unit)?,
        view: View
    ) {
        mainView.snackbar!!.dismiss()
        callback?.invoke()
    }

    /**
     * Order matters: children can only be bound after the layout is inflated, and the
     * empty-history text is set through a bound field.
     */
    private fun initView() {
        LayoutInflater.from(context).inflate(R.layout.layout_bundles_history_view, this, true)
        ButterKnife.bind(this)
        createChildViews()
        setEmptyHistoryText()
    }

    private fun setEmptyHistoryText() {
        emptyHistoryTextView.setText(R.string.bundles_history_empty)
    }

    private fun createChildViews() {
        listView = BundlesHistoryListView(context)
        detailView = BundlesHistoryDetailView(context)
    }

    /**
     * Cloning copies the root's current constraints, so only the content's top link changes when
     * the set is applied.
     */
    private fun constrainContentToTop() {
        val set = ConstraintSet()
        set.clone(rootView)
        set.connect(
            R.id.bundles_history_view_content,
            ConstraintSet.TOP,
            R.id.bundles_history_root_view,
            ConstraintSet.TOP
        )
        set.applyTo(rootView)
        rootView.requestLayout()
    }

    /**
     * Same as constrainContentToTop, but the content's top is attached below the guideline,
     * leaving room for the top bar.
     */
    private fun constrainContentToGuideline() {
        val set = ConstraintSet()
        set.clone(rootView)
        set.connect(
            R.id.bundles_history_view_content,
            ConstraintSet.TOP,
            R.id.guideline,
            ConstraintSet.BOTTOM
        )
        set.applyTo(rootView)
        rootView.requestLayout()
    }

    // Forwards list refresh requests to the handler
    class ListUpdateCallback(private val callback: () -> Unit) : BundlesHistoryListView.RefreshListener {

        override fun onRefresh() {
            callback.invoke()
        }
    }

    /**
     * Used as the empty end action when the top bar is shown.
     */
    private fun doNothing() = Unit
}
