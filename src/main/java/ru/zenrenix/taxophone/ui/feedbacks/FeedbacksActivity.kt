/*
 * Shows the feedbacks screen by building its dependencies, binding layout views, placing the
 * injected contract view in the container and handing it to the presenter. onCreate binds views
 * before injecting and setting up, because the top bar and container fields are used right away.
 * The presenter is attached before init and onViewReady. Every resume reports the screen through
 * the presenter's router.
 */
package ru.zenrenix.taxophone.ui.feedbacks

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.view.ViewGroup

import butterknife.BindView
import butterknife.ButterKnife

import javax.inject.Inject

import app.analytics.ActivityNames
import app.ui.base.Callback
import app.ui.base.ViewCacheActivity
import app.di.FeedbacksActivityInjectorFactory
import app.di2.FeedbacksModule
import feedbacks.FeedbacksContract
import feedbacks.FeedbacksPresenter

import ru.zenrenix.taxophone.R
import ru.zenrenix.taxophone.view.view.main_menu.TopBarView

class FeedbacksActivity : ViewCacheActivity(), Callback {

    companion object {
        @JvmStatic
        fun start(context: Context?) {
            val intent = Intent(context ?: return, FeedbacksActivity::class.java)

            context?.startActivity(intent)
        }
    }

    @Inject
    lateinit var presenter: FeedbacksPresenter

    @Inject
    lateinit var view: FeedbacksContract

    @BindView(R.id.container)
    lateinit var container: ViewGroup

    @BindView(R.id.topBarView)
    lateinit var topBarView: TopBarView

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_tariffs)

        ButterKnife.bind(this)
        injectDependencies()

        view.setupTopBar(topBarView, this)
        // The injected contract is cast to View, so it must be one or this cast throws.
        attachViewById(container.id, view as View)

        presenter.attachView(view)
        presenter.init()
        presenter.onViewReady()
    }

    override fun onResume() {
        super.onResume()
        // Runs on every resume, so returning to this screen tracks it again.
        openFeedbackScreen()
    }

    /**
     * This activity is passed to setupTopBar as the callback, so the top bar's action acts as a
     * back press.
     */
    override fun call() {
        onBackPressed()
    }

    private fun openFeedbackScreen() {
        presenter.router().trackScreen(this, ActivityNames.feedbacksActivity, FeedbacksActivity::class.java, Bundle())
    }

    fun injectDependencies() {
        FeedbacksActivityInjectorFactory
                .builder()
                .setModule(FeedbacksModule(this))
                .build()
                .inject(this)
    }
}
