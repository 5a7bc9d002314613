/*
 * Drives the family-payments screen: it loads the client's data, draws the payment form with its
 * options (cashless, bonus, bank cards), and handles adding, editing and removing family members.
 * Member changes go through ChangeEmployeeRequest and a reload of client infos. Payment-option
 * changes go through a chain that verifies the card, changes the family account, reloads clients
 * and may update the client's payment-gate owner. The view's displayMode is shared state that
 * decides how the select and send handlers react. onData must run before any method that touches
 * view. Every Rx subscription is kept in disposables, which onStop clears.
 */
package family

import io.reactivex.functions.Consumer
import app.analytics.Analytics
import android.content.Context
import android.os.Handler
import android.os.Looper
import android.text.TextUtils
import androidx.appcompat.app.AppCompatActivity
import auth.AuthManager
import clientinfo.ClientInfoRepository
import ui.dialog.AppDialogFragment
import app.dialogs.CardAgreementDialog
import familymodel.FamilyMember
import app.ui.funds.PaymentItem
import install.SberbankChecker
import app.rx.schedulers.DebugLogger
import order.OrderManager
import app.order.payment.PaymentManager
import ru.zenrenix.taxophone.R
import ru.zenrenix.taxophone.TaxophoneApplication
import ru.zenrenix.taxophone.provider.client_info_provider.internal.ChangeEmployeeRequest
import ru.zenrenix.taxophone.provider.client_info_provider.internal.ChangeFamilyAccountRequest
import ru.zenrenix.taxophone.provider.client_info_provider.models.ClientInfo
import ru.zenrenix.taxophone.provider.payment_provider.models.BankCard
import ru.zenrenix.taxophone.provider.payment_provider.models.BankCardInfo
import ru.zenrenix.taxophone.provider.payment_provider.models.CardForGate
import ru.zenrenix.taxophone.ui.funds_filling.FundsFillingActivity
import ru.zenrenix.taxophone.view.activities.base.DialogsActivity
import app.session.SessionManager
import io.reactivex.Single
import io.reactivex.SingleSource
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.disposables.Disposable
import io.reactivex.schedulers.Schedulers
import java.util.Locale
import javax.inject.Inject

class FamilyPaymentsPresenter(private val context: Context) : FamilyPresenter {

    private lateinit var view: FamilyView2
    /**
     * Matches five hyphen-separated alphanumeric groups of 8-4-4-4-12 characters. This is how card
     * ids are told apart from the fixed item ids: "cash_less" and "bonus" never match. Compiled
     * lazily on first use.
     */
    private val cardIdRegex by lazy { "[A-Za-z0-9]{8}-[A-Za-z0-9]{4}-[A-Za-z0-9]{4}-[A-Za-z0-9]{4}-[A-Za-z0-9]{12}".toRegex() }
    /**
     * Whatever this matches is removed from the typed phone in buildEmployeeRequest and
     * buildEditRequest before it goes into a request.
     */
    private val phoneRegex by lazy { "".toRegex() }
    /**
     * Holds every network and card subscription so that onStop can cancel them and no callback
     * reaches the view after the screen stops.
     */
    private val disposables = CompositeDisposable()
    /**
     * The card-loading subscription from loadPaymentInfo, also added to disposables. renderCards
     * and onCardsReloadError dispose it so that later fetchSubject emissions stop redrawing the
     * form.
     */
    private var subscription: Disposable? = null
    private var listener: FamilyPresenter.Callbacks? = null
    /**
     * Copy of the member picked for editing in createEmployeeSelectCallback. It stays null until a
     * member is picked, and createEmployeeSelectHandler and isSameMemberAs both branch on that
     * null.
     */
    private var familyMember: FamilyMember? = null
    /**
     * Delay in milliseconds before a tapped payment item is processed in
     * createItemSelectedCallback.
     */
    private val delayMillis = 100L

    @Inject
    lateinit var authProvider: AuthManager

    @Inject
    lateinit var clientInfoProvider: ClientInfoRepository

    @Inject
    lateinit var applicationProvider: SessionManager

    @Inject
    lateinit var analyticsProvider: Analytics

    @Inject
    lateinit var loggingProvider: DebugLogger

    @Inject
    lateinit var orderProvider: OrderManager

    @Inject
    lateinit var paymentProvider: PaymentManager


    init {
        injectDependencies()
    }


    fun injectDependencies() {
        val app = TaxophoneApplication.getInstance()
        app.injector.component.inject(this)
    }


    /**
     * Loads client infos and the member list. It does nothing at all when there is no access
     * token.
     */
    override fun onStart() {
        loadFamilyPayments()
    }


    override fun onData(view: FamilyView2) {
        this.view = view
    }


    /**
     * Returns false in MAIN, meaning nothing was done. In REQUEST, EDIT or INVITE it puts the
     * screen back into MAIN, reloads the data and returns true, so the caller knows the call was
     * handled.
     */
    override fun isInviteAllowed(): Boolean {
        return when (view.displayMode) {
            FamilyView2.DisplayMode.MAIN -> false
            FamilyView2.DisplayMode.REQUEST,
            FamilyView2.DisplayMode.EDIT,
            FamilyView2.DisplayMode.INVITE -> {
                view.setPaymentSubtitle(getFamilySubtitle())
                view.hideBottomBar()
                view.dismissKeyboard()
                view.showInviteScreen()
                view.setTopBarTitle(context.getString(R.string.nav_item_favorites_family_msg))
                // The mode is set before the reload so that the select and send handlers, which
                // branch on displayMode, ignore input from the now hidden invite form.
                view.displayMode = FamilyView2.DisplayMode.MAIN

                loadFamilyPayments()

                true
            }
        }
    }


    override fun onStop() {
        // Clearing the composite cancels every pending request; the card subscription is disposed
        // again separately for the case where it was not added there.
        if (!disposables.isDisposed) {
            // clear(), unlike dispose(), leaves the composite usable, so a later onStart can add
            // new subscriptions to it.
            disposables.clear()
        }
        subscription?.let {
            if (!it.isDisposed) {
                it.dispose()
            }
        }
    }


