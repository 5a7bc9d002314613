/*
 * Hosts the agreement screen. onCreate binds the layout's container and top bar, injects the
 * presenter and view, and lets the view set up the top bar with this activity as its callback. It
 * then attaches the view and hands it to the presenter before starting it. Each resume records a
 * screen view through the presenter's tracker, and onDestroy stops the presenter.
 */
package ru.zenrenix.taxophone.ui.agreement

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.view.ViewGroup
import app.analytics.ActivityNames
import app.di.AgreementActivityInjectorFactory
import app.di2.AgreementActivityModule
import app.ui.base.Callback
import app.ui.base.ViewCacheActivity
import butterknife.BindView
import butterknife.ButterKnife
import agreement.AgreementPresenter
import agreement.AgreementViewContract
import ru.zenrenix.taxophone.R
import ru.zenrenix.taxophone.view.view.main_menu.TopBarView

class AgreementActivity : ViewCacheActivity(), Callback {
    @BindView(R.id.content_container)
    lateinit var container: ViewGroup
    @BindView(R.id.screen_root)
    lateinit var rootViewGroup: ViewGroup
    @BindView(R.id.standard_top_bar)
    lateinit var topBarView: TopBarView

    /**
     * Both presenter and view are set only by injectDependencies, so reading them earlier throws
     * an uninitialized-property error.
     */
    lateinit var presenter: AgreementPresenter
    lateinit var view: AgreementViewContract

    companion object {
        /**
         * A null context silently starts nothing.
         */
        @JvmStatic
        fun start(context: Context?) {
            val intent = Intent(context ?: return, AgreementActivity::class.java)
            context?.startActivity(intent)
        }
    }

    private fun navigateToNext() {
        presenter.tracker().trackScreen(this, ActivityNames.offerActivity, AgreementActivity::class.java, Bundle())
    }

    /**
     * AgreementView sets the top bar's click listener to this callback, so a tap on the bar acts
     * like the back key.
     */
    override fun call() {
        onBackPressed()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_tariffs)
        ButterKnife.bind(this)
        // Injection must follow binding, because the views are read afterwards, and must come
        // before every use of view or presenter below.
        injectDependencies()

        view.setupTopBar(topBarView, this)

        attachViewById(container.id, view as View)
        presenter.onData(view)
        presenter.onStart()
    }

    override fun onDestroy() {
        presenter.onStop()
        super.onDestroy()
    }

    override fun onResume() {
        super.onResume()
        navigateToNext()
    }

    fun injectDependencies() {
        AgreementActivityInjectorFactory.builder()
            .setModule(AgreementActivityModule(this))
            .build()
            .inject(this)
    }
}
