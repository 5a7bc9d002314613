/*
 * Shows a balance history screen: a pager of account cards with a page indicator, a row of filter
 * chips, and a list of history entries grouped by day under sticky headers. It inflates its own
 * layout on construction and turns on over-scroll for both the pager and the list. Callers hand it
 * data through the AccountHistoryView methods: chips through showChips, accounts through
 * setupPager, and entries through showHistoryList or showHistory. Both entry methods turn raw
 * entries into header, content and divider rows with buildListItems. The loading and empty states
 * are plain visibility switches on the progress bar, the empty text and the white flap views.
 */
package ru.zenrenix.taxophone.ui.balance_detail

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.widget.ProgressBar
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.recyclerview.widget.DiffUtil
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager.widget.ViewPager
import app.accounthistory.AccountHistoryView
import app.ui.base.Callback
import utils.DateUtils
import balance.BalanceItem
import butterknife.BindView
import butterknife.ButterKnife
import com.google.android.material.snackbar.Snackbar
import com.google.android.material.tabs.TabLayout
import diff.BalanceItemDiffCallback
import order_map.ThemeColor
import ru.zenrenix.taxophone.R
import ru.zenrenix.taxophone.provider.client_info_provider.models.AccountHistoryItem
import ru.zenrenix.taxophone.ui.balance_detail.adapters.BalanceDetailAdapter
import ru.zenrenix.taxophone.ui.balance_detail.models.AccountModel
import ru.zenrenix.taxophone.ui.family.views.CustomChips
import ru.zenrenix.taxophone.view.view.StickyHeaderDecoration
import ru.zenrenix.taxophone.view.view.main_menu.RtlCustomViewPager
import ru.zenrenix.taxophone.view.view.main_menu.TopBarView
import ui.balance.AccountPagerAdapter
import ui.widgets.OverScrollView
import java.util.ArrayList
import java.util.Calendar

class BalanceDetailView(context: Context) : OverScrollView(context), AccountHistoryView {

    @BindView(R.id.balance_detail_root)
    lateinit var rootLayout: ConstraintLayout

    @BindView(R.id.balance_detail_load_progress)
    lateinit var loadInProgress: ProgressBar

    @BindView(R.id.balance_detail_empty_text)
    lateinit var emptyListTextView: TextView

    @BindView(R.id.balance_detail_white_flap)
    lateinit var whiteFlap: View

    @BindView(R.id.balance_detail_chips)
    lateinit var filterChips: CustomChips

    @BindView(R.id.balance_detail_list)
    lateinit var itemsRecyclerView: RecyclerView

    @BindView(R.id.balance_detail_accounts_pager)
    lateinit var accountsPager: RtlCustomViewPager

    @BindView(R.id.balance_detail_pager_indicator)
    lateinit var pagerIndicatorLayout: TabLayout

    /**
     * Holds the last snackbar so that showMessage can dismiss it before showing another.
     */
    private var snackbar: Snackbar? = null

    init {
        setupViews()
    }

    private fun setupViews() {
        // The layout is inflated with attachToRoot false and then added with addView.
        // ButterKnife.bind comes after this so that the bound views exist.
        addView(LayoutInflater.from(context).inflate(R.layout.layout_balance_detail_view, this, false))
        ButterKnife.bind(this)
        setupOverScroll(accountsPager)
        setupOverScroll(itemsRecyclerView)
    }

    override fun onReadyToShow() {

    }

    override fun showTopBar(topBarView: TopBarView, callback: Callback?) {

        topBarView.apply {
            setShouldShowTitle(true)
            setBackButtonFlags(true, false)
            applyTitleStyle()
            setBackgroundType(ThemeColor.WHITE)
            setBackBackgroundType(ThemeColor.WHITE)
            // The back click reaches the callback. The balance detail activity passes itself here,
            // and its call() runs onBackPressed.
            setClickListener { callback?.call() }
            this.setTitle(resources.getString(R.string.balance_detail_title))
            onReadyToShow()
        }

    }

    override fun showChips(chips: MutableList<CustomChips.Chip>, listener: CustomChips.OnChipClickListener) {
        filterChips.list = chips
        filterChips.setListener(listener)
        filterChips.onReadyToShow()
    }

