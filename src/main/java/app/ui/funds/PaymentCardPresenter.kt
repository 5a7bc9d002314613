package app.ui.funds

import a9.Consumer
import android.content.Context
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.text.TextWatcher
import android.text.method.DigitsKeyListener
import android.view.View
import android.widget.EditText
import androidx.appcompat.app.AppCompatActivity
import app.dialogs.CardAgreementDialog
import app.order.payment.PaymentManager
import order.OrderManager as OrderProvider
import app.rx.schedulers.DebugLogger
import app.util.DeviceUtils
import app.util.EmailSender
import app.util.MathUtils
import app.analytics.Analytics
import clientinfo.ClientInfoRepository
import install.SberbankChecker
import ru.zenrenix.taxophone.R
import ru.zenrenix.taxophone.TaxophoneApplication
import ru.zenrenix.taxophone.provider.client_info_provider.models.ClientInfo
import ru.zenrenix.taxophone.provider.payment_provider.models.BankCard
import ru.zenrenix.taxophone.provider.payment_provider.models.BankCardInfo
import ru.zenrenix.taxophone.provider.payment_provider.models.BaseTransaction
import ru.zenrenix.taxophone.provider.payment_provider.models.CardForGate
import ru.zenrenix.taxophone.provider.payment_provider.models.CashlessTransaction
import ru.zenrenix.taxophone.provider.payment_provider.models.PaymentOptions
import ru.zenrenix.taxophone.view.activities.PaymentAuthActivity
import t9.Schedulers
import w8.AndroidSchedulers
import x8.CompositeDisposable
import x8.Disposable

class PaymentCardPresenter(private val context: Context) : FundsFillingPresenter {


    private val digitsRegex by lazy(digitsRegexInit)


    private val numberRegex by lazy(numberRegexInit)


    private val currencyRegex by lazy(currencyRegexInit)


    private val ibanRegex by lazy(ibanRegexInit)


    private val amountRegex by lazy(amountRegexInit)

    private lateinit var watcher: TextWatcher


    private val defaultAmount: Int by lazy {
        parseAmount()
    }


    private val decimalSeparator: String = MathUtils.getDecimalSeparator()

    private var amount = 0.0
    private var token: String? = null
    private lateinit var view: FundsFillingView2
    lateinit var loggingProvider: DebugLogger

    private var gpayCardInfo: PaymentOptions.GpayCardInfo? = null
    lateinit var clientInfoProvider: ClientInfoRepository
    lateinit var paymentProvider: PaymentManager
    lateinit var orderProvider: OrderProvider
    lateinit var analyticsProvider: Analytics

    private var transactionDisposable: Disposable? = null
    private val disposables = CompositeDisposable()

    private var listener: FundsFillingPresenter.PaymentListener? = null

    private var reloadDisposable: Disposable? = null
    private val replenishDelay: Long = 100
    private var finished = false

    private var state: FundsFillingPresenter.OrderState? = null

    private var confirmationOpened = false

    init {
        injectDependencies()
    }

    override fun onStart() {
        view.setLoading(true)
        loadOrderCards()
    }

    /**
     * Disposes every pending request and the reload subscription before releasing the view, so no
     * callback reaches a released view.
     */
    override fun onStop() {
        if (!disposables.k()) {
            disposables.f()
        }
        reloadDisposable?.let {
            if (!it.k()) {
                it.f()
            }
        }
        view.release()
    }

    override fun setListener(listener: FundsFillingPresenter.PaymentListener) {
        this.listener = listener
    }

    fun injectDependencies() {
        TaxophoneApplication.getInstance().injector.getPresenterComponent()
            .inject(this)
    }

    override fun attachView(view: FundsFillingView2) {
        this.view = view
    }

    override fun getTopBarModel(): Analytics = analyticsProvider


    override fun startPresenter() {
        analyticsProvider.logEvent("on_replenish_enter", Bundle())
    }


    override fun stopPresenter() {
        subscribeToPaymentState()
    }


