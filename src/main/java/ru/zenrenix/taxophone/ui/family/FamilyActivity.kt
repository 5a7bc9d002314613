/*
 * Hosts the family screen. On creation it binds views, injects a FamilyView2 and a
 * FamilyPresenter, attaches the view to the container and starts the presenter, which reports back
 * through FamilyPresenter.Callbacks. Payment and code callbacks open AddCardActivity or an
 * external URL. Results for request code 421 make the presenter either show progress or refresh
 * the list. The start method stores an exit callback in a static field, and it runs once when the
 * screen is left by back navigation.
 */
package ru.zenrenix.taxophone.ui.family

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.view.ViewGroup
import butterknife.BindView
import butterknife.ButterKnife
import app.analytics.ActivityNames
import app.ui.base.Callback
import app.ui.base.ViewCacheActivity
import family.FamilyPresenter
import family.FamilyView2
import javax.inject.Inject
import app.util.EmailSender
import ru.zenrenix.taxophone.R
import ru.zenrenix.taxophone.provider.payment_provider.models.BankCardInfo
import ru.zenrenix.taxophone.provider.payment_provider.models.CardForGate
import ru.zenrenix.taxophone.ui.add_card.AddCardActivity
import ru.zenrenix.taxophone.view.activities.base.BaseActivity
import ru.zenrenix.taxophone.view.view.main_menu.TopBarView
import app.di.FamilyActivityInjectorFactory
import app.di2.FamilyModule

class FamilyActivity : ViewCacheActivity(), Callback, FamilyPresenter.Callbacks {

    @BindView(R.id.container) lateinit var container: ViewGroup
    @BindView(R.id.topBarView) lateinit var topBarView: TopBarView

    @Inject lateinit var view: FamilyView2
    @Inject lateinit var presenter: FamilyPresenter

    private fun navigateToFamily() {
        presenter.navigator.trackScreen(
                this,
                ActivityNames.favoritesFamilyMsg,
                FamilyActivity::class.java,
                Bundle()
        )
    }

    /**
     * Set as the top bar callback in onCreate. It acts like a back press, so the same invite check
     * and exit callback apply.
     */
    override fun call() {
        onBackPressed()
    }

    /**
     * The card's authorizationPath is opened externally only when needToOpenSBOL() is true and the
     * path is non-empty. Every other case, including a null card, falls through to AddCardActivity
     * with the path, which may be null.
     */
    override fun onPaymentSelected(card: BankCardInfo?) {
        val cardForGate: CardForGate? = card as CardForGate?
        if (cardForGate != null && cardForGate.needToOpenSBOL()) {
            val path = cardForGate.authorizationPath
            if (path != null && !path.isEmpty()) {
                EmailSender.openUrl(this, cardForGate.authorizationPath!!, presenter.logger)
                return
            }
        }
        AddCardActivity.start(this, cardForGate?.authorizationPath)
    }

    /**
     * A null or empty code starts AddCardActivity without an argument.
     */
    override fun onCodeEntered(code: String?) {
        if (code != null && !code.isEmpty()) {
            AddCardActivity.start(this, code)
        } else {
            AddCardActivity.start(this)
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)

        // Only request code 421 is handled here. RESULT_OK shows progress, and any other result,
        // including a cancel, refreshes the list.
        if (requestCode == 421) {
            if (resultCode == Activity.RESULT_OK) {
                presenter.showProgress()
            } else {
                presenter.refreshList()
            }
        }
    }

    override fun onBackPressed() {
        // While presenter.isInviteAllowed is true, back presses are swallowed, so the exit
        // callback is neither run nor cleared.
        if (presenter.isInviteAllowed) return
        mOnExitCallback?.execute()
        // Cleared so that the callback fires at most once for each start call.
        mOnExitCallback = null
        super.onBackPressed()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_family)
        ButterKnife.bind(this)
        // Injection comes after ButterKnife.bind and before any use of view or presenter, because
        // both are lateinit and reading them earlier throws.
        injectDependencies()

        view.setupTopBar(topBarView, this)
        attachViewById(container.id, view as View)

        // The presenter gets its view and callbacks before onStart, so it can call back as soon as
        // it starts.
        presenter.onData(view)
        presenter.setCallbacks(this)
        presenter.hideKeyboard()
        presenter.onStart()
    }

    override fun onDestroy() {
        // Pairs with the presenter's onStart call in onCreate.
        presenter.onStop()
        super.onDestroy()
    }

    override fun onResume() {
        super.onResume()
        // The screen is tracked on every resume, not just the first.
        navigateToFamily()
        if (presenter.settings.needsFamilyRefresh()) {
            presenter.showProgress()
            // Clearing the flag makes the progress refresh happen once each time the flag is set.
            presenter.settings.setNeedsFamilyRefresh(false)
        }
    }

    fun injectDependencies() {
        FamilyActivityInjectorFactory
                .builder()
                .setModule(FamilyModule(this))
                .build()
                .inject(this)
    }

    companion object {
        @JvmStatic
        fun start(context: Context?, callback: BaseActivity.ActionCallback?) {
            // The callback is stored even when context is null. In that case no activity starts,
            // and the callback stays pending until the next start call replaces it.
            mOnExitCallback = callback
            val intent = Intent(context ?: return, FamilyActivity::class.java)
            context?.startActivity(intent)
        }

        /**
         * Static, so it is shared by all instances, and only the callback from the most recent
         * start call is kept.
         */
        private var mOnExitCallback: BaseActivity.ActionCallback? = null

    }
}
