/*
 * Drives a funds top-up screen: it loads client info to show the balance and a list of payment
 * items, reads a typed amount, and starts a cashless payment either for a selected list item or
 * for a token. It then follows the transaction's status until it succeeds or fails. The view must
 * be handed over through onData before onStart or any other call that touches it. Every Rx chain
 * here runs on the io scheduler, delivers on the main thread and is added to one
 * CompositeDisposable that onStop clears. A second path, started by stopPresenter, reloads the
 * card list and reports the result.
 */
package app.ui.funds

import io.reactivex.functions.Consumer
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
import io.reactivex.schedulers.Schedulers
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.disposables.Disposable

/**
 * Dependencies are injected from the init block, so the lateinit providers are ready once the
 * constructor returns; the view is not, and stays unset until onData.
 */
class PaymentCardPresenter(private val context: Context) : FundsFillingPresenter {


    private val digitsRegex by lazy(digitsRegexInit)


    /**
     * Compiled on first use; isAmountText checks typed text against it.
     */
    private val numberRegex by lazy(numberRegexInit)


    /**
     * Compiled on first use by parseAmount, which reads the currency format's decimal count from
     * its first group.
     */
    private val currencyRegex by lazy(currencyRegexInit)


    private val ibanRegex by lazy(ibanRegexInit)


    /**
     * Filters the selected item id in onActionClick, so only ids that are not the list's own
     * entries start a payment.
     */
    private val amountRegex by lazy(amountRegexInit)

    /**
     * Assigned in setupAmountInput; reading it before submitPayment has run throws, because it is
     * lateinit.
     */
    private lateinit var watcher: TextWatcher


    /**
     * Read once, on first access, from the provider's currency format. For example "%1$.3f" gives
     * 3, and a format with no "%.Nf" part gives 0, which then allows no decimals at all in
     * isAmountText.
     */
    private val defaultAmount: Int by lazy {
        parseAmount()
    }


    /**
     * Taken once at construction; setupAmountInput adds it to the allowed keys in left-to-right
     * layouts.
     */
    private val decimalSeparator: String = MathUtils.getDecimalSeparator()

    /**
     * Last value parsed by onAmountChanged; both payment paths send it as the sum, and it stays
     * 0.0 until the user types.
     */
    private var amount = 0.0
    private var token: String? = null
    private lateinit var view: FundsFillingView2
    lateinit var loggingProvider: DebugLogger

    /**
     * Passed to fetchCashlessHelper by startCardPayment; it stays null until setCardInfo is
     * called.
     */
    private var gpayCardInfo: PaymentOptions.GpayCardInfo? = null
    lateinit var clientInfoProvider: ClientInfoRepository
    lateinit var paymentProvider: PaymentManager
    lateinit var orderProvider: OrderProvider
    lateinit var analyticsProvider: Analytics

    /**
     * Subscription of watchTransaction, kept apart so a final status can stop the polling while
     * other subscriptions stay alive.
     */
    private var transactionDisposable: Disposable? = null
    private val disposables = CompositeDisposable()

    private var listener: FundsFillingPresenter.PaymentListener? = null

    /**
     * Subscription of the card reload; it is disposed on the first true result, on an error, or in
     * onStop.
     */
    private var reloadDisposable: Disposable? = null
    /**
     * Delay in milliseconds before the payment options are drawn again after a plain list item is
     * tapped.
     */
    private val replenishDelay: Long = 100
    /**
     * Set after a successful payment; from then on the action button and retry call onFinish
     * instead of paying again.
     */
    private var finished = false

    /**
     * Only null and UNCREATED_ORDER make a success switch on refreshing and relabel the action
     * button.
     */
    private var state: FundsFillingPresenter.OrderState? = null

    /**
     * Keeps PaymentAuthActivity from being launched more than once per payment; each payment start
     * resets it.
     */
    private var confirmationOpened = false

    init {
        injectDependencies()
    }

    /**
     * The progress set here is hidden by showCardList or by onAddCardError, whichever answers the
     * client info load.
     */
    override fun onStart() {
        view.setProgressVisible(true)
        loadOrderCards()
    }

