/*
 * Shows the current orders screen, with a list that shows either order bundles or single orders,
 * optional tabs with counters, filter chips, a loading overlay, an action button and a snackbar.
 * It implements the MVP view contract, so a presenter drives it by calling the setters and reads
 * state back through the getters. The layout is inflated and bound once at construction. A single
 * RecyclerView is shared by the two adapters; each content setter swaps in its adapter and keeps
 * the scroll position. Tab headers are appended to tabViews, which a caller can read through
 * getAllTabs.
 */
package ru.zenrenix.taxophone.ui.current_orders

import android.content.Context
import android.os.Build
import android.view.LayoutInflater
import android.view.View
import android.widget.Button
import android.widget.ProgressBar
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import butterknife.BindView
import butterknife.ButterKnife
import app.ui.base.Callback
import app.order3.OrderEntity
import com.google.android.material.snackbar.Snackbar
import com.google.android.material.tabs.TabLayout
import order_map.ThemeColor
import jaldato.ui.BundlesAdapter
import jaldato.ui.OrdersAdapter
import orders.list.CurrentOrdersView as CurrentOrdersViewMvpView
import ui.widgets.OverScrollView
import java.util.Collections
import ru.zenrenix.taxophone.R
import ru.zenrenix.taxophone.provider.special_transport_provider.models.OrderBundle
import ru.zenrenix.taxophone.ui.family.views.CustomChips
import ru.zenrenix.taxophone.ui.family.views.CustomChips.Chip
import ru.zenrenix.taxophone.view.adapters.ChatAdapter
import ru.zenrenix.taxophone.view.view.main_menu.TopBarView

/**
 * Field initializers run in declaration order before the init block, so the decoration and both
 * adapters already exist when initViews binds the layout.
 */
