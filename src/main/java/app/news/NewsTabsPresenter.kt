/*
 * Presents a news tab and a discounts tab. On start it loads items from newsProvider, either by
 * the selected service name or, after a confirmation, through a history load delayed by one
 * second. It then sorts the items, splits them into regular and action lists, and passes both to
 * the view. mode decides which lists are built and which title is shown, visible picks the next
 * load path, and newItemCount adds up the unread items of one refresh before it is saved. onData
 * must run before any method that touches view, because view is lateinit.
 */
package app.news

import android.content.Context
import android.os.Bundle
import app.events.VirtualServiceManager
import app.history.HistoryRepository
import app.location.nearby.LocationState
import order.OrderManager as OrderProvider
import app.rx.schedulers.DebugLogger
import app.webview.WebContentHelper
import app.analytics.Analytics
import push2.PushNotificationHandler
import ru.zenrenix.taxophone.R
import ru.zenrenix.taxophone.TaxophoneApplication
import ru.zenrenix.taxophone.provider.news_provider.models.NewsItem
import ru.zenrenix.taxophone.ui.news.NewsListWrapperView
import app.analytics.ActivityNames
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.schedulers.Schedulers
import java.util.ArrayList
import java.util.Collections
import java.util.Comparator
import java.util.Date
import java.util.concurrent.TimeUnit
import javax.inject.Inject

class NewsTabsPresenter(private val context: Context) : NewsView2 {

    private lateinit var view: NewsListView
    /**
     * Set by setRefreshing or the confirmation callback; the next refreshContent reads it to pick
     * the delayed history load over the normal query load.
     */
    private var visible = false
    private var listener: NewsTabListener? = null
    @Inject lateinit var loggingProvider: DebugLogger
    @Inject lateinit var newsProvider: HistoryRepository
    @Inject lateinit var vtmGroupProvider: VirtualServiceManager
    @Inject lateinit var analyticsProvider: Analytics
    @Inject lateinit var guidesProvider: WebContentHelper
    @Inject lateinit var pushProvider: PushNotificationHandler
    @Inject lateinit var locationProvider: LocationState
    @Inject lateinit var orderProvider: OrderProvider
    private val disposables = CompositeDisposable()
    /**
     * Reset to zero by refreshContent, then increased by the unread regular and action items in
     * updateContent.
     */
    private var newItemCount = 0
    private var mode = NewsTab.DEFAULT

    init {
        injectDependencies()
    }

    override fun onData(view: NewsListView) {
        this.view = view
    }

    override fun setTab(mode: NewsTab) {
        this.mode = mode
    }

    override fun setTabsAdapter(listener: NewsTabListener) {
        this.listener = listener
    }

    override fun getTabs(): OrderProvider {
        return orderProvider
    }

    /**
     * Branches are checked in order. In DISCOUNTS mode with POIs the title is the actions title.
     * With regular items and no POIs it is the news title. With POIs only it is the actions title.
     * Otherwise, for example with both kinds in DEFAULT mode, it is the generic news title.
     */
    override fun getTabTitle(): String {
        return when {
            mode == NewsTab.DISCOUNTS && newsProvider.hasPois() -> context.getString(R.string.actions_tab_title)

            !newsProvider.hasPois() && newsProvider.hasRegular() -> context.getString(R.string.activity_news_title)

            newsProvider.hasPois() && !newsProvider.hasRegular() -> context.getString(R.string.actions_tab_title)

            else -> context.getString(R.string.nav_item_news)
        }
    }

    /**
     * Only records a screen view; it reloads nothing.
     */
    override fun refresh() {
        analyticsProvider.trackScreen(
                context,
                ActivityNames.favoriteAddressActivity,
                NewsTabsPresenter::class.java,
                Bundle()
        )
    }

    override fun onStart() {
        refreshContent()
        refreshGuidesIfDiscounts()
    }

    override fun onStop() {
        // clear() rather than dispose() keeps the container usable, so onStart can add new loads
        // after a stop.
        disposables.clear()
    }

    /**
     * The cursor is always reset; push data and location activity are touched only in DEFAULT
     * mode.
     */
    override fun hideContent() {
        newsProvider.setCursor(-1, null)
        if (mode == NewsTab.DEFAULT) {
            pushProvider.setData(null)
            locationProvider.isActive = true
        }
    }

