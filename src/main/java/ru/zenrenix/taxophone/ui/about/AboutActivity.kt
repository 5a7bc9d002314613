/*
 * Hosts the about screen. onCreate binds the layout views, injects the presenter and the view,
 * sets up the top bar, and attaches the view to the content container. It then moves the presenter
 * through data, hide, listener, start and show, and onDestroy stops it. The activity acts as the
 * top bar's back callback and as the presenter's position listener, and it records a screen view
 * on every resume.
 */
package ru.zenrenix.taxophone.ui.about

import about.AboutPresenter
import about.AboutView as AboutViewContract
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.view.ViewGroup
import androidx.constraintlayout.widget.ConstraintLayout
import app.ui.base.Callback
import app.ui.base.ViewCacheActivity
import butterknife.BindView
import butterknife.ButterKnife
import app.di.AboutActivityInjectorFactory
import app.di2.AboutActivityModule
import ru.zenrenix.taxophone.R
import ru.zenrenix.taxophone.view.view.main_menu.TopBarView
import app.analytics.ActivityNames

/**
 * The Callback role handles the top bar back press, and PositionListener receives positions
 * selected in the presenter.
 */
class AboutActivity : ViewCacheActivity(), Callback, AboutPresenter.PositionListener {
    @BindView(R.id.content_container)
    lateinit var container: ViewGroup
    @BindView(R.id.screen_root)
    @JvmField
    var rootView: ConstraintLayout? = null
    @BindView(R.id.standard_top_bar)
    lateinit var topBarView: TopBarView
    lateinit var presenter: AboutPresenter
    lateinit var view: AboutViewContract

    override fun onSelected(position: Int) {
        // The selected position is passed straight through as the message id, anchored on
        // rootView.
        showViewMessageById(rootView, position, false)
    }

    override fun call() {
        onBackPressed()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // This layout must contain content_container, screen_root and standard_top_bar, because
        // the binding below looks them up.
        setContentView(R.layout.activity_tariffs)
        ButterKnife.bind(this)

        // presenter and view are lateinit and are read right after this call, so injection has to
        // come after binding and before any use of them.
        injectDependencies()

        view.setTopBar(topBarView, this)

        val containerId = container.id
        // The contract instance is cast to View, so an implementation that is not a View throws
        // ClassCastException here.
        attachViewById(containerId, view as View)
        // The presenter gets the view before hide, setListener and onStart, so its callbacks can
        // reach both the view and this listener.
        presenter.onData(view)
        presenter.hide()
        presenter.setListener(this)
        presenter.onStart()
        presenter.show()
    }

    override fun onDestroy() {
        // This is the counterpart to onStart in onCreate and runs before the activity is torn
        // down.
        presenter.onStop()
        super.onDestroy()
    }

    override fun onResume() {
        super.onResume()
        // Tracking runs on every resume, so coming back to this screen from another one records it
        // again.
        openSelf()
    }

    private fun openSelf() {
        presenter.getAppInfo().trackScreen(
                this,
                ActivityNames.aboutActivity,
                AboutActivity::class.java,
                Bundle()
        )
    }

    fun injectDependencies() {
        val module = AboutActivityModule(this)
        AboutActivityInjectorFactory.builder()
                .setModule(module)
                .build()
                .inject(this)
    }

    companion object {
        @JvmStatic
        fun start(context: Context?) {
            // A null context starts nothing.
            if (context == null) return
            val intent = Intent(context, AboutActivity::class.java)
            context?.startActivity(intent)
        }
    }
}
