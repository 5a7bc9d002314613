/*
 * Drives the settings screen: it fills each row of an attached SettingsView with a title, a
 * current state and a click or toggle handler, using providers injected from the application
 * component. Construction runs injection, attachView must come before showSettings, and
 * showSettings can then be called to rebuild every row. The mail, SMS and call toggles send a
 * client-settings update, reload client info and refresh the screen, while the row stays disabled
 * until the request ends. The push toggle only stores a flag. Pending requests are held in one
 * composite disposable, which onDestroy disposes.
 */
package settings

import android.Manifest
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Bundle
import android.provider.Settings
import androidx.core.content.ContextCompat
import app.events.VirtualServiceManager
import order.OrderManager as OrderProvider
import app.rx.schedulers.DebugLogger
import auth.AuthManager
import app.analytics.Analytics
import clientinfo.ClientInfoRepository as ClientInfoProvider
import app.order.repository.CompanyInfo
import language.LanguageManager
import push2.PushNotificationHandler
import ru.zenrenix.taxophone.R
import ru.zenrenix.taxophone.TaxophoneApplication
import ru.zenrenix.taxophone.provider.client_info_provider.models.ClientInfo
import ru.zenrenix.taxophone.ui.select_lang.SelectLangActivity
import ru.zenrenix.taxophone.view.activities.SelectCityActivity
import schedulers.IoScheduler
import schedulers.MainThreadScheduler
import disposables.CompositeDisposable
import io.reactivex.disposables.Disposable
import java.util.Locale
import javax.inject.Inject