    override fun getGatewayConfig(): DebugLogger {
        return loggingProvider
    }


    override fun getBalance(): PaymentManager {
        return paymentProvider
    }

    /**
     * An empty token only clears the stored one; no payment starts.
     */
    override fun setAmount(token: String) {
        this.token = token
        if (token.isNotEmpty()) {
            startCardPayment(token, this.amount)
        }
    }


    override fun submitPayment() {
        setupAmountInput()
        view.setActionButtonText(context.getString(R.string.add_funds_bnt_title))
        view.setActionButtonClickListener(createClickListener())
        view.setActionButtonEnabled(false)
    }

    override fun showProgress() {
        view.showPaymentItems(createCardSelectionListener(), true,
            hasSavedCards(), isPaymentAvailable(), canReplenish(), isAddCardAvailable()
            , getPaymentOptions(), getCurrencyCode(), { listener?.onAmountSelected(R.string.activity_add_card_limit) })
    }


    override fun hideProgress() {
        listener?.onAmountSelected(R.string.dialog_about_unable_to_cancel_order_title)
    }

    override fun setOrderState(orderState: FundsFillingPresenter.OrderState?) {
        this.state = orderState
    }

    override fun setCardInfo(cardInfo: PaymentOptions.GpayCardInfo?) {
        this.gpayCardInfo = cardInfo
    }


    private fun createClickListener(): (View) -> Unit = { onActionClick() }


    /**
     * After a successful payment the same button finishes the flow; before it, Google Pay cancels
     * and other items pay only when their id matches the amount pattern.
     */
    private fun onActionClick() {
        if (finished) {
            listener?.onFinish()
        } else {
            when (view.getSelectedPaymentItem().getId()) {
                "google_pay" -> listener?.onCancel()
                else -> {
                    val itemId = view.getSelectedPaymentItem().getId()
                    if (amountRegex.matches(itemId))
                        startPayment(itemId, this.amount)
                }
            }
        }
    }

    /**
     * A cards limit of 0 means unlimited; otherwise replenishing is allowed only while the card
     * count is below the limit.
     */
    private fun canReplenish(): Boolean = isPaymentAvailable()
            && (paymentProvider.getCardsLimit() == 0
            || paymentProvider.getCardsCount() < paymentProvider.getCardsLimit())

    /**
     * Adding a bank card requires the feature to be on, payments not blocked, no such card yet,
     * card adding allowed and the bank app installed.
     */
    private fun isAddCardAvailable(): Boolean =
        paymentProvider.isSberPayEnabled() && !isPaymentBlocked()
                && !paymentProvider.hasSberPayCard()
                && canAddCard() && SberbankChecker().isSberbankInstalled(context)

    /**
     * Locks the amount field, list and button while the Google Pay request runs; they are unlocked
     * on failure or success.
     */
    private fun startCardPayment(paymentToken: String, sum: Double) {
        view.setPaymentProgressVisible(true)
        view.setActionButtonEnabled(false)
        view.setEditTextEnabled(false)
        view.setListElementClickable(false)
        confirmationOpened = false
        val payment = paymentProvider.payWithGooglePay(gpayCardInfo, paymentToken, sum)
            .C(Schedulers.b())
            .t(AndroidSchedulers.a())
        val createOnPaymentNext = ::handleTransactionUpdate
        val createOnPaymentError = ::showPaymentFailed
        disposables.b(payment.A(Consumer { createOnPaymentNext(it) },
                Consumer {
                    createOnPaymentError(
                        it
                    )
                }))
    }

    /**
     * With no client info, only the provider flags decide; with it, the client must also allow at
     * least one of card, bank or Google Pay payment.
     */
    private fun canAddCard(): Boolean {
        val c = clientInfoProvider.getClientInfo()
        return if (c == null) {
            paymentProvider.isCardPaymentEnabled() && !paymentProvider.isCardPaymentRestricted()
        } else {
            paymentProvider.isCardPaymentEnabled() && !paymentProvider.isCardPaymentRestricted()
                    && (c.canPayByCard() || c.canPayBySber() || c.canPayByGooglePay())
        }
    }

