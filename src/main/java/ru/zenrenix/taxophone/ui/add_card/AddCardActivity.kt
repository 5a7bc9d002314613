/*
 * Hosts the add-card screen and blocks screenshots of its window. It is opened for result with
 * request code 421 and an optional "auth_path" extra, which onCreate reads back and hands to the
 * presenter. It then attaches the injected view and starts a refresh. The presenter calls back
 * through AddCardListener to finish with RESULT_OK, show the card authorization dialog, or leave.
 * The connectivity listener is registered only between onResume and onPause.
 */
package ru.zenrenix.taxophone.ui.add_card

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import addcard.AddCardContract
import addcard.AddCardContractView
import app.ui.base.Callback
import app.ui.base.ViewCacheActivity
import butterknife.BindView
import butterknife.ButterKnife
import app.di.AddCardActivityInjectorFactory
import app.dialogs.CardAuthDialog
import app.di2.AddCardComponentModule
import ru.zenrenix.taxophone.R
import ru.zenrenix.taxophone.view.view.main_menu.TopBarView

class AddCardActivity : ViewCacheActivity(), Callback, AddCardContract.AddCardListener {

    companion object Launcher {

        @JvmStatic
        fun launch(activity: Activity, authPath: String? = null) {
            val intent = Intent(activity, AddCardActivity::class.java)
            // A null `authPath` is stored as a null extra, and getAuthPath then returns null.
            intent.putExtra("auth_path", authPath)
            // Callers should match request code 421 in onActivityResult to catch
            // finishWithResult's RESULT_OK.
            activity.startActivityForResult(intent, 421)
        }

        /**
         * Same as launch, with the same default, so Java callers can use either name.
         */
        @JvmStatic
        fun start(activity: Activity, authPath: String? = null) = launch(activity, authPath)
    }

    lateinit var presenter: AddCardContract
    lateinit var view: AddCardContractView

    @BindView(R.id.content_container)
    lateinit var container: ViewGroup

    @BindView(R.id.standard_top_bar)
    lateinit var topBarView: TopBarView

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // FLAG_SECURE is set before any content is shown, so the card screen is never captured in
        // screenshots and shows blank in the recent-apps list.
        preventScreenshots()
        setContentView(R.layout.activity_tariffs)
        ButterKnife.bind(this)
        injectDependencies()
        replaceViewById(container.id, view as View)
        // A null path is passed on when the activity was started without the extra.
        presenter.setAuthorizationPath(getAuthPath())
        presenter.attachView(view)
        presenter.setListener(this)
        presenter.setupTopBar(topBarView, this)
        presenter.refresh()
    }

    override fun onDestroy() {
        // The view is detached before the presenter is released.
        presenter.onDetach()
        presenter.release()
        super.onDestroy()
    }

    override fun onResume() {
        super.onResume()
        presenter.launchActivity(this, AddCardActivity::class.java)
        // Registered here and removed in onPause, so connectivity events reach the screen only
        // while it is in the foreground.
        registerConnectivityListener()
    }

    override fun onPause() {
        unregisterConnectivityListener()
        super.onPause()
    }

    override fun finishWithResult() {
        // Sets an empty result Intent, so the caller gets only RESULT_OK with nothing extra.
        setResult(Activity.RESULT_OK, Intent())
        finish()
    }

    override fun onBackPressed() {
        // Outside the web-form and the app card modes, back does nothing.
        when {
            // A card bound on the gate's web page gives the app no sign, so there back ends the
            // screen with RESULT_OK and the caller reloads the cards.
            presenter.needsWebAuthorization() -> {
                finishWithResult()
            }

            // Clears the card status, then takes the default back. That finishes with
            // RESULT_CANCELED unless a result was set earlier.
            presenter.isAppPaymentType() -> {
                presenter.resetCardStatus()
                super.onBackPressed()
            }
        }
    }

    override fun call() {
        onBackPressed()
    }

    override fun showAuthDialog() {
        CardAuthDialog().apply {
            // It cannot be dismissed by back or by an outside touch. It closes only through the
            // presenter's callbacks.
            isCancelable = false
            setListener(presenter.createCardCallbacks())
        }.show(supportFragmentManager, "CARD_AUTH_DIALOG_TAG")
    }

    override fun onFinish() {
        // Goes through the same mode checks, so outside both modes a finish request does nothing.
        onBackPressed()
    }

    private fun getAuthPath(): String? {
        // Returns null when there are no extras or the key is absent.
        return intent.extras?.getString("auth_path")
    }

    private fun preventScreenshots() {
        window?.setFlags(
            WindowManager.LayoutParams.FLAG_SECURE,
            WindowManager.LayoutParams.FLAG_SECURE
        )
    }

    fun injectDependencies() {
        AddCardActivityInjectorFactory
            .builder()
            .addCardComponentModule(AddCardComponentModule(this))
            .build()
            .inject(this)
    }
}
