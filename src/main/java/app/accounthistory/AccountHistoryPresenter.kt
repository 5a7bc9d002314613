/*
 * Drives an account history screen: it works out which account to show, loads that account's
 * operations page by page from the client repository on an IO thread, and passes filtered, sorted,
 * de-duplicated lists to the view on the main thread. onData must supply the view and
 * showBalanceType the launch mode before onStart runs. onStart takes any account id delivered by a
 * push, then loads the client infos followed by the first history page. The pager, chip and scroll
 * listeners built here reset or advance the shared offset, selected index and accumulated
 * historyItems, then call loadOperations again.
 */
package app.accounthistory

import android.content.Context
import android.os.Handler
import android.os.Looper
import app.analytics.Analytics
import app.rx.schedulers.DebugLogger
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager.widget.ViewPager
import auth.AuthManager
import clientinfo.ClientInfoRepository
import comparators.AccountHistoryComparator
import push2.PushNotificationHandler
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.schedulers.Schedulers
import java.util.Collections
import javax.inject.Inject
import ru.zenrenix.taxophone.R
import ru.zenrenix.taxophone.TaxophoneApplication
import ru.zenrenix.taxophone.provider.client_info_provider.models.AccountHistoryItem
import ru.zenrenix.taxophone.provider.client_info_provider.models.ClientInfo
import ru.zenrenix.taxophone.ui.balance_detail.models.AccountModel
import ru.zenrenix.taxophone.ui.family.views.CustomChips

class AccountHistoryPresenter(private val context: Context) : BalanceDetailView2 {

    /**
     * These fields are filled by injectDependencies from init, so they are ready before any other
     * member runs.
     */
    @Inject lateinit var authProvider: AuthManager
    @Inject lateinit var loggingProvider: DebugLogger
    @Inject lateinit var clientProvider: ClientInfoRepository
    @Inject lateinit var pushProvider: PushNotificationHandler
    @Inject lateinit var analyticsProvider: Analytics

    /**
     * Set by onData. Every load and callback uses it, so onData must be called before onStart or
     * the first access throws UninitializedPropertyAccessException.
     */
    private lateinit var view: AccountHistoryView
    /**
     * Paging offset sent with every history request. Each scroll-triggered page adds DEFAULT_LIMIT
     * (0, 30, 60…), and a chip or pager change resets it to 0.
     */
    private var offset = DEFAULT_OFFSET
    /**
     * Index into the list from buildAccountModels, which is also the pager position.
     */
    private var selectedAccountIndex = DEFAULT_SELECTED_TAB
    /**
     * Holds every page loaded so far for the current account and chip. It is cleared whenever the
     * account or filter changes.
     */
    private val historyItems = ArrayList<AccountHistoryItem>()
    private val disposables = CompositeDisposable()
    /**
     * Becomes false once a page comes back null or empty, which stops the scroll listener from
     * requesting more.
     */
    private var hasMoreItems = true
    private var launchType: BalanceDetailView2.BalanceType = BalanceDetailView2.BalanceType.USUAL
    /**
     * -1 means no specific account is chosen. It is set from a push in non-USUAL launches and
     * reset to -1 as soon as the user selects a pager page.
     */
    private var selectedAccountId = DEFAULT_SELECTED_ID

    init {
        injectDependencies()
    }

    /**
     * Does nothing without an access token, so no progress or request appears. Otherwise the
     * client list must load first, because the account kind and id are resolved from it.
     */
    private fun loadInitialData() {
        if (authProvider.hasAccessToken()) {
            view.setCommonLoadProgress(true)
            view.setEmptyVisible(true)

            // Client infos are loaded first, then the history of the resolved account
            disposables.add(clientProvider
                    .loadClientInfos()
                    .flatMap { clientProvider.getAccountHistory(resolveAccountKind(), resolveAccountId(), DEFAULT_LIMIT, offset) }
                    .subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(this::onInitialDataLoadSuccess, this::onInitialDataLoadFailure))
        }
    }

