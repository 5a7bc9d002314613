/*
 * Renders the news screen for a NewsListView presenter: two tabs over two NewsListWrapperView
 * lists, plus a progress bar, a dismiss text and a SwipeRefreshLayout. showNews() stores both
 * lists, fills the wrappers, hides the progress and refresh spinner, recounts the unread items in
 * the tab titles and picks the tab to show. A tab requested through setSelectedTab() before any
 * list has arrived waits in pendingTab for the next showNews(). setTimer() marks one item read and
 * recounts the titles.
 */
package ru.zenrenix.taxophone.ui.news

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.widget.ProgressBar
import android.widget.TextView

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout

import butterknife.BindView
import butterknife.ButterKnife

import com.google.android.material.tabs.TabLayout

import app.news.NewsListView
import app.news.NewsTab
import app.ui.base.Callback

import ru.zenrenix.taxophone.R
import ru.zenrenix.taxophone.provider.news_provider.models.NewsItem
import ru.zenrenix.taxophone.view.view.main_menu.TopBarView

import ui.widgets.OverScrollView

/**
 * The news screen: a news tab and a discounts tab, each with its own list, pulled down to refresh.
 */
class NewsView(context: Context) : OverScrollView(context), NewsListView {

    @BindView(R.id.newsTabs)
    lateinit var tabs: TabLayout

    @BindView(R.id.newsRefresh)
    lateinit var refreshLayout: SwipeRefreshLayout

    @BindView(R.id.newsList)
    lateinit var newsList: NewsListWrapperView

    @BindView(R.id.discountsList)
    lateinit var discountsList: NewsListWrapperView

    @BindView(R.id.newsProgress)
    lateinit var progress: ProgressBar

    @BindView(R.id.newsDismiss)
    lateinit var dismissView: TextView

    /**
     * Both stay null until showNews() runs; setSelectedTab() reads two nulls as no data yet.
     */
    private var news: List<NewsItem?>? = null
    private var discountNews: List<NewsItem?>? = null
    private var tabClick: ((Int) -> Unit)? = null
    /**
     * -1 means no request is waiting; any other value is a tab index kept for showNews().
     */
    private var pendingTab = -1

    init {
        LayoutInflater.from(context).inflate(R.layout.layout_news_view, this, true)
        ButterKnife.bind(this)
        tabs.addTab(tabs.newTab().setText(R.string.activity_news_title))
        tabs.addTab(tabs.newTab().setText(R.string.actions_tab_title))
        // The listener is added after both tabs, so TabLayout's automatic selection of the first
        // tab never reaches tabClick.
        tabs.addOnTabSelectedListener(object : TabLayout.OnTabSelectedListener {
            override fun onTabSelected(tab: TabLayout.Tab) {
                showTab(tab.position)
                tabClick?.invoke(tab.position)
            }

            override fun onTabUnselected(tab: TabLayout.Tab) = Unit

            override fun onTabReselected(tab: TabLayout.Tab) = Unit
        })
        setupOverScroll(refreshLayout)
    }

    override fun onReadyToShow() = Unit

    override fun showNews(
        news: List<NewsItem?>?,
        discountNews: List<NewsItem?>?,
        newsItemListener: NewsListWrapperView.NewsItemListener,
        itemClick: (Int) -> Unit,
        tab: NewsTab
    ) {
        this.news = news
        this.discountNews = discountNews
        // tabClick is replaced before the tab is selected below, so that selection reports to this
        // call's itemClick.
        tabClick = itemClick
        newsList.listener = newsItemListener
        discountsList.listener = newsItemListener
        newsList.setNewsList(news ?: emptyList())
        discountsList.setNewsList(discountNews ?: emptyList())
        newsList.onReadyToShow()
        discountsList.onReadyToShow()
        progress.visibility = View.GONE
        refreshLayout.isRefreshing = false
        updateTabTitles()

        // A tab asked for by the caller wins over the one that the mode gives.
        val position = if (pendingTab >= 0) pendingTab else if (tab == NewsTab.DISCOUNTS) 1 else 0
        // Cleared once used. Example: setSelectedTab(1) before data, then showNews(...,
        // NewsTab.NEWS), opens tab 1; a later showNews with NEWS opens tab 0.
        pendingTab = -1
        // Selecting the tab that is already selected fires only onTabReselected, which does
        // nothing, so the lists are switched directly; that branch does not call tabClick.
        if (tabs.selectedTabPosition != position) {
            tabs.getTabAt(position)?.select()
        } else {
            showTab(position)
        }
    }