    /**
     * Despite its name, this starts the card load; the form is drawn by renderCards when the
     * payment manager's fetchSubject emits true.
     */
    override fun showProgress() {
        loadPaymentInfo()
    }


    /**
     * Only ever shows the balance, never hides it. When top-up is not allowed the visibility is
     * left unchanged.
     */
    override fun refreshList() {
        if (isTopUpAllowed()) {
            view.setBalanceVisible(true)
        }
    }


    /**
     * Prepares invite mode. It pushes the already enabled payment items as the selection and shows
     * a confirm dialog whose action switches to INVITE. It also wires the send handler and asks
     * the view for member input, using the phone mask or an empty mask. The send button starts
     * disabled until createEmployeeSelectHandler enables it.
     */
    override fun hideKeyboard() {
        view.apply {
            setSelectedItems(buildSelectableItems())
            hideInviteScreen()
            showConfirmDialog(
                context.getString(R.string.family_payments_invite_button),
                isFamilyPaymentsAllowed(),
                createInviteModeHandler()
            )
            setInviteMemberSendHandler(createInviteSendHandler())
            setPaymentSubtitle(getFamilySubtitle())

            requestFamilyMember(
                createEmployeeSelectHandler(),
                authProvider.phoneMask ?: ""
            )
            setInviteMemberSendState(false)
        }
    }


    override fun setCallbacks(callbacks: FamilyPresenter.Callbacks) {
        this.listener = callbacks
    }


    override fun getNavigator(): Analytics {
        return analyticsProvider
    }


    override fun getLogger(): DebugLogger {
        return loggingProvider
    }


    override fun getSettings(): PaymentManager {
        return paymentProvider
    }


    /**
     * Called by the view with the member being typed, and decides whether the send button is
     * enabled. In INVITE both a name and a known phone are needed. In EDIT with no picked member
     * it is always enabled; otherwise it also needs isSameMemberAs. Other modes leave the button
     * alone.
     */
    private fun createEmployeeSelectHandler(): (FamilyMember) -> Unit {
        return { member ->
            val nameFilled = hasNameFilled(member)
            val phoneFilled = isPhoneRegistered(member)

            when (view.displayMode) {
                FamilyView2.DisplayMode.INVITE -> {
                    view.setInviteMemberSendState(nameFilled && phoneFilled)
                }

                FamilyView2.DisplayMode.EDIT -> {
                    if (familyMember == null) {
                        view.setInviteMemberSendState(true)
                    } else {
                        view.setInviteMemberSendState(nameFilled && phoneFilled && isSameMemberAs(member))
                    }
                }

                else -> {
                }
            }
        }
    }


    /**
     * A null phone gives false. Otherwise the phone is encrypted by the auth manager and that
     * encrypted value is what isKnownPhone checks.
     */
    private fun isPhoneRegistered(member: FamilyMember): Boolean {
        return member.phone?.let { phone ->
            val encryptedPhone = authProvider.encryptValue(phone) ?: ""
            authProvider.isKnownPhone(encryptedPhone)
        } ?: false
    }


    private fun hasNameFilled(member: FamilyMember): Boolean {
        return !member.name.isNullOrEmpty()
    }


    // True when nothing is being edited, or when the edited member has a changed name or phone
    private fun isSameMemberAs(member: FamilyMember): Boolean {
        val current = familyMember ?: return true
        // The ids must match first, so a different member id always gives false. The typed phone
        // is reduced to digits and plus signs before comparing; for example "+7 (900) 123-45"
        // becomes "+790012345". The stored phone already had the phone prefix removed in
        // createEmployeeSelectCallback.
        return member.id == current.id &&
                (member.name != current.name
                        || member.phone?.replace(Regex("[^\\d+]"), "") != current.phone)
    }


    /**
     * Used as the confirm dialog's action. Switching to INVITE makes the select handler apply the
     * name-and-known-phone rule and makes the send handler build a create request.
     */
    private fun createInviteModeHandler(): () -> Unit {
        return {
            view.setMemberSelectable(false)
            view.setTopBarTitle(context.getString(R.string.family_members_invite_title))
            view.setSendInviteButtonText(context.getString(R.string.family_members_invite_btn))
            view.displayMode = FamilyView2.DisplayMode.INVITE
        }
    }


    /**
     * INVITE builds a create request from the typed fields. EDIT builds an edit request for the id
     * of view.familyMember. When the builder returns null a creation error is shown and nothing is
     * sent. Any other mode, such as REQUEST while a call is running, ignores the tap.
     */
    private fun createInviteSendHandler(): () -> Unit {
        return {
            when (view.displayMode) {
                FamilyView2.DisplayMode.INVITE -> {
                    val inviteRequest = buildEmployeeRequest()
                    if (inviteRequest != null) {
                        sendEmployeeRequest(inviteRequest)
                    } else {
                        view.showMessage(context.getString(R.string.family_members_creation_error))
                    }
                }

                FamilyView2.DisplayMode.EDIT -> {
                    val member = view.familyMember
                    val editRequest = buildEditRequest(member.id)
                    if (editRequest != null) {
                        sendEmployeeRequest(editRequest)
                    } else {
                        view.showMessage(context.getString(R.string.family_members_creation_error))
                    }
                }

                else -> {
                }
            }
        }
    }


    /**
     * Returns null, and so shows the creation error, when there is no current client, the name is
     * empty, or the cleaned phone is empty.
     */
    private fun buildEmployeeRequest(): ChangeEmployeeRequest? {
        val clientInfo = clientInfoProvider.currentClient ?: return null

        val name = view.familyMemberName
        if (name.isEmpty()) return null

        val rawPhone = view.familyMemberPhone
        val phone = rawPhone.replace(phoneRegex, "")
        if (phone.isEmpty()) return null

        return ChangeEmployeeRequest.getForEmployeeCreate(clientInfo.clientId, name, phone)
    }