    /**
     * showEmpty is passed through to showOperations. Resets pass true so an empty result shows an
     * empty list. Paging passes false so an empty next page leaves the current list in place.
     */
    private fun loadOperations(showEmpty: Boolean) {
        if (authProvider.hasAccessToken()) {
            view.setCommonLoadProgress(true)
            view.setEmptyVisible(true)

            disposables.add(this.clientProvider.getAccountHistory(resolveAccountKind(), resolveAccountId(), DEFAULT_LIMIT, offset)
                    .subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe({ accountHistoryItems -> this.showOperations(accountHistoryItems, showEmpty) }
                    ) { this.onOperationsLoadFailure(it) })
        }
    }

    /**
     * A push-selected id in BONUS or CASHLESS mode decides the kind directly. Otherwise the kind
     * comes from the type of the model at selectedAccountIndex. Example: models [BUSINESS, BONUS]
     * with index 1 give BONUS. No clients or an out-of-range index fall back to CASHLESS.
     */
    private fun resolveAccountKind(): AccountHistoryItem.AccountKind {
        when (launchType) {
            BalanceDetailView2.BalanceType.BONUS -> if (selectedAccountId != DEFAULT_SELECTED_ID) return AccountHistoryItem.AccountKind.BONUS
            BalanceDetailView2.BalanceType.CASHLESS -> if (selectedAccountId != DEFAULT_SELECTED_ID) return AccountHistoryItem.AccountKind.CASHLESS
            else -> {}
        }
        val clients = clientProvider.clients ?: return AccountHistoryItem.AccountKind.CASHLESS
        val accountModels = buildAccountModels(clients)

        if (accountModels != null && !accountModels.isEmpty() && selectedAccountIndex >= 0 && selectedAccountIndex < accountModels.size) {
            val accountModel = accountModels[selectedAccountIndex]

            if (accountModel.type == AccountModel.Type.FAMILY
                    || accountModel.type == AccountModel.Type.PERSONAL
                    || accountModel.type == AccountModel.Type.BUSINESS) {
                return AccountHistoryItem.AccountKind.CASHLESS
            } else if (accountModel.type == AccountModel.Type.BONUS) {
                return AccountHistoryItem.AccountKind.BONUS
            }
        }

        return AccountHistoryItem.AccountKind.CASHLESS
    }

    /**
     * In USUAL mode selectedAccountId is ignored: the id comes from the model at
     * selectedAccountIndex, else the current client, else -1. Other modes use a push-selected id
     * first. Example: 3 models and index 5 give the current client's id.
     */
    private fun resolveAccountId(): Int {
        if (launchType == BalanceDetailView2.BalanceType.USUAL) {
            val clients = clientProvider.clients
            val accountModels = buildAccountModels(clients)

            if (accountModels != null && selectedAccountIndex >= 0 && selectedAccountIndex < accountModels.size) {
                return accountModels[selectedAccountIndex].id
            }

            val currentClient = clientProvider.currentClient ?: return DEFAULT_SELECTED_ID
            return currentClient.clientId
        } else {
            if (selectedAccountId != DEFAULT_SELECTED_ID) {
                return selectedAccountId
            } else {
                val accountModels = buildAccountModels(clientProvider.clients)

                if (accountModels != null && selectedAccountIndex >= 0 && selectedAccountIndex < accountModels.size) {
                    return accountModels[selectedAccountIndex].id
                }

                val currentClient = clientProvider.currentClient ?: return DEFAULT_SELECTED_ID
                return currentClient.clientId
            }
        }
    }

