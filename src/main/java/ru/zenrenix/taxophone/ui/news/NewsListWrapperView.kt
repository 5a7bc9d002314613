/*
 * Wraps a RecyclerView of news in an over-scroll container. The caller stores raw items with
 * setNewsList, and they are only shown when onReadyToShow calls bindAdapter. Binding hides the
 * list if it is empty; otherwise it converts each non-null NewsItem to a NewsListItem and installs
 * a fresh NewsAdapter. An item matching HistoryRepository's cursor id and token is highlighted and
 * opened at once. Clicks are handled after a short delay: the item is marked read, the listener is
 * told and the list scrolls to it. Idle scrolling at the bottom asks the listener for more items
 * when the first item is an action.
 */
package ru.zenrenix.taxophone.ui.news

import android.content.Context
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View

import androidx.recyclerview.widget.RecyclerView
import androidx.recyclerview.widget.SimpleItemAnimator

import ui.widgets.OverScrollView

import butterknife.BindView
import butterknife.ButterKnife

import app.history.HistoryRepository
import app.news.NewsAdapter
import app.news.NewsListItem

import ru.zenrenix.taxophone.R
import ru.zenrenix.taxophone.provider.news_provider.models.NewsItem
import ru.zenrenix.taxophone.view.adapters.CustomLayoutManager2

class NewsListWrapperView : OverScrollView, NewsAdapter.OnNewsClickListener {

    @BindView(R.id.recyclerView)
    lateinit var recyclerView: RecyclerView

    /**
     * When null, read and load-more events are silently dropped.
     */
    var listener: NewsItemListener? = null

    /**
     * Null and empty are handled differently: bindAdapter hides the list only for a non-null empty
     * list.
     */
    private var newsList: List<NewsItem?>? = null

    interface NewsItemListener {
        fun onItemRead(newsItem: NewsItem)
        fun onLoadMore()
    }

    /**
     * The only constructor is the XML-inflation one, so the view can't be built from code with
     * just a Context.
     */
    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs) {
        initView()
    }

    /**
     * A null pictureUrl becomes an empty string; null entries in the input produce no output item.
     */
    private fun buildItems(newsList: List<NewsItem?>?): List<NewsListItem> {
        val cursorId = HistoryRepository.getInstance().cursorId
        val cursorToken = HistoryRepository.getInstance().cursorToken

        val result: MutableList<NewsListItem> = ArrayList()

        newsList?.let {
            if (it.isNotEmpty()) {
                // Positions are counted over non-null items only
                var index = -1
                it.map { newsItem: NewsItem? ->
                    newsItem?.let { item: NewsItem ->
                        val builtNewsItem = NewsListItem(
                            item.itemId,
                            item.header,
                            item.body,
                            item.createTime,
                            item.vtmKey,
                            item.isAction,
                            item.pictureUrl ?: "",
                            false,
                            item.validDate,
                            item.version
                        )
                        builtNewsItem.isRead = item.isWasRead

                        // Both id and vtmKey must equal the cursor values. Example: input [null,
                        // A, B] where B matches gives index 1 for B, so onNewsClick(1, B) runs.
                        val highlightNews = (builtNewsItem.itemId == cursorId
                                && builtNewsItem.vtmKey == cursorToken)

                        index++
                        builtNewsItem.isHighlighted = highlightNews
                        result.add(builtNewsItem)

                        if (highlightNews) {
                            builtNewsItem.isOpened = true
                            // Runs while the list is still being built. The work inside
                            // onNewsClick is posted with a delay, so the scroll happens after
                            // bindAdapter has installed the adapter.
                            onNewsClick(index, item)
                        }
                    }
                }
            }
        }

        return result
    }

    private fun initView() {
        addView(LayoutInflater.from(context).inflate(R.layout.layout_news_list_wrapper, this, false))
        ButterKnife.bind(this)
        addScrollListener()
        setupOverScroll(recyclerView)
    }

    private fun addScrollListener() {
        recyclerView
                .addOnScrollListener(object : RecyclerView.OnScrollListener() {
                    override fun onScrollStateChanged(recyclerView: RecyclerView, newState: Int) {
                        super.onScrollStateChanged(recyclerView, newState)
                        newsList?.let {
                            // canScrollVertically(1) being false means the list can't move further
                            // down, so the end is reached.
                            val isScrolledToEnd = !recyclerView.canScrollVertically(1)
                            val notScrolling = newState == RecyclerView.SCROLL_STATE_IDLE
                            // Paging is requested only when the first item is an action; a list
                            // whose first entry is null never pages.
                            if (isScrolledToEnd && notScrolling && it.isNotEmpty() && it[0]?.isAction == true) {
                                listener?.onLoadMore()
                            }
                        }
                    }
                })
    }

    private fun bindAdapter() {
        // A null list falls through and binds an adapter with no items, while the recycler stays
        // visible.
        if (newsList != null && newsList!!.isEmpty()) {
            recyclerView.visibility = View.GONE
            return
        }

        recyclerView.visibility = View.VISIBLE

        // A new adapter replaces the previous one on every bind, so the scroll position and item
        // state are rebuilt from newsList.
        val adapter = NewsAdapter(context)
        adapter.setItems(buildItems(newsList))
        adapter.notifyDataSetChanged()
        adapter.listener = this

        (recyclerView.itemAnimator as SimpleItemAnimator).setSupportsChangeAnimations(false)
        (recyclerView.itemAnimator as SimpleItemAnimator).setChangeDuration(RECYCLER_ITEM_ANIMATION_DURATION)

        recyclerView.layoutManager = CustomLayoutManager2(recyclerView.context)
        recyclerView.adapter = adapter
    }

    public override fun onReadyToShow() {
        bindAdapter()
    }

    override fun onNewsClick(position: Int, newsItem: NewsItem) {
        recyclerView.handler
                .postDelayed({
                    newsItem.isWasRead = true
                    listener?.onItemRead(newsItem)
                    val layoutManager = recyclerView.layoutManager
                    // A fresh RecyclerView.State is passed instead of the recycler's own state.
                    layoutManager?.smoothScrollToPosition(recyclerView, RecyclerView.State(), position)
                }, BLOCK_MULTI_CLICK_ANIMATION_TIME)
    }

    fun setNewsList(newsList: List<NewsItem?>?) {
        // Only stores the list; nothing is shown until onReadyToShow runs.
        this.newsList = newsList
    }

    companion object {
        /**
         * Both durations are 250 ms.
         */
        private const val BLOCK_MULTI_CLICK_ANIMATION_TIME: Long = 250
        private const val RECYCLER_ITEM_ANIMATION_DURATION: Long = 250
    }
}
