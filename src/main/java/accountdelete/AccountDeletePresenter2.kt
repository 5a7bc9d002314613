/*
 * Presenter for an account-deletion confirmation screen. dismiss() fills the view with a masked
 * phone hint and a confirmation dialog, and wires in a text listener and a confirm action. The
 * text listener keeps canDelete in step with whether the typed phone matches the stored one. The
 * confirm action then runs checkSession followed by clearAddressCache off the main thread and
 * shows the Boolean result in a dialog. Pressing the success dialog's button wipes local auth,
 * payment, cache and photo data, then notifies the listener. onData must run before dismiss,
 * setupTopBar or any callback, because they all read the lateinit view.
 */
package accountdelete

import app.analytics.Analytics
import android.content.Context
import android.os.Handler
import android.os.Looper
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.schedulers.Schedulers
import androidx.appcompat.app.AppCompatActivity
import app.order.payment.PaymentManager
import app.promo.PromoManager
import app.rx.schedulers.DebugLogger
import app.session.SessionManager
import app.ui.base.Callback
import auth.AuthManager
import clientinfo.ClientInfoRepository
import push2.PushNotificationHandler
import ui.dialog.AppDialogFragment
import java.io.File
import java.util.Locale
import javax.inject.Inject
import ru.zenrenix.taxophone.TaxophoneApplication
import ru.zenrenix.taxophone.provider.auth_provider.internal.AuthSmsException
import ru.zenrenix.taxophone.provider.saved_addresses_provider.SavedAddressesProvider
import ru.zenrenix.taxophone.view.view.main_menu.TopBarView

/**
 * Dialogs are only shown when the supplied context is an AppCompatActivity; with any other
 * context, results and errors are not shown.
 */
class AccountDeletePresenter2(private val context: Context) : AccountDeletePresenter {
    /**
     * Set only by onData; reading it earlier throws UninitializedPropertyAccessException.
     */
    private lateinit var view: AccountDeleteView
    private var listener: AccountDeletePresenter.ViewListener? = null
    /**
     * Starts false and is recomputed on every text change, so the confirm action is a no-op until
     * the current input matches.
     */
    private var canDelete = false
    /**
     * Cleared in onStop, which disposes an in-flight delete request so neither of its result
     * callbacks runs.
     */
    private val disposables = CompositeDisposable()

    /**
     * -1 means "none"; filled in sendDeleteRequest and consumed, then reset, in clearUserData.
     */
    private var pendingOrderId = -1


    @Inject
    lateinit var analyticsProvider: Analytics

    @Inject
    lateinit var authProvider: AuthManager

    @Inject
    lateinit var loggingProvider: DebugLogger

    @Inject
    lateinit var clientProvider: ClientInfoRepository

    @Inject
    lateinit var applicationProvider: SessionManager

    @Inject
    lateinit var paymentProvider: PaymentManager

    @Inject
    lateinit var promotionProvider: PromoManager

    @Inject
    lateinit var savedAddressesProvider: SavedAddressesProvider

    @Inject
    lateinit var pushProvider: PushNotificationHandler

    init {
        // Runs in init so every @Inject field is filled before any other method touches it.
        injectDependencies()
    }

    override fun getNavigator() = analyticsProvider

    override fun onStart() {
    }

    override fun onData(view: AccountDeleteView) {
        this.view = view
    }

    override fun onStop() {
        // clear() disposes the current subscriptions but leaves the container usable for a later
        // request, unlike dispose().
        disposables.clear()
    }

    override fun setKeyboardListener(listener: AccountDeletePresenter.ViewListener) {
        this.listener = listener
    }