    /**
     * The new page is merged into historyItems, and the whole accumulated list is re-sorted and
     * shown. Chips are disabled while items are present and re-enabled only for an empty reset
     * result.
     */
    private fun showOperations(accountHistoryItems: List<AccountHistoryItem>?, showEmpty: Boolean) {
        view.setCommonLoadProgress(false)
        view.setEmptyVisible(false)

        // Any non-empty page counts as "more", so paging continues until an empty page arrives,
        // even when a page returns fewer than DEFAULT_LIMIT items.
        hasMoreItems = accountHistoryItems != null && !accountHistoryItems.isEmpty()

        if (hasMoreItems) {
            // Filtering by the current chip happens before merging, so only matching items are
            // ever kept.
            addUniqueItems(filterByOperationType(accountHistoryItems))
            Collections.sort(historyItems, AccountHistoryComparator())
            view.setChipsEnabled(false)
            view.showHistory(historyItems, showEmpty)
        } else if (showEmpty) {
            view.setChipsEnabled(true)
            view.showHistory(ArrayList(), true)
        }
    }

    /**
     * Shows the message and an empty list whatever showEmpty was, replacing the items already
     * shown. hasMoreItems is left unchanged.
     */
    private fun onOperationsLoadFailure(error: Throwable) {
        view.setCommonLoadProgress(false)
        view.setEmptyVisible(false)
        loggingProvider.logException(error)

        val message = context.getString(R.string.family_payments_data_load_failure_msg)

        view.showMessage(message)
        view.setChipsEnabled(true)
        view.showHistory(ArrayList(), true)
    }

    /**
     * Reads clients only here, after loadClientInfos has filled the repository. With no clients it
     * just hides progress and sets up no pager, chips or list.
     */
    private fun onInitialDataLoadSuccess(accountHistoryItems: List<AccountHistoryItem>?) {
        view.setCommonLoadProgress(false)
        view.setEmptyVisible(false)

        val clients = clientProvider.clients

        hasMoreItems = accountHistoryItems != null && !accountHistoryItems.isEmpty()

        if (clients == null || clients.isEmpty()) {
            return
        }

        // The initial pager index comes from findSelectedIndex, which is -1 when no push-selected
        // account matches.
        view.setupPager(buildAccountModels(clients), findSelectedIndex(), createPageChangeListener())
        view.showChips(buildChips(view.selectedChip), createChipListener())

        // The first page is filtered, sorted and also stored in historyItems, so later pages merge
        // with it.
        val itemsToShow = if (accountHistoryItems != null && !accountHistoryItems.isEmpty()) {
            val filteredItems = filterByOperationType(accountHistoryItems)
            Collections.sort(filteredItems, AccountHistoryComparator())
            addUniqueItems(filteredItems)
            view.setChipsEnabled(false)
            filteredItems
        } else {
            view.setChipsEnabled(true)
            ArrayList()
        }

        // Only this path attaches the scroll listener that drives paging.
        view.showHistoryList(itemsToShow, createScrollListener())
    }

    /**
     * Pager and chips are still set up when clients are cached, so the user can switch account or
     * filter, which triggers a new load.
     */
    private fun onInitialDataLoadFailure(error: Throwable) {
        view.setCommonLoadProgress(false)
        view.setEmptyVisible(false)
        loggingProvider.logException(error)

        val message = context.getString(R.string.family_payments_data_load_failure_msg)

        view.showMessage(message)
        view.setChipsEnabled(true)
        view.showHistory(ArrayList(), true)

        val clients = clientProvider.clients

        if (!clients.isNullOrEmpty()) {
            view.setupPager(buildAccountModels(clients), findSelectedIndex(), createPageChangeListener())
            view.showChips(buildChips(view.selectedChip), createChipListener())
        }
    }

    /**
     * contains uses AccountHistoryItem equality to judge duplicates, and each check scans the
     * whole accumulated list.
     */
    private fun addUniqueItems(operations: List<AccountHistoryItem>?) {
        if (operations == null || operations.isEmpty()) {
            return
        }

        for (item in operations) {
            if (!historyItems.contains(item)) {
                historyItems.add(item)
            }
        }
    }