    override fun clearNews() {
        // Confirming runs the shown callback, which starts a delayed history reload.
        view.showConfirmation(createShownCallback())
        view.showDialog(mode == NewsTab.DISCOUNTS, createDismissCallback())
    }

    override fun setSelectedTab(position: Int) {
        view.setSelectedTab(position)
    }

    /**
     * Records two screen views in a row, guides first and news second.
     */
    override fun showEmpty() {
        analyticsProvider.trackScreen(
                context,
                ActivityNames.guidesActivity,
                NewsTabsPresenter::class.java,
                Bundle()
        )
        analyticsProvider.trackScreen(
                context,
                ActivityNames.newsActivity,
                NewsTabsPresenter::class.java,
                Bundle()
        )
    }

    override fun setRefreshing(refreshing: Boolean) {
        visible = refreshing
    }

    override fun setRefreshEnabled(enabled: Boolean) {
        if (enabled) {
            analyticsProvider.logCustomEvent("on_discounts_auto_open", Bundle())
        }
    }

    /**
     * Any running refresh keeps the button enabled state unchanged; otherwise the button is
     * enabled before polling.
     */
    private fun refreshContent() {
        newItemCount = 0
        if (visible) {
            if (!view.isNewsRefreshing) {
                view.setButtonEnabled(true)
            }
            startPolling()
        } else {
            loadNews()
        }
    }

    private fun createDismissCallback(): () -> Unit {
        return {
            // Closing fires two separate close events in addition to notifying the listener.
            logGuidesClosed()
            listener?.onDismiss()
            analyticsProvider.logCustomEvent("on_discounts_closed", Bundle())
        }
    }

    private fun createShownCallback(): () -> Unit {
        return {
            // Order matters: hideContent resets the cursor first, and visible must be true before
            // refreshContent so it takes the polling path.
            hideContent()
            visible = true
            refreshContent()
        }
    }

    private fun createNewsClickListener(): NewsListWrapperView.NewsItemListener {
        return object : NewsListWrapperView.NewsItemListener {
            override fun onItemRead(newsItem: NewsItem) {
                // The item is removed from the list and from the store keyed by vtmKey before the
                // view timer starts.
                newsProvider.deleteItem(newsItem)
                newsProvider.deleteStored(newsItem.vtmKey)
                view.setTimer(newsItem.isAction, newsItem.itemId.toLong())
                analyticsProvider.logCustomEvent("on_news_detail_open", Bundle())
            }

            override fun onLoadMore() {

            }
        }
    }

    /**
     * In DEFAULT mode this keeps non-null, non-action items whose validDate is missing or still in
     * the future. An item whose validDate was yesterday is dropped. In any other mode the result
     * is null.
     */
    private fun filterRegularItems(newsList: List<NewsItem?>?): List<NewsItem?>? {
        var filteredList: MutableList<NewsItem?>? = null
        when {
            mode == NewsTab.DEFAULT -> return newsList?.filter {
                it != null && it.isAction.not() && it.validDate?.after(Date()) ?: true
            }

            mode == NewsTab.DEFAULT -> {
                newsList?.let { origin ->
                    filteredList = ArrayList()
                    origin.forEach {
                        if (if (newsProvider.isForceRefresh == true) it?.isAction == true else it?.isAction == false) {
                            filteredList?.add(it)
                        }
                    }
                }
            }
        }
        return filteredList
    }

    private fun filterPromotedItems(newsList: List<NewsItem?>?): List<NewsItem?>? {
        return when {
            // Keeps non-null action items that have not expired; outside DISCOUNTS and DEFAULT the
            // result is null.
            mode == NewsTab.DISCOUNTS || mode == NewsTab.DEFAULT ->
                newsList?.filter { it != null && it.isAction == true && it.validDate?.after(Date()) ?: true }
            else -> null
        }
    }