    private fun getCurrencyCode(): String {
        return paymentProvider.getCurrencyCode()
    }

    /**
     * The two add items pick the card kind and then run the gate request; any other item rebuilds
     * the list after a short delay and submits nothing.
     */
    private fun createCardSelectionListener(): (PaymentItem) -> Unit = lambda@{
                when (it.getId()) {
                    "add_card" -> paymentProvider.setAddingSberCard(false)
                    "add_sber" -> paymentProvider.setAddingSberCard(true)
                    else -> {
                        // Rebuilds the list after replenishDelay milliseconds (100) on the main
                        // thread, so the selection change settles before the list is redrawn.
                        Handler(Looper.getMainLooper()).postDelayed({
                            view.showPaymentItems(createCardSelectionListener(), true,
                                hasSavedCards(), isPaymentAvailable(), canReplenish(), isAddCardAvailable()
                                , getPaymentOptions(), getCurrencyCode(),
                                { listener?.onAmountSelected(R.string.activity_add_card_limit) })
                        }, replenishDelay)
                        return@lambda
                    }
                }
                submitCardForm()
            }

    private fun getPaymentOptions(): List<BankCard> {
        return paymentProvider.getCards()
    }


    /**
     * Returns the first regex group of the currency format as an integer, or 0 when the format is
     * empty, does not match fully, has no group, or cannot be parsed.
     */
    private fun parseAmount(): Int {
        val amountText = paymentProvider.currencyFmt
        if (amountText.isNotEmpty()) {
            val result = currencyRegex.find(amountText)
            val groupValues = result?.groupValues
            if (currencyRegex.matches(amountText)) {
                try {
                    groupValues?.get(1)?.let {
                        return Integer.parseInt(it)
                    }
                } catch (exception: Throwable) {
                    loggingProvider.logException(exception)
                }
            }
        }
        return 0
    }


    private fun getDefaultAmountText(): String? {
        val providerState = clientInfoProvider.getClientInfo()
        // Without client info or a balance, null is passed so the amount field keeps no default
        // text.
        if (providerState != null && providerState.hasBalance()) {
            return if (orderProvider.hasActiveOrder()) {
                paymentProvider.formatBalanceForOrder(providerState.getBalance())
            } else paymentProvider.formatBalance(providerState.getBalance())
        }
        return null
    }


    private fun createTextWatcher(text: EditText): TextWatcher {
        return CardTextWatcher(text, this)
    }

    private fun isPaymentBlocked(): Boolean {
        val c = clientInfoProvider.getClientInfo()
        return c?.isPaymentBlocked() ?: false
    }


    private fun loadOrderCards() {
        view.setContentVisible(false)
        val createOnCardsNext = ::showCardList
        val createOnCardsError = ::onAddCardError
        val disposable = clientInfoProvider.loadClientInfos()
            .C(Schedulers.b())
            .t(AndroidSchedulers.a())
            .A(Consumer { createOnCardsNext(it) },
                Consumer {
                    createOnCardsError(
                        it
                    )
                })
        disposables.b(disposable)
    }


    /**
     * A null or empty list only reveals the content and stops loading; the items are not drawn.
     */
    private fun showCardList(list: List<ClientInfo>?) {
        view.setContentVisible(true)
        view.setLoading(false)
        if (!list.isNullOrEmpty()) {
            val providerState = clientInfoProvider.getClientInfo()
            if (providerState != null) {
                view.setClientInfo(providerState)
            }

            view.setAmount(getDefaultAmountText())
            view.showPaymentItems(createCardSelectionListener(), true,
                hasSavedCards(), isPaymentAvailable(), canReplenish(), isAddCardAvailable(),
                getPaymentOptions(), getCurrencyCode(), { listener?.onAmountSelected(R.string.activity_add_card_limit) })
        }
    }