    /**
     * Reads view.selectedChip: 1 keeps RECEIPT items, 2 keeps EXPENSE items, and any other value
     * keeps all. The lambda checks filteredList while filterTo appends to it, so duplicates within
     * one page are dropped too. Null input gives an empty list.
     */
    private fun filterByOperationType(operations: List<AccountHistoryItem>?): ArrayList<AccountHistoryItem> {
        val filteredList = ArrayList<AccountHistoryItem>()

        if (view.selectedChip == DEPOSITS_CHIP) {
            operations?.filterTo(filteredList) { item ->
                item.operationType == AccountHistoryItem.OperationType.RECEIPT && !filteredList.contains(item)
            }
        } else if (view.selectedChip == LOSSES_CHIP) {
            operations?.filterTo(filteredList) { item ->
                item.operationType == AccountHistoryItem.OperationType.EXPENSE && !filteredList.contains(item)
            }
        } else {
            operations?.filterTo(filteredList) { item -> !filteredList.contains(item) }
        }

        return filteredList
    }

    /**
     * Only a push-selected id in CASHLESS or BONUS mode yields an index. The type check matters
     * because one client id can appear as both a cashless and a BONUS model. Example: [BUSINESS id
     * 7, BONUS id 7] in BONUS mode with id 7 gives 1.
     */
    private fun findSelectedIndex(): Int {
        when (launchType) {
            BalanceDetailView2.BalanceType.CASHLESS -> if (selectedAccountId != DEFAULT_SELECTED_ID) {
                val accountModels = buildAccountModels(clientProvider.clients)

                if (accountModels != null) {
                    for (i in accountModels.indices) {
                        val accountModel = accountModels[i]

                        if (accountModel.id == selectedAccountId
                                && (accountModel.type == AccountModel.Type.BUSINESS
                                        || accountModel.type == AccountModel.Type.PERSONAL
                                        || accountModel.type == AccountModel.Type.FAMILY)) {
                            return i
                        }
                    }
                }
            }
            BalanceDetailView2.BalanceType.BONUS -> if (selectedAccountId != DEFAULT_SELECTED_ID) {
                val accountModels = buildAccountModels(clientProvider.clients)

                if (accountModels != null) {
                    for (i in accountModels.indices) {
                        val accountModel = accountModels[i]


                        if (accountModel.id == selectedAccountId && accountModel.type == AccountModel.Type.BONUS) {
                            return i
                        }
                    }
                }
            }
            else -> {}
        }

        return -1
    }

    // Takes the account id delivered by a push and clears the push data
    private fun consumePushAccount() {
        // USUAL launches ignore the push. clientId is read before setData(null) clears the push
        // data.
        if (launchType != BalanceDetailView2.BalanceType.USUAL) {
            selectedAccountId = pushProvider.clientId
            pushProvider.setData(null)
        }
    }

    /**
     * Chip positions 0, 1 and 2 match the value 0 ("all"), DEPOSITS_CHIP and LOSSES_CHIP that
     * filterByOperationType compares against. A chip is marked selected when its position equals
     * selectedChip.
     */
    private fun buildChips(selectedChip: Int): List<CustomChips.Chip> {
        val list = ArrayList<CustomChips.Chip>()

        val chipTitle1 = context.resources.getString(R.string.family_filter_all)
        list.add(CustomChips.Chip(chipTitle1, 0, selectedChip == 0))

        val chipTitle2 = context.resources.getString(R.string.account_filter_deposits)
        list.add(CustomChips.Chip(chipTitle2, 1, selectedChip == 1))

        val chipTitle3 = context.resources.getString(R.string.account_filter_losses)
        list.add(CustomChips.Chip(chipTitle3, 2, selectedChip == 2))

        return list
    }

    private fun createScrollListener(): RecyclerView.OnScrollListener {
        return object : RecyclerView.OnScrollListener() {
            override fun onScrollStateChanged(recyclerView: RecyclerView, newState: Int) {
                super.onScrollStateChanged(recyclerView, newState)

                // Loads the next page once the list is scrolled to its bottom
                if (newState == RecyclerView.SCROLL_STATE_IDLE
                        && !recyclerView.canScrollVertically(1)
                        && hasMoreItems
                        && recyclerView.canScrollVertically(-1)) {
                    // The offset advances before the request, so the next page starts after the
                    // items already loaded, for example from 0 to 30.
                    offset += DEFAULT_LIMIT
                    loadOperations(false)
                }
            }
        }
    }

