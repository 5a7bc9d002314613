/*
 * Hosts the funds top-up screen: it binds layout views, gets a presenter and a screen view from
 * dependency injection, puts that view in the content container and hands control to the
 * presenter. The static launch helpers store a close callback, an order mode and a return-to-main
 * flag before starting the activity. onCreate passes the mode to the presenter, and onBackPressed
 * and onFinish read the callback and the flag to decide where to go next. Payment data returned
 * from another activity becomes card info and a token for the presenter.
 */
package ru.zenrenix.taxophone.ui.funds_filling

import app.analytics.ActivityNames
import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.view.ViewGroup
import android.widget.ProgressBar
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import app.ui.base.Callback as FundsFillingActivityApi
import butterknife.BindView
import butterknife.ButterKnife
import com.google.android.gms.wallet.PaymentData
import app.di.FundsFillingActivityInjectorFactory
import app.ui.funds.FundsFillingPresenter
import app.ui.funds.FundsFillingPresenter.OrderState
import app.ui.funds.FundsFillingPresenter.PaymentListener
import app.ui.funds.FundsFillingView2
import app.ui.funds.ViewCacheActivity
import javax.inject.Inject
import app.di2.FundsFillingModule
import ru.zenrenix.taxophone.R
import ru.zenrenix.taxophone.provider.payment_provider.models.BankCardInfo
import ru.zenrenix.taxophone.provider.payment_provider.models.CardForGate
import ru.zenrenix.taxophone.ui.add_card.AddCardActivity
import ru.zenrenix.taxophone.view.activities.MainActivity
import ru.zenrenix.taxophone.view.activities.SelectCrewActivity
import ru.zenrenix.taxophone.view.activities.base.BaseActivity.ActionCallback
import ru.zenrenix.taxophone.view.view.main_menu.TopBarView
import app.util.EmailSender

class FundsFillingActivity : ViewCacheActivity(), FundsFillingActivityApi, PaymentListener {
    @BindView(R.id.screen_root)
    @JvmField
    var rootView: ConstraintLayout? = null

    @BindView(R.id.content_container)
    lateinit var container: ViewGroup

    @BindView(R.id.standard_top_bar)
    lateinit var topBarView: TopBarView
    
    @BindView(R.id.funds_filling_shadow)
    lateinit var shadow: View

    @BindView(R.id.funds_filling_transfer_progress)
    lateinit var progress: ProgressBar

    @BindView(R.id.funds_filling_transfer_progress_msg)
    lateinit var waitMsg: TextView

    /**
     * Set by injectDependencies and not usable before it runs in onCreate.
     */
    @Inject
    lateinit var presenter: FundsFillingPresenter

