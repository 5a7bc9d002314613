/*
 * Drives the profile part of the main menu: once a view is attached through onData, onStart loads
 * the client list off the main thread and, if the list is non-empty, fills the profile header, the
 * avatar and four counter panels from the current client. All reads go through the injected
 * client, auth, promo and payment objects, so the injection in the constructor must finish before
 * any other call. Logout is confirmed in a dialog and then runs an Rx chain that clears cached
 * addresses and the push registration. After that, local session, client, card and image data are
 * wiped and the app restarts at its initial screen. Pending loads and logouts share one disposable
 * container, which onStop clears.
 */
package app.ui.main_menu

import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.drawable.Drawable
import android.net.ParseException
import android.net.Uri
import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import app.analytics.Analytics
import auth.AuthManager
import clientinfo.ClientInfoRepository
import com.bumptech.glide.Glide
import ui.dialog.AppDialogFragment
import language.LanguageManager
import app.rx.schedulers.DebugLogger
import app.order.payment.PaymentManager
import app.promo.PromoManager
import push2.PushNotificationHandler
import ru.zenrenix.taxophone.R
import ru.zenrenix.taxophone.TaxophoneApplication
import ru.zenrenix.taxophone.provider.client_info_provider.models.ClientInfo
import ru.zenrenix.taxophone.provider.saved_addresses_provider.SavedAddressesProvider
import ru.zenrenix.taxophone.ui.account_delete.AccountDeleteActivity
import ru.zenrenix.taxophone.ui.auth.AuthActivity
import ru.zenrenix.taxophone.ui.balance_detail.BalanceDetailActivity
import ru.zenrenix.taxophone.utils.BitmapUtils
import ru.zenrenix.taxophone.view.activities.base.BaseActivity
import ru.zenrenix.taxophone.view.activities.load.InitialActivity
import ru.zenrenix.taxophone.view.view.main_menu.TopBarView
import app.session.SessionManager
import app.ui.base.Callback
import app.util.StringUtils
import app.events.VirtualServiceManager
import java.io.File
import java.util.Locale
import javax.inject.Inject
import kotlin.math.max
import com.bumptech.glide.load.engine.DiskCacheStrategy
import com.bumptech.glide.request.target.CustomTarget
import com.bumptech.glide.request.transition.Transition
import io.reactivex.Single
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.schedulers.Schedulers

class ProfilePresenter(private val context: Context): MainMenuView {

    companion object {
        private const val URI_SEPARATOR = "http://"
        private const val URI_SEPARATOR_SECURE = "https://"
    }

    /**
     * Holds the client load and logout subscriptions, so that onStop can cut them off before their
     * callbacks reach a stopped screen.
     */
    private val disposables = CompositeDisposable()
    /**
     * Set only by onData. fetchUserData, bindTopBar and every show method read it, so calling any
     * of them earlier throws UninitializedPropertyAccessException.
     */
    private lateinit var view: InfoPanelView
    @Inject
    lateinit var authProvider: AuthManager
    @Inject
    lateinit var clientProvider: ClientInfoRepository
    @Inject
    lateinit var analyticsProvider: Analytics
    @Inject
    lateinit var loggingProvider: DebugLogger
    @Inject
    lateinit var paymentProvider: PaymentManager
    @Inject
    lateinit var promotionProvider: PromoManager
    @Inject
    lateinit var pushProvider: PushNotificationHandler
    @Inject
    lateinit var vtmGroupProvider: VirtualServiceManager
    @Inject
    lateinit var applicationProvider: SessionManager
    @Inject
    lateinit var savedAddressesProvider: SavedAddressesProvider
    /**
     * Read once, at construction, and never refreshed. A login made after the presenter exists is
     * not reflected, and logout unregisters whatever value was captured here.
     */
    private var pushToken: String? = null
    /**
     * Written only through setMenuListener. Every use is null-safe, so messages are silently
     * dropped while no listener is set.
     */
    var listener: MainMenuView.MainMenuListener? = null
        private set

    init {
        // Injection must come first, because loadPushToken reads the lateinit authProvider, which
        // throws if it is not yet injected.
        injectDependencies()
        loadPushToken()
    }