    /**
     * Each selection rebuilds the chips after a 100 ms delay on the main looper, with a fresh
     * listener. It then resets offset, hasMoreItems and historyItems and reloads with showEmpty
     * true, so an empty filter result shows an empty list.
     */
    private fun createChipListener(): CustomChips.OnChipClickListener {
        return object : CustomChips.OnChipClickListener {
            override fun onChipSelected(position: Int) {
                val runnable = Handler(Looper.getMainLooper())
                val delayTime = 100

                runnable.postDelayed({
                    view.showChips(buildChips(position), createChipListener())

                    hasMoreItems = true
                    offset = DEFAULT_OFFSET

                    historyItems.clear()
                    loadOperations(true)
                }, delayTime.toLong())
            }
        }
    }

    private fun createPageChangeListener(): ViewPager.OnPageChangeListener {
        return object : ViewPager.OnPageChangeListener {
            override fun onPageScrolled(position: Int, positionOffset: Float, positionOffsetPixels: Int) {

            }

            override fun onPageSelected(position: Int) {
                // Clearing the push-selected id makes resolveAccountKind and resolveAccountId
                // follow the pager index from now on.
                selectedAccountId = DEFAULT_SELECTED_ID
                selectedAccountIndex = position

                val clients = clientProvider.clients
                val accountModels = buildAccountModels(clients)

                // Reloads only when the position is valid among the current models. Otherwise the
                // index changes but the list is left alone.
                if (accountModels != null && position < accountModels.size && position >= 0) {
                    hasMoreItems = true
                    offset = DEFAULT_OFFSET

                    historyItems.clear()
                    loadOperations(true)
                }
            }

            override fun onPageScrollStateChanged(state: Int) {

            }
        }
    }

    /**
     * Models are added in the fixed order BUSINESS, BONUS, PERSONAL, FAMILY, and pager positions
     * and selectedAccountIndex refer to that order. Returns null for null or empty input. One
     * client can produce models in several groups. Bonus models carry bonusBalance instead of
     * balance.
     */
    private fun buildAccountModels(clients: List<ClientInfo>?): ArrayList<AccountModel>? {
        if (clients == null || clients.isEmpty()) {
            return null
        }

        val accountModels = ArrayList<AccountModel>()

        val businessAccounts = filterBusinessAccounts(clients)
        for (client in businessAccounts) {
            val accountModel = AccountModel(client.clientId, AccountModel.Type.BUSINESS, client.name, client.balance, client.isTaxophoneCanViewBalance)
            accountModels.add(accountModel)
        }

        val bonusAccounts = filterBonusAccounts(clients)
        for (client in bonusAccounts) {
            val accountModel = AccountModel(client.clientId, AccountModel.Type.BONUS, client.name, client.bonusBalance, client.isTaxophoneCanViewBalance)
            accountModels.add(accountModel)
        }

        val personalAccounts = filterPersonalAccounts(clients)
        for (client in personalAccounts) {
            val accountModel = AccountModel(client.clientId, AccountModel.Type.PERSONAL, client.name, client.balance, client.isTaxophoneCanViewBalance)
            accountModels.add(accountModel)
        }

        val familyAccounts = filterFamilyAccounts(clients)
        for (client in familyAccounts) {
            val accountModel = AccountModel(client.clientId, AccountModel.Type.FAMILY, client.name, client.balance, client.isTaxophoneCanViewBalance)
            accountModels.add(accountModel)
        }

        return accountModels
    }

