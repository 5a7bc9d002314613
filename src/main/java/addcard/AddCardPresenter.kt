/*
 * Presenter for an add-card screen that picks web-form or in-app card entry from the payment
 * manager's mode and drives the attached view for that path. In app mode, field edits collect in
 * an AddCardParamsKeeper, and submitCard sends them as a CardForGate through the payment provider.
 * The reply either finishes the screen, opens a web authorization page, or asks the listener for a
 * code dialog whose result returns through createCardCallbacks. In web mode, a cached
 * authorizationPath is shown directly, or a fresh one is requested with an empty card. attachView
 * must come before refresh or setupTopBar, and release cancels pending requests.
 */
package addcard

import app.ui.addcard.AddCardWebView
import app.ui.addcard.AddCardView as CardFormView
import app.analytics.Analytics
import android.content.Context
import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import app.dialogs.CardAuthDialog
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.schedulers.Schedulers
import javax.inject.Inject
import app.rx.schedulers.DebugLogger
import app.order.payment.PaymentManager
import ru.zenrenix.taxophone.R
import ru.zenrenix.taxophone.TaxophoneApplication
import ru.zenrenix.taxophone.provider.payment_provider.models.CardForGate
import ru.zenrenix.taxophone.provider.payment_provider.models.BankCard
import ru.zenrenix.taxophone.provider.payment_provider.models.BankCardInfo
import ru.zenrenix.taxophone.view.view.main_menu.TopBarView
import addcard.AddCardContract.PaymentType
import app.ui.base.Callback as TopBarListener
import addcard.AddCardContractView as AddCardView
import app.analytics.ActivityNames

/**
 * The Context is used only to resolve string resources for snackbars, button labels and the top
 * bar title.
 */
class AddCardPresenter(private val context: Context) : AddCardContract {
    // region Fields
    private var listener: AddCardContract.AddCardListener? = null

    /**
     * Assigned only by attachView, so any view call made before it throws an
     * UninitializedPropertyAccessException.
     */
    private lateinit var view: AddCardView

    /**
     * Last card sent to or returned by the provider: replaced by submitCard, startWebAuthorization
     * and any CardForGate reply, and read by needsWebAuthorization and the code confirmation.
     */
    private var card: CardForGate? = null
    /**
     * Stays NONE until refresh runs detectPaymentType, so every submit guard fails before then.
     */
    private var paymentType = PaymentType.NONE
    /**
     * Each field is null until its input first changes.
     */
    private var cardParams = AddCardParamsKeeper()

    /**
     * Every provider subscription is added here so that release can cancel requests still in
     * flight; clear keeps the container usable afterwards.
     */
    private val disposables = CompositeDisposable()

    /**
     * Supplied from outside through setAuthorizationPath; when it is non-empty, routePaymentType
     * opens the web form without a network request.
     */
    private var authorizationPath: String? = null

    @Inject
    lateinit var analyticsProvider: Analytics
    @Inject
    lateinit var loggingProvider: DebugLogger
    @Inject
    lateinit var paymentProvider: PaymentManager
    // endregion

    init {
        // Runs in init so the injected providers are set before any other method can read them.
        injectDependencies()
    }

    // region Submission methods
    private fun submitCard() {
        // Input is locked while the request runs; only the failure handlers unlock it, and a
        // success either leaves the screen or changes the view.
        view.setProgressVisible(true)
        view.setInteractive(false)
        view.setActionButtonState(false)

        val card = CardForGate(
            cardParams.cardNumber,
            cardParams.owner,
            cardParams.expiration,
            cardParams.cvv)
        this.card = card

        // The request runs on the io scheduler and its handlers run on the main thread, because
        // they touch the view.
        disposables.add(
            paymentProvider
                .fetchSberPayCard(card)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(
                    { onAddAppCardSuccess(it) },
                    { onAddAppCardFailure(it) }))
    }
    // endregion

    // region Creation methods: callbacks
    private fun createAddCardListener(): CardFormView.CardListener =
        object : CardFormView.CardListener {
            // Each change stores trimmed text, so a field holding only spaces becomes an empty
            // string and fails hasAllCardFields.
            override fun onNumberChanged(value: String) {
                cardParams.cardNumber = value?.trim()
            }

            override fun onHolderChanged(value: String) {
                cardParams.owner = value?.trim()
            }

            override fun onDateChanged(value: String) {
                cardParams.expiration = value?.trim()
            }

            override fun onCvvChanged(value: String) {
                cardParams.cvv = value?.trim()
            }

            // The keyboard's done action uses the same guard as the action button, so an
            // incomplete form only shows a warning.
            override fun onDone() {
                if (hasAllCardFields() && paymentType == PaymentType.TYPE_APP)
                    submitCard()
                else
                    view.showSnackbar(
                        context.getString(R.string.activity_add_card_need_to_fill_warning),
                        context.getString(R.string.app_error_dialog_btn),
                        null)
            }
        }

    private fun createAddCardAction(): () -> Unit =
        {
            if (hasAllCardFields() && paymentType == PaymentType.TYPE_APP)
                submitCard()
            else
                view.showSnackbar(
                    context.getString(R.string.activity_add_card_need_to_fill_warning),
                    context.getString(R.string.app_error_dialog_btn),
                    null)
        }

