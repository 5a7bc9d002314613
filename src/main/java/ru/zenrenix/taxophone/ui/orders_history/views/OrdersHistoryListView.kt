/*
 * Shows the order history list with state tabs, optional filter chips and pull-to-refresh. The
 * host wires it up by calling setupOrdersAdapter and setupStateFilterTabs with handlers, and
 * showFilterChips or updateFilterChips to rebuild the chips. Item, tab and chip selections come
 * back through those handlers as positions. Pulling to refresh calls listener.onRefresh, and the
 * spinner keeps running until setOrdersListContent delivers orders.
 */
package ru.zenrenix.taxophone.ui.orders_history.views

import app.order.adapters.OrdersHistoryAdapter
import android.content.Context
import android.os.Handler
import android.os.Looper
import android.view.LayoutInflater
import android.view.View
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import butterknife.BindView
import butterknife.ButterKnife
import java.util.Collections
import ru.zenrenix.taxophone.R
import ru.zenrenix.taxophone.provider.orders_history_provider.models.OrdersHistoryItem
import ru.zenrenix.taxophone.ui.family.views.CustomChips
import ru.zenrenix.taxophone.view.adapters.ChatAdapter
import ru.zenrenix.taxophone.view.view.CustomTabLayout
import ui.widgets.OverScrollView

class OrdersHistoryListView : OverScrollView {
    var listener: Listener? = null

    @BindView(R.id.filter_tabs)
    lateinit var filterTabs: CustomTabLayout
    @BindView(R.id.filter_chips)
    lateinit var filterChips: CustomChips
    @BindView(R.id.swipe_refresh_layout)
    lateinit var swipeRefreshLayout: SwipeRefreshLayout
    @BindView(R.id.orders_recycler_view)
    lateinit var ordersRecyclerView: RecyclerView

    private val ordersAdapter = OrdersHistoryAdapter()
    /**
     * Both spacing arguments use the same dimension. resources can be read here because super has
     * already run when property initializers execute.
     */
    private val itemDecoration = getItemDecoration()

    constructor(context: Context) : super(context) { inflateLayout() }

    override fun onReadyToShow() {}

    /**
     * Always builds three chips with ids 0, 1 and 2 for all, owners and members. Only the chip
     * whose id equals currentPosition is selected, so 1 selects the owners chip and any value
     * outside 0..2 selects none.
     */
    private fun buildFilterChips(currentPosition: Int): List<CustomChips.Chip> {
        // The anonymous subclass fills itself in init, and the list is wrapped as read-only before
        // CustomChips receives it.
        return Collections.unmodifiableList(
            object : ArrayList<CustomChips.Chip>() {
                init {
                    val allOrdersLabel = resources.getString(R.string.family_filter_all)
                    add(CustomChips.Chip(allOrdersLabel, 0, currentPosition == 0))
                    val myOrdersLabel = resources.getString(R.string.family_filter_owners)
                    add(CustomChips.Chip(myOrdersLabel, 1, currentPosition == 1))
                    val theOthersOrdersLabel = resources.getString(R.string.family_filter_members)
                    add(CustomChips.Chip(theOthersOrdersLabel, 2, currentPosition == 2))
                }
            }
        )
    }

    private fun inflateLayout() {
        LayoutInflater.from(context).inflate(R.layout.orders_history_list_view, this, true)
        ButterKnife.bind(this)

        setupOverScroll(ordersRecyclerView)
        setupRefresh()
    }

    private fun setupRefresh() {
        swipeRefreshLayout.let {
            val accentColor = ContextCompat.getColor(context, R.color.accent)
            it.setColorSchemeColors(accentColor)
            it.setOnRefreshListener { onRefresh(this) }
        }
    }

    private fun onRefresh(view: OrdersHistoryListView) {
        view.listener?.onRefresh()
    }

    private fun getItemDecoration(): ChatAdapter.ItemSpacingDecoration {
        val itemSpacingPx = resources.getDimension(R.dimen.octa_1_margin).toInt()

        return ChatAdapter.ItemSpacingDecoration(itemSpacingPx, itemSpacingPx)
    }

    fun updateFilterChips(currentPosition: Int) {
        filterChips.let {
            it.list = buildFilterChips(currentPosition)
            it.onReadyToShow()
        }
    }

    /**
     * Rebuilds the chips from the current selectedChip so the same chip stays marked, and replaces
     * the click listener on each call. A null handler means chip taps do nothing.
     */
    fun showFilterChips(showChips: Boolean, onClickMethod: ((position: Int) -> Unit)?) {
        filterChips.let {
            val visibility = if (showChips) View.VISIBLE else View.GONE
            it.visibility = visibility
            it.list = buildFilterChips(it.selectedChip)
            it.setListener(FilterChangeListener(onClickMethod))
            it.onReadyToShow()
        }
    }

    fun setOrdersListContent(orders: List<OrdersHistoryItem>) {
        // The refresh spinner is stopped before the list is swapped. notifyDataSetChanged redraws
        // every row, since no item diff is computed.
        swipeRefreshLayout.isRefreshing = false
        ordersAdapter.setItems(orders)
        ordersAdapter.notifyDataSetChanged()
    }

    fun setupOrdersAdapter(itemClickHandler: (position: Int) -> Unit) {
        ordersAdapter.let {
            it.setItemClickListener { position -> itemClickHandler(position) }
            ordersRecyclerView.apply {
                adapter = it
                layoutManager = LinearLayoutManager(this@OrdersHistoryListView.context)
                addItemDecoration(itemDecoration)
            }
        }
    }

    fun setupStateFilterTabs(tabSelectHandler: (position: Int) -> Unit) {
        // Tab titles are given in this order: finished, then canceled.
        val filterTabTitles = arrayOf(
            context.getString(R.string.layout_custom_rounded_tab_finished),
            context.getString(R.string.layout_custom_rounded_tab_canceled)
        )

        filterTabs.let {
            it.setListener { position -> tabSelectHandler(position) }
            it.setTabTitles(filterTabTitles)
            it.onReadyToShow()
        }
    }

    interface Listener { fun onRefresh() }

    companion object

    class FilterChangeListener(private val onChipClick: ((Int) -> Unit)?) : CustomChips.OnChipClickListener {
        override fun onChipSelected(pos: Int) {
            // The chip callback is delayed by 100 ms on the main thread instead of running inside
            // the click. With a null handler the posted task does nothing.
            Handler(Looper.getMainLooper())
                    .postDelayed({ onChipClick?.invoke(pos) }, 100)
        }
    }
}