    /**
     * Ids of zero or below are rejected before the client is looked up, so the delete dialog's Yes
     * button then shows a message instead of sending.
     */
    private fun buildDeleteRequest(employeeId: Int): ChangeEmployeeRequest? {
        if (employeeId <= 0) return null
        val clientInfo = clientInfoProvider.currentClient ?: return null

        return ChangeEmployeeRequest.getForEmployeeDelete(clientInfo.clientId, employeeId)
    }


    /**
     * Only changed fields are sent; an unchanged field is passed as null. For example, stored
     * "Anna"/"9001" and typed "Anna"/"9002" give name null and phone "9002". Returns null when the
     * id is not positive, there is no client, or the employee is not in the client's list.
     */
    private fun buildEditRequest(employeeId: Int): ChangeEmployeeRequest? {
        if (employeeId <= 0) return null
        val clientInfo = clientInfoProvider.currentClient ?: return null
        val originalEmployee = findEmployee(employeeId) ?: return null

        val newName = view.familyMemberName
        val rawPhone = view.familyMemberPhone
        val newPhone = rawPhone.replace(phoneRegex, "")

        val name = if (originalEmployee.name != newName) newName else null
        val phone = if (originalEmployee.phone != newPhone) newPhone else null

        return ChangeEmployeeRequest.getForEmployeeEdit(clientInfo.clientId, employeeId, name, phone)
    }


    /**
     * A request whose phone equals the signed-in user's phone stops here with a message, before
     * any loading state or network call. Otherwise changeEmployee runs on the io scheduler, then
     * client infos are reloaded, and the result is handled on the main thread.
     */
    private fun sendEmployeeRequest(request: ChangeEmployeeRequest?) {
        if (request == null) return

        if (isSelfInvite(request)) {
            view.dismissKeyboard()
            view.showMessage(context.getString(R.string.employee_self_invite_error_msg))
            return
        }

        view.dismissKeyboard()
        view.setLoadingVisible(true)
        view.setCommonLoadProgress(true)
        // While the request runs, REQUEST mode makes the select and send handlers ignore input,
        // and isInviteAllowed treats it as a mode to leave.
        view.displayMode = FamilyView2.DisplayMode.REQUEST

        val changeSingle = clientInfoProvider.changeEmployee(request)
            .subscribeOn(Schedulers.io())
        val loadClients: (Int) -> SingleSource<List<ClientInfo>> = { clientInfoProvider.loadClientInfos() }
        // The Int from changeEmployee is not used; only its success lets the reload run. A failure
        // skips the reload and goes straight to the error consumer.
        val clientsSingle = changeSingle.flatMap { loadClients.invoke(it) }
            .observeOn(AndroidSchedulers.mainThread())
        val onClientsLoaded: (List<ClientInfo>) -> Unit = { clients ->
            view.setPaymentSubtitle(getFamilySubtitle())

            when {
                // Branches are checked in this order: delete, edit, add. Only a request with none
                // of those flags shows the reloaded list directly. Delete starts a second load
                // through loadFamilyPayments before showing its success message.
                request.isDeleteAction -> {
                    loadFamilyPayments()
                    view.showMessage(context.getString(R.string.family_member_remove_success))
                }

                request.isEditAction -> {
                    resetLoadingState()
                }

                request.isAddAction -> {
                    resetInviteState()
                }

                else -> {
                    showEmployeesList(clients)
                }
            }
        }
        val successConsumer: Consumer<List<ClientInfo>> = Consumer { onClientsLoaded.invoke(it) }

        val onError: (Throwable) -> Unit = employeeChangeErrorHandler(this)
        val errorConsumer: Consumer<Throwable> = Consumer { onError.invoke(it) }
        val disposable = clientsSingle.subscribe(successConsumer, errorConsumer)

        disposables.add(disposable)
    }


    private fun employeeChangeErrorHandler(presenter: FamilyPaymentsPresenter): (Throwable) -> Unit = { error ->
        presenter.onEmployeeChangeError(error)
    }


    /**
     * Ends both loading indicators, disables the invite button and logs the error. displayMode is
     * left as sendEmployeeRequest set it.
     */
    private fun onEmployeeChangeError(error: Throwable) {
        view.apply {
            setLoadingVisible(false)
            setCommonLoadProgress(false)
            setInviteButtonEnabled(false)
        }
        loggingProvider.logException(error)
    }


    private fun isSelfInvite(request: ChangeEmployeeRequest): Boolean {
        return authProvider.userPhone == request.phone
    }


    /**
     * Ends both loading indicators and re-enables the invite button after an add request. It has
     * the same steps as resetLoadingState, which handles edits.
     */
    private fun resetInviteState() {
        view.apply {
            setLoadingVisible(false)
            setCommonLoadProgress(false)
            setInviteButtonEnabled(true)
        }
    }


    private fun resetLoadingState() {
        view.apply {
            setLoadingVisible(false)
            setCommonLoadProgress(false)
            setInviteButtonEnabled(true)
        }
    }


    /**
     * Builds the selection that matches the options already enabled for the family, in a fixed
     * order: "cash_less", then "bonus", then card ids. For example, with cashless off, bonus on
     * and bank cards on with two family-available cards, the result is ["bonus", id1, id2]. It
     * reads the ClientInfoRepository singleton rather than the injected repository.
     */
    private fun buildSelectableItems(): List<PaymentItem> {
        val items = mutableListOf<PaymentItem>()
        val clientInfo = ClientInfoRepository.getInstance().currentClient ?: return items

        if (clientInfo.isFamilyAccountUseCashless) {
            items.add(PaymentItem("cash_less"))
        }

        // The bonus item is chosen only when bonuses pay for members and at least one of cashless or
        // bank-card family payment is allowed.
        if (clientInfo.isFamilyAccountUseBonus && (clientInfo.isFamilyAccountUseCashless || clientInfo.isFamilyAccountUseBankCard)) {
            items.add(PaymentItem("bonus"))
        }

        if (clientInfo.isFamilyAccountUseBankCard) {
            getAvailableCards()?.let { cards ->

                if (cards.isNotEmpty()) {
                    cards.forEach { card ->
                        if (card.isFamilyAvailable) {
                            items.add(PaymentItem(card.id))
                        }
                    }
                }
            }
        }

        return items
    }


