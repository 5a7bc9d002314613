/*
 * Builds the news screen's NewsTabsPresenter and NewsView, a new instance per call from the stored
 * Context.
 */
package app.di2

import android.content.Context
import app.news.NewsListView
import app.news.NewsTabsPresenter
import app.news.NewsView2
import ru.zenrenix.taxophone.ui.news.NewsView

class NewsModule(private val context: Context) {

    fun createPresenter(): NewsView2 = NewsTabsPresenter(context)

    fun createView(): NewsListView = NewsView(context)
}