    private fun loadProfileImage() {
        // The dimension is in pixels and truncated by toInt. It sizes a square request, so the
        // circle crop comes out with that diameter.
        val profileSize = context.resources.getDimension(R.dimen.profile_image_size).toInt()
        val imagePath = File(context.filesDir, "profile.jpg")
        if (imagePath.exists()) {
            // Both caches are bypassed so that a replaced profile.jpg at the same path is decoded
            // again rather than an older bitmap being reused. Only a successful load reaches
            // updateProfileView; with no failure callback, a broken file leaves the header
            // unchanged.
            Glide.with(context).asBitmap().load(imagePath).diskCacheStrategy(DiskCacheStrategy.NONE)
                .skipMemoryCache(true).override(profileSize, profileSize).circleCrop().into(object : CustomTarget<Bitmap>() {
                    override fun onResourceReady(resource: Bitmap, transition: Transition<in Bitmap>?) {
                        updateProfileView(resource)
                    }

                    // There is nothing to release here: the bitmap is handed straight to the view,
                    // and no placeholder is used.
                    override fun onLoadCleared(placeholder: Drawable?) {}
                })
        } else {
            // A missing file still refreshes the header, just without a photo.
            updateProfileView(null)
        }
    }

    private fun hasRestrictedClient(): Boolean {
        // Without a current client, the list is not consulted at all, even if it holds entries.
        if (clientProvider.getCurrentClient() == null) {
            return false
        }
        val clientInfos = clientProvider.getClientList()
        for(entry in clientInfos) {
            // Null entries are skipped, and the first client with bonus or cashless history access
            // ends the scan. For example, [null, {bonus=false, cashless=true}] gives true.
            if (entry != null && (entry.canUseBonusAccountHistory()
                        || entry.canUseCashlessAccountHistory())) {
                return true
            }
        }
        return false
    }

    // The promo link is shown only for a bonus client and a web address
    private fun hasValidPromoLink(): Boolean {
        // hasAnyActiveClient supplies the client half of the check. A null phone value becomes an
        // empty string, which fails both prefix checks.
        val hasValidClient = hasAnyActiveClient()
        val userPhone = promotionProvider.getUserPhone() ?: ""
        val hasPhone = userPhone.isNotEmpty() && (userPhone.startsWith(URI_SEPARATOR)
                || userPhone.startsWith(URI_SEPARATOR_SECURE))
        return hasValidClient && hasPhone
    }

    private fun createBalanceClickAction(): () -> Unit =
        {
            BalanceDetailActivity.start(context)
        }

    private fun createPromoLinkAction(): () -> Unit =
        {
            val userPhone = promotionProvider.getUserPhone() ?: ""
            if (userPhone.isNotEmpty()) {
                val secureLink = Intent(Intent.ACTION_VIEW)
                // A value that fails to parse is logged inside parseUriSafe, and the click is
                // ignored.
                val parsedUri = parseUriSafe(userPhone)
                if (parsedUri != null) {
                    secureLink.data = parsedUri
                    try {
                        context.startActivity(secureLink)
                        // This runs only after startActivity returns, so a click with no handling
                        // app is never counted as a bonus detail opening.
                        logBonusDetailOpen()
                    } catch (e: ActivityNotFoundException) {
                        // Reached when no installed app handles the view intent. The message goes
                        // through the listener, if one is set.
                        listener?.showMessage(R.string.dialog_about_unable_to_cancel_order_title)
                    }
                }
            }
        }

    private fun updateProfileView(bitmap: Bitmap?) {
        // With no current client, the header is left untouched even though a bitmap may already
        // have been loaded.
        val clientStatus = clientProvider.getCurrentClient() ?: return
        // Negative ratings are clamped to zero, and anything not above 0.01 shows as an empty
        // string. For example, -2.0 becomes 0.0 and shows nothing, while 4.5 is formatted with the
        // getPriceFormat pattern in the app's current locale.
        val formattedRating = max(0.0, clientStatus.getRating())
        val ratingFormat = StringUtils.getPriceFormat(formattedRating)
        val currencyString: String = if (formattedRating > 0.01f) {
            String.format(LanguageManager.getInstance().getCurrentLocale(), ratingFormat, formattedRating)
        } else {
            ""
        }
        // In offline mode the stored code is shown in place of the fixed title text.
        val displayCode: String = if (authProvider.isTaxiOffline()) {
            authProvider.getStoredCode()
        } else {
            context.getString(R.string.activity_auth_title_after)
        }
        // The auth action is attached to the header, so a tap opens the auth screen, which later
        // reloads this panel.
        view.showPhotoDialog(bitmap, displayCode, currencyString, createAuthAction())
    }