class SettingsPresenter(context: Context) :
    OrderListItem {
    @Inject
    lateinit var vtmGroupProvider: VirtualServiceManager
    @Inject
    lateinit var localeProvider: LanguageManager
    @Inject
    lateinit var loggingProvider: DebugLogger
    @Inject
    lateinit var featureProvider: CompanyInfo
    @Inject
    lateinit var authProvider: AuthManager
    @Inject
    lateinit var clientProvider: ClientInfoProvider
    @Inject
    lateinit var pushProvider: PushNotificationHandler
    @Inject
    lateinit var analyticsProvider: Analytics
    @Inject
    lateinit var orderProvider: OrderProvider
    private val compositeDisposable: CompositeDisposable = CompositeDisposable()
    /**
     * Set by attachView; showSettings, the toggle handlers and the error path all use it, so
     * calling them before attachView throws UninitializedPropertyAccessException.
     */
    private lateinit var view: SettingsView
    /**
     * May stay null, in which case failures are only logged and no message is shown.
     */
    private var listener: OrderListItem.ProviderType? = null
    private val context: Context

    /**
     * Passed to setMailInfo as its third flag; it is simply the negation of
     * authProvider.isFirstRun.
     */
    private val isPhoneNotVerified: Boolean
        get() = !authProvider.isFirstRun

    /**
     * Reads the client's email, not a phone field: true only when a client is loaded and its email
     * is neither null nor empty.
     */
    private val hasUserPhone: Boolean
        get() {
            val client = clientProvider.currentClient
            return client != null && !client.email.isNullOrEmpty()
        }

    /**
     * Uses the active address's name only when it is non-empty; an active address with a null or
     * empty name, or no active address, falls back to the saved selected city.
     */
    private val selectedCityName: String
        get() {
            val activeAddress = vtmGroupProvider.activeAddress
            return if (activeAddress != null && !activeAddress.name.isNullOrEmpty()) activeAddress.name ?: vtmGroupProvider.savedSelectedCity else vtmGroupProvider.savedSelectedCity
        }

    private fun sendCitiesListOpenedEvent() {
        analyticsProvider.logCustomEvent("on_menu_cities_list", Bundle())
    }

    private fun sendLanguagesListOpenedEvent() {
        analyticsProvider.logCustomEvent("on_menu_languages_list", Bundle())
    }

    /**
     * The returned lambda runs on each tap: it logs the analytics events, then opens language
     * selection with the stored context.
     */
    private fun createLanguageChangeAction(): () -> Unit {
        return {
            sendLanguagesListOpenedEvent()
            analyticsProvider.logOrderCompleted()
            SelectLangActivity
                .launch(context)
        }
    }

    /**
     * The city row is enabled only when the service manager reports more than one service.
     */
    private fun isCityChangeAvailable(): Boolean {
        return vtmGroupProvider.hasMultipleServices()
    }

    /**
     * The toggle value becomes the useEmail flag of the update; both refuse flags are sent as
     * null.
     */
    private fun createMailInfoListener(): (Boolean) -> Unit {
        return { aBoolean ->
            val userName = authProvider.storedCode
            val userPhone = authProvider.userPhone
            val name = clientProvider.currentClientName
            // Any empty stored code, empty user phone, or null or empty client name blocks the
            // update; the user only sees a message if a listener is set.
            if (userName.isEmpty() || userPhone.isEmpty() || name == null || name.isEmpty()) {
                if (listener != null) {
                    listener!!.showMessage(R.string.dialog_about_unable_to_cancel_order_title)
                }
            } else {
                // Disabled before the request starts; the completion callback re-enables it on
                // success and on failure alike.
                view.setMailInfoItemState(false)
                val client = clientProvider.currentClient
                sendClientUpdate(userName, name, client?.birthday, aBoolean, null, null) {
                    view.setMailInfoItemState(true)
                    Unit
                }
                analyticsProvider.logCustomEvent("on_mail_change", Bundle())
            }
            Unit
        }
    }

    private fun createSmsNotifyListener(): (Boolean) -> Unit {
        // Unlike the mail toggle, this sends the update without checking that the code, phone or
        // name are present.
        return { aBoolean ->
            val userName = authProvider.storedCode
            val name = clientProvider.currentClientName
            view.setSMSNotifyItemState(false)
            val client = clientProvider.currentClient
            // The email flag is sent as the client has it; the toggle value is inverted into the
            // refuse flag.
            sendClientUpdate(userName, name, client?.birthday, client?.isUseEmailInforming ?: false, !aBoolean, null) {
                view.setSMSNotifyItemState(true)
                Unit
            }
            Unit
        }
    }

    /**
     * Only stores the flag locally and logs an event; no client update is sent.
     */
    private fun createPushNotifyListener(): (Boolean) -> Unit {
        return { aBoolean ->
            pushProvider.setStoredFlag(aBoolean)
            analyticsProvider.logCustomEvent("on_push_change", Bundle())
            Unit
        }
    }

    /**
     * Opens the system details screen for this app's package. If startActivity throws, the
     * analytics event and the onResume call are skipped and the error is logged and reported.
     */
    private fun createAppSettingsListener(): (Boolean) -> Unit {
        return {
            try {
                val intent = Intent()
                intent.action = Settings.ACTION_APPLICATION_DETAILS_SETTINGS
                val uri = Uri.fromParts("package", context.packageName, null)
                intent.data = uri
                context.startActivity(intent)
                analyticsProvider.logCustomEvent("on_nav_change", Bundle())
                vtmGroupProvider.onResume()
            } catch (e: Exception) {
                loggingProvider.logException(e)
                listener?.showMessage(R.string.dialog_about_unable_to_cancel_order_title)
            }
            Unit
        }
    }

    private fun isPushNotifyEnabled(): Boolean {
        return pushProvider.hasStoredFlag()
    }

    /**
     * Both fine and coarse location must be granted; holding only one counts as no permission.
     */
    private fun hasLocationPermission(): Boolean {
        val fineLocationPermission =
            ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION)
        val coarseLocationPermission =
            ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_COARSE_LOCATION)
        return fineLocationPermission == PackageManager.PERMISSION_GRANTED && coarseLocationPermission == PackageManager.PERMISSION_GRANTED
    }

    /**
     * With no client loaded the row reads as unavailable.
     */
    private fun isCallsNotifyAvailable(): Boolean {
        val client = clientProvider.currentClient ?: return false
        return !client.isDisableCallback
    }

    private fun createCallsNotifyListener(): (Boolean) -> Unit {
        return { aBoolean ->
            val userName = authProvider.storedCode
            val name = clientProvider.currentClientName
            view.setCallsNotifyItemState(false)
            val client = clientProvider.currentClient
            // Same as the SMS toggle, except the inverted value goes into the auto-call refuse
            // flag and the SMS refuse flag is null.
            sendClientUpdate(userName, name, client?.birthday, client?.isUseEmailInforming ?: false, null, !aBoolean) {
                view.setCallsNotifyItemState(true)
                Unit
            }
            Unit
        }
    }

    // Saves the client settings, then reloads the client info before refreshing the view.
    private fun sendClientUpdate(
        code: String,
        name: String?,
        birthday: String?,
        useEmail: Boolean,
        refuseSms: Boolean?,
        refuseAutoCalls: Boolean?,
        operationCompletedCallback: () -> Unit
    ) {
        val updatedSmsRefuseFlag: Boolean? = refuseSms
        val updatedRefuseAutoFlag: Boolean? = refuseAutoCalls
        // The fifth argument is always null here. The reload runs after the update succeeds, work
        // is subscribed on the IO scheduler and results are delivered on the main-thread
        // scheduler, so both callbacks may touch the view.
        val disposable: Disposable = clientProvider.updateClientSettings(
            code,
            name,
            birthday,
            useEmail,
            null,
            updatedSmsRefuseFlag,
            updatedRefuseAutoFlag
        ).flatMap { clientProvider.loadClientInfos() }
            .subscribeOn(IoScheduler.io())
            .observeOn(
                MainThreadScheduler.mainThread()
            )
            .subscribe({ clients: List<ClientInfo>? ->
                refreshSettingsView()
                // Invoked on both paths so the toggled row is never left disabled.
                operationCompletedCallback.invoke()
            }, { throwable: Throwable? ->
                handleClientUpdateError(throwable)
                operationCompletedCallback.invoke()
            })
        // Held so that onDestroy can cancel a request still in flight.
        compositeDisposable.add(disposable)
    }

    /**
     * A null throwable skips logging and the message but still resets the row.
     */
    private fun handleClientUpdateError(throwable: Throwable?) {
        if (throwable != null) {
            loggingProvider.logException(throwable)
            listener?.showMessage(R.string.dialog_about_unable_to_cancel_order_title)
        }
        // Only the mail row is redrawn from the stored client state, even when the SMS or call
        // update failed.
        view.setMailInfo(
            createMailInfoListener(),
            isMailInfoAvailable(),
            isPhoneNotVerified,
            hasUserPhone
        )
    }

    /**
     * Both conditions are needed: an email that is not null or empty, and email informing switched
     * on; with no client loaded the result is false.
     */
    private fun isMailInfoAvailable(): Boolean {
        val client = clientProvider.currentClient
        val hasCallback = client != null && !client.email.isNullOrEmpty()
        val useEmail = client?.isUseEmailInforming ?: false
        return hasCallback && useEmail
    }

    private fun isSmsNotifyAvailable(): Boolean {
        val client = clientProvider.currentClient ?: return false
        return !client.isDisableSms
    }

    /**
     * Redraws only the mail row from the freshly reloaded client; nothing happens if no client is
     * loaded.
     */
    private fun refreshSettingsView() {
        val client = clientProvider.currentClient
        if (client != null) {
            view.setMailInfo(
                createMailInfoListener(),
                isMailInfoAvailable(),
                isPhoneNotVerified,
                hasUserPhone
            )
        }
    }

    /**
     * Title-cases just the first character, using the default locale rather than the selected one;
     * for example "english" becomes "English", an empty name stays empty, and a null name gives
     * "".
     */
    private fun getCapitalizedLanguageName(): String {
        var languageDisplay = getNativeLanguageName(localeProvider.currentLocale)
        if (languageDisplay == null) return ""
        if (languageDisplay.isNotEmpty()) {
            val firstChar = languageDisplay[0]
            val capitalized = if (firstChar.isLowerCase()) firstChar.titlecase(Locale.getDefault()) else firstChar.toString()
            val rest = languageDisplay.substring(1)
            languageDisplay = capitalized + rest
        }
        return languageDisplay
    }

    // Some languages get a fixed native name instead of the locale's display name.
    private fun getNativeLanguageName(locale: Locale?): String? {
        // A null locale gives null here, which the caller turns into an empty subtitle.
        return when (locale?.language) {
            "tt" -> "Татарча"
            "me" -> "Crnogorski"
            "ab" -> "Аҧсуа бызшәа"
            "tg" -> "тоҷикӣ"
            else -> locale?.displayLanguage
        }
    }

    override fun onStart() {}

    /**
     * Disposes every pending client update so their callbacks do not run after destruction.
     */
    override fun onDestroy() {
        if (!compositeDisposable.isDisposed) {
            compositeDisposable.dispose()
        }
    }

    /**
     * Builds fresh handlers on every call, so repeated calls replace the old ones on the view.
     */
    override fun showSettings() {
        view.setChangeCity(createCityChangeAction(), isCityChangeAvailable())
        view.setChangeCityTitle(R.string.settings_view_change_city_title)
        view.setChangeCitySubtitle(selectedCityName)
        view.setChangeLanguage(createLanguageChangeAction())
        view.setChangeLanguageTitle(R.string.settings_view_change_language_title)
        view.setChangeLanguageSubtitle(getCapitalizedLanguageName())
        view.setNavigation(createAppSettingsListener(), hasLocationPermission())
        view.setPushInfo(createPushNotifyListener(), isPushNotifyEnabled())
        view.setMailInfo(
            createMailInfoListener(),
            isMailInfoAvailable(),
            isPhoneNotVerified,
            hasUserPhone
        )
        // The third argument is taken from orderProvider.isOrderHidden as it stands.
        view.setSmsNotify(
            createSmsNotifyListener(),
            isSmsNotifyAvailable(),
            orderProvider.isOrderHidden
        )
        // The third argument is taken from orderProvider.isOrderRated as it stands.
        view.setCallsNotify(
            createCallsNotifyListener(),
            isCallsNotifyAvailable(),
            orderProvider.isOrderRated
        )
    }

    /**
     * Runs on each tap: it logs the analytics events, then opens city selection in its settings
     * mode.
     */
    private fun createCityChangeAction(): () -> Unit {
        return {
            sendCitiesListOpenedEvent()
            analyticsProvider.logTripEnded()
            SelectCityActivity.startForSettings(context)
        }
    }

    override fun attachView(view: SettingsView) {
        this.view = view
    }

    override fun getGroupProvider(): VirtualServiceManager {
        return vtmGroupProvider
    }

    /**
     * Runs after the property initializers above it; injection fills every lateinit provider, so
     * no provider may be read before this block finishes.
     */
    init {
        this.context = context
        inject()
    }

    override fun getLogger(): DebugLogger {
        return loggingProvider
    }

    override fun getAnalytics(): Analytics {
        return analyticsProvider
    }

    override fun trackSettingsOpened() {
        analyticsProvider.logCustomEvent("on_settings_open", Bundle())
    }

    override fun setListener(listener: OrderListItem.ProviderType?) {
        this.listener = listener
    }

    override fun getListener(): OrderListItem.ProviderType? {
        return listener
    }

    override fun inject() {
        TaxophoneApplication.instance.injector.getComponent().inject(this)
    }
}