    override fun getSelectedChip() = filterChips.selectedChip

    override fun setEmptyVisible(show: Boolean) {
        loadInProgress.visibility = if (show) View.VISIBLE else View.GONE
    }

    override fun setChipsEnabled(show: Boolean) {
        if (show) {
            // true shows the empty message. false clears the text and hides the view with GONE, so
            // it takes no space.
            emptyListTextView.text = context.getText(R.string.balance_detail_empty_msg)
            emptyListTextView.visibility = View.VISIBLE
        } else {
            emptyListTextView.text = null
            emptyListTextView.visibility = View.GONE
        }
    }

    override fun setCommonLoadProgress(y: Boolean) {
        whiteFlap.visibility = if (y) View.VISIBLE else View.GONE
    }

    override fun showHistoryList(listItems: List<AccountHistoryItem>?, scrollChangeListener: RecyclerView.OnScrollListener) {
        // Builds a fresh adapter on each call and wires up the scroll listener. showHistory later
        // reuses this adapter when it is a BalanceDetailAdapter.
        val adapter = BalanceDetailAdapter()

        adapter.setItems(buildListItems(listItems))
        itemsRecyclerView.layoutManager = LinearLayoutManager(context)
        itemsRecyclerView.addItemDecoration(StickyHeaderDecoration(adapter))
        itemsRecyclerView.adapter = adapter
        itemsRecyclerView.addOnScrollListener(scrollChangeListener)
        adapter.notifyDataSetChanged()
    }

    override fun showHistory(listItems: List<AccountHistoryItem>?, scrollToTop: Boolean) {
        // Visibility changes only for a non-empty list. A null or empty list leaves the list and
        // the empty text as they were.
        if (!listItems.isNullOrEmpty()) {
            itemsRecyclerView.visibility = View.VISIBLE
            emptyListTextView.visibility = View.GONE
        }

        val adapter = itemsRecyclerView.adapter

        if (adapter != null && adapter is BalanceDetailAdapter) {
            val balanceDetailAdapter = adapter as BalanceDetailAdapter
            val newList = buildListItems(listItems)
            if (!scrollToTop) {
                // Without scrollToTop, the old and new rows are compared by DiffUtil, so only the
                // changed rows are updated in place.
                val diffResult = DiffUtil.calculateDiff(
                    BalanceItemDiffCallback(balanceDetailAdapter.getItems(), newList)
                )

                balanceDetailAdapter.setItems(newList)
                diffResult.dispatchUpdatesTo(balanceDetailAdapter)

                if (itemsRecyclerView.layoutManager is LinearLayoutManager) {
                    val layoutManager: LinearLayoutManager =
                        itemsRecyclerView.layoutManager as LinearLayoutManager

                    // Jumps two rows past the first visible one, offset by half the header height.
                    // For example, with first visible row 10 and a 48px header, row 12 lands 24px
                    // from the top.
                    layoutManager.scrollToPositionWithOffset(
                        layoutManager.findFirstVisibleItemPosition() + 2,
                        context.resources.getDimension(R.dimen.balance_list_item_header_height)
                            .toInt() / 2
                    )
                }
            } else {
                // With scrollToTop, the whole data set is replaced and the list goes back to row
                // 0.
                balanceDetailAdapter.setItems(newList)
                balanceDetailAdapter.notifyDataSetChanged()
                itemsRecyclerView.scrollToPosition(0)
            }
        } else {
            // With no adapter yet, one is set up the same way as in showHistoryList, but without a
            // scroll listener.
            val balanceDetailAdapter = BalanceDetailAdapter().apply {
                this.setItems(buildListItems(listItems))
            }
            itemsRecyclerView.layoutManager = LinearLayoutManager(context)
            itemsRecyclerView.addItemDecoration(StickyHeaderDecoration(balanceDetailAdapter))
            itemsRecyclerView.adapter = balanceDetailAdapter
            balanceDetailAdapter.notifyDataSetChanged()
        }
    }