class CurrentOrdersView constructor(
    context: Context
) : OverScrollView(context), CurrentOrdersViewMvpView {

    @BindView(R.id.current_orders_recycler_view)
    lateinit var recyclerView: RecyclerView

    @BindView(R.id.current_orders_tab_layout_view)
    lateinit var tabLayoutView: TabLayout

    @BindView(R.id.current_orders_empty_message_view)
    lateinit var emptyMessageView: TextView

    @BindView(R.id.wait_progress)
    lateinit var waitProgress: ProgressBar

    @BindView(R.id.whiteBackgroundView)
    lateinit var whiteBackgroundView: View

    @BindView(R.id.current_orders_action_btn)
    lateinit var actionButton: Button

    @BindView(R.id.current_orders_action_btn_shadow)
    lateinit var actionButtonShadow: View

    @BindView(R.id.current_orders_filter_chips)
    lateinit var filterChips: CustomChips

    @BindView(R.id.current_orders_root_view)
    lateinit var rootView: ConstraintLayout

    /**
     * Built from resources while the view is constructed; setupRecyclerView attaches this same
     * instance.
     */
    private var spacingDecoration: ChatAdapter.ItemSpacingDecoration = createSpacingDecoration()
    private val tabViews = ArrayList<View>()
    private var snackbar: Snackbar? = null
    private val ordersAdapter = OrdersAdapter()
    private val bundlesAdapter = BundlesAdapter()

    init {
        initViews()
    }

    /**
     * A null callback makes chip selection a no-op.
     */
    class ChipSelectionListener(
        private val onSelected: ((position: Int) -> Unit)?
    ) : CustomChips.OnChipClickListener {

        override fun onChipSelected(itemPosition: Int) {
            onSelected?.invoke(itemPosition)
        }

    }

    /**
     * Builds three chips at positions 0, 1 and 2 and marks only the one that matches; for example,
     * 1 selects only the owners chip, and 5 selects none. The list is wrapped so callers cannot
     * change it.
     */
    private fun getFilterList(selectedPosition: Int): List<Chip> {
        return Collections.unmodifiableList(
            object : ArrayList<Chip>() {
                init {
                    val all = resources.getString(R.string.family_filter_all)
                    add(Chip(all, 0, selectedPosition == 0))
                    val owners = resources.getString(R.string.family_filter_owners)
                    add(Chip(owners, 1, selectedPosition == 1))
                    val members = resources.getString(R.string.family_filter_members)
                    add(Chip(members, 2, selectedPosition == 2))
                }
            }
        )
    }

    private fun initViews() {
        // Inflating with attachToRoot true must come before ButterKnife.bind, or the @BindView
        // fields would have nothing to bind to.
        LayoutInflater.from(context).inflate(R.layout.layout_current_orders_view, this, true)
        ButterKnife.bind(this)

        setupOverScroll()
        setupRecyclerView()
    }

    private fun setupRecyclerView() {
        // Removing first means a repeated call would not attach the same decoration twice.
        recyclerView.removeItemDecoration(spacingDecoration)
        recyclerView.layoutManager = LinearLayoutManager(recyclerView.context)
        recyclerView.addItemDecoration(spacingDecoration)
    }

    override fun onReadyToShow() {}

    private fun setupOverScroll() {
        var overScrollMode = View.OVER_SCROLL_NEVER
        // Overscroll is enabled only on API levels above R; on R and below both views use
        // OVER_SCROLL_NEVER.
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.R) {
            overScrollMode = View.OVER_SCROLL_ALWAYS
        }
        tabLayoutView.overScrollMode = overScrollMode
        recyclerView.overScrollMode = overScrollMode
    }

    override fun showEmptyMessage(text: String) {
        emptyMessageView.text = text
        emptyMessageView.visibility = View.VISIBLE
    }

    override fun clearEmptyMessage() {
        emptyMessageView.visibility = View.GONE
        emptyMessageView.text = null
    }

    /**
     * Each call appends tabs and registers the listener again; nothing here clears earlier tabs or
     * listeners.
     */
    override fun configureTabs(
        shouldShow: Boolean,
        listener: TabLayout.OnTabSelectedListener,
        bundlesTabCount: Int,
        ordersTabCount: Int
    ) {
        tabLayoutView.visibility = if (shouldShow) View.VISIBLE else View.GONE
        // The bundles tab is added even when bundlesTabCount is 0. For example, with counts 0 and
        // 3, the bundles tab is added and selected, then the orders tab is highlighted, selected
        // and locked.
        if (shouldShow) {
            addBundlesTab(bundlesTabCount)
            addOrdersTab(ordersTabCount, bundlesTabCount == 0)
        }
        // The listener is registered after the tabs are added and selected, so those initial
        // selections do not reach it.
        tabLayoutView.addOnTabSelectedListener(listener)
    }

    override fun showSnackbar(text: String, actionText: String?, clickHandler: (() -> Unit)?) {
        // One Snackbar is reused: a visible one is dismissed, and then its text and action are
        // replaced.
        snackbar?.let {
            if (it.isShown) it.dismiss()
        }

        if (snackbar == null) {
            // The duration is fixed at LENGTH_SHORT when the Snackbar is first created; later
            // calls only change text and action.
            snackbar = Snackbar.make(rootView, text, Snackbar.LENGTH_SHORT)
        }

        snackbar!!.setText(text)
        // Without actionText, the action label falls back to the app_error_dialog_btn string.
        // Pressing it dismisses the snackbar before running the handler.
        snackbar!!.setAction(actionText ?: context.getString(R.string.app_error_dialog_btn)) {
            snackbar!!.dismiss()
            clickHandler?.invoke()
        }

        snackbar!!.show()
    }

    override fun updateFilterChips(selectedPosition: Int) {
        filterChips.list = getFilterList(selectedPosition)
        filterChips.onReadyToShow()
    }

    /**
     * Returns the backing list itself, so it reflects tabs added after the call.
     */
    override fun getAllTabs(): List<View> {
        return tabViews
    }

    override fun getCurrentBundles(): List<OrderBundle> {
        // A null bundle list from the adapter comes back as an empty list.
        return bundlesAdapter.getBundleList() ?: emptyList()
    }

    override fun getCurrentOrders(): List<OrderEntity> {
        return ordersAdapter.items
    }

    override fun getSelectedChip(): Int {
        return filterChips.selectedChip
    }

    override fun dismissSnackbar() {
        snackbar?.let { if (it.isShown) it.dismiss() }
    }

    override fun hideActionButton() {
        actionButton.visibility = View.GONE
        actionButtonShadow.visibility = View.GONE
    }

    override fun setLoading(shouldShow: Boolean, isNeedToShowActionBtn: Boolean) {
        waitProgress.visibility = if (shouldShow) View.VISIBLE else View.GONE
        whiteBackgroundView.visibility = if (shouldShow) View.VISIBLE else View.GONE
    }

    override fun showActionButton(title: String, clickHandler: () -> Unit) {
        actionButton.visibility = View.VISIBLE
        actionButton.text = title
        actionButton.setOnClickListener { clickHandler.invoke() }
        actionButtonShadow.visibility = View.VISIBLE
    }

    override fun setFilterChipsVisible(visible: Boolean, onChipSelected: ((Int) -> Unit)?) {
        filterChips.visibility = if (visible) View.VISIBLE else View.GONE
        // Rebuilds the chips around the current selection and replaces the listener, so the shown
        // selection is kept when visibility changes.
        filterChips.list = getFilterList(filterChips.selectedChip)
        filterChips.setListener(ChipSelectionListener(onChipSelected))
        filterChips.onReadyToShow()
    }

    override fun setActionButtonState(isEnabled: Boolean) {
        actionButton.isEnabled = isEnabled
        // Enabled and clickable are set together so a disabled button neither looks active nor
        // takes clicks.
        actionButton.isClickable = isEnabled
    }

    override fun setBundlesAdapterContent(content: List<OrderBundle>) {
        // An empty list hides the RecyclerView and shows the bundles-specific empty text; a
        // non-empty list clears any message.
        if (content.isNotEmpty()) {
            emptyMessageView.visibility = View.GONE
            emptyMessageView.text = null
            recyclerView.visibility = View.VISIBLE
        } else {
            recyclerView.visibility = View.GONE
            emptyMessageView.visibility = View.VISIBLE
            emptyMessageView.setText(R.string.orders_activity_empty_bundles_list)
        }

        // The layout manager state is saved before the adapter is swapped and restored afterwards,
        // so a refresh keeps the user's scroll position.
        val recyclerState = recyclerView.layoutManager?.onSaveInstanceState()

        recyclerView.adapter = bundlesAdapter
        bundlesAdapter.apply {
            setBundles(content)
            notifyDataSetChanged()
        }

        recyclerView.layoutManager?.onRestoreInstanceState(recyclerState)
    }

    override fun setOrdersAdapterContent(content: List<OrderEntity>) {
        // Same visibility rule as for bundles, but with the orders empty text.
        if (content.isNotEmpty()) {
            emptyMessageView.visibility = View.GONE
            emptyMessageView.text = null
            recyclerView.visibility = View.VISIBLE
        } else {
            recyclerView.visibility = View.GONE
            emptyMessageView.visibility = View.VISIBLE
            emptyMessageView.setText(R.string.orders_activity_empty_list)
        }

        val recyclerState = recyclerView.layoutManager?.onSaveInstanceState()

        // Setting the orders adapter replaces the bundles adapter if it was shown; only one
        // adapter is attached at a time.
        recyclerView.adapter = ordersAdapter
        ordersAdapter.apply {
            items = content
            notifyDataSetChanged()
        }

        recyclerView.layoutManager?.onRestoreInstanceState(recyclerState)
    }

    override fun setupBundlesAdapter(itemClickHandler: (Int) -> Unit) {
        // The handler receives the Int that the adapter passes to its listener.
        bundlesAdapter.setOnItemClickListener(itemClickHandler::invoke)
    }

    override fun setupOrdersAdapter(itemClickHandler: (Int) -> Unit) {
        ordersAdapter.setOnItemClickListener(itemClickHandler::invoke)
    }

    override fun setupTopBar(topBarView: TopBarView, callback: Callback?, title: String) {
        topBarView.apply {
            shouldShowTitle = true
            setBackButtonFlags(true, false)
            applyTitleStyle()
            setBackgroundType(ThemeColor.WHITE)
            setBackBackgroundType(ThemeColor.WHITE)
            // The back/click action runs the callback only when one was given.
            setClickListener {
                callback?.call()
            }
            // The title is set and onReadyToShow is called last, after all flags and styles have
            // been applied.
            setTitle(title)
            onReadyToShow()
        }
    }

    private fun createSpacingDecoration(): ChatAdapter.ItemSpacingDecoration {
        val normalMarginSize = resources.getDimension(R.dimen.normal_margin).toInt()
        // The second spacing value is three quarters of normal_margin, truncated; for example, 16
        // px gives 12, and 15 px gives 11 (from 11.25).
        val halfMarginSize = (normalMarginSize * 0.75).toInt()
        return ChatAdapter.ItemSpacingDecoration(halfMarginSize, normalMarginSize)
    }

    private fun addBundlesTab(bundlesCount: Int) {
        // Inflated with a null parent because TabLayout takes the view as the tab's custom view.
        val customView = LayoutInflater.from(context).inflate(R.layout.layout_cutsom_tab_with_counter, null)
        customView.findViewById<TextView>(R.id.tab_title).also { textView ->
            textView.setText(R.string.orders_list_bundles_title)
            // The title is drawn in the accent colour only when there is at least one bundle.
            if (bundlesCount > 0) {
                textView.setTextColor(
                    ContextCompat.getColor(
                        context,
                        R.color.accent
                    )
                )
            }
        }

        customView.findViewById<TextView>(R.id.order_counter).apply {
            text = bundlesCount.toString()
        }

        val tab = tabLayoutView.newTab().also {
            it.setCustomView(customView)
        }

        tabLayoutView.addTab(
            tab
        )
        // Selecting here makes the bundles tab the default whenever tabs are shown; addOrdersTab
        // may override this.
        tab.select()

        tabViews.add(customView)
    }

    /**
     * isBundlesTabAbsent is true when the bundle count is 0, not when the tab is missing; in that
     * case the orders tab becomes the highlighted, selected and locked tab.
     */
    private fun addOrdersTab(ordersCount: Int, isBundlesTabAbsent: Boolean) {
        val customView = LayoutInflater.from(context).inflate(R.layout.layout_cutsom_tab_with_counter, null)
        customView.findViewById<TextView>(R.id.tab_title).also { textView ->
            textView.setText(R.string.orders_list_orders_title)

            if (isBundlesTabAbsent) {
                textView.setTextColor(
                    ContextCompat.getColor(
                        context,
                        R.color.accent
                    )
                )
            }
        }

        customView.findViewById<TextView>(R.id.order_counter).apply {
            text = ordersCount.toString()
        }

        val tab = tabLayoutView.newTab().also {
            it.setCustomView(customView)
        }

        tabLayoutView.addTab(
            tab
        )

        tabViews.add(customView)

        if (isBundlesTabAbsent) {
            // Consuming every touch stops the user from switching back to the empty bundles tab.
            // Programmatic select still works, as the next line shows.
            tabLayoutView.setOnTouchListener { _, _ -> true } // disable changing tabs
            tab.select()
        }
    }

}