    @Inject
    lateinit var view: FundsFillingView2

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The layout must be set before ButterKnife.bind, which looks up the annotated ids in it.
        setContentView(R.layout.activity_funds_filling)
        ButterKnife.bind(this)
        injectDependencies()
        view.setTopBar(topBarView, this)
        view.bindBalanceViews(shadow, progress, waitMsg)
        attachViewById(container.id, view as View)
        presenter.onData(view)
        // mode is read from the static field that the last launch helper wrote; an activity
        // started any other way gets whatever was left there, which is null at first.
        presenter.setOrderState(mode)
        presenter.setListener(this)
        presenter.onStart()
        presenter.submitPayment()
        presenter.startPresenter()
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Results that are not RESULT_OK are ignored for every request code.
        if (resultCode == Activity.RESULT_OK) {
            when (requestCode) {
                // Google Pay payment data
                42 -> {
                    handleActivityResultData(data)
                }
                421 -> {
                    presenter.stopPresenter()
                }
            }
        }
    }

    override fun onReadyToPayChanged() {
        presenter.showProgress()
    }

    override fun onDestroy() {
        // Repeats the returning-from-bank check from onResume, so the flag is cleared even if the
        // activity is destroyed before it resumes.
        presenter.onStop()
        super.onDestroy()
        if (presenter.balance.isReturningFromBank()) {
            presenter.stopPresenter()
            presenter.balance.setReturningFromBank(false)
        }
    }

    override fun onResume() {
        super.onResume()
        if (presenter.balance.isReturningFromBank()) {
            presenter.stopPresenter()
            // Clearing the flag after stopping the presenter makes this happen once per return,
            // not on every later resume.
            presenter.balance.setReturningFromBank(false)
        }
        openPaymentScreen()
    }

    override fun onBackPressed() {
        // The callback runs and is then cleared, so one launch fires it at most once, whether the
        // exit goes through back or through onFinish.
        closeListener?.execute()
        if (returnMain) {
            MainActivity.launch(this)
        }
        closeListener = null
        super.onBackPressed()
    }

    override fun onFinish() {
        closeListener?.execute()
        // returnMain takes precedence over the mode; SelectCrewActivity opens only for ORDER_EDIT
        // when the flag is false.
        if (returnMain) {
            MainActivity.launch(this)
        } else if (mode === OrderState.ORDER_EDIT) {
            SelectCrewActivity.start(this, null)
        }
        closeListener = null
        finish()
    }

    override fun call() {
        onBackPressed()
    }

    override fun onAmountSelected(amount: Int) {
        showViewMessageById(rootView, amount, false)
    }

    override fun onCancel() {
        if (presenter.balance.canRequestPayment()) {
            requestPayment()
        }
    }

    override fun onCardSelected(card: BankCardInfo?) {
        // A null card stays null and skips the first branch, so AddCardActivity opens with a null
        // path.
        val cardForGate = card as CardForGate?
        if (cardForGate?.needToOpenSBOL() == true) {
            val authorizationPath = cardForGate.authorizationPath
            if (!authorizationPath.isNullOrEmpty()) {
                // A card that needs SBOL and has a non-empty path opens that path through
                // EmailSender with the gateway config instead of the add-card screen.
                EmailSender.open(this, authorizationPath, presenter.gatewayConfig)
                return
            }
        }
        AddCardActivity.launch(this, cardForGate?.authorizationPath)
    }

    override fun onTextEntered(path: String?) {
        if (!path.isNullOrEmpty())
            AddCardActivity.launch(this, path)
        else
            AddCardActivity.launch(this)
    }

    fun injectDependencies() {
        FundsFillingActivityInjectorFactory.builder()
                .setModule(FundsFillingModule(this))
                .build()
                .inject(this)
    }

    private fun handleActivityResultData(data: Intent?) {
        // With no data the method returns without touching the presenter, so any progress
        // indicator stays as it was.
        if (data != null) {
            val paymentData = PaymentData.getFromIntent(data)
            val token = extractToken(paymentData)
            // It needs both a payment object and a non-empty token; otherwise it only hides the
            // progress indicator and passes nothing on.
            if (paymentData != null && token != null && token.isNotEmpty()) {
                presenter.setCardInfo(parseCardInfo(paymentData))
                presenter.setAmount(token)
            } else {
                presenter.hideProgress()
            }
        }
    }

    private fun openPaymentScreen() {
        presenter.topBarModel.trackScreen(this, ActivityNames.fundsFillingActivity, FundsFillingActivity::class.java, Bundle())
    }

    companion object {
        /**
         * These static fields outlive any one activity instance and are shared by all instances;
         * each launch helper overwrites them just before startActivity.
         */
        private var closeListener: ActionCallback? = null
        private var mode: OrderState? = null
        private var returnMain: Boolean = false

        @JvmStatic
        fun launchNewOrder(context: Context?, actionCallback: ActionCallback?) {
            closeListener = actionCallback
            mode = OrderState.UNCREATED_ORDER
            val intent = Intent(context, FundsFillingActivity::class.java)
            // With a null context the fields are still updated, but no activity starts.
            context?.startActivity(intent)
        }

        @JvmStatic
        fun launchCreatedOrder(context: Context?, actionCallback: ActionCallback?) {
            closeListener = actionCallback
            mode = OrderState.CREATED_ORDER
            val intent = Intent(context, FundsFillingActivity::class.java)
            context?.startActivity(intent)
        }

        @JvmStatic
        fun launchOrderEdit(context: Context?, actionCallback: ActionCallback?) {
            // Only this helper and launchNewOrderReturningToMain assign returnMain; launchNewOrder
            // and launchCreatedOrder keep the value left by the previous launch.
            returnMain = false
            closeListener = actionCallback
            mode = OrderState.ORDER_EDIT
            val intent = Intent(context, FundsFillingActivity::class.java)
            context?.startActivity(intent)
        }

        @JvmStatic
        fun launchNewOrderReturningToMain(context: Context?, actionCallback: ActionCallback?) {
            returnMain = true
            closeListener = actionCallback
            mode = OrderState.UNCREATED_ORDER
            val intent = Intent(context, FundsFillingActivity::class.java)
            context?.startActivity(intent)
        }
    }
}