    private fun showCardsError(error: Throwable) {
        view.setSelectedPaymentItem(PaymentItem(""))
        view.showPaymentItems(createCardSelectionListener(), true,
            hasSavedCards(), isPaymentAvailable(), canReplenish(), isAddCardAvailable()
            , getPaymentOptions(), getCurrencyCode(), { listener?.onAmountSelected(R.string.activity_add_card_limit) })
        listener?.onAmountSelected(R.string.activity_add_card_error)
        loggingProvider.logException(error)
        view.setPaymentListEnabled(true)
        view.setCardButtonsEnabled(true)
    }


    /**
     * Starts a card reload and listens for its result; the subscription is stored so it can be
     * stopped once cards load or loading fails.
     */
    private fun subscribeToPaymentState() {
        view.showCardsLoading()
        paymentProvider.startCardsLoad()
        val createOnCardsNext = ::showCardsLoaded
        val createOnCardsError = ::onCardsLoadError
        val disposable = paymentProvider.fetchSubject
            .a0(Schedulers.b())
            .S(AndroidSchedulers.a())
            .X(Consumer { createOnCardsNext(it) },
                Consumer { createOnCardsError(it) })
        reloadDisposable = disposable
        disposable?.let { disposables.d(it) }
    }

    private fun hasSavedCards(): Boolean {
        return paymentProvider.hasSavedCards()
    }


    private fun showCardsLoaded(cardsLoaded: Boolean) {
        // A false value means loading is not yet complete, so the subscription stays active.
        if (cardsLoaded) {
            reloadDisposable?.f()
            showPaymentMethods(paymentProvider.getCards())
            view.onCardsUpdated()
        }
    }


    private fun onCardsLoadError(error: Throwable) {
        reloadDisposable?.f()
        showCardsError(error)
        listener?.onAmountSelected(R.string.cards_reload_failure_msg)
        loggingProvider.logException(error)
    }


    private fun submitCardForm() {
        view.setPaymentListEnabled(false)
        view.setCardButtonsEnabled(false)
        val gate = CardForGate("", "", "", "")
        val disposable = paymentProvider.fetchSberPayCard(gate)
            .C(Schedulers.b())
            .t(AndroidSchedulers.a())
            .A(Consumer<BankCardInfo> {
                when (val card = it) {
                    is CardForGate -> {
                        if (!paymentProvider.isAgreementRequired() || card.needToOpenSBOL()) {
                            // The bank app is opened only when a non-empty authorization path
                            // exists; without one the card is passed to the listener as if no app
                            // step were needed.
                            if (card.needToOpenSBOL() && !card.authorizationPath.isNullOrEmpty()) {
                                EmailSender.openUrl(context, card.authorizationPath!!, loggingProvider)
                                // Marks that the bank app was opened so the flow can resume when
                                // the user returns.
                                paymentProvider.setSberAppOpened(true)
                            } else {
                                listener?.onCardSelected(card)
                            }
                        } else {
                            showMessage(card.authorizationPath)
                        }
                    }
                    is BankCard -> {
                        // A plain saved card needs no gate step; the agreement dialog still
                        // appears, with no id, when the agreement is required.
                        if (paymentProvider.isAgreementRequired()) showMessage(null)
                    }
                }
            }, Consumer<Throwable> { error ->
                if (paymentProvider.isAgreementRequired()) {
                    showMessage(null)
                } else {
                    listener?.onTextEntered("")
                }
                DebugLogger.getInstance().logException(error)
            })
        disposables.b(disposable)
    }


    private fun showMessage(message: String?) {
        if (context is AppCompatActivity) {
            val dialog = CardAgreementDialog()
            dialog.setAgreementId(message)
            dialog.setCancelable(false)
            dialog.setListener(createDialogListener())
            dialog.show(context.supportFragmentManager, null)
        }
    }


    private fun createDialogListener(): CardAgreementDialog.AgreementListener {
        return object : CardAgreementDialog.AgreementListener {
            override fun onCancel() {
                view.setPaymentListEnabled(true)
                view.setCardButtonsEnabled(true)
            }

            override fun onError(messageRes: Int) {
                listener?.onAmountSelected(messageRes)
            }

            override fun onAccept(text: String?) {
                listener?.onTextEntered(text)
            }

        }
    }