    /**
     * Reached only from the success dialog's button.
     */
    private fun clearUserData() {
        authProvider.clearCache()
        authProvider.clearStoredSecret()
        authProvider.clearAuthState()

        analyticsProvider.flushPendingEvents()
        clientProvider.clearClients()

        applicationProvider.clearClientId()

        // Skipped when sendDeleteRequest found no current client; resetting to -1 makes a second
        // run skip it too.
        if (pendingOrderId != -1) {
            paymentProvider.saveClientCardId(pendingOrderId)
            paymentProvider.saveCardFlag(pendingOrderId)
            pendingOrderId = -1
        }

        paymentProvider.updateClientsCards()
        paymentProvider.clearAllCaches()
        paymentProvider.paymentOptions?.setCashPayment()
        promotionProvider.clearSelection()

        clearCacheDirectory()
        deleteProfilePhoto()

        TaxophoneApplication.getInstance().clearCache()

        // Posted to the main looper 750 ms after the cleanup calls return; the listener is read
        // when the callback fires, so a null listener at that moment means no notification.
        Handler(Looper.getMainLooper()).postDelayed({
            listener?.onDataReady()
        }, 750L)
    }

    private fun clearCacheDirectory() {
        val cacheDir = context.cacheDir
        // deleteRecursively also removes the cache directory itself, and its Boolean result is
        // ignored.
        cacheDir.deleteRecursively()
    }

    private fun sendDeleteRequest() {
        // Captured before the request starts so that clearUserData can use it after success.
        pendingOrderId =
            clientProvider.getCurrentClient()?.getClientId() ?: -1

        // flatMap replaces the checkSession emission, so the Boolean passed to
        // onAccountDeletedSuccess comes from clearAddressCache; an error in either step goes to
        // onAccountDeletedFailure, on the main thread.
        val disposable = authProvider.checkSession()
            .flatMap { savedAddressesProvider.clearAddressCache() }
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(
            { onAccountDeletedSuccess(it) },
            { onAccountDeletedFailure(it) }
        )

        disposables.add(disposable)
    }

    private fun createConfirmAction(): () -> Unit {
        return {
            // Both button paths share this gate, so nothing is sent while the input does not
            // match.
            if (canDelete) {
                listener?.onEditStateChanged(true, true)
                listener?.onHideKeyboard(view.getEditView())
                sendDeleteRequest()
            }
        }
    }

    private fun findPhoneError(phoneNumber: String): String? {
        // Returns an error only for a known phone that fails isPhoneMatching; an unknown phone or
        // a match yields null, which clears the helper text.
        return if (authProvider.isKnownPhone(phoneNumber) && !isPhoneMatching(phoneNumber)) {
            context.getString(ru.zenrenix.taxophone.R.string.account_delete_incorrect_phone)
        } else {
            null
        }
    }


    private fun buildHintText(): String {
        val rawHint = context.getString(ru.zenrenix.taxophone.R.string.account_delete_hint_msg)

        val fullPhone = authProvider.userPhone

        // Only the last four digits of the phone stay visible
        val safeWindow = when {
            // Example: an 8-character phone "12345678" keeps "5678" and gets a 4-star mask, giving
            // "****5678"; a phone of 4 or fewer characters is shown whole with an empty mask.
            fullPhone.length > 4 -> fullPhone.substring(fullPhone.length - 4)
            else -> fullPhone
        }
        val mask = "*".repeat(fullPhone.length - safeWindow.length)

        // The hint string is expected to hold one format placeholder; String.format uses the
        // default locale.
        val extraMessage = String.format(rawHint, mask + safeWindow)

        return extraMessage
    }

    private fun createPhoneTextListener(): (String) -> Unit {
        return { it: String ->
            canDelete = isPhoneMatching(it)
            view.setDeleteButtonState(canDelete)
            view.setHelperText(findPhoneError(it))
        }
    }

    private fun onAccountDeletedFailure(e: Throwable) {
        loggingProvider.logException(e)
        // Same listener call as on success, but with the second flag false.
        listener?.onEditStateChanged(false, false)
        showDeleteError(e)
    }

    private fun onAccountDeletedSuccess(result: Boolean) {
        // A false result shows the failure dialog without dropping the push queue or changing the
        // edit state.
        if (result) {
            pushProvider.dropQueue()
            listener?.onEditStateChanged(false, true)
            showDeleteResult(true)
        } else {
            showDeleteResult(false)
        }
    }

    private fun deleteProfilePhoto() {
        val photoFile = File(context.filesDir, "profile.jpg")

        if (photoFile.exists()) {
            photoFile.delete()
        }
    }