    private fun finishToInitial() {
        val activity = context
        // Outside an activity context this whole step is skipped, and the app is not restarted.
        if (activity is AppCompatActivity) {
            vtmGroupProvider.suppress()
            InitialActivity.startInitial(context)
            activity.finish()
        }
    }

    /**
     * The lambda hands createReloadAction to the auth screen, so a completed auth pass rebuilds
     * the same panels that showUserData builds.
     */
    private fun createAuthAction(): () -> Unit =
        {
            AuthActivity.startWithOptions(context, false, true, createReloadAction())
        }

    private fun handleLogoutError(error: Throwable) {
        // Any failure in the address cache clear or in push unregistration lands here. It is
        // logged and a message is shown, and no local data is cleared.
        loggingProvider.logException(error)
        listener?.showMessage(R.string.dialog_about_unable_to_cancel_order_title)
    }

    private fun handleUnregisterResult(success: Boolean?) {
        // Both null and false count as failure; only true wipes local state.
        if (success != null && success) {
            // Cleanup runs in this order: push queue, auth session and data, analytics flush,
            // client list and id, then the avatar file. All of this happens before the screen is
            // replaced. The payment calls after finishToInitial still run in this same callback
            // and, when payment options exist, end with cash selected.
            pushProvider.dropQueue()
            authProvider.clearSession()
            authProvider.clearAuthState()
            authProvider.clearUserData()
            analyticsProvider.flushPendingEvents()
            clientProvider.clearClients()
            applicationProvider.clearClientId()
            deleteProfileImage()
            finishToInitial()
            paymentProvider.updateClientsCards()
            paymentProvider.clearAllCaches()
            paymentProvider.getPaymentOptions()?.setCashPayment()
        } else {
            listener?.showMessage(R.string.dialog_about_unable_to_cancel_order_title)
        }
    }

    override fun hideMenu() {
        val activity = context
        if (activity is AppCompatActivity) {
            // Account deletion sits behind a yes/no dialog. Only Yes opens AccountDeleteActivity,
            // and outside an activity context no dialog appears.
            AppDialogFragment.Builder(activity)
                .setTitleRes(R.string.dialog_alert_title)
                .setMessageRes(R.string.account_delete_dialog_msg)
                .setFirstButton(R.string.app_yes) {
                    AccountDeleteActivity.start(context)
                }
                .setSecondButton(R.string.app_no, null)
                .setCancelable(true)
                .show(AppDialogFragment.Builder.randomTag())
        }
    }

    override fun getMenuState(): AuthManager = authProvider

    private fun showLoadError(error: Throwable) {
        // Progress and the panel are switched off before the message, so the screen does not stay
        // stuck in its loading state.
        view.setCommonLoadProgress(false)
        view.setPanelVisible(false)
        loggingProvider.logException(error)
        view.showMessage(context.getString(R.string.family_payments_data_load_failure_msg))
    }

    private fun showUserData(list: List<ClientInfo>?) {
        view.setCommonLoadProgress(false)
        view.setPanelVisible(false)
        // A null or empty list only ends the loading state; no header or panels are drawn.
        if (list != null && list.isNotEmpty()) {
            // This is the same sequence that createReloadAction runs after auth.
            bindProfileView()
            loadProfileImage()
            showOrdersItem()
            showBonusItem()
            showInvitesItem()
            showFriendsBonusItem()
        }
    }

    private fun logBonusDetailOpen() {
        val event = Bundle()
        // Goes through the Analytics singleton rather than the injected analyticsProvider, and the
        // empty Bundle means the event carries no parameters.
        Analytics.getInstance().logCustomEvent("on_bonus_detail_open", event)
    }

    private fun deleteProfileImage() {
        val imagePath = File(context.filesDir, "profile.jpg")
        if (imagePath.exists()) {
            imagePath.delete()
        }
    }

    private fun showBonusItem() {
        // Visibility comes from the bonus permission. The text is the bonus balance, or "0" when
        // there is no client or no bonus access.
        val hasBonus = hasBonusForClient()
        val balanceTitle =
            context.getString(R.string.select_payment_options_bonus).lowercase(Locale.ROOT)
        // The !! turns a null tinted drawable into a NullPointerException here instead of passing
        // null to the view. The same holds in each panel method.
        val bonusIcon = BitmapUtils.getAccentTintedDrawable(R.drawable.ic_bonus)!!
        val balanceText = getFriendsBonusText()
        view.showInfoPanel(hasBonus, balanceTitle, bonusIcon, balanceText)
    }

