/*
 * Hosts the image viewer. `start` keeps the caller's callback in a companion field shared by all
 * instances and passes the mode as a string extra. `onCreate` binds, injects, has the view
 * configure the top bar and attaches it. It then registers this activity as the presenter's
 * listener, passes the mode as the query and starts the presenter. Back actions let the presenter
 * first close a preview or clear a selection. Otherwise they run the stored callback, set it to
 * null so it cannot run again until the next `start`, and leave.
 */
package ru.zenrenix.taxophone.ui.media_viewer

import app.analytics.ActivityNames
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.view.ViewGroup
import app.ui.base.Callback
import app.ui.base.ViewCacheActivity
import butterknife.BindView
import butterknife.ButterKnife
import app.di.MediaViewerActivityInjectorFactory
import ui.ImageViewerContract
import ui.ImageViewerView
import javax.inject.Inject
import app.di2.MediaViewerModule
import ru.zenrenix.taxophone.R
import ru.zenrenix.taxophone.view.activities.base.BaseActivity
import ru.zenrenix.taxophone.view.view.main_menu.TopBarView
import order_map.ThemeColor

class MediaViewerActivity : ViewCacheActivity(), Callback, ImageViewerContract.Listener {

    @BindView(R.id.container)
    lateinit var container: ViewGroup

    @BindView(R.id.topBarView)
    lateinit var topBarView: TopBarView

    /**
     * Null when the extra is absent; it is passed to `setQuery` unchanged.
     */
    private val mode get() = intent?.extras?.getString(PARAM_MODE)

    @Inject
    lateinit var presenter: ImageViewerContract

    @Inject
    lateinit var view: ImageViewerView

    private fun navigateToMedia() {
        // Runs from `onResume`, so every return to the foreground records the screen again.
        presenter.getAnalytics().trackScreen(this, ActivityNames.mediaViewerActivity, MediaViewerActivity::class.java, Bundle())
    }

    private fun handleBack() {
        // In photo preview mode the presenter is not asked anything: the callback runs and the
        // activity backs out.
        if (presenter.isPhotoPreviewMode()) {
            backCallback?.execute()
        } else {
            when {
                // Closing an open preview takes priority over clearing a selection; either one
                // keeps the activity open.
                presenter.onBackClicked() -> {
                    presenter.onPreviewClosed()
                    return
                }
                presenter.hasSelectedImages() -> {
                    presenter.onClearSelectionClicked()
                    return
                }
                else -> {
                    backCallback?.execute()
                }
            }
        }

        // Reached only when neither presenter branch consumed the back action.
        backCallback = null
        super.onBackPressed()
    }

    companion object Starter {

        @JvmStatic
        fun start(context: Context?, listener: BaseActivity.ActionCallback?, mode: String?) {
            // Held in the companion object rather than the intent, so a later `start` replaces the
            // callback of any earlier one.
            backCallback = listener

            val intent = Intent(context, MediaViewerActivity::class.java)
            intent.putExtra(PARAM_MODE, mode)
            // With a null context nothing starts, but the callback is still stored.
            context?.startActivity(intent)
        }

        private var backCallback: BaseActivity.ActionCallback? = null

        private const val PARAM_MODE = "mode"
    }

    override fun onClose() {
        backCallback?.execute()
        backCallback = null
        finish()
    }

    override fun onAttach() {
        presenter.requestPermission(this)
    }

    override fun call() {
        handleBack()
    }

    override fun showTitle(title: String) {
        topBarView.setTitle(title)
        topBarView.onReadyToShow()
    }

    override fun updateBackButton(buttonType: ThemeColor) {
        topBarView.setBackBackgroundType(buttonType)
        topBarView.onReadyToShow()
    }

    override fun onBackPressed() {
        // System back closes the preview only when `onBackClicked` is true and photo preview mode
        // is off. Unlike `handleBack`, it never clears a selection; every other case runs the
        // callback and leaves.
        if (presenter.onBackClicked() && !presenter.isPhotoPreviewMode()) {
            presenter.onPreviewClosed()
        } else {
            backCallback?.execute()
            backCallback = null
            super.onBackPressed()
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.activity_tariffs)
        ButterKnife.bind(this)
        injectDependencies()

        // The top bar is configured before the view is attached, and the injected
        // `ImageViewerView` must be a `View` for the cast.
        view.setupTopBar(topBarView, this, presenter.createActionAction())
        attachViewById(container.id, view as View)
        // The listener and query are set before `onViewCreated` and `onStart`, so those calls see
        // both.
        presenter.setListener(this)
        presenter.setQuery(mode)
        presenter.onViewCreated(view)
        presenter.onEmptyListActionClicked()
        presenter.onStart()
    }

    override fun onDestroy() {
        // The presenter is notified while the activity is still intact, before `super.onDestroy`.
        presenter.onViewDestroyed()
        super.onDestroy()
    }

    override fun onResume() {
        super.onResume()
        navigateToMedia()
    }

    fun injectDependencies() {
        MediaViewerActivityInjectorFactory
                .builder()
                .setModule(MediaViewerModule(this))
                .build()
                .inject(this)
    }
}