    private fun showDeleteError(e: Throwable) {
        if (context is AppCompatActivity) {
            val dialogTitle =
                context.getString(ru.zenrenix.taxophone.R.string.dialog_about_unable_to_cancel_order_title)

            // Any other exception type yields an empty message, so the dialog shows only the
            // title.
            val errorMessage = when (e) {
                is AuthSmsException.NoPermissionException -> context.getString(ru.zenrenix.taxophone.R.string.account_delete_no_permission_error_msg)
                is AuthSmsException.ActiveOrderException -> context.getString(ru.zenrenix.taxophone.R.string.account_delete_active_order_error_msg)
                else -> ""
            }

            val builder = AppDialogFragment.Builder(context)
                .setTitle(dialogTitle)
                .setMessage(errorMessage)
                .setFirstButton(
                    ru.zenrenix.taxophone.R.string.app_error_dialog_btn,
                    null
                )
                .setCancelable(true)

            builder.show(AppDialogFragment.Builder.randomTag())
        }
    }

    private fun showDeleteResult(success: Boolean) {
        if (context is AppCompatActivity) {
            val title = context.getString(
                if (success) ru.zenrenix.taxophone.R.string.dialog_alert_title
                else ru.zenrenix.taxophone.R.string.dialog_about_unable_to_cancel_order_title
            )

            val description = context.getString(
                if (success) ru.zenrenix.taxophone.R.string.account_delete_success_dialog_msg
                else ru.zenrenix.taxophone.R.string.family_payments_data_load_failure_msg
            )

            val doOnSuccess: () -> Unit = {
                clearUserData()
            }

            // On failure the button has no callback and just closes the dialog; because the dialog
            // is not cancelable, on success clearUserData runs only when the button is pressed.
            val onButtonClicked: (() -> Unit)? = if (success) doOnSuccess else null

            AppDialogFragment.Builder(context)
                .setTitle(title)
                .setMessage(description)
                .setFirstButton(
                    ru.zenrenix.taxophone.R.string.app_error_dialog_btn,
                    onButtonClicked?.let { action -> AppDialogFragment.Callback(action) })
                .setCancelable(false)
                .show(AppDialogFragment.Builder.randomTag())
        }
    }


    /**
     * Trims and encrypts the input, with a null result becoming "", then requires isKnownPhone on
     * the encoded value and a case-insensitive Locale.ROOT match against userPhone.
     */
    private fun isPhoneMatching(enteredPhone: String): Boolean {
        val realPhone = authProvider.userPhone
        val encodedInput = authProvider.encryptValue(
            enteredPhone.trim()
        ) ?: ""
        return authProvider.isKnownPhone(encodedInput) &&
                realPhone.lowercase(Locale.ROOT) ==
                encodedInput.lowercase(Locale.ROOT)
    }

    override fun dismiss() {
        // The hint is set before the dialog is shown.
        view.setPhoneHint(buildHintText())

        // Throws NullPointerException if deviceId is null.
        val deviceId = authProvider.deviceId!!

        val phoneNumber = authProvider.phonePrefix
        @Suppress("UnnecessaryVariable") val phone =
            authProvider.phonePrefix

        val phoneError = findPhoneError(phone)
        val phoneTextListener = createPhoneTextListener()
        val deleteAction = createConfirmAction()

        view.showConfirmDialog(
            deviceId,
            phoneNumber,
            phoneError,
            phoneTextListener,
            deleteAction
        )

        // Disabled until the text listener reports a match, in step with canDelete starting false.
        view.setDeleteButtonState(false)

        // A separate closure from deleteAction, but it reads the same canDelete field.
        view.setButtonClickHandler(createConfirmAction())
        listener?.onShowKeyboard(view.getEditView())
    }


    fun injectDependencies() {
        TaxophoneApplication.getInstance().injector.component.inject(this)
    }

    override fun setupTopBar(topBarView: TopBarView, callback: Callback?) {
        // Delegates to the view, so onData must have run first.
        view.setupTopBar(topBarView, callback)
    }

    companion object
}