    /**
     * clear, unlike dispose, leaves the composite usable, so a later onStart can add new
     * subscriptions to it.
     */
    override fun onStop() {
        if (!disposables.isDisposed()) {
            disposables.clear()
        }
        reloadDisposable?.let {
            if (!it.isDisposed()) {
                it.dispose()
            }
        }
        view.clearInput()
    }

    override fun setListener(listener: FundsFillingPresenter.PaymentListener) {
        this.listener = listener
    }

    fun injectDependencies() {
        TaxophoneApplication.getInstance().injector.getPresenterComponent()
            .inject(this)
    }

    override fun onData(view: FundsFillingView2) {
        this.view = view
    }

    override fun getTopBarModel(): Analytics = analyticsProvider


    override fun startPresenter() {
        analyticsProvider.logEvent("on_replenish_enter", Bundle())
    }


    override fun stopPresenter() {
        // Starts the card reload path of subscribeToPaymentState.
        subscribeToPaymentState()
    }


    override fun getGatewayConfig(): DebugLogger {
        return loggingProvider
    }


    override fun getBalance(): PaymentManager {
        return paymentProvider
    }

    /**
     * The token is always stored, but a payment starts only for a non-empty one, using the amount
     * typed so far.
     */
    override fun setAmount(token: String) {
        this.token = token
        if (token.isNotEmpty()) {
            startCardPayment(token, this.amount)
        }
    }


    /**
     * The action button starts disabled and is enabled by onAmountChanged once a positive amount
     * is typed.
     */
    override fun submitPayment() {
        setupAmountInput()
        view.setActionButtonText(context.getString(R.string.add_funds_bnt_title))
        view.setOnActionClick(createClickListener())
        view.setActionButtonEnabled(false)
    }