    /**
     * One listener is built per web page shown, and it captures the presenter's view and context.
     */
    private fun createWebAuthCallbacks(): AddCardWebView.PageListener {
        return object : AddCardWebView.PageListener {
            override fun onPageLoaded() {
                view.hideSnackbar()
                view.hideActionButton()
                view.setProgressVisible(false)
            }

            /**
             * Retry restarts the whole web flow, which requests a new authorization path rather
             * than reloading the old one.
             */
            override fun onLoadError() {
                view.showSnackbar(
                    context.getString(R.string.activity_add_card_error),
                    context.getString(R.string.chat_msg_send_error_repeat),
                    {
                        startWebAuthorization()
                    }
                )
            }
        }
    }
    // endregion

    // region Check methods
    private fun detectPaymentType(): PaymentType =
        when {
            // Web mode is checked first, so if the provider reports both modes the web form is
            // used.
            paymentProvider.isWebformMode -> PaymentType.TYPE_WEB
            paymentProvider.isApplicationMode -> PaymentType.TYPE_APP
            else -> PaymentType.NONE
        }

    /**
     * All four values must be non-null and non-empty; for example, a filled number, owner and date
     * with an empty cvv gives false.
     */
    private fun hasAllCardFields(): Boolean =
        !cardParams.cardNumber.isNullOrEmpty()
            && !cardParams.owner.isNullOrEmpty()
            && !cardParams.expiration.isNullOrEmpty()
            && !cardParams.cvv.isNullOrEmpty()
    // endregion

    // region Web authorization methods
    private fun startWebAuthorization() {
        view.hideSnackbar()
        view.hideActionButton()
        view.setProgressVisible(true)
        view.setErrorVisible(false)

        // An empty card asks the provider only for a web authorization path.
        val card = CardForGate.getEmpty()
        this.card = card

        disposables.add(
            paymentProvider
                .fetchSberPayCard(card)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(
                    { onLoadWebAuthInfoSuccess(it) },
                    { onLoadWebAuthInfoFailure(it) }))
    }
    // endregion

    // region Handling methods
    private fun onAddAppCardSuccess(bankCard: BankCardInfo?) {
        // A null reply returns without changing the view.
        if (bankCard == null)
            return

        // A BankCard means the card was added; a CardForGate means the card still needs
        // authorization.
        if (bankCard is BankCard) {
            listener?.finishWithResult()
        } else if (bankCard is CardForGate) {
            card = bankCard

            if (card?.requiresWebAuthorization() == true) {
                // The path is handed to the provider as the card token before the page is shown.
                paymentProvider.setCardToken(bankCard.authorizationPath)

                view.hideSnackbar()
                view.hideActionButton()
                view.setProgressVisible(false)
                view.setErrorVisible(false)
                view.showAddCardWeb(bankCard.authorizationPath, createWebAuthCallbacks())

                // Returning here skips the app-authorization check, so a card that needs both
                // kinds of authorization goes to the web page only.
                return
            }

            if (card?.requiresAppAuthorization() == true) {
                // The dialog's code comes back through the listener from createCardCallbacks,
                // which resends the card stored above.
                listener?.showAuthDialog()
            }
        }
    }

    private fun onAddAppCardFailure(error: Throwable) {
        view.setProgressVisible(false)
        view.setInteractive(true)
        view.setActionButtonState(true)
        // The retry action checks the fields and payment type again, since the form may have
        // changed after the failure.
        view.showSnackbar(
            context.getString(R.string.activity_add_card_error),
            context.getString(R.string.chat_msg_send_error_repeat),
            {
                if (hasAllCardFields() && paymentType == PaymentType.TYPE_APP)
                    submitCard()
                else
                    view.showSnackbar(
                        context.getString(R.string.activity_add_card_need_to_fill_warning),
                        context.getString(R.string.app_error_dialog_btn),
                        null)
            })
        loggingProvider.logException(error)
    }

    /**
     * Any BankCard counts as success; its contents are not read.
     */
    private fun onAuthorizeCardSuccess(bankCard: BankCard) {
        listener?.finishWithResult()
    }

    private fun onAuthorizeCardFailure(error: Throwable) {
        view.setProgressVisible(false)
        view.setInteractive(true)
        view.setActionButtonState(true)
        // Unlike the submit failure, this snackbar offers no retry, so the user resubmits with the
        // action button.
        view.showSnackbar(
            context.getString(R.string.activity_add_card_error),
            context.getString(R.string.app_error_dialog_btn),
            null)
        loggingProvider.logException(error)
    }

    private fun onLoadWebAuthInfoSuccess(bankCard: BankCardInfo) {
        if (bankCard is CardForGate) {
            view.setErrorVisible(false)
            view.showAddCardWeb(bankCard.authorizationPath, createWebAuthCallbacks())
        } else {
            // A reply other than CardForGate offers a retry of the web flow instead of finishing.
            view.showSnackbar(
                context.getString(R.string.activity_add_card_error),
                context.getString(R.string.chat_msg_send_error_repeat),
                {
                    startWebAuthorization()
                })
        }
    }

