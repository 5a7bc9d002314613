/*
 * Hosts the tariffs screen: it binds its views, fills presenter and view by injection, places view
 * in the container and gives it to the presenter, then starts the presenter and asks it to show
 * content. Selected tariffs come back through onTariffSelected, and the top bar's Callback leads
 * to onBackPressed.
 */
package ru.zenrenix.taxophone.ui.tariffs

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.view.ViewGroup
import androidx.constraintlayout.widget.ConstraintLayout
import app.analytics.ActivityNames
import app.di.TariffsActivityInjectorFactory
import app.di2.TariffsModule
import app.tariffs.TariffsView2
import app.tariffs.TariffsWebView
import app.ui.base.Callback
import app.ui.base.ViewCacheActivity
import butterknife.BindView
import butterknife.ButterKnife
import ru.zenrenix.taxophone.R
import ru.zenrenix.taxophone.view.view.main_menu.TopBarView

class TariffsActivity : ViewCacheActivity(), Callback, TariffsView2.TariffsListener
{
    private fun openTariffsScreen()
    {
        presenter.getNavigator().trackScreen(
            this,
            ActivityNames.tariffsActivity,
            TariffsActivity::class.java,
            Bundle()
        )
    }

    @BindView(R.id.screen_root)
    lateinit var rootView: ConstraintLayout

    @BindView(R.id.container)
    lateinit var container: ViewGroup

    @BindView(R.id.top_bar_view)
    lateinit var topBarView: TopBarView

    // Neither presenter nor view is assigned in this class, so both must be set once inject()
    // returns; reading either earlier throws.
    lateinit var presenter: TariffsView2

    lateinit var view: TariffsWebView

    override fun onTariffSelected(tariffId: Int)
    {
        // The tariff id is passed on unchanged as the message id shown on the root layout.
        showViewMessageById(rootView, tariffId, false)
    }

    override fun call()
    {
        onBackPressed()
    }

    override fun onCreate(savedInstanceState: Bundle?)
    {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_tariffs)
        // Binding must come first because container and topBarView are read a few steps below.
        ButterKnife.bind(this)
        inject()
        view.setTopBar(topBarView, this)
        // The cast needs the injected view to also be an Android View, as TariffsView is.
        attachViewById(container.id, view as View)
        presenter.onData(view)
        presenter.setListener(this)
        presenter.onStart()
        presenter.showContent()
    }

    override fun onDestroy()
    {
        presenter.onStop()
        super.onDestroy()
    }

    override fun onResume()
    {
        super.onResume()
        openTariffsScreen()
    }

    fun inject()
    {
        TariffsActivityInjectorFactory.builder()
            .module(TariffsModule(this))
            .build()
            .inject(this)
    }

    companion object Launcher
    {
        @JvmStatic
        fun start(context: Context?)
        {
            // A null context returns without starting anything.
            val starter = Intent(context ?: return, TariffsActivity::class.java)
            context?.startActivity(starter)
        }
    }
}