    /**
     * Copies the payment manager's card list without SberPay cards. A null or empty list gives an
     * empty result, never null.
     */
    private fun getAvailableCards(): List<BankCard> {
        val cards = paymentProvider.cardsList
        val availableCards = mutableListOf<BankCard>()

        if (cards != null && !cards.isEmpty()) {
            cards.forEach { card ->
                if (!card.isSberPay) {
                    availableCards.add(card)
                }
            }
        }

        return availableCards
    }


    /**
     * True when any selected id has the card-id shape, which covers any selected bank card.
     */
    private fun hasSelectedCard(selectedItems: ArrayList<PaymentItem>): Boolean {
        return selectedItems.any { cardIdRegex.matches(it.id) }
    }


    /**
     * A new PaymentItem is passed in, so the result depends on how PaymentItem implements equals.
     */
    private fun containsItem(selectedItems: ArrayList<PaymentItem>, item: PaymentItem): Boolean {
        return selectedItems.contains(item)
    }


    private fun containsCardMatch(
        selectedItems: ArrayList<PaymentItem>,
        cardId: String?
    ): Boolean {
        // A null cardId gives false. The ids are compared case-insensitively with Locale.US so the
        // device locale's case rules cannot change the result; "AB12..." therefore matches
        // "ab12...".
        return cardId != null && selectedItems.any { paymentItem ->

            cardIdRegex.matches(paymentItem.id) &&
                    cardId.lowercase(Locale.US) == paymentItem.id.lowercase(Locale.US)
        }
    }


    /**
     * Captures the view's current selection and switches. cardId is the tapped card's id, or null
     * when a non-card item or a switch triggered the change. Returns null without a current
     * client, which makes changeFamilyAccount do nothing.
     */
    private fun buildFamilyAccountRequest(cardId: String?): ChangeFamilyAccountRequest? {
        val clientInfo = clientInfoProvider.currentClient ?: return null

        val clientId = clientInfo.clientId
        val isCashless = containsItem(view.selectedItems, PaymentItem("cash_less"))
        val isBonus = containsItem(view.selectedItems, PaymentItem("bonus"))
        val hasCard = hasSelectedCard(view.selectedItems)

        val isEditable = view.isEditable()
        val isNotifyNewEmployeeOrder = view.hasPendingInvite()
        val isCardMatch = containsCardMatch(view.selectedItems, cardId)

        return ChangeFamilyAccountRequest(
            clientId,
            isCashless,
            isBonus,
            hasCard,
            isEditable,
            isNotifyNewEmployeeOrder,
            cardId,
            isCardMatch
        )
    }


    /**
     * Shows the updating-cards state and starts the load. Every Boolean from fetchSubject then
     * goes to renderCards, and every error to onCardsReloadError. The disposable is kept both in
     * subscription, so it can be stopped alone, and in disposables, so onStop cancels it.
     */
    private fun loadPaymentInfo() {
        view.showUpdatingCards()
        paymentProvider.startCardsLoad()

        val cardsObservable = paymentProvider.fetchSubject
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
        val onLoaded: (Boolean) -> Unit = paymentInfoLoadedHandler(this)
        val successConsumer: Consumer<Boolean> = Consumer { onLoaded.invoke(it) }
        val onError: (Throwable) -> Unit = paymentInfoErrorHandler(this)
        val disposable = cardsObservable.subscribe(successConsumer, Consumer<Throwable> { onError.invoke(it) })
        subscription = disposable?.also { disposables.add(it) }
    }


    private fun paymentInfoLoadedHandler(presenter: FamilyPaymentsPresenter): (Boolean) -> Unit =
        { presenter.renderCards(it) }

    private fun paymentInfoErrorHandler(presenter: FamilyPaymentsPresenter): (Throwable) -> Unit =
        { presenter.onCardsReloadError(it) }


    /**
     * A false emission is ignored and the subscription stays open. The first true disposes it and
     * draws the form. This call passes the payment manager's full cardsList, while the other
     * redraws pass getAvailableCards.
     */
    private fun renderCards(show: Boolean) {
        if (show) {
            subscription?.dispose()
            view.showInviteForm(
                createItemSelectedCallback(),
                createFundsFillingHandler(),
                isMainCardLinked(),
                getFamilyPhone(),
                getBalanceSummary(),
                getAmountTitle(),

                isPaymentEnabled(),
                checkPaymentWarning(),
                isTopUpAllowed(),

                paymentProvider.cardsList,

                isCashlessAvailable(),
                getFormattedBalance(),
                getCurrency()
            )
        }
    }


    private fun checkPaymentWarning(): Boolean {
        if (paymentProvider.isPaymentCapable && !isFamilyAccount() && !paymentProvider.hasGpayCard() && isTopUpRequired()) {
            SberbankChecker().isSberbankInstalled(context)
        }
        return false
    }


    /**
     * Stops the card stream, redraws the form from cached data through showCardError, then adds a
     * reload-failure message after the add-card error that showCardError shows.
     */
    private fun onCardsReloadError(error: Throwable) {
        subscription?.dispose()
        showCardError(error)
        view.showMessage(context.getString(R.string.cards_reload_failure_msg))
        loggingProvider.logException(error)
    }


