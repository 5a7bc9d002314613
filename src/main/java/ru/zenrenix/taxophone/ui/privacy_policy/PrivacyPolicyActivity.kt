/*
 * Shows the privacy policy screen. It inflates a shared container layout, injects a presenter and
 * a policy view through Dagger, attaches that view into the container, and then hands control to
 * the presenter. The launching intent's "mode" extra picks the status: 1 gives UPDATED, and any
 * other value or no extras gives CURRENT. The presenter is wired in onCreate in a fixed order
 * (status, accept listener, view, top bar), started there and stopped in onDestroy. Back
 * navigation is swallowed until the presenter reports acceptance. Acceptance opens the main
 * activity and closes this one.
 */
package ru.zenrenix.taxophone.ui.privacy_policy

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.view.ViewGroup

import butterknife.BindView
import butterknife.ButterKnife

import app.di.DaggerPrivacyPolicyComponent
import app.di2.SessionModule
import app.privacy.ui.PolicyStatus
import app.privacy.ui.PrivacyPolicyPresenter
import app.ui.base.Callback
import app.ui.base.ViewCacheActivity

import javax.inject.Inject

import ru.zenrenix.taxophone.R
import ru.zenrenix.taxophone.view.activities.MainActivity
import ru.zenrenix.taxophone.view.view.main_menu.TopBarView

class PrivacyPolicyActivity : ViewCacheActivity(), Callback, PrivacyPolicyPresenter.AcceptListener {

    @BindView(R.id.container)
    lateinit var container: ViewGroup

    @BindView(R.id.top_bar_view)
    lateinit var topBarView: TopBarView

    @Inject
    lateinit var presenter: PrivacyPolicyPresenter

    @Inject
    lateinit var view: app.privacy.ui.PrivacyPolicyView

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.activity_tariffs)

        // Binding must follow setContentView so that container and topBarView resolve. Both
        // binding and injection must finish before container.id and view are read below.
        ButterKnife.bind(this)

        injectDependencies()

        // The injected policy view is cast to View, so it must be an Android View or this throws
        // ClassCastException.
        attachViewById(container.id, view as View)

        presenter.setPolicyStatus(mode)
        presenter.setAcceptListener(this)
        presenter.onData(view)
        presenter.bindTopBar(topBarView, this)
        presenter.dismiss()
        presenter.onStart()
    }

    private val mode: PolicyStatus
        get() {
            // A missing intent or bundle falls back to CURRENT.
            val extras = intent?.extras ?: return PolicyStatus.CURRENT

            // getInt gives 0 when the key is absent. For example, start(activity, 1) gives
            // UPDATED, while start(activity, 2) or no key gives CURRENT.
            val mode = extras.getInt("mode")

            return when (mode) {
                1 -> PolicyStatus.UPDATED
                else -> PolicyStatus.CURRENT
            }
        }

    override fun onDestroy() {
        presenter.onStop()

        super.onDestroy()
    }

    override fun onResume() {
        super.onResume()

        @Suppress("UNCHECKED_CAST")
        presenter.openScreen(this, PrivacyPolicyActivity::class.java as Class<Any>)
        registerConnectivityListener()
    }

    /**
     * Until the presenter reports acceptance, back presses do nothing. Because call() routes here,
     * the top bar's back button is also inert until then.
     */
    override fun onBackPressed() {
        if (presenter.isAccepted) {
            super.onBackPressed()
        }
    }

    fun injectDependencies() {
        DaggerPrivacyPolicyComponent.builder()
            .sessionModule(SessionModule(this))
            .build()
            .inject(this)
    }

    /**
     * The presenter calls this through the AcceptListener registered in onCreate.
     */
    override fun onAccepted() {
        MainActivity.launch(this)
        finish()
    }

    override fun call() {
        onBackPressed()
    }

    companion object {
        @JvmStatic
        fun start(activity: Activity, mode: Int) {
            val intent = Intent(activity, PrivacyPolicyActivity::class.java)
            intent.putExtra("mode", mode)

            activity.startActivity(intent)
        }
    }
}