    override fun showListLoading() {
        progress.visibility = View.VISIBLE
    }

    override fun showDialog(isCommentVisible: Boolean, onDeleteClick: () -> Unit) {
        dismissView.visibility = if (isCommentVisible) View.VISIBLE else View.GONE
        // The click handler is set even while the text is hidden, and each call replaces the
        // previous one.
        dismissView.setOnClickListener { onDeleteClick.invoke() }
    }

    override fun showConfirmation(onReadConfirmed: () -> Unit) {
        // Each call replaces the refresh listener, so only the latest onReadConfirmed runs on a
        // pull.
        refreshLayout.setOnRefreshListener { onReadConfirmed.invoke() }
    }

    override fun isNewsRefreshing(): Boolean = refreshLayout.isRefreshing

    override fun setSelectedTab(tabIndex: Int) {
        // Only positions 0 and 1 exist, so for example 2 or -1 is ignored.
        if (tabIndex < 0 || tabIndex >= tabs.tabCount) {
            return
        }
        // Before the lists arrive the choice is kept for showNews.
        if (news == null && discountNews == null) {
            // If showNews() got two null lists, both fields stay null and requests keep waiting.
            pendingTab = tabIndex
        } else {
            tabs.getTabAt(tabIndex)?.select()
        }
    }

    override fun setupTopBar(topBarView: TopBarView, onBackClick: Callback?, title: String, hasCheckList: Boolean) {
        topBarView.visibility = if (hasCheckList) View.GONE else View.VISIBLE
        topBarView.setShouldShowTitle(true)
        topBarView.setTitle(title)
        topBarView.applyTitleStyle()
        topBarView.setBackButtonFlags(true, false)
        topBarView.setClickListener { onBackClick?.call() }
        topBarView.onReadyToShow()
    }

    /**
     * For example, an empty news list with a null discountNews gives true.
     */
    override fun isListEmpty(): Boolean = news.isNullOrEmpty() && discountNews.isNullOrEmpty()

    override fun setButtonEnabled(discountEnabled: Boolean) {
        // This only toggles the refresh spinner, which isNewsRefreshing() then reports.
        refreshLayout.isRefreshing = discountEnabled
    }

    /**
     * Called when an item was read: the tab of its kind (actions or news) gets its unread count
     * again; the read item is found by its id.
     */
    override fun setTimer(needReset: Boolean, startTime: Long) {
        // needReset true picks discountNews and false picks news. Only the first matching item is
        // marked; with no match, the titles are only recounted.
        val list = if (needReset) discountNews else news
        list?.firstOrNull { it?.itemId == startTime }?.isWasRead = true
        updateTabTitles()
    }

    private fun showTab(position: Int) {
        newsList.visibility = if (position == 0) View.VISIBLE else View.GONE
        discountsList.visibility = if (position == 1) View.VISIBLE else View.GONE
    }

    private fun updateTabTitles() {
        setTabTitle(0, R.string.activity_news_title, news)
        setTabTitle(1, R.string.actions_tab_title, discountNews)
    }

    private fun setTabTitle(position: Int, titleRes: Int, items: List<NewsItem?>?) {
        // Null entries are not counted, and a null list counts 0. Example: three items with one
        // read give "title (2)".
        val unread = items?.count { it != null && !it.isWasRead } ?: 0
        val title = context.getString(titleRes)
        tabs.getTabAt(position)?.text = if (unread > 0) "$title ($unread)" else title
    }
}