    /**
     * The pseudo-items "add_card" and "add_sber" start card addition, with the SberPay flag set
     * first so the payment manager knows which kind is being added. Any other item is processed
     * after delayMillis on the main looper.
     */
    private fun createItemSelectedCallback(): (PaymentItem) -> Unit {
        return { item ->
            when (item.id) {
                "add_card" -> {
                    paymentProvider.setAddingSberPay(false)
                    requestCardAddition()
                }

                "add_sber" -> {
                    paymentProvider.setAddingSberPay(true)
                    requestCardAddition()
                }

                else -> {
                    val delay = delayMillis
                    Handler(Looper.getMainLooper()).postDelayed(
                        {
                            onItemSelectedDelayed(item)
                        },
                        delay
                    )
                }
            }
        }
    }


    /**
     * Redraws the form, enables the invite-member button only when something is selected, then
     * sends the account change. A tapped id is passed as the card id only when it has the card
     * shape; "bonus", for example, gives null.
     */
    private fun onItemSelectedDelayed(item: PaymentItem) {
        view.showInviteForm(
            createItemSelectedCallback(),
            createFundsFillingHandler(),
            isMainCardLinked(),
            getFamilyPhone(),
            getBalanceSummary(),
            getAmountTitle(),
            isPaymentEnabled(),
            checkPaymentWarning(),
            isTopUpAllowed(),
            getAvailableCards(),
            isCashlessAvailable(),
            getFormattedBalance(),
            getCurrency()
        )

        view.setInviteMemberButtonState(view.selectedItems.isNotEmpty())

        val cardId = item.id
        val validCardId = if (cardIdRegex.matches(cardId)) cardId else null
        changeFamilyAccount(buildFamilyAccountRequest(validCardId))
    }


    /**
     * Hides the balance while a card is added; the agreement dialog's cancel shows it again. A
     * returned CardForGate leads to the agreement dialog with its authorization path when the
     * manager is cashless-only, and otherwise goes to the listener. A BankCard only opens the
     * dialog in the cashless-only case.
     */
    private fun requestCardAddition() {
        view.setBalanceVisible(false)

        val card = CardForGate("", "", "", "")
        val cardSingle = paymentProvider.fetchSberPayCard(card)
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())

        val onCardReceived: (BankCardInfo) -> Unit = { cardInfo ->
            when (cardInfo) {
                is CardForGate -> {
                    if (paymentProvider.isCashlessOnly) {
                        showAuthorizationDialog(cardInfo.authorizationPath)
                    } else {
                        listener?.onPaymentSelected(cardInfo)
                    }
                }

                is BankCard -> {
                    if (paymentProvider.isCashlessOnly) {
                        showAuthorizationDialog(null)
                    }
                }
            }
        }
        val successConsumer = Consumer<BankCardInfo> { onCardReceived.invoke(it) }

        // On failure, a cashless-only manager still shows the agreement dialog with no path.
        // Otherwise the listener gets an empty code. In both cases the error is logged through the
        // DebugLogger singleton.
        val onError: (Throwable) -> Unit = { error ->
            if (paymentProvider.isCashlessOnly) {
                showAuthorizationDialog(null)
            } else {
                listener?.onCodeEntered("")
            }
            DebugLogger.getInstance().logException(error)
        }
        val errorConsumer = Consumer<Throwable> { onError.invoke(it) }