    /**
     * Business accounts are entity clients allowed cashless history that are not individuals with
     * an employee name.
     */
    private fun filterBusinessAccounts(clients: List<ClientInfo>): ArrayList<ClientInfo> {
        val filteredList = ArrayList<ClientInfo>()

        for (client in clients) {
            if (client.isEntity && client.canUseCashlessAccountHistory() && !client.isIndividualWithEmployeeName) {
                filteredList.add(client)
            }
        }

        return filteredList
    }

    /**
     * Bonus accounts are clients allowed to use bonuses and bonus history, again excluding
     * individuals with an employee name.
     */
    private fun filterBonusAccounts(clients: List<ClientInfo>): ArrayList<ClientInfo> {
        val filteredList = ArrayList<ClientInfo>()

        for (client in clients) {
            if (client.isCanUseBonus && client.canUseBonusAccountHistory() && !client.isIndividualWithEmployeeName) {
                filteredList.add(client)
            }
        }

        return filteredList
    }

    /**
     * An individual family account is personal only when it has no employees. Family accounts
     * require employees, so a client never lands in both groups.
     */
    private fun filterPersonalAccounts(clients: List<ClientInfo>): ArrayList<ClientInfo> {
        val filteredList = ArrayList<ClientInfo>()

        for (client in clients) {
            if (client.isIndividualWithoutEmployee
                    && client.isUseCashlessAccount
                    && client.canUseCashlessAccountHistory()
                    && !client.isIndividualWithEmployeeName
                    && (!client.isIndividualFamilyAccount || client.isIndividualFamilyAccount && !client.hasEmployees())) {
                filteredList.add(client)
            }
        }

        return filteredList
    }

    /**
     * Unlike the personal filter, this one does not check isUseCashlessAccount or
     * isIndividualWithEmployeeName.
     */
    private fun filterFamilyAccounts(clients: List<ClientInfo>): ArrayList<ClientInfo> {
        val filteredList = ArrayList<ClientInfo>()

        for (client in clients) {
            if (client.isIndividualWithoutEmployee
                    && client.canUseCashlessAccountHistory()
                    && client.isIndividualFamilyAccount
                    && client.hasEmployees()) {
                filteredList.add(client)
            }
        }

        return filteredList
    }

    /**
     * The push must be consumed before loading so that resolveAccountId and findSelectedIndex see
     * its account id.
     */
    override fun onStart() {
        consumePushAccount()
        loadInitialData()
    }

    /**
     * Reports USUAL until showBalanceType sets another mode.
     */
    override fun getBalanceType(): BalanceDetailView2.BalanceType {
        return launchType
    }

    /**
     * Clearing here drops requests still in flight, so their callbacks do not reach the view
     * after stop.
     */
    override fun onStop() {
        // clear, unlike dispose, leaves the composite usable, so a later onStart can add new
        // subscriptions.
        if (!disposables.isDisposed()) {
            disposables.clear()
        }
    }

    /**
     * Must be called before onStart, since every load and callback uses the stored view.
     */
    override fun onData(view: AccountHistoryView) {
        this.view = view
    }

    /**
     * Returns the injected analytics instance.
     */
    override fun getBalanceModel(): Analytics? {
        return analyticsProvider
    }

    override fun showError() {
        // Nothing to do
    }

    fun injectDependencies() {
        TaxophoneApplication.getInstance().injector.component.inject(this)
    }

    /**
     * Must be called before onStart, because consumePushAccount and the account resolution read
     * launchType.
     */
    override fun showBalanceType(type: BalanceDetailView2.BalanceType) {
        launchType = type
    }

    /**
     * DEFAULT_SELECTED_ID (-1) marks "no account chosen". DEPOSITS_CHIP and LOSSES_CHIP must match
     * the chip positions used in buildChips.
     */
    companion object {
        private const val DEFAULT_OFFSET = 0
        private const val DEFAULT_LIMIT = 30
        private const val DEFAULT_SELECTED_TAB = 0
        private const val DEFAULT_SELECTED_ID = -1
        private const val DEPOSITS_CHIP = 1
        private const val LOSSES_CHIP = 2
    }
}