    private fun showFriendsBonusItem() {
        // The result equals hasInviteBonus, since that check already requires the bonus
        // permission. The amount is the referrer bonus total, or 0.0 without a client.
        val hasFriends = hasFriendsBonus()
        val friendsTitle =
            context.getString(R.string.profile_friends_bonus_title).lowercase(Locale.ROOT)
        val friendsIcon = BitmapUtils.getAccentTintedDrawable(R.drawable.ic_bonus_friends)!!
        val friendsAmount = formatBonusAmount(getBalanceAmount())
        view.showErrorPanel(hasFriends, friendsTitle, friendsIcon, friendsAmount)
    }

    private fun showInvitesItem() {
        // Shown when the client may use both referral codes and bonuses. The text is the invited
        // client count, or "0" without a client.
        val hasInvites = hasInviteBonus()
        val invitesTitle =
            context.getString(R.string.profile_invites_title).lowercase(Locale.ROOT)
        val invitesIcon = BitmapUtils.getAccentTintedDrawable(R.drawable.ic_users_invited)!!
        val invitesCount = getInvitesText()
        view.showSuccessPanel(hasInvites, invitesTitle, invitesIcon, invitesCount)
    }

    private fun showOrdersItem() {
        // This reduces to hasBonusForClient, because hasInviteBonus is never true without it.
        val shouldShow = shouldShowOrders()
        val ordersTitle = context.getString(R.string.orders_list_orders_title).lowercase(
            Locale.ROOT)
        val ordersIcon = BitmapUtils.getAccentTintedDrawable(R.drawable.ic_trips)!!
        val ordersCount = getOrdersCount()
        view.showWarningPanel(shouldShow, ordersTitle, ordersIcon, ordersCount)
    }

    private fun hasFriendsBonus(): Boolean {
        return hasBonusForClient() && hasInviteBonus()
    }

    private fun hasBonusForClient(): Boolean {
        val singleClient = clientProvider.getCurrentClient() ?: return false
        return singleClient.isCanUseBonus()
    }

    private fun unregisterPush() {
        val unregistration = unregisterPushToken()
        // The address cache is cleared first, and unregistration runs only after that succeeds.
        // Both run on the io scheduler and deliver on the main thread. doOnSuccess clears the
        // stored flag for any emitted value, false included, before handleUnregisterResult decides
        // what to do.
        val disposable = savedAddressesProvider.clearAddressCache().flatMap { unregistration }
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .doOnSuccess { pushProvider.clearStoredFlag() }
            .subscribe({ handleUnregisterResult(it) }, { handleLogoutError(it) })
        disposables.add(disposable)
    }

    private fun hasInviteBonus(): Boolean {
        val activeClient = clientProvider.getCurrentClient() ?: return false
        // Requires both the referral permission and the bonus permission of the current client.
        return activeClient.canUseReferralCodes() && hasBonusForClient()
    }

    private fun shouldShowOrders(): Boolean {
        return hasBonusForClient() || hasInviteBonus()
    }

    // Without a stored token there is nothing to unregister
    private fun unregisterPushToken(): Single<Boolean> {
        val currentToken = pushToken
        return if (currentToken.isNullOrEmpty()) {
         // Reporting true lets the logout cleanup run as if unregistration had succeeded.
         Single.just(true)
        } else {
            // Otherwise, the Boolean from fetchFlagForKey with the stored token decides whether
            // cleanup runs.
            pushProvider.fetchFlagForKey(pushToken, true)
        }
    }

    private fun formatBonusAmount(value: Double): String {
        val currencyCode = paymentProvider.getCurrency()
        // The string from getCurrency is used as the format pattern, with the amount as its only
        // argument.
        return String.format(currencyCode, value)
    }

    private fun bindProfileView() {
        // The first flag depends on any client having account history access, and the second on
        // hasValidPromoLink. The two click actions open balance detail and the promo link.
        view.showConfirmDialog(hasRestrictedClient(), hasValidPromoLink(),
            createBalanceClickAction(), createPromoLinkAction())
    }