    /**
     * Prepares the payment with the device id first, then creates it for the selected item and
     * amount.
     */
    private fun startPayment(itemId: String, sum: Double) {
        view.setPaymentProgressVisible(true)
        view.setActionButtonEnabled(false)
        view.setEditTextEnabled(false)
        view.setListElementClickable(false)
        confirmationOpened = false
        val deviceId = paymentProvider.getDeviceId(context)
        val createOnPaymentNext = ::handleTransactionUpdate
        val createOnPaymentError = ::showPaymentFailed
        val disposable = paymentProvider
            .preparePayment(deviceId)
            .l { paymentProvider.createPayment(itemId, sum) }
            .C(Schedulers.b())
            .t(AndroidSchedulers.a())
            .A(Consumer { createOnPaymentNext(it) }, Consumer {
                createOnPaymentError(
                    it
                )
            })
        disposables.b(disposable)
    }

    /**
     * Restores every control disabled when payment started; null errors come from final statuses
     * and are not logged.
     */
    private fun showPaymentFailed(error: Throwable?) {
        view.setPaymentProgressVisible(false)
        view.setActionButtonEnabled(true)
        view.setEditTextEnabled(true)
        view.setListElementClickable(true)
        view.setRetryAction(createDismissAction())
        error?.let { loggingProvider.logException(it) }
    }


    private fun setupAmountInput() {
        val e = view.getCurrentValueEditText()
        // Left-to-right layouts accept digits and the locale decimal separator; others accept
        // digits and a comma.
        e.keyListener = DigitsKeyListener.getInstance(if (DeviceUtils.isLtr()) "0123456789$decimalSeparator" else "0123456789,")
        watcher = createTextWatcher(e)
        e.addTextChangedListener(watcher)
    }


    private fun createDismissAction(): () -> Unit = { onActionClick() }


    /**
     * SUCCESS ends the flow: the next action click calls onFinish instead of paying again.
     * WAITING_CONFIRM is left to the confirmation handling.
     */
    private fun handleSuccessTransaction(cashlessTransaction: CashlessTransaction) {
        when (cashlessTransaction.status) {
            BaseTransaction.Status.SUCCESS -> {
                (context as AppCompatActivity).finishActivity(351)
                finished = true
                transactionDisposable?.f()
                view.setPaymentProgressVisible(false)
                view.showPaymentSuccess()
                view.resetAmountInput()
                view.setActionButtonEnabled(true)
                view.setEditTextEnabled(true)
                view.setListElementClickable(true)

                // With no order, or an order not yet created, the button stays visible with new
                // text; otherwise it is hidden.
                if (state == null || state == FundsFillingPresenter.OrderState.UNCREATED_ORDER) {
                    view.setActionButtonVisible(true)
                    view.setActionButtonText(context.getString(R.string.transfer_confirmed_bnt_text))
                } else {
                    view.setActionButtonVisible(false)
                }
                notifyReplenished()
            }
            BaseTransaction.Status.WAITING_CONFIRM -> {
            }
            BaseTransaction.Status.FAILED, BaseTransaction.Status.CANCELLED, BaseTransaction.Status.UNKNOWN -> {
                // Stops observing before resetting the controls, so later updates cannot undo the
                // failed state.
                transactionDisposable?.f()
                showPaymentFailed(null)
            }
            else -> {}
        }
    }


    /**
     * Handles updates from the observed transaction; unlike the first result, an unlisted status
     * here starts no new observation, so only one watch runs per payment.
     */
    private fun dispatchTransactionStatus(payment: BaseTransaction) {
        when (payment.status) {
            BaseTransaction.Status.SUCCESS -> {
                handleSuccessTransaction(payment as CashlessTransaction)
            }
            BaseTransaction.Status.WAITING_CONFIRM -> {
                handleConfirmation(payment as CashlessTransaction)
            }
            BaseTransaction.Status.FAILED, BaseTransaction.Status.CANCELLED,
            BaseTransaction.Status.UNKNOWN -> showPaymentFailed(null)
            else -> {}
        }
    }