    private fun loadNews() {
        // Runs on the io scheduler and delivers on the main thread; errors are only logged.
        val disposable = newsProvider.loadByQuery(vtmGroupProvider.selectedServiceName)
                .subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread())
                .subscribe({ updateContent(it) }, { loggingProvider.logException(it) })
        // Added to disposables so that onStop cancels a load still in flight.
        disposables.add(disposable)
    }

    private fun logGuidesClosed() {
        analyticsProvider.logCustomEvent("on_guides_closed", Bundle())
    }

    private fun startPolling() {
        // Reset here so that the refresh after this one goes back to the normal query load.
        visible = false
        val disposable = newsProvider.loadHistory()
                .delay(1000, TimeUnit.MILLISECONDS)
                .subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread())
                .subscribe({ updateContent(it) }, { loggingProvider.logException(it) })
        disposables.add(disposable)
    }

    /**
     * Called with each result from loadNews or startPolling on the scheduler chosen by `observeOn`; `news`
     * may be null, and the sort then receives a null list.
     */
    private fun updateContent(news: List<NewsItem?>?) {
        val sortedList = news?.toMutableList()
        // The comparator puts null entries first, then unread items, then read items, newest first
        // within each group.
        Collections.sort(sortedList, createNewsComparator())

        if (view.isNewsRefreshing) {
            view.showListLoading()
        }

        if (view.isListEmpty) {
            view.setButtonEnabled(false)
        }

        val filteredNews = filterRegularItems(sortedList)

        filteredNews?.let {
            if (it.isNotEmpty()) {
                // Only items with isWasRead false are counted. For example, 3 unread regular items
                // and 2 unread action items give newItemCount 5.
                newItemCount += it.filter { it?.isWasRead == false }.size
            }
        }

        val promotedItems = filterPromotedItems(sortedList)

        promotedItems?.let {
            if (it.isNotEmpty()) newItemCount += it.filter { it?.isWasRead == false }.size
        }

        view.showNews(filteredNews, promotedItems, createNewsClickListener(),
                createTabSelectedListener(), mode)
        // The unread count computed above is what gets passed to saveTimestamp.
        newsProvider.saveTimestamp(newItemCount.toLong())

        listener?.onContentUpdated()

        // Guides are marked updated only when there are no regular items but at least one action
        // item.
        if ((filteredNews == null || filteredNews.isEmpty()) && promotedItems != null && promotedItems.isNotEmpty()) {
            guidesProvider.markUpdated()
            guidesProvider.storeUrl(guidesProvider.currentFileName)
        }
    }

    private fun refreshGuidesIfDiscounts() {
        // Does the same guides update as selecting the discounts tab, at start time.
        if (mode == NewsTab.DISCOUNTS) {
            guidesProvider.markUpdated()
            guidesProvider.storeUrl(guidesProvider.currentFileName)
        }
    }

    private fun createNewsComparator(): Comparator<NewsItem?> {
        // Both read: newer createTime first. One read, one unread: the unread item comes first.
        // Both unread: newer first. A missing createTime on either side gives 0, so the two keep
        // their order.
        return Comparator { o1, o2 ->
            when {
                o1 == null && o2 == null -> 0

                o1 == null && o2 != null -> -1

                o1 != null && o2 == null -> 1

                o1 != null && o1.isWasRead && o2?.isWasRead == true -> {
                    val time1 = o1.createTime
                    val time2 = o2.createTime

                    if (time1 != null && time2 != null) {
                        time2.compareTo(time1)
                    } else 0
                }

                o1 != null && o1.isWasRead && o2?.isWasRead == false -> 1

                o2 != null && o2.isWasRead && o1?.isWasRead == false -> -1

                else -> {
                    val createTime1 = o1?.createTime
                    val createTime2 = o2?.createTime

                    if (createTime1 != null && createTime2 != null) {
                        createTime2.compareTo(createTime1)
                    } else 0
                }
            }
        }
    }

    private fun createTabSelectedListener(): (Int) -> Unit {
        return {
            // position 1 is the discounts tab
            if (it == 1)  {
                // Logs a map zoom event and a tab event, then updates the guides the same way the
                // discounts paths do.
                analyticsProvider.logMapZoomed()
                analyticsProvider.logCustomEvent("on_discounts_tab_selected", Bundle())
                guidesProvider.markUpdated()
                guidesProvider.storeUrl(guidesProvider.currentFileName)
            } else {
                analyticsProvider.logCustomEvent("on_news_tab_selected", Bundle())
            }
        }
    }

    fun injectDependencies() {
        // Pulls the component from the application singleton, so the application must be created
        // before this presenter.
        TaxophoneApplication.getInstance().injector.component.inject(this)
    }

    /**
     * onContentUpdated fires after every updateContent; onDismiss fires when the dialog is
     * dismissed.
     */
    interface NewsTabListener {
        fun onDismiss()
        fun onContentUpdated()
    }
}
