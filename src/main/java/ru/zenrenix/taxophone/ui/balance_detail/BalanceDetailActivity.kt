/*
 * Hosts the balance detail screen. It inflates a layout, fills its view and presenter through a
 * generated injector, places the view into the content container, and drives the presenter through
 * its start and stop calls. A launch type passed in the starting intent picks the balance type
 * that the presenter shows. That same type decides whether leaving the screen also opens the main
 * activity. The top bar's back click comes back through call(), so it takes the same path as the
 * system back button.
 */
package ru.zenrenix.taxophone.ui.balance_detail

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.view.ViewGroup
import app.accounthistory.AccountHistoryView
import app.accounthistory.BalanceDetailView2 as BalanceDetailPresenter
import app.analytics.ActivityNames
import app.di.BalanceDetailActivityInjectorFactory
import app.di2.BalanceDetailModule
import app.ui.base.Callback
import app.ui.base.ViewCacheActivity
import butterknife.BindView
import butterknife.ButterKnife
import ru.zenrenix.taxophone.R
import ru.zenrenix.taxophone.view.activities.MainActivity
import ru.zenrenix.taxophone.view.view.main_menu.TopBarView

class BalanceDetailActivity: ViewCacheActivity(), Callback {

    companion object {
        // launchType: 0 - usual, 1 - cashless, 2 - bonus
        @JvmStatic
        fun start(context: Context?, launchType: Int = 0) {
            context?.startActivity(Intent(context, BalanceDetailActivity::class.java)
                .apply {
                    putExtra("launch_type", launchType)
                })
        }
    }

    /**
     * Both this and the presenter are lateinit and are first read in onCreate after
     * injectDependencies. Reading either before it is assigned throws
     * UninitializedPropertyAccessException.
     */
    lateinit var view: AccountHistoryView

    lateinit var presenter: BalanceDetailPresenter


    @BindView(R.id.content_container)
    lateinit var container: ViewGroup

    @BindView(R.id.standard_top_bar)
    lateinit var topBarView: TopBarView



    override fun onBackPressed() {
        // For the cashless and bonus types, the main activity is launched first, and then the
        // inherited back handling still runs.
        if (presenter.getBalanceType() == BalanceDetailPresenter.BalanceType.CASHLESS || presenter.getBalanceType() == BalanceDetailPresenter.BalanceType.BONUS) {
            MainActivity.launch(this)
        }
        super.onBackPressed()
    }

    override fun onCreate(savedInstanceState: Bundle?) {

        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_user_info)
        // This has to follow setContentView, since container and topBarView are looked up in the
        // layout that was just inflated.
        ButterKnife.bind(this)
        injectDependencies()

        view.showTopBar(topBarView,this)
        val id = container.id
        attachViewById(id, view as View)
        // The balance type is handed to the presenter before onData and onStart run.
        presenter.showBalanceType(resolveLaunchType())
        presenter.onData(view)
        presenter.onStart()
        presenter.showError()
        logScreenOpen()

    }

    override fun onDestroy() {
        // Pairs with the presenter.onStart call made in onCreate.
        presenter.onStop()
        super.onDestroy()
    }

    override fun onResume() {
        super.onResume()
        // Runs on every resume, while logScreenOpen runs only once per onCreate.
        openSelf()
    }

    fun injectDependencies() {

        BalanceDetailActivityInjectorFactory.builder()
            .balanceDetailModule(BalanceDetailModule(this))
            .build().inject(this)

    }

    private fun resolveLaunchType(): BalanceDetailPresenter.BalanceType {
        if (intent != null) {
            val extras = intent.extras
            if (extras != null) {
                // getInt returns 0 for a missing key, so no extra means USUAL. A value other than
                // 0, 1 or 2, for example 5, also falls through to USUAL.
                val launchType = extras.getInt("launch_type")
                if (launchType == 0) {
                    return BalanceDetailPresenter.BalanceType.USUAL
                }
                if (launchType == 1) {
                    return BalanceDetailPresenter.BalanceType.CASHLESS
                }
                if (launchType == 2) {
                    return BalanceDetailPresenter.BalanceType.BONUS
                }
            }
        }
        return BalanceDetailPresenter.BalanceType.USUAL
    }

    private fun logScreenOpen() {
        presenter.getBalanceModel().logEvent("on_balance_detail_open", Bundle())
    }

    private fun openSelf() {
        presenter.getBalanceModel().trackScreen(
            this,
            ActivityNames.balanceDetailActivity,
            BalanceDetailActivity::class.java,
            Bundle()
        )
    }

    override fun call() {
        onBackPressed()
    }
}