    private fun watchTransaction(transaction: CashlessTransaction) {

        val createOnTransactionNext = ::dispatchTransactionStatus
        val createOnTransactionError = ::showPaymentFailed
        val disposable = paymentProvider.observeTransaction(transaction.paymentId)
            .q0(Schedulers.b())
            .X(AndroidSchedulers.a())
            .m0(Consumer { createOnTransactionNext(it) }, Consumer {
                createOnTransactionError(
                    it
                )
            })
        // Kept separately so a final status can stop observation without clearing the other
        // subscriptions.
        transactionDisposable = disposable
        disposable?.let { disposables.b(it) }
    }

    private fun handleConfirmation(transaction: CashlessTransaction) {
        // Opens the confirmation screen at most once per payment: repeated WAITING_CONFIRM updates
        // from the observed transaction would otherwise launch it again. The flag is reset at the
        // start of each payment.
        if (transaction.confirmationPath != null && transaction.confirmationPath!!.isNotEmpty()
            && context is AppCompatActivity
            && !confirmationOpened
        ) {
            // Set before launching so a status update arriving during the launch cannot open a
            // second screen.
            confirmationOpened = true
            PaymentManager.getInstance()
                .setConfirmationPath(transaction.confirmationPath)
            PaymentAuthActivity.start(context)
        }
    }


    /**
     * Handles the first result of a payment request; only statuses that are not final start
     * observation of the transaction.
     */
    private fun handleTransactionUpdate(payment: BaseTransaction) {
        when (payment.status) {
            BaseTransaction.Status.SUCCESS -> {
                handleSuccessTransaction(payment as CashlessTransaction)
            }
            BaseTransaction.Status.WAITING_CONFIRM -> {
                handleConfirmation(payment as CashlessTransaction)
            }
            BaseTransaction.Status.FAILED, BaseTransaction.Status.CANCELLED,
            BaseTransaction.Status.UNKNOWN -> showPaymentFailed(null)
            else -> {
                // Any status not handled above is treated as still pending, and the transaction is
                // then polled by its payment id until it reaches a final status.
                watchTransaction(payment as CashlessTransaction)
            }
        }
    }


    /**
     * Loading client info failed: the list is drawn with only the add-card availability and no
     * cards or currency.
     */
    private fun onAddCardError(error: Throwable) {
        view.setLoading(false)
        view.setContentVisible(false)
        view.showPaymentItems(createCardSelectionListener(), false,
            false, false, false, isAddCardAvailable(), null, null, { listener?.onAmountSelected(R.string.activity_add_card_limit) })
        loggingProvider.logException(error)
        listener?.onAmountSelected(R.string.dialog_about_unable_to_cancel_order_title)
    }

    private fun notifyReplenished() {
        analyticsProvider.logEvent("on_replenish_success", Bundle())
    }

    private fun notifyCardAdded() {
        analyticsProvider.logEvent("on_card_add", Bundle())
        analyticsProvider.logOrderShared()
    }


    /**
     * Shown after a card reload; resets the selection so a previously selected item is not reused.
     */
    private fun showPaymentMethods(card: List<BankCard>) {
        view.setSelectedPaymentItem(PaymentItem(""))
        view.showPaymentItems(createCardSelectionListener(), true, hasSavedCards(), isPaymentAvailable(), canReplenish(),
            isAddCardAvailable(), card, getCurrencyCode(), { listener?.onAmountSelected(R.string.activity_add_card_limit) })
        view.setPaymentListEnabled(true)
        view.setCardButtonsEnabled(true)
        listener?.onAmountSelected(R.string.activity_add_card_success)
        notifyCardAdded()
    }

    private fun isPaymentAvailable(): Boolean {
        return paymentProvider.isCardPaymentEnabled() && !paymentProvider.isCardPaymentRestricted()
    }


}