    private fun loadPushToken() {
        // The token kept for unregistration is the auth access token.
        pushToken = authProvider.getAccessToken()
    }

    private fun getFriendsBonusText(): String {
        // Both a missing client and no bonus access give "0", so they look the same as a zero
        // balance.
        val currentClient = clientProvider.getCurrentClient() ?: return "0"
        if (currentClient.isCanUseBonus() == false) {
            return "0"
        }
        return formatBonusAmount(currentClient.getBonusBalance())
    }

    private fun getInvitesText(): String {
        val activeClient = clientProvider.getCurrentClient() ?: return "0"
        return activeClient.getInvitedClientsCount().toString()
    }

    private fun getBalanceAmount(): Double {
        val currentClient = clientProvider.getCurrentClient() ?: return 0.0
        return currentClient.getReferrerBonusTotalSum()
    }

    private fun getOrdersCount(): String {
        val client = clientProvider.getCurrentClient() ?: return "0"
        return client.getFinishedOrdersCount().toString()
    }

    private fun createTopBarListener(): TopBarView.ActionClickListener = TopBarView.ActionClickListener {
        // Closes the menu only while an access token exists; otherwise the tap does nothing.
        if (authProvider.hasAccessToken()) {
            listener?.onMenuClosed()
        }
    }

    private fun createReloadAction(): BaseActivity.ActionCallback =
        BaseActivity.ActionCallback {
            bindProfileView()
            loadProfileImage()
            showOrdersItem()
            showBonusItem()
            showInvitesItem()
            showFriendsBonusItem()
        }

    private fun parseUriSafe(value: String): Uri? {
        // Only ParseException is caught. It is logged and null is returned, so callers treat the
        // link as absent.
        return try {
            Uri.parse(value)
        } catch (parseError: ParseException) {
            loggingProvider.logException(parseError)
            null
        }
    }

    private fun hasAnyActiveClient(): Boolean {
        // Follows the same pattern as hasRestrictedClient but checks only the bonus permission of
        // each listed client.
        if (clientProvider.getCurrentClient() == null) {
            return false
        }
        val clientInfos = clientProvider.getClientList()
        for(entry in clientInfos) {
            if (entry != null && entry.isCanUseBonus()) {
                return true
            }
        }
        return false
    }

    private fun fetchUserData() {
        // Without an access token nothing loads, and the view keeps whatever it showed before.
        if (authProvider.hasAccessToken()) {
            // Both are switched on here and off again in showUserData or showLoadError.
            view.setCommonLoadProgress(true)
            view.setPanelVisible(true)
            val disposable = clientProvider.loadClientInfos()
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe({ showUserData(it) }, { showLoadError(it) })
            disposables.add(disposable)
        }
    }

    override fun onStart() {
        // Each start issues a new load, and onStop clears the previous one, so a result arriving
        // after stop is never delivered.
        fetchUserData()
    }

    override fun onStop() {
        // Clearing disposes every pending load and logout subscription. The container stays
        // usable, so the next start can add new subscriptions.
        if (!disposables.isDisposed()) {
            disposables.clear()
        }
    }

    override fun onData(view: InfoPanelView) {
        // Must run before onStart and bindTopBar.
        this.view = view
    }

    override fun getMenuModel(): Analytics = analyticsProvider

    override fun showMenu() {}

    override fun refreshMenu() {
        val activity = context
        if (activity is AppCompatActivity) {
            // Logout is confirmed first, and only Yes starts unregisterPush. Outside an activity
            // context no dialog appears.
            AppDialogFragment.Builder(activity)
                .setTitleRes(R.string.dialog_alert_title)
                .setMessageRes(R.string.profile_log_out_msg)
                .setFirstButton(R.string.app_yes) {
                    unregisterPush()
                }
                .setSecondButton(android.R.string.cancel, null)
                .setCancelable(true)
                .show(AppDialogFragment.Builder.randomTag())
        }
    }

    override fun bindTopBar(topBarView: TopBarView, callback: Callback?) {
        // The listener passed along closes the menu only for a user who holds an access token.
        view.showTopBar(topBarView, callback, createTopBarListener())
    }

    override fun setMenuListener(listener: MainMenuView.MainMenuListener) {
        this.listener = listener
    }

    fun injectDependencies() {
        // Takes the application-wide component and fills every @Inject field of this presenter.
        TaxophoneApplication.getInstance().injector.component.inject(this)
    }
}