    private fun onLoadWebAuthInfoFailure(error: Throwable) {
        view.setProgressVisible(false)
        view.setInteractive(true)
        view.setActionButtonState(true)
        // Only this failure path shows the error state along with the snackbar.
        view.setErrorVisible(true)
        view.showSnackbar(
            context.getString(R.string.activity_add_card_error),
            context.getString(R.string.chat_msg_send_error_repeat),
            {
                startWebAuthorization()
            })
        loggingProvider.logException(error)
    }
    // endregion

    // region View methods (setup)
    private fun routePaymentType() {
        // TYPE_WEB prefers the cached path, TYPE_APP shows the form, and NONE shows an error with
        // a button that finishes the screen.
        when (paymentType) {
            PaymentType.TYPE_WEB -> {
                if (!authorizationPath.isNullOrEmpty()) {

                    // Web authorization path is already cached and we don't have to load it

                    view.setErrorVisible(false)
                    view.showAddCardWeb(authorizationPath, createWebAuthCallbacks())
                } else {
                    startWebAuthorization()
                }
            }
            PaymentType.TYPE_APP -> showAppCardForm()
            else -> showUnableToCancelDialog()
        }
    }

    /**
     * The action button is labelled with the add-card string, starts enabled, and runs the same
     * guarded submit as the keyboard's done action.
     */
    private fun showAppCardForm() {
        view.setErrorVisible(false)
        view.showAddCardApp(createAddCardListener())
        view.showActionButton(
            context.getString(R.string.select_payment_options_add_card),
            true,
            createAddCardAction())
        view.setInteractive(true)
    }

    /**
     * The action button is hidden, so no submission is possible, and the snackbar's button ends
     * the screen through the listener.
     */
    private fun showUnableToCancelDialog() {
        view.setErrorVisible(true)
        view.showSnackbar(
            context.getString(R.string.dialog_about_unable_to_cancel_order_title),
            context.getString(R.string.app_error_dialog_btn),
            {
                listener?.onFinish()
            })
        view.hideActionButton()
    }
    // endregion

    // region View overrides
    override fun refresh() {
        // The mode is read again on every refresh, so a change in the provider's mode takes effect
        // on the next call.
        paymentType = detectPaymentType()
        routePaymentType()
    }
    // endregion

    override fun setListener(listener: AddCardContract.AddCardListener) {
        this.listener = listener
    }

    override fun onDetach() {
    }

    override fun attachView(view: AddCardView) {
        this.view = view
    }

    override fun launchActivity(activity: AppCompatActivity, clazz: Class<*>) {
        // Only reports the screen to analytics, with an empty Bundle.
        analyticsProvider.trackScreen(activity, ActivityNames.addCardActivity, clazz, Bundle())
    }

    override fun injectDependencies() {
        TaxophoneApplication
            .getInstance()
            .injector
            .component
            .inject(this)
    }

    override fun setupTopBar(topBarView: TopBarView, topBarListener: TopBarListener?) {
        view.setupTopBar(
            topBarView,
            topBarListener,
            context.getString(R.string.select_payment_options_add_card)
        )
    }

    override fun release() {
        view.hideSnackbar()
        // Disposes pending requests, so their handlers will not touch the view after release.
        disposables.clear()
    }

    override fun setAuthorizationPath(authorizationPath: String?) {
        this.authorizationPath = authorizationPath
    }

    override fun needsWebAuthorization(): Boolean {
        // Web form mode always needs web authorization, whatever card is held.
        if (paymentProvider.isWebformMode) {
            return true
        }

        // With no card yet in app mode this returns false.
        if (card != null && card?.requiresWebAuthorization() == true) {
            return true
        }

        return false
    }

    override fun isAppPaymentType(): Boolean {
        return paymentType == PaymentType.TYPE_APP
    }

    /**
     * Mutable holder for the four form values, each nullable until edited.
     */
    private data class AddCardParamsKeeper(
        var cardNumber: String? = null,
        var owner: String? = null,
        var expiration: String? = null,
        var cvv: String? = null
    )

    override fun createCardCallbacks(): CardAuthDialog.CardAuthDialogListener {
        return object : CardAuthDialog.CardAuthDialogListener {
            override fun onCodeConfirmed(code: String?) {
                // A null or empty code does nothing, leaving the view unchanged.
                if (!code.isNullOrEmpty()) {
                    view.setProgressVisible(true)
                    view.setInteractive(false)
                    view.setActionButtonState(false)

                    // We proceed with authorization
                    disposables.add(
                        paymentProvider
                            .fetchCardAsync(card, code)
                            .subscribeOn(Schedulers.io())
                            .observeOn(AndroidSchedulers.mainThread())
                            .subscribe(
                                { onAuthorizeCardSuccess(it) },
                                { onAuthorizeCardFailure(it) }))
                }
            }

            override fun onCodeCancelled() {
                // ignored
            }
        }
    }

    override fun resetCardStatus() {
        // Publishes false on the provider's deleteState stream.
        paymentProvider.deleteState.onNext(false)
    }
}
