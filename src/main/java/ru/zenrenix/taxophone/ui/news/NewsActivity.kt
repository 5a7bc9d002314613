/*
 * Shows a news screen whose tab set (default or discounts), initial tab, load flag and auto-run
 * flag come from intent extras written by the static start method, which also records in companion
 * flags whether the caller was SelectCrewActivity or NorneRexActivity. onCreate binds views,
 * injects the presenter and list view, puts the list view into the container and then hands the
 * extras-derived values to the presenter. Back presses (also reached through call) hide content
 * and launch a follow-up screen picked from those companion flags and the current order state.
 * onDestroy stops the presenter and clears Glide's memory cache.
 */
package ru.zenrenix.taxophone.ui.news

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.view.ViewGroup

import butterknife.BindView
import butterknife.ButterKnife

import com.bumptech.glide.Glide

import javax.inject.Inject

import order.OrderManager

import app.di.NewsActivityInjectorFactory
import app.di2.NewsModule
import app.news.NewsListView
import app.news.NewsTab
import app.news.NewsTabsPresenter
import app.news.NewsView2
import app.ui.base.Callback
import app.ui.base.ViewCacheActivity

import ru.zenrenix.taxophone.R
import ru.zenrenix.taxophone.view.activities.NorneRexActivity
import ru.zenrenix.taxophone.view.activities.FinishOrderActivity
import ru.zenrenix.taxophone.view.activities.MainActivity
import ru.zenrenix.taxophone.view.activities.SelectCrewActivity
import ru.zenrenix.taxophone.view.view.main_menu.TopBarView

class NewsActivity : ViewCacheActivity(), Callback, NewsTabsPresenter.NewsTabListener {

    @BindView(R.id.layout_news_container)
    lateinit var container: ViewGroup

    @BindView(R.id.topBarView)
    lateinit var topBarView: TopBarView

    @Inject
    lateinit var presenter: NewsView2

    @Inject
    lateinit var view: NewsListView

    /**
     * Re-read from the extras on every access; a missing intent, missing extras or a missing key
     * all give false.
     */
    private val autoRun: Boolean
        get() = intent?.extras?.getBoolean(KEY_AUTO_RUN) ?: false

    private val needToLoadNews: Boolean
        get() = intent?.extras?.getBoolean(KEY_NEED_TO_LOAD_NEWS) ?: false

    /**
     * The top bar is rebuilt with the hiding flag set for every mode except DISCOUNTS, the same
     * rule onCreate applies.
     */
    override fun onContentUpdated() {
        updateTopBar(mode != NewsTab.DISCOUNTS)
    }

    companion object {

        private const val KEY_AUTO_RUN = "auto_run"
        private const val KEY_NEED_TO_LOAD_NEWS = "need_to_load_news"
        private const val KEY_MODE = "mode"
        private const val KEY_SELECTED = "selected"

        /**
         * The mode getter maps these int extras to NewsTab; any other value falls back to
         * NewsTab.DEFAULT.
         */
        private const val MODE_DEFAULT = -1
        private const val MODE_DISCOUNTS = 1

        private const val NO_SELECTED_TAB = -1

        // Remember the calling screen so that leaving the news returns to it
        private var isBackToSelectCrewActivity: Boolean = false
        private var isBackToBundles: Boolean = false

        @JvmStatic
        fun start(context: Context?, needToLoadNews: Boolean, mode: Int, selectedTabIndex: Int, autoRun: Boolean) {
            // A null context returns here, so nothing is started and both back flags keep their
            // previous values.
            val intent = Intent(context ?: return, NewsActivity::class.java)
            intent.putExtra(KEY_NEED_TO_LOAD_NEWS, needToLoadNews)
            intent.putExtra(KEY_MODE, mode)
            intent.putExtra(KEY_SELECTED, selectedTabIndex)
            intent.putExtra(KEY_AUTO_RUN, autoRun)
            context?.startActivity(intent)
            // These flags live in the companion, so they are shared by all instances and
            // overwritten by every start call. They match on the caller's simple class name, so a
            // subclass with a different name sets neither.
            isBackToSelectCrewActivity = context?.javaClass?.simpleName == "SelectCrewActivity"
            isBackToBundles = context?.javaClass?.simpleName == "NorneRexActivity"
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_actions_news)

        ButterKnife.bind(this)
        // Injection must come after binding and before the next lines, which use presenter and
        // view.
        injectDependencies()

        // Kept in a local because the getter re-reads the extras on each access.
        val mode = mode
        presenter.setTab(mode)

        updateTopBar(mode != NewsTab.DISCOUNTS)

        // The injected NewsListView is cast to View, so it must be a View; it is attached to the
        // container by id.
        attachViewById(container.id, view as View)

        presenter.onData(view)
        presenter.setSelectedTab(selectedTabIndex)
        presenter.setRefreshing(needToLoadNews)
        presenter.setTabsAdapter(this)
        presenter.setRefreshEnabled(autoRun)
    }

    override fun onDestroy() {
        presenter.hideContent()
        presenter.onStop()

        // Drops Glide's in-memory image cache filled by this screen's pictures.
        Glide.get(this).clearMemory()

        super.onDestroy()
    }

    override fun onDismiss() {
        // Always returns to MainActivity and closes this screen, whatever the calling screen was.
        MainActivity.launch(this)
        finish()
    }

    override fun onResume() {
        super.onResume()

        presenter.refresh()
        presenter.clearNews()
        presenter.onStart()
        presenter.showEmpty()
    }

    override fun onBackPressed() {
        presenter.hideContent()
        // Runs before super.onBackPressed, which finishes this activity, so the next screen is
        // already launched.
        openNextScreen()
        super.onBackPressed()
    }

    private fun openNextScreen() {
        // Checks run in order: a crew-screen origin with an order goes to FinishOrderActivity when
        // the order is finished and to SelectCrewActivity otherwise; next, a bundle origin with at
        // least one bundle item goes to NorneRexActivity; everything else goes to MainActivity.
        if (isBackToSelectCrewActivity && presenter.tabs.hasOrder()) {
            if (presenter.tabs.isOrderFinished()) {
                FinishOrderActivity.start(this)
            } else {
                SelectCrewActivity.start4(this, null)
            }
        } else if (isBackToBundles && OrderManager.getInstance().bundleItemCount > 0) {
            NorneRexActivity.startScreen(this)
        } else {
            MainActivity.launch(this)
        }
    }

    private fun updateTopBar(isHiding: Boolean) {
        view.setupTopBar(topBarView, this, presenter.tabTitle, isHiding)
    }

    private val mode: NewsTab
        get() {
            val extras = intent?.extras ?: return NewsTab.DEFAULT

            // Extras without KEY_MODE make getInt return 0, which matches neither constant and
            // yields DEFAULT.
            when (extras.getInt(KEY_MODE)) {
                MODE_DEFAULT -> return NewsTab.DEFAULT
                MODE_DISCOUNTS -> return NewsTab.DISCOUNTS
            }

            return NewsTab.DEFAULT
        }

    private val selectedTabIndex: Int
        get() {
            // If extras exist but lack KEY_SELECTED, this returns 0, not NO_SELECTED_TAB; start
            // always writes the key.
            val extras = intent?.extras ?: return NO_SELECTED_TAB
            return extras.getInt(KEY_SELECTED)
        }

    override fun call() {
        // Callback entry point; it takes the same path as the system back button.
        onBackPressed()
    }

    fun injectDependencies() {
        NewsActivityInjectorFactory.builder()
            .setModule(NewsModule(this))
            .build()
            .inject(this)
    }
}