    /**
     * The last argument reports the card limit message through the listener.
     */
    override fun showProgress() {
        view.showPaymentOptions(createCardSelectionListener(), true,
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
     * After a success the button only finishes. Otherwise "google_pay" cancels, and any other id
     * pays only when it passes amountRegex: "update" does nothing, while a card id starts
     * startPayment with the current amount.
     */
    private fun onActionClick() {
        if (finished) {
            listener?.onFinish()
        } else {
            when (view.getSelectedPaymentItem().id) {
                "google_pay" -> listener?.onCancel()
                else -> {
                    val itemId = view.getSelectedPaymentItem().id
                    if (amountRegex.matches(itemId))
                        startPayment(itemId, this.amount)
                }
            }
        }
    }

    /**
     * A limit of 0 means no limit. For example, with limit 3 and 3 cards the result is false, and
     * with limit 0 and 7 cards it is true whenever card payment is available.
     */
    private fun canReplenish(): Boolean = isPaymentAvailable()
            && (paymentProvider.getCardLimit() == 0
            || paymentProvider.getCardCount() < paymentProvider.getCardLimit())

    /**
     * All five conditions must hold; because && short-circuits, the Sberbank install check runs
     * only when the provider and client checks pass.
     */
    private fun isAddCardAvailable(): Boolean =
        paymentProvider.isSberPayEnabled() && !isPaymentBlocked()
                && !paymentProvider.hasSberPayCard()
                && canAddCard() && SberbankChecker().isSberbankInstalled(context)

    /**
     * Locks the form, then pays with the token through fetchCashlessHelper; each emission goes to
     * handleTransactionUpdate and an error unlocks the form through showPaymentFailed.
     */
    private fun startCardPayment(paymentToken: String, sum: Double) {
        view.setBalanceVisible(true)
        view.setActionButtonEnabled(false)
        view.setEditTextEnabled(false)
        view.setListElementClickable(false)
        confirmationOpened = false
        val payment = paymentProvider.fetchCashlessHelper(gpayCardInfo, paymentToken, sum)
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
        val createOnPaymentNext = ::handleTransactionUpdate
        val createOnPaymentError = ::showPaymentFailed
        disposables.add(payment.subscribe(Consumer { createOnPaymentNext(it) },
                Consumer {
                    createOnPaymentError(
                        it
                    )
                }))
    }

    /**
     * With no current client only the provider flags count; with one, the client also needs card
     * use, bank card top-up or Google Pay enabled on the provider.
     */
    private fun canAddCard(): Boolean {
        val c = clientInfoProvider.getCurrentClient()
        return if (c == null) {
            paymentProvider.isCardPaymentEnabled() && !paymentProvider.areCardsHidden()
        } else {
            paymentProvider.isCardPaymentEnabled() && !paymentProvider.areCardsHidden()
                    && (c.canUseCards() || c.isBankCardReplenishAllowed() || paymentProvider.isGpayEnabledForClient())
        }
    }

    private fun getCurrencyCode(): String {
        return paymentProvider.getCurrencyCode()
    }

    /**
     * "add_card" and "add_sber" set the SberPay flag and then run submitCardForm. Any other id
     * returns early and only redraws the options after replenishDelay, with a fresh listener built
     * by this same method.
     */
    private fun createCardSelectionListener(): (PaymentItem) -> Unit = lambda@{
                when (it.id) {
                    "add_card" -> paymentProvider.setAddingSberPay(false)
                    "add_sber" -> paymentProvider.setAddingSberPay(true)
                    else -> {
                        // Posting to the main looper runs the redraw on the main thread
                        // replenishDelay milliseconds later, after the current tap callback has
                        // returned.
                        Handler(Looper.getMainLooper()).postDelayed({
                            view.showPaymentOptions(createCardSelectionListener(), true,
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
        return paymentProvider.getCardsList()
    }


    /**
     * Accepts only a whole-string match of currencyRegex. Group 1 is parsed, so "%1$.3f" gives 3.
     * A format without a decimal part gives 0, and a digit group too long for an Int is caught,
     * logged and also gives 0.
     */
    private fun parseAmount(): Int {
        val amountText = paymentProvider.currencyFormat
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


    /**
     * Returns null when there is no current client or the balance is not to be shown. Otherwise
     * the balance is formatted as a price while an order is active, and as currency when none is.
     */
    private fun getDefaultAmountText(): String? {
        val providerState = clientInfoProvider.getCurrentClient()
        if (providerState != null && providerState.isAvailableBalanceShown()) {
            return if (orderProvider.hasActiveOrder()) {
                paymentProvider.formatPriceText(providerState.getBalance())
            } else paymentProvider.formatCurrency(providerState.getBalance())
        }
        return null
    }


    private fun createTextWatcher(text: EditText): TextWatcher {
        return CardTextWatcher(text, this)
    }

    /**
     * With no current client this reports not blocked.
     */
    private fun isPaymentBlocked(): Boolean {
        val c = clientInfoProvider.getCurrentClient()
        return c != null && !c.isBankCardReplenishAllowed()
    }


    /**
     * The options dialog is hidden until the result arrives: success goes to showCardList, failure
     * to onAddCardError.
     */
    private fun loadOrderCards() {
        view.setDialogVisible(false)
        val createOnCardsNext = ::showCardList
        val createOnCardsError = ::onAddCardError
        val disposable = clientInfoProvider.loadClientInfos()
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(Consumer { createOnCardsNext(it) },
                Consumer {
                    createOnCardsError(
                        it
                    )
                })
        disposables.add(disposable)
    }


    /**
     * A null or empty list only shows the dialog and hides the progress; no client data, amount or
     * options are drawn.
     */
    private fun showCardList(list: List<ClientInfo>?) {
        view.setDialogVisible(true)
        view.setProgressVisible(false)
        if (!list.isNullOrEmpty()) {
            val providerState = clientInfoProvider.getCurrentClient()
            if (providerState != null) {
                view.setClientInfo(providerState)
            }

            view.setAmount(getDefaultAmountText())
            view.showPaymentOptions(createCardSelectionListener(), true,
                hasSavedCards(), isPaymentAvailable(), canReplenish(), isAddCardAvailable(),
                getPaymentOptions(), getCurrencyCode(), { listener?.onAmountSelected(R.string.activity_add_card_limit) })
        }
    }


    /**
     * Clears the selection, redraws the options, reports the error through the listener, and
     * re-enables the payment and toolbar that submitCardForm turned off.
     */
    private fun showCardsError(error: Throwable) {
        view.setSelectedPaymentItem(PaymentItem(""))
        view.showPaymentOptions(createCardSelectionListener(), true,
            hasSavedCards(), isPaymentAvailable(), canReplenish(), isAddCardAvailable()
            , getPaymentOptions(), getCurrencyCode(), { listener?.onAmountSelected(R.string.activity_add_card_limit) })
        listener?.onAmountSelected(R.string.activity_add_card_error)
        loggingProvider.logException(error)
        view.setPaymentEnabled(true)
        view.setToolbarVisible(true)
    }


    /**
     * Hides the content, asks the provider to load the cards, then listens on fetchSubject. The
     * subscription is kept in reloadDisposable so the first conclusive result can end it.
     */
    private fun subscribeToPaymentState() {
        view.hideContent()
        paymentProvider.startCardsLoad()
        val createOnCardsNext = ::showCardsLoaded
        val createOnCardsError = ::onCardsLoadError
        val disposable = paymentProvider.fetchSubject
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(Consumer { createOnCardsNext(it) },
                Consumer { createOnCardsError(it) })
        reloadDisposable = disposable
        disposable?.let { disposables.addAll(it) }
    }

    private fun hasSavedCards(): Boolean {
        return paymentProvider.hasSavedCard()
    }


    /**
     * A false emission is ignored and the subscription keeps listening until a true value or an
     * error arrives.
     */
    private fun showCardsLoaded(cardsLoaded: Boolean) {
        if (cardsLoaded) {
            reloadDisposable?.dispose()
            showPaymentMethods(paymentProvider.getCardsList())
            view.showError()
        }
    }


    private fun onCardsLoadError(error: Throwable) {
        reloadDisposable?.dispose()
        showCardsError(error)
        listener?.onAmountSelected(R.string.cards_reload_failure_msg)
        loggingProvider.logException(error)
    }


    /**
     * Turns payment and the toolbar off until the agreement dialog is cancelled or a reload result
     * turns them back on. The SberPay card result is then routed by its type.
     */
    private fun submitCardForm() {
        view.setPaymentEnabled(false)
        view.setToolbarVisible(false)
        val gate = CardForGate("", "", "", "")
        val disposable = paymentProvider.fetchSberPayCard(gate)
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(Consumer<BankCardInfo> {
                when (val card = it) {
                    is CardForGate -> {
                        // Without a required agreement, or when SBOL must be opened, the card is
                        // handled directly; otherwise the agreement dialog gets the card's
                        // authorization path as its id.
                        if (!paymentProvider.isAgreementRequired() || card.needToOpenSBOL()) {
                            // SBOL is opened only when it is needed and a path exists; in every
                            // other case the card goes to the listener.
                            if (card.needToOpenSBOL() && !card.authorizationPath.isNullOrEmpty()) {
                                EmailSender.openUrl(context, card.authorizationPath!!, loggingProvider)
                                paymentProvider.setSbolOpened(true)
                            } else {
                                listener?.onCardSelected(card)
                            }
                        } else {
                            showMessage(card.authorizationPath)
                        }
                    }
                    is BankCard -> {
                        // A BankCard result does nothing unless an agreement is required.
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
        disposables.add(disposable)
    }


    /**
     * Needs an AppCompatActivity for its supportFragmentManager; with any other context no dialog
     * appears.
     */
    private fun showMessage(message: String?) {
        if (context is AppCompatActivity) {
            val dialog = CardAgreementDialog()
            dialog.setAgreementId(message)
            dialog.setCancelable(false)
            dialog.setListener(createDialogListener())
            dialog.show(context.supportFragmentManager, null)
        }
    }


    /**
     * Cancel turns payment and the toolbar back on, an error forwards its message resource, and
     * accept passes the entered text to the listener.
     */
    private fun createDialogListener(): CardAgreementDialog.AgreementListener {
        return object : CardAgreementDialog.AgreementListener {
            override fun onCancel() {
                view.setPaymentEnabled(true)
                view.setToolbarVisible(true)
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
     * Locks the form like startCardPayment. The payment options request runs first, and flatMap
     * ignores its result, so it only sets the order before the tariff payment for the chosen item
     * and sum.
     */
    private fun startPayment(itemId: String, sum: Double) {
        view.setBalanceVisible(true)
        view.setActionButtonEnabled(false)
        view.setEditTextEnabled(false)
        view.setListElementClickable(false)
        confirmationOpened = false
        val deviceId = paymentProvider.getCardDisplayName(context)
        val createOnPaymentNext = ::handleTransactionUpdate
        val createOnPaymentError = ::showPaymentFailed
        val disposable = paymentProvider
            .fetchPaymentOptionsAsync(deviceId)
            .flatMap { paymentProvider.fetchCashlessByTariff(itemId, sum) }
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(Consumer { createOnPaymentNext(it) }, Consumer {
                createOnPaymentError(
                    it
                )
            })
        disposables.add(disposable)
    }

    /**
     * Undoes the lock of both payment paths and wires retry to the action click. Status-based
     * failures pass null, so only real throwables are logged.
     */
    private fun showPaymentFailed(error: Throwable?) {
        view.setBalanceVisible(false)
        view.setActionButtonEnabled(true)
        view.setEditTextEnabled(true)
        view.setListElementClickable(true)
        view.setOnRetryListener(createDismissAction())
        error?.let { loggingProvider.logException(it) }
    }


    /**
     * Only digits and one separator character can be typed: in a left-to-right layout with "." as
     * separator the keys are "0123456789.", and in right-to-left layouts the comma is always used.
     */
    private fun setupAmountInput() {
        val e = view.getCurrentValueEditText()
        e.keyListener = DigitsKeyListener.getInstance(if (DeviceUtils.isLtr()) "0123456789$decimalSeparator" else "0123456789,")
        watcher = createTextWatcher(e)
        e.addTextChangedListener(watcher)
    }


    /**
     * Retry runs the same action click, so a retry after success finishes instead of paying.
     */
    private fun createDismissAction(): () -> Unit = { onActionClick() }


    /**
     * On SUCCESS it stops the polling, restores the form and logs the success event.
     * WAITING_CONFIRM changes nothing, and FAILED, CANCELLED or UNKNOWN stop the polling and
     * unlock the form.
     */
    private fun handleSuccessTransaction(cashlessTransaction: CashlessTransaction) {
        when (cashlessTransaction.status) {
            BaseTransaction.Status.SUCCESS -> {
                (context as AppCompatActivity).finishActivity(351)
                finished = true
                transactionDisposable?.dispose()
                view.setBalanceVisible(false)
                view.hideError()
                view.showContent()
                view.setActionButtonEnabled(true)
                view.setEditTextEnabled(true)
                view.setListElementClickable(true)

                // A missing or uncreated order turns refreshing on and relabels the button; any
                // other state only turns refreshing off.
                if (state == null || state == FundsFillingPresenter.OrderState.UNCREATED_ORDER) {
                    view.setRefreshing(true)
                    view.setActionButtonText(context.getString(R.string.transfer_confirmed_bnt_text))
                } else {
                    view.setRefreshing(false)
                }
                notifyReplenished()
            }
            BaseTransaction.Status.WAITING_CONFIRM -> {
            }
            BaseTransaction.Status.FAILED, BaseTransaction.Status.CANCELLED, BaseTransaction.Status.UNKNOWN -> {
                transactionDisposable?.dispose()
                showPaymentFailed(null)
            }
            else -> {}
        }
    }


    /**
     * Handles updates polled from the gate. Unlike handleTransactionUpdate, unlisted statuses are
     * ignored here instead of starting another watch.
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

    /**
     * Polls the gate by payment id. The reference is kept so a final status can dispose it, and it
     * is also added to the composite so onStop ends it.
     */
    private fun watchTransaction(transaction: CashlessTransaction) {

        val createOnTransactionNext = ::dispatchTransactionStatus
        val createOnTransactionError = ::showPaymentFailed
        val disposable = paymentProvider.fetchCashlessFromGate(transaction.paymentId)
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(Consumer { createOnTransactionNext(it) }, Consumer {
                createOnTransactionError(
                    it
                )
            })
        transactionDisposable = disposable
        disposable?.let { disposables.add(it) }
    }

    /**
     * Only the first WAITING_CONFIRM with a non-empty path opens the auth screen, and the path is
     * stored on the PaymentManager instance before the activity starts.
     */
    private fun handleConfirmation(transaction: CashlessTransaction) {
        if (transaction.confirmationPath != null && transaction.confirmationPath!!.isNotEmpty()
            && context is AppCompatActivity
            && !confirmationOpened
        ) {
            confirmationOpened = true
            PaymentManager.getInstance()
                .setConfirmationPath(transaction.confirmationPath)
            PaymentAuthActivity.startAuthFlowWithRequest(context)
        }
    }


    /**
     * Handles the first answer of a payment. Any status outside the listed ones starts
     * watchTransaction, so pending payments are followed from the gate.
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
                watchTransaction(payment as CashlessTransaction)
            }
        }
    }


    /**
     * Draws the options with every flag off and no cards or currency; only add-card availability
     * is still worked out.
     */
    private fun onAddCardError(error: Throwable) {
        view.setProgressVisible(false)
        view.setDialogVisible(false)
        view.showPaymentOptions(createCardSelectionListener(), false,
            false, false, false, isAddCardAvailable(), null, null, { listener?.onAmountSelected(R.string.activity_add_card_limit) })
        loggingProvider.logException(error)
        listener?.onAmountSelected(R.string.dialog_about_unable_to_cancel_order_title)
    }

    private fun notifyReplenished() {
        analyticsProvider.logEvent("on_replenish_success", Bundle())
    }

    /**
     * Besides the card event, it logs the order-shared event.
     */
    private fun notifyCardAdded() {
        analyticsProvider.logEvent("on_card_add", Bundle())
        analyticsProvider.logOrderShared()
    }


    /**
     * Runs after a successful card reload: it clears the selection, draws the given cards, turns
     * payment and the toolbar back on, and reports success.
     */
    private fun showPaymentMethods(card: List<BankCard>) {
        view.setSelectedPaymentItem(PaymentItem(""))
        view.showPaymentOptions(createCardSelectionListener(), true, hasSavedCards(), isPaymentAvailable(), canReplenish(),
            isAddCardAvailable(), card, getCurrencyCode(), { listener?.onAmountSelected(R.string.activity_add_card_limit) })
        view.setPaymentEnabled(true)
        view.setToolbarVisible(true)
        listener?.onAmountSelected(R.string.activity_add_card_success)
        notifyCardAdded()
    }

    /**
     * A number with one decimal separator at most and no more decimals than the currency shows.
     */
    fun isAmountText(text: String): Boolean =
        numberRegex.matches(text) && text.split('.', ',').getOrElse(1) { "" }.length <= defaultAmount

    /**
     * The typed top-up amount; the action button pays only a positive one.
     */
    fun onAmountChanged(text: String) {
        // A comma becomes a point, so "12,5" gives 12.5; text that cannot be parsed counts as 0.0.
        amount = text.replace(',', '.').toDoubleOrNull() ?: 0.0
        // "0,0" gives 0.0 and leaves the button disabled.
        view.setActionButtonEnabled(amount > 0)
    }

    /**
     * canReplenish builds on this check, so hidden cards also rule out a top-up.
     */
    private fun isPaymentAvailable(): Boolean {
        return paymentProvider.isCardPaymentEnabled() && !paymentProvider.areCardsHidden()
    }

    /**
     * The factories are lambdas handed to lazy, so each presenter compiles a pattern only when it
     * first uses it.
     */
    companion object {
        private val digitsRegexInit = { Regex("[1-9]") }
        /**
         * "12," matches because the decimals are optional, but ".5" does not, since at least one
         * digit must come before the separator.
         */
        private val numberRegexInit = { Regex("\\d+([.,]\\d*)?") }
        // The decimals of a format such as "%.2f ₽" or "%1$.2f"
        private val currencyRegexInit = { Regex(".*%(?:\\d+\\$)?\\.(\\d+)f.*") }
        private val ibanRegexInit = { Regex("[A-Z]{2}\\d{2}[A-Z0-9]{11,30}") }
        // A card of the gate, as opposed to the list's own items
        private val amountRegexInit = { Regex("(?!(google_pay|add_card|add_sber|update)$).+") }
    }
}