        val disposable = cardSingle.subscribe(successConsumer, errorConsumer)
        disposables.add(disposable)
    }


    private fun showAuthorizationDialog(authorizationPath: String?) {
        // The dialog needs an AppCompatActivity's fragment manager; with any other context nothing
        // is shown. It is made non-cancelable, so it closes only through the listener's paths.
        if (context is AppCompatActivity) {
            val dialog = CardAgreementDialog()
            dialog.setAgreementId(authorizationPath)
            dialog.isCancelable = false
            dialog.setListener(createAuthorizationListener())
            dialog.show(context.supportFragmentManager, null)
        }
    }


    /**
     * Cancel undoes the balance hiding done in requestCardAddition, accept forwards the entered
     * code to the screen callbacks, and errors arrive as string resource ids to show.
     */
    private fun createAuthorizationListener(): CardAgreementDialog.AgreementListener {
        return object : CardAgreementDialog.AgreementListener {

            override fun onCancel() {
                view.setBalanceVisible(true)
            }

            override fun onError(errorResId: Int) {
                view.showMessage(context.getString(errorResId))
            }

            override fun onAccept(code: String?) {
                listener?.onCodeEntered(code)
            }
        }
    }


    /**
     * Without an access token nothing happens, and the loading indicators are not touched.
     * Otherwise client infos load on io, and the list is shown on the main thread by
     * showEmployeesList, or an error path ends the loading state.
     */
    private fun loadFamilyPayments() {
        if (authProvider.hasAccessToken()) {
            view.setCommonLoadProgress(true)
            view.setLoadingVisible(true)

            val clientsSingle = clientInfoProvider.loadClientInfos()
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
            val onLoaded = paymentsLoadedHandler(this)
            val successConsumer = Consumer<List<ClientInfo>> { onLoaded.invoke(it) }
            val onError = paymentsLoadErrorHandler(this)
            val disposable = clientsSingle.subscribe(successConsumer, Consumer<Throwable> { onError.invoke(it) })

            disposables.add(disposable)
        }
    }


    /**
     * The lambda given to launchNewOrder reloads the family data whenever FundsFillingActivity
     * invokes it.
     */
    private fun createFundsFillingHandler(): () -> Unit {
        return {
            FundsFillingActivity.launchNewOrder(context) {
                loadFamilyPayments()
            }
        }
    }


    private fun paymentsLoadedHandler(presenter: FamilyPaymentsPresenter): (List<ClientInfo>) -> Unit = {
        presenter.showEmployeesList(it)
    }

    private fun paymentsLoadErrorHandler(presenter: FamilyPaymentsPresenter): (Throwable) -> Unit = {
        presenter.onPaymentsLoadError(it)
    }


    /**
     * Ends both loading indicators before logging and showing the load-failure message, so the
     * screen is not left spinning.
     */
    private fun onPaymentsLoadError(error: Throwable) {
        view.setCommonLoadProgress(false)
        view.setLoadingVisible(false)
        loggingProvider.logException(error)
        view.showMessage(context.getString(R.string.family_payments_data_load_failure_msg))
    }


    /**
     * Redraws the form with the filtered card list, then shows the add-card error, logs it and
     * makes the balance visible again.
     */
    private fun showCardError(error: Throwable) {
        view.showInviteForm(
            createItemSelectedCallback(),
            createFundsFillingHandler(),
            isMainCardLinked(),
            getFamilyPhone(),
            getBalanceSummary(),
            getAmountTitle(),
            isPaymentEnabled(),
            checkPaymentWarning(),
            isTopUpAllowed(),
            getAvailableCards(),
            isCashlessAvailable(),
            getFormattedBalance(),
            getCurrency()
        )

        view.showMessage(context.getString(R.string.activity_add_card_error))
        loggingProvider.logException(error)
        view.setBalanceVisible(true)
    }


    /**
     * Each step runs only after the previous one succeeds: card verification, then the family
     * account change, then a client reload, then the payment-gate owner check. The Booleans of the
     * first three are ignored; only updateBankCard's result reaches onFamilyAccountChangeResult.
     * subscribeOn is placed at the end but still applies to the whole chain, and any failure goes
     * to onFamilyAccountChangeError.
     */
    private fun changeFamilyAccount(request: ChangeFamilyAccountRequest?) {
        if (request == null) return

        view.setLoadingVisible(true)
        view.setCommonLoadProgress(true)
        view.hideProgress()

        val cardSingle = checkCardUpdate(request)
        val changeAccount: (Boolean) -> SingleSource<Boolean> = { _ -> clientInfoProvider.changeFamilyAccount(request) }
        val accountSingle = cardSingle.flatMap { changeAccount.invoke(it) }

        val loadClients: (Boolean) -> SingleSource<List<ClientInfo>> = { _ -> clientInfoProvider.loadClientInfos() }
        val clientsSingle = accountSingle.flatMap { loadClients.invoke(it) }
        val updateCard: (List<ClientInfo>) -> SingleSource<Boolean> = { _ -> updateBankCard(request) }
        val resultSingle = clientsSingle.flatMap { updateCard.invoke(it) }
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
        val onResult = familyChangeSuccessHandler(this)
        val successConsumer = Consumer<Boolean> { onResult.invoke(it) }
        val onError = familyChangeErrorHandler(this)
        val disposable = resultSingle.subscribe(successConsumer, Consumer<Throwable> { onError.invoke(it) })

        disposables.add(disposable)
    }


    /**
     * Gives false when there is no current client. When the request uses a bank card and the gate
     * owner id is empty, or differs from the session's client id, the client settings are
     * rewritten with the session's client id as owner. For example, owner "42" with session id
     * "42" gives true without a call, while an empty owner triggers the update.
     */
    private fun updateBankCard(request: ChangeFamilyAccountRequest?): Single<Boolean> {
        val clientInfo = clientInfoProvider.currentClient
        return when {
            clientInfo == null -> {
                Single.just(false)
            }

            request != null && request.isUseBankCard -> {
                val ownerId = clientInfo.paymentGateOwnerId

                val needsUpdate = ownerId.isNullOrEmpty() ||
                        clientInfo.paymentGateOwnerId != applicationProvider.clientId

                if (needsUpdate) {
                    clientInfoProvider.updateClientSettings(
                        authProvider.storedCode,
                        clientInfo.email,
                        clientInfo.birthday,
                        clientInfo.isUseEmailInforming,
                        applicationProvider.clientId,
                        null,
                        null
                    )
                } else {
                    Single.just(true)
                }
            }

            else -> {
                Single.just(true)
            }
        }
    }


    /**
     * Only a card id with the card-id shape is checked with the payment manager, together with the
     * request's family-availability flag. A null request, a null card id or any other id passes
     * straight through as true without a network call.
     */
    private fun checkCardUpdate(request: ChangeFamilyAccountRequest?): Single<Boolean> {
        return when {
            request == null || request.cardId == null -> {
                Single.just(true)
            }

            cardIdRegex.matches(request.cardId!!) -> {
                paymentProvider.verifyCardAsync(
                    request.cardId!!,
                    request.isFamilyAvailable
                )
            }

            else -> {
                Single.just(true)
            }
        }
    }


    private fun familyChangeSuccessHandler(presenter: FamilyPaymentsPresenter): (Boolean) -> Unit =
        { presenter.onFamilyAccountChangeResult(it) }

    private fun familyChangeErrorHandler(presenter: FamilyPaymentsPresenter): (Throwable) -> Unit =
        { presenter.onFamilyAccountChangeError(it) }


    /**
     * Ends the loading state and redraws the form from current data, so the controls reflect the
     * real state rather than the tap that failed.
     */
    private fun onFamilyAccountChangeError(error: Throwable) {
        view.setLoadingVisible(false)
        view.setCommonLoadProgress(false)

        view.showInviteForm(
            createItemSelectedCallback(),
            createFundsFillingHandler(),
            isMainCardLinked(),
            getFamilyPhone(),
            getBalanceSummary(),
            getAmountTitle(),
            isPaymentEnabled(),
            checkPaymentWarning(),
            isTopUpAllowed(),
            getAvailableCards(),
            isCashlessAvailable(),
            getFormattedBalance(),
            getCurrency()
        )

        view.showMessage(context.getString(R.string.family_account_change_error))
        loggingProvider.logException(error)
    }


    /**
     * A false result from the chain shows the same error text as a failure, but nothing is logged.
     */
    private fun onFamilyAccountChangeResult(success: Boolean) {
        view.setLoadingVisible(false)
        view.setCommonLoadProgress(false)

        view.showInviteForm(
            createItemSelectedCallback(),
            createFundsFillingHandler(),
            isMainCardLinked(),
            getFamilyPhone(),
            getBalanceSummary(),
            getAmountTitle(),
            isPaymentEnabled(),
            checkPaymentWarning(),
            isTopUpAllowed(),
            getAvailableCards(),
            isCashlessAvailable(),
            getFormattedBalance(),
            getCurrency()
        )

        val message = if (success) {
            context.getString(R.string.family_account_change_success)
        } else {
            context.getString(R.string.family_account_change_error)
        }

        view.showMessage(message)
    }


    /**
     * A card limit of 0 means there is no limit. For example, limit 3 with 2 cards gives true,
     * limit 3 with 3 cards gives false, and limit 0 with 10 cards gives true, each only while
     * isPaymentEnabled holds.
     */
    private fun isTopUpAllowed(): Boolean {
        return isPaymentEnabled() &&
                (paymentProvider.cardLimit == 0 ||
                        paymentProvider.cardCount < paymentProvider.cardLimit)
    }


    private fun isFamilyPaymentsAllowed(): Boolean {
        return true
    }


    /**
     * The account name is what the form receives as the family phone; it is null without a current
     * client.
     */
    private fun getFamilyPhone(): String? {
        return clientInfoProvider.currentClient?.accountName
    }


    /**
     * Returns the client's isCanUseBonus flag, or false when there is no client.
     */
    private fun isCashlessAvailable(): Boolean {
        val clientInfo = clientInfoProvider.currentClient ?: return false
        return clientInfo.isCanUseBonus
    }


    /**
     * Returns null without a client or when the balance may not be viewed. After a recent order
     * the bare formatted amount is returned. Otherwise the price text is inserted into the
     * amount-title template.
     */
    private fun getAmountTitle(): String? {
        val clientInfo = clientInfoProvider.currentClient ?: return null

        if (clientInfo.isTaxophoneCanViewBalance) {
            if (orderProvider.isOrderRecent) {
                return paymentProvider.formatAmount(clientInfo.balance)
            } else {
                val balanceText = paymentProvider.formatPriceText(clientInfo.balance)
                val titleFormat = context.getString(R.string.funds_filling_screen_amount_title)
                return String.format(titleFormat, balanceText)
            }
        }

        return null
    }


    /**
     * Builds at most two lines. The first needs a non-empty region and the min-balance flag, and
     * shows the payment fee after a recent order or the region otherwise. The second is prefixed
     * with a newline even when the first line is absent. It uses the limit after a recent order,
     * or the client's minimum cashless balance otherwise. No client gives "".
     */
    private fun getBalanceSummary(): String {
        val clientInfo = ClientInfoRepository.getInstance().currentClient

        clientInfo?.let { client ->
            val summaryBuilder = StringBuilder()
            val paymentManager = PaymentManager.getInstance()
            val region = paymentManager.region

            if (!TextUtils.isEmpty(region) && client.isUseMinBalance) {
                val cashlessAvailableText = if (OrderManager.getInstance().isOrderRecent) {
                    val paymentFee = paymentManager.formatAmount(paymentManager.paymentFee)
                    context.getString(R.string.activity_balance_cashless_available, paymentFee)
                } else {
                    context.getString(R.string.activity_balance_cashless_available, region)
                }
                summaryBuilder.append(cashlessAvailableText)
            }

            if (client.isUseMinBalanceForUseCashless) {
                val currencyFormat = paymentManager.currencyFormat
                val minCashlessBalance = String.format(
                    currencyFormat,
                    client.minBalanceForCashless
                )

                if (!TextUtils.isEmpty(minCashlessBalance)) {
                    summaryBuilder.append("\n")

                    val cashlessMinLimitText = if (OrderManager.getInstance().isOrderRecent) {
                        val paymentLimit = PaymentManager.getInstance()
                            .formatAmount(PaymentManager.getInstance().paymentLimit)
                        context.getString(R.string.activity_balance_cashless_min_limit, paymentLimit)
                    } else {
                        context.getString(
                            R.string.activity_balance_cashless_min_limit,
                            minCashlessBalance
                        )
                    }
                    summaryBuilder.append(cashlessMinLimitText)
                }
            }

            return summaryBuilder.toString()
        }

        return ""
    }


    private fun isMainCardLinked(): Boolean {
        val clientInfo = clientInfoProvider.currentClient ?: return false
        return clientInfo.isUseCashlessAccount
    }


    private fun isFamilyAccount(): Boolean {
        val clientInfo = clientInfoProvider.currentClient
        return clientInfo?.isIndividualWithEmployeeName ?: false
    }


    private fun isPaymentEnabled(): Boolean {
        return paymentProvider.isDriverMode &&
                !paymentProvider.isGpayEnabledForClient
    }


    /**
     * With no client this equals isPaymentEnabled. With a client it also needs a family,
     * individual-without-employee or entity account.
     */
    private fun isTopUpRequired(): Boolean {
        val clientInfo = clientInfoProvider.currentClient
        return if (clientInfo == null) {
            paymentProvider.isDriverMode && !paymentProvider.isGpayEnabledForClient
        } else {
            paymentProvider.isDriverMode
                    && !paymentProvider.isGpayEnabledForClient
                    && (clientInfo.isIndividualFamilyAccount
                    || clientInfo.isIndividualWithoutEmployee
                    || clientInfo.isEntity)
        }
    }


    /**
     * Formats the bonus balance with the payment manager's float format; no client gives "".
     */
    private fun getFormattedBalance(): String {
        val clientInfo = clientInfoProvider.currentClient
        if (clientInfo != null) {
            val floatFormat = PaymentManager.getInstance().floatFormat
            return String.format(floatFormat, clientInfo.bonusBalance)
        }
        return ""
    }


    /**
     * The payment manager's paymentFlag is what the form receives as the currency.
     */
    private fun getCurrency(): String {
        return this.paymentProvider.paymentFlag
    }


    /**
     * The subtitle text is shown only when a client exists and has no employees; every other case
     * gives "".
     */
    private fun getFamilySubtitle(): String {
        val clientInfo = this.clientInfoProvider.currentClient
        return when {
            clientInfo == null -> ""
            clientInfo.hasEmployees() -> ""
            else -> this.context.getString(R.string.family_members_subtitle)
        }
    }


    /**
     * The switch's new value is ignored; the request is rebuilt from the view's whole current
     * state with no card id.
     */
    private fun createEmployeeStatusHandler(): (Boolean) -> Unit {
        return { _: Boolean ->
            changeFamilyAccount(buildFamilyAccountRequest(null))
        }
    }


    private fun createFamilyStatusHandler(): (Boolean) -> Unit {
        return { _: Boolean ->
            changeFamilyAccount(buildFamilyAccountRequest(null))
        }
    }


    /**
     * Needs a family account with notify-on-create enabled; without a client it is false. It is
     * passed with the invite switch's handler.
     */
    private fun canEditEmployee(): Boolean {
        val clientInfo = clientInfoProvider.currentClient ?: return false
        return clientInfo.isIndividualFamilyAccount && clientInfo.isNotifyFamilyMemberCreateOrder
    }


    /**
     * Needs a family account with notify-on-finish enabled; it is passed with the payment switch's
     * handler.
     */
    private fun canAddEmployee(): Boolean {
        val clientInfo = clientInfoProvider.currentClient ?: return false
        return clientInfo.isIndividualFamilyAccount && clientInfo.isNotifyFamilyMemberFinishOrder
    }


    /**
     * The screen is always reset to MAIN with loading ended. The form, switches and member list
     * are drawn only for a non-empty list. The list itself is only checked for emptiness; the
     * members shown come from the repository's current client.
     */
    private fun showEmployeesList(clientData: List<ClientInfo>?) {
        view.apply {
            setCommonLoadProgress(false)
            setLoadingVisible(false)
            hideBottomBar()
            dismissKeyboard()
            setTopBarTitle(context.getString(R.string.nav_item_favorites_family_msg))
            displayMode = FamilyView2.DisplayMode.MAIN

            if (!clientData.isNullOrEmpty()) {
                showInviteForm(
                    createItemSelectedCallback(),
                    createFundsFillingHandler(),
                    isMainCardLinked(),
                    getFamilyPhone(),
                    getBalanceSummary(),
                    getAmountTitle(),
                    isPaymentEnabled(),
                    checkPaymentWarning(),
                    isTopUpAllowed(),
                    getAvailableCards(),
                    isCashlessAvailable(),
                    getFormattedBalance(),
                    getCurrency()
                )

                val hasSelectedItems = selectedItems.isNotEmpty()
                view.setInviteMemberButtonState(hasSelectedItems)

                view.loadInviteState(createEmployeeStatusHandler(), canEditEmployee())
                view.loadPaymentState(createFamilyStatusHandler(), canAddEmployee())

                val clientInfo = clientInfoProvider.currentClient
                view.showEmployees(
                    clientInfo?.employees,
                    createEmployeeSelectCallback(),
                    createEmployeeDeleteCallback()
                )
            }
        }
    }


    /**
     * An id not found in the current client's employees is ignored. All occurrences of the phone
     * prefix are removed from the stored phone, giving the form a local number. The presenter and
     * the view each get their own FamilyMember built from the same values, and EDIT mode switches
     * the send handler to edit requests.
     */
    private fun createEmployeeSelectCallback(): (Int) -> Unit {
        return { employeeId ->
            val employee = findEmployee(employeeId)
            if (employee != null) {
                val cleanPhone = employee.phone?.replace(authProvider.phonePrefix, "")

                familyMember = FamilyMember(employee.name, cleanPhone, employee.id)

                view.apply {
                    this.familyMember = FamilyMember(employee.name, cleanPhone, employee.id)
                    setMemberSelectable(true)
                    setSendInviteButtonText(context.getString(R.string.special_transport_set_new_time_btn))
                    setTopBarTitle(context.getString(R.string.family_members_edit_title))
                    displayMode = FamilyView2.DisplayMode.EDIT
                }
            }
        }
    }


    /**
     * The delete request is built before the dialog opens, so with no client or an id of zero or
     * below, Yes shows a message instead of sending. The dialog appears only when the context is a
     * DialogsActivity, and an unknown id gives an empty name in its text.
     */
    private fun createEmployeeDeleteCallback(): (Int) -> Unit {
        return { employeeId ->
            val deleteRequest = buildDeleteRequest(employeeId)

            if (context is DialogsActivity) {
                AppDialogFragment.Builder(context as AppCompatActivity)
                    .setTitleRes(R.string.dialog_alert_title)
                    .setMessage(getRemoveMemberMessage(findEmployee(employeeId)?.name ?: ""))
                    .setFirstButton(R.string.app_yes) {
                        if (deleteRequest != null) {
                            sendEmployeeRequest(deleteRequest)
                        } else {
                            view.showMessage(context.getString(R.string.dialog_about_unable_to_cancel_order_title))
                        }
                    }
                    .setSecondButton(R.string.app_no, null)
                    .setCancelable(false)
                    .show(AppDialogFragment.Builder.randomTag())
            }
        }
    }


    /**
     * Returns the first employee with that id, or null when there is no client, no employee list
     * or no match.
     */
    private fun findEmployee(employeeId: Int): ClientInfo.Employee? {
        val clientInfo = clientInfoProvider.currentClient
        return clientInfo?.employees?.find { it.id == employeeId }
    }


    /**
     * Fills the remove-confirmation template with the member's name through String.format.
     */
    private fun getRemoveMemberMessage(employeeName: String): String {
        val messageTemplate = context.getString(R.string.family_member_remove_dialog_msg)
        return String.format(messageTemplate, employeeName)
    }
}