    override fun setupPager(
        accounts: ArrayList<AccountModel>?,
        currentAccountPosition: Int,
        listener: ViewPager.OnPageChangeListener
    ) {
        // The cast needs the view's context to be an AppCompatActivity, otherwise it throws
        // ClassCastException. A null accounts list gives an empty pager.
        val adapter = AccountPagerAdapter((context as AppCompatActivity).supportFragmentManager).apply {
            items = accounts ?: arrayListOf()
        }
        val marginPx = context.resources.getDimension(R.dimen.normal_margin).toInt()
        // Equal side padding with clipToPadding off lets the neighbouring pages show at the edges.
        accountsPager.clipToPadding = false
        accountsPager.setPadding(marginPx, 0, marginPx, 0)
        pagerIndicatorLayout.setupWithViewPager(accountsPager, true)
        accountsPager.adapter = adapter
        // A negative position leaves the pager on its current page.
        if (currentAccountPosition >= 0) {
            accountsPager.currentItem = currentAccountPosition
        }
        accountsPager.addOnPageChangeListener(listener)
        adapter.notifyDataSetChanged()
    }

    override fun showMessage(message: String) {
        // Only one snackbar is shown at a time: a visible one is dismissed before the new one is
        // made.
        if (snackbar != null && snackbar?.isShown!!) {
            snackbar?.dismiss()
        }
        snackbar = Snackbar.make(rootLayout, message, Snackbar.LENGTH_SHORT)
        snackbar?.apply {
            setAction(R.string.app_error_dialog_btn) { snackbar!!.dismiss() }
            show()
        }
    }


    /**
     * Expects items ordered newest first. A HEADER row opens each day, a CONTENT row follows for
     * every item, and a DIVIDER row closes a day when the next item's day differs. For items on
     * days D, D and D-1, the result is HEADER, CONTENT, CONTENT, DIVIDER, HEADER, CONTENT, which
     * is six rows for three items. A null or empty input returns an empty list.
     */
    private fun buildListItems(items: List<AccountHistoryItem>?): MutableList<BalanceItem> {
        var currentDate: Calendar? = null
        val resultItems = mutableListOf<BalanceItem>()
        val itemsSafe = items

        if (itemsSafe.isNullOrEmpty()) {
            return resultItems
        }


        for (i in itemsSafe.indices) {
            val item = itemsSafe[i]
            val itemDate = BalanceItem.parseDate("yyyyMMddHHmmss", item.getCreateTime())

            // a header goes before the first item and before each item of an earlier day
            if (currentDate == null ) {
                resultItems.add(
                    BalanceItem(
                        listItem = item,
                        viewType = BalanceDetailAdapter.ViewType.HEADER,
                        date = BalanceItem.parseDate("yyyyMMddHHmmss", item.getCreateTime())
                    )
                )
                // If the first item's date fails to parse, currentDate stays null, so the next
                // item gets a header as well.
                currentDate = itemDate
            } else if (
                itemDate != null &&
                DateUtils.startOfDay(itemDate.time)
                    .compareTo(DateUtils.startOfDay(currentDate.time)) < 0
            )
            {
                resultItems.add(
                    BalanceItem(
                        listItem = item,
                        viewType = BalanceDetailAdapter.ViewType.HEADER,
                        date = BalanceItem.parseDate("yyyyMMddHHmmss", item.getCreateTime())
                    )
                )
                currentDate = itemDate
            }

            resultItems.add(
                BalanceItem(
                    listItem = item,
                    viewType = BalanceDetailAdapter.ViewType.CONTENT,
                    date = BalanceItem.parseDate("yyyyMMddHHmmss", item.getCreateTime())
                )
            )

            // a divider goes after the last item of a day
            try {
                val nextDate = itemsSafe[i + 1].getCreateTime().let {
                    BalanceItem.parseDate("yyyyMMddHHmmss", it)
                }

                // The next item is compared with currentDate, the day of the latest header, not
                // with this item's own date. A next item whose date does not parse adds no
                // divider.
                if (currentDate != null && nextDate != null && !DateUtils.isSameDay(currentDate.time, nextDate.time)) {
                    resultItems.add(
                        BalanceItem(
                            listItem = item,
                            viewType = BalanceDetailAdapter.ViewType.DIVIDER,
                            date = BalanceItem.parseDate("yyyyMMddHHmmss", item.getCreateTime())
                        )
                    )
                }
            } catch (e: IndexOutOfBoundsException) {
                // the last item has no next one
            }
        }

        return resultItems
    }
}
