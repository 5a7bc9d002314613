/*
 * Drives the sign-in and profile screen through the view's display states. The form fills name,
 * phone, e-mail and the agreement flag, and startAuth() registers the phone. showCodeInput() then
 * starts the resend timer and the SMS consent listener. checkCode() signs in and reloads the
 * clients, and onSignedIn() either leaves or opens the profile. updateProfile() saves the profile,
 * or starts sign-in again when the phone changed. The flags signingIn and requestRunning keep a
 * second request from starting, and enabled decides whether results still reach the view. onData
 * must come before onStart, which injects the providers.
 */
package app.auth

import android.app.Activity
import android.app.DatePickerDialog
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.Uri
import android.provider.MediaStore
import android.view.View
import android.view.inputmethod.EditorInfo
import android.view.inputmethod.InputMethodManager
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import app.analytics.Analytics
import app.events.VirtualServiceManager
import app.order.payment.PaymentManager
import app.order.repository.CompanyInfo
import app.promo.PromoManager
import app.rx.schedulers.DebugLogger
import app.session.SessionManager
import app.ui.base.Callback
import auth.AuthManager
import clientinfo.ClientInfoRepository
import com.google.android.gms.auth.api.phone.SmsRetriever
import com.google.android.gms.common.api.CommonStatusCodes
import com.google.android.gms.common.api.Status
import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.disposables.Disposable
import io.reactivex.schedulers.Schedulers
import language.LanguageManager
import push2.PushNotificationHandler
import ru.zenrenix.taxophone.R
import ru.zenrenix.taxophone.TaxophoneApplication
import ru.zenrenix.taxophone.provider.auth_provider.internal.AuthMaskConstants
import ru.zenrenix.taxophone.provider.client_info_provider.models.ClientInfo
import ru.zenrenix.taxophone.ui.auth.AuthView.DisplayState
import ru.zenrenix.taxophone.ui.auth.AuthView.ProgressBarMode
import ru.zenrenix.taxophone.view.activities.SelectCityActivity
import ru.zenrenix.taxophone.view.view.main_menu.TopBarView
import java.io.File
import java.io.FileOutputStream
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.concurrent.TimeUnit

/**
 * Sign-in by phone and SMS code: the form (name, phone, e-mail, agreement) registers the phone,
 * which makes the server send a code; the code signs in and stores the token (AuthManager), the
 * client list is loaded and the profile shown, where name, e-mail, birthday and photo can be
 * saved. The fields are set by ScreenFieldSetters.
 */
class AuthPresenter(private val context: Context) : AuthPhotoView {

    companion object {
        /**
         * Request codes for startActivityForResult; the gallery, camera and SMS consent results
         * come back to the host activity with these numbers.
         */
        private const val REQUEST_GALLERY = 845
        private const val REQUEST_CAMERA = 846
        private const val REQUEST_SMS_CONSENT = 848
        /**
         * The regex and the length check in checkCode() both use this value, so changing it
         * changes both.
         */
        private const val CODE_LENGTH = 4
        private const val PROFILE_PHOTO = "profile.jpg"
        private const val BIRTHDAY_FORMAT = "yyyy-MM-dd"
        /**
         * find() takes the first run of four digits: "code 1234." gives "1234", and "123456" gives
         * "1234".
         */
        private val CODE_PATTERN = Regex("\\d{$CODE_LENGTH}")
    }

    /**
     * The component fills these in onStart; reading one before that throws
     * UninitializedPropertyAccessException.
     */
    lateinit var analyticsProvider: Analytics
    lateinit var applicationProvider: SessionManager
    lateinit var authProvider: AuthManager
    lateinit var clientInfoProvider: ClientInfoRepository
    lateinit var localeProvider: LanguageManager
    lateinit var loggingProvider: DebugLogger
    lateinit var paymentProvider: PaymentManager
    lateinit var mediaProvider: PromoManager
    lateinit var pushProvider: PushNotificationHandler
    lateinit var taxiCompanyProvider: CompanyInfo
    lateinit var vtmGroupProvider: VirtualServiceManager

    /**
     * Set by onData, which must run before onStart, since onStart already uses the view.
     */
    private lateinit var view: AuthView2
    private var photoListener: AuthPhotoView.PhotoListener? = null
    /**
     * subscriptions holds the view's code stream and requests the network calls. onStop clears
     * both; resetView clears only requests.
     */
    private val subscriptions = CompositeDisposable()
    private val requests = CompositeDisposable()
    /**
     * Null means no timer is running. onCodeRefused enables the resend button only in that case.
     */
    private var countdown: Disposable? = null
    private var smsReceiver: BroadcastReceiver? = null

    // The sign-in form.
    private var name: String? = null
    private var phone: String? = null
    private var email: String? = null
    private var agreementAccepted = false

    // The profile form.
    private var profileName: String? = null
    private var profilePhone: String? = null
    private var profileEmail: String? = null
    private var birthday: String? = null
    private var photo: Bitmap? = null
    private var photoUri: Uri? = null

    /**
     * signingIn blocks a second code check. requestRunning blocks registration, profile and mail
     * requests from overlapping. When enabled is false, results still reset these flags but leave
     * the view alone.
     */
    private var signingIn = false
    private var requestRunning = false
    private var enabled = true
    private var cityResetVisible = false

    override fun onData(view: AuthView2) {
        this.view = view
    }

    override fun onStart() {
        // Injection has to come first: the reads below use the providers.
        TaxophoneApplication.getInstance().injector.component.inject(this)
        name = authProvider.getUserName()
        phone = authProvider.getStoredPhone()
        email = authProvider.getStoredEmail()
        setupInputForm()
        // Every code the view emits goes to checkCode(), which ignores it unless the CHECK_CODE
        // state is shown and the code has four characters.
        subscriptions.add(view.getCodeObservable().subscribe(this::checkCode))
        view.showRecoveryScreen()
        // A user who is already signed in skips the form and sees the profile.
        if (authProvider.isLoggedIn()) {
            showProfile(clientInfoProvider.getCurrentClient())
        } else {
            showState(DisplayState.INPUT_INFO)
        }
    }

    override fun onStop() {
        // Clearing requests disposes pending calls, so their callbacks never run; that is why the
        // flags are reset by hand here.
        requests.clear()
        signingIn = false
        requestRunning = false
        subscriptions.clear()
        stopCountdown()
        // The receiver is unregistered only if listenForSms() registered one, and the field is
        // cleared so the next code registers it again.
        smsReceiver?.let { context.unregisterReceiver(it) }
        smsReceiver = null
    }

    override fun setPhotoListener(value: AuthPhotoView.PhotoListener) {
        photoListener = value
    }

    override fun setupTopBar(topBar: TopBarView, callback: Callback) {
        view.setupTopBar(topBar, R.string.auth_view_title, true, callback)
    }

    override fun tracker(): Analytics = analyticsProvider

    /**
     * The city block is shown when the screen opens at the start of the app, where the city can
     * still be changed.
     */
    override fun setVisible(value: Boolean) {
        cityResetVisible = value
        updateCityResetBlock()
    }

    override fun setEnabled(value: Boolean) {
        enabled = value
    }

    override fun isEnabled(): Boolean = enabled

    // True while the entered or received code is being checked; back then keeps the screen.
    override fun isAutoLoginEnabled(): Boolean = signingIn

    override fun isKeyboardVisible(): Boolean = view.isKeyboardVisible()

    override fun isPhotoAttached(): Boolean = photo != null

    override fun getPhotoUri(): Uri? = photoUri

    override fun showLoading() {
        view.setCommonLoadProgress(true, ProgressBarMode.CLIENT_INFO)
    }

    // The progress stays while a request runs.
    override fun hideLoading() {
        view.setCommonLoadProgress(signingIn || requestRunning, ProgressBarMode.CLIENT_INFO)
    }

    override fun hideKeyboard() {
        view.hideAll()
    }

    override fun showKeyboard() {
        // Does nothing when the context is not an Activity or no view has focus.
        val focused = (context as? Activity)?.currentFocus ?: return
        val manager = context.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
        manager.showSoftInput(focused, InputMethodManager.SHOW_IMPLICIT)
    }

    override fun requestFocus() {
        (view as? View)?.requestFocus()
    }

    /**
     * Steps back from the code and mail states: the code goes back to the form, the mail states to
     * the profile.
     */
    override fun updateUi() {
        // Any other state is only drawn again.
        when (view.getDisplayState()) {
            DisplayState.CHECK_CODE -> {
                stopCountdown()
                showState(DisplayState.INPUT_INFO)
            }
            DisplayState.CHECK_MAIL, DisplayState.MAIL_CONFIRMED -> showState(DisplayState.PROFILE)
            else -> view.renderDisplayState()
        }
    }

    // Drops what is running before the screen is left.
    override fun resetView() {
        // Disposed calls never reach their callbacks, so the progress and flags are reset here.
        requests.clear()
        stopCountdown()
        signingIn = false
        requestRunning = false
        view.setCommonLoadProgress(false, ProgressBarMode.NONE)
        view.setConfirmationCode(null)
    }

    /**
     * A code read from the SMS (user consent) is entered and checked.
     */
    override fun showMessage(value: String) {
        // No run of four digits means the message is ignored.
        val code = CODE_PATTERN.find(value)?.value ?: return
        view.setConfirmationCode(code)
        checkCode(code)
    }

    // A photo chosen in the gallery.
    override fun showPhotoUri(value: Uri) {
        // A uri that cannot be decoded gives null, and attachPhoto then ignores it.
        attachPhoto(decodePhoto(value), value)
    }

    override fun showPhoto(value: Uri) {
        attachPhoto(decodePhoto(value), value)
    }

    // A camera thumbnail.
    override fun setProfileImage(value: Bitmap) {
        // A camera thumbnail has no uri, so getPhotoUri() returns null afterwards.
        attachPhoto(value, null)
    }

    override fun clearPhoto() {
        // Dropping the unsaved photo shows the stored file again, or the default picture if there
        // is none.
        photo = null
        photoUri = null
        showStoredPhoto()
        updateProfileButton()
    }

    /**
     * The photo source choice: gallery or camera.
     */
    override fun showDialog(activity: AppCompatActivity) {
        val items = arrayOf<CharSequence>(
            activity.getString(R.string.user_photo_select_dialog_gallery),
            activity.getString(R.string.user_photo_select_dialog_camera),
        )
        AlertDialog.Builder(activity)
            .setTitle(R.string.user_photo_select_dialog_title)
            .setItems(items) { _, which ->
                if (which == 0) {
                    val intent = Intent(Intent.ACTION_GET_CONTENT).setType("image/*")
                    activity.startActivityForResult(intent, REQUEST_GALLERY)
                } else {
                    activity.startActivityForResult(Intent(MediaStore.ACTION_IMAGE_CAPTURE), REQUEST_CAMERA)
                }
            }
            .setNegativeButton(R.string.user_photo_select_dialog_negative, null)
            .show()
    }

    private fun setupInputForm() {
        // Each form field writes its value back. The name, phone and agreement recheck the start
        // button; the e-mail does not affect it.
        view.askPasswordCode(name, true) {
            name = it
            updateStartButton()
        }
        view.askNameCode(phone, EditorInfo.IME_ACTION_NEXT, authProvider.getPhoneMask(), {
            phone = it
            updateStartButton()
        }, authProvider.getPhonePrefix())
        view.askCityCode(email, true) { email = it }
        view.checkMailConfirmed {
            agreementAccepted = it
            updateStartButton()
        }
        view.showTimerDialog(R.string.auth_view_start_auth_btn, this::startAuth)
        view.showConfirmDialog(R.string.auth_view_next_code_request_btn, false, this::requestCodeAgain)
        view.showAvatarPicker(this::checkCode, ContextCompat.getDrawable(context, R.drawable.ic_arrow)!!)
        updateCityResetBlock()
        updateStartButton()
    }

    private fun updateCityResetBlock() {
        val city = vtmGroupProvider.getSelectedAddress()
        // The block shows only when setVisible(true) was called and a city is selected. A tap
        // reopens city selection.
        view.setCityResetBlock(city?.getName(), cityResetVisible && city != null) {
            SelectCityActivity.startForReselection(context)
        }
    }

    private fun showState(state: DisplayState) {
        view.setDisplayState(state)
        view.renderDisplayState()
    }

    /**
     * Keeps only the digits: "(12) 3-4" gives "1234", and null gives "".
     */
    private fun digits(value: String?): String = value?.replace(Regex("[^0-9]"), "") ?: ""

    // The phone is complete when it has the prefix and a digit for every placeholder of the mask.
    private fun isPhoneComplete(value: String?): Boolean {
        // Example: a prefix with one digit and a mask with ten placeholders need eleven digits,
        // whatever separators the text has.
        val placeholders = authProvider.getPhoneMask().count { it == AuthMaskConstants.rawSymbol }
        return digits(value).length == digits(authProvider.getPhonePrefix()).length + placeholders
    }

    private fun updateStartButton() {
        // Enabled only with the agreement accepted, a complete phone and a non-blank name.
        view.setAgreementChecked(agreementAccepted && isPhoneComplete(phone) && !name.isNullOrBlank())
    }

    private fun startAuth() {
        // A running request or an incomplete phone makes the tap do nothing.
        if (requestRunning || !isPhoneComplete(phone)) {
            return
        }
        view.hideAll()
        view.setStartAuthProgressState(true)
        requestRegistration(ProgressBarMode.START_AUTH) {
            view.setStartAuthProgressState(false)
            view.setCodeSendMessage(context.getString(R.string.auth_view_code_sent_msg, phone))
            showCodeInput()
        }
    }

    private fun requestCodeAgain() {
        if (requestRunning) {
            return
        }
        // The resend button is hidden while the request runs; the error path shows it again.
        view.setNextRequestProgressState(false)
        requestRegistration(ProgressBarMode.NEXT_REQUEST) { showCodeInput() }
    }

    /**
     * Registers the phone: the server sends a new SMS code.
     */
    private fun requestRegistration(mode: ProgressBarMode, onSent: () -> Unit) {
        // Set before subscribing, so a second tap is ignored until a result arrives.
        requestRunning = true
        view.setCommonLoadProgress(true, mode)
        // The phone goes as typed in its mask: the account keeps it so, and the screens that ask for
        // it again compare the typed text with it (account deletion).
        requests.add(authProvider.register(phone?.trim(), null, name?.trim(), email?.trim(), false)
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe({
                requestRunning = false
                // When the screen is disabled, the flag is still reset, but the view is left alone
                // and onSent does not run.
                if (enabled) {
                    view.setCommonLoadProgress(false, mode)
                    onSent()
                }
            }, {
                requestRunning = false
                loggingProvider.logException(it)
                if (enabled) {
                    view.setCommonLoadProgress(false, mode)
                    view.setStartAuthProgressState(false)
                    view.setNextRequestProgressState(true)
                    view.showToast(it.message ?: context.getString(R.string.activity_end_auth_error))
                }
            }))
    }

    private fun showCodeInput() {
        // Clears the old code, switches to CHECK_CODE, and starts both the timer and the SMS
        // listener.
        view.setConfirmationCode(null)
        view.setButtonsVisible(false, false)
        view.setCodeInputButtonsState(true)
        showState(DisplayState.CHECK_CODE)
        view.showCodeInput()
        startCountdown()
        listenForSms()
    }

    // Shows the time left until another code may be asked for; then the button is shown, enabled.
    private fun startCountdown() {
        stopCountdown()
        // The first tick is immediate, then one per second on the main thread. Each tick reads the
        // remaining time from AuthManager. takeUntil passes "00:00" through and then completes.
        countdown = Observable.interval(0, 1, TimeUnit.SECONDS, AndroidSchedulers.mainThread())
            .map { authProvider.getLastLoginTime() }
            .takeUntil { it == "00:00" }
            .subscribe { left ->
                if (left == "00:00") {
                    countdown = null
                    view.setTimeToNextRequest(null)
                    // The view shows the button only with the wrong code's error, which is hidden again here.
                    view.setButtonsVisible(true, true)
                    view.setButtonsVisible(false, true)
                } else {
                    // Example: "00:42" is shown through the resend-time string.
                    view.setTimeToNextRequest(context.getString(R.string.auth_view_next_code_request_time, left))
                }
            }
    }

    private fun stopCountdown() {
        countdown?.dispose()
        countdown = null
    }

    /**
     * Asks Play services for the next SMS (user consent); the consent screen answers the activity
     * with request 848, whose message comes back through showMessage.
     */
    private fun listenForSms() {
        // Works only when the context is an Activity. Any failure from Play services is logged and
        // the screen goes on without it.
        val activity = context as? Activity ?: return
        runCatching {
            SmsRetriever.getClient(activity).startSmsUserConsent(null)
            // The receiver is registered once and reused for later codes. Only a sender holding
            // SmsRetriever.SEND_PERMISSION can reach it.
            if (smsReceiver == null) {
                val receiver = object : BroadcastReceiver() {
                    override fun onReceive(context: Context, intent: Intent) {
                        val status = intent.extras?.get(SmsRetriever.EXTRA_STATUS) as? Status
                        val consent = intent.extras?.get(SmsRetriever.EXTRA_CONSENT_INTENT) as? Intent
                        // Only a successful status with a consent intent opens the consent screen;
                        // any other status is ignored.
                        if (status?.statusCode == CommonStatusCodes.SUCCESS && consent != null) {
                            activity.startActivityForResult(consent, REQUEST_SMS_CONSENT)
                        }
                    }
                }
                ContextCompat.registerReceiver(activity, receiver, IntentFilter(SmsRetriever.SMS_RETRIEVED_ACTION),
                    SmsRetriever.SEND_PERMISSION, null, ContextCompat.RECEIVER_EXPORTED)
                smsReceiver = receiver
            }
        }.onFailure { loggingProvider.logException(it) }
    }

    /**
     * Signs in with the code; the token is stored by AuthManager, then the client list is loaded.
     */
    private fun checkCode(code: String?) {
        // Stops a wrong length, a check that is already running, or a code arriving outside the
        // code state.
        if (code == null || code.length != CODE_LENGTH || signingIn || view.getDisplayState() != DisplayState.CHECK_CODE) {
            return
        }
        signingIn = true
        view.setCodeInputButtonsState(false)
        view.setCommonLoadProgress(true, ProgressBarMode.NONE)
        // Sign-in then client reload: a failure of either goes to onCodeRefused, and only both
        // succeeding reach onSignedIn.
        requests.add(authProvider.signIn(phone?.trim(), code, name?.trim(), email?.trim(), false)
            .flatMap { clientInfoProvider.loadClientsFromServer() }
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe({ onSignedIn() }, this::onCodeRefused))
    }

    private fun onSignedIn() {
        // The flags, stored name, session login and analytics are handled before the enabled
        // check, so a disabled screen still records the login.
        signingIn = false
        stopCountdown()
        authProvider.storeName(name?.trim())
        applicationProvider.onLogin()
        analyticsProvider.markAuthorized()
        // Added to requests, so onStop or resetView disposes a registration that is still pending.
        requests.add(pushProvider.createStateObservable(true)
            .subscribeOn(Schedulers.io())
            .subscribe({ registered -> loggingProvider.debugWithTag(AuthPresenter::class.java, "PUSH", registered.toString()) },
                loggingProvider::logException))
        if (!enabled) {
            return
        }
        view.setCommonLoadProgress(false, ProgressBarMode.NONE)
        view.markAuthFinished()
        // A client without a name fills in the profile first.
        val client = clientInfoProvider.getCurrentClient()
        // A missing client counts as blank and also opens the profile.
        if (client?.getName().isNullOrBlank()) {
            showProfile(client)
        } else {
            leave()
        }
    }

    private fun onCodeRefused(error: Throwable) {
        signingIn = false
        loggingProvider.logException(error)
        if (!enabled) {
            return
        }
        view.setCommonLoadProgress(false, ProgressBarMode.NONE)
        view.setConfirmationCode(null)
        view.setCodeInputButtonsState(true)
        // The resend button is enabled only when the countdown has finished.
        view.setButtonsVisible(true, countdown == null)
        error.message?.let { view.showToast(it) }
    }

    private fun showProfile(client: ClientInfo?) {
        // The client's values come first, with the stored sign-in values as fallback.
        profileName = client?.getName() ?: authProvider.getUserName()
        profilePhone = authProvider.getStoredPhone()
        profileEmail = client?.getEmail() ?: authProvider.getStoredEmail()
        birthday = client?.getBirthday()
        view.askEmailCode(profileName, true) {
            profileName = it
            updateProfileButton()
        }
        view.askRegistrationCode(profilePhone, EditorInfo.IME_ACTION_NEXT, authProvider.getPhoneMask()) {
            profilePhone = it
            updateProfileButton()
        }
        view.askPhoneCode(profileEmail, true) {
            profileEmail = it
            updateProfileButton()
        }
        view.showCodeSent(birthday, true, this::pickBirthday)
        view.showBlockDialog(R.string.auth_view_update_profile_btn, false, this::updateProfile)
        // Two decimals in the current locale: 4.856 shows as "4.86". A rating of 0.01 or less, or
        // a missing client, shows nothing.
        val rating = client?.getRating() ?: 0.0
        view.showErrorMessage(if (rating > 0.01) String.format(localeProvider.getCurrentLocale(), "%.2f", rating) else null)
        // A picked but unsaved photo wins over the stored file.
        if (photo != null) {
            view.showProfileImage(photo, this::choosePhoto)
        } else {
            showStoredPhoto()
        }
        view.showNextScreen()
        // updateProfileButton() acts only in the PROFILE state, so it must run after this.
        showState(DisplayState.PROFILE)
        updateProfileButton()
    }

    private fun photoFile() = File(context.filesDir, PROFILE_PHOTO)

    private fun showStoredPhoto() {
        // The file is decoded on every call; a missing or undecodable file shows the default
        // picture.
        val stored = photoFile().takeIf { it.exists() }?.let { BitmapFactory.decodeFile(it.path) }
        if (stored != null) {
            view.showProfileImage(stored, this::choosePhoto)
        } else {
            view.showBackground(ContextCompat.getDrawable(context, R.drawable.ic_profile_default), true, this::choosePhoto)
        }
    }

    // The host activity answers with showDialog.
    private fun choosePhoto() {
        photoListener?.onCancel()
    }

    private fun decodePhoto(uri: Uri): Bitmap? =
        runCatching { context.contentResolver.openInputStream(uri)?.use { BitmapFactory.decodeStream(it) } }
            .onFailure { loggingProvider.logException(it) }
            .getOrNull()

    private fun attachPhoto(bitmap: Bitmap?, uri: Uri?) {
        if (bitmap == null) {
            return
        }
        photo = bitmap
        photoUri = uri
        view.showProfileImage(bitmap, this::choosePhoto)
        updateProfileButton()
    }

    private fun pickBirthday() {
        val format = SimpleDateFormat(BIRTHDAY_FORMAT, localeProvider.getCurrentLocale())
        val calendar = Calendar.getInstance()
        // Starts the picker at the saved birthday in yyyy-MM-dd form, such as "1990-05-17", or at
        // today if it does not parse. The picker's month is 0-based like Calendar's, so it is set
        // directly.
        birthday?.let { runCatching { format.parse(it) }.getOrNull() }?.let { calendar.time = it }
        DatePickerDialog(context, { _, year, month, day ->
            calendar.set(year, month, day)
            birthday = format.format(calendar.time)
            view.showCodeSent(birthday, true, this::pickBirthday)
            updateProfileButton()
        }, calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH)).show()
    }

    private fun isProfileChanged(): Boolean {
        val client = clientInfoProvider.getCurrentClient()
        // Counts as changed with any picked photo, or a name, e-mail or birthday that differs from
        // the client's, with null treated as "". The phone is compared by digits only, so "+1 23"
        // and "123" count as equal.
        return photo != null ||
            (profileName ?: "") != (client?.getName() ?: authProvider.getUserName() ?: "") ||
            (profileEmail ?: "") != (client?.getEmail() ?: "") ||
            (birthday ?: "") != (client?.getBirthday() ?: "") ||
            digits(profilePhone) != digits(authProvider.getStoredPhone())
    }

    private fun updateProfileButton() {
        if (view.getDisplayState() == DisplayState.PROFILE) {
            // Also disabled while a request runs.
            view.setUpdateProfileButtonState(!requestRunning && isProfileChanged())
        }
    }

    /**
     * Saves the profile. A new phone needs its own SMS code: the sign-in starts again with it.
     */
    private fun updateProfile() {
        if (requestRunning) {
            return
        }
        val newEmail = profileEmail?.trim()
        // An empty e-mail is allowed; any other value must match the platform e-mail pattern.
        if (!newEmail.isNullOrEmpty() && !android.util.Patterns.EMAIL_ADDRESS.matcher(newEmail).matches()) {
            photoListener?.onPhotoSelected(R.string.email_address_format_error)
            return
        }
        // A complete new phone is copied into the sign-in fields and registered again; the code
        // step then finishes in onSignedIn. A changed but incomplete phone falls through, and the
        // rest of the profile is saved without it.
        if (digits(profilePhone) != digits(authProvider.getStoredPhone()) && isPhoneComplete(profilePhone)) {
            phone = profilePhone
            name = profileName
            email = newEmail
            requestRegistration(ProgressBarMode.PROFILE_UPDATE) {
                view.setCodeSendMessage(context.getString(R.string.auth_view_code_sent_msg, phone))
                showCodeInput()
            }
            return
        }
        val client = clientInfoProvider.getCurrentClient()
        // Compared with the client as it was before saving.
        val emailChanged = (newEmail ?: "") != (client?.getEmail() ?: "")
        // Remembers which photo was sent, so one picked during the request is kept.
        val sentPhoto = photo
        requestRunning = true
        view.setProfileUpdateProgressState(true)
        view.setCommonLoadProgress(true, ProgressBarMode.PROFILE_UPDATE)
        requests.add(clientInfoProvider.updateClientProfile(profileName?.trim(), newEmail, birthday,
            client?.isUseEmailInforming(), client?.getPaymentGateOwnerId(), null)
            .doOnSuccess { savePhoto() }
            .flatMap { saved -> clientInfoProvider.loadClientsFromServer().map { saved } }
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe({ saved ->
                requestRunning = false
                if (photo === sentPhoto) {
                    photo = null
                }
                // The name is stored even when the screen is disabled.
                authProvider.storeName(profileName?.trim())
                if (enabled) {
                    onProfileSaved(saved, emailChanged && !newEmail.isNullOrEmpty(), newEmail)
                }
            }, {
                requestRunning = false
                loggingProvider.logException(it)
                if (enabled) {
                    view.setCommonLoadProgress(false, ProgressBarMode.PROFILE_UPDATE)
                    view.setProfileUpdateProgressState(false)
                    view.showToast(it.message ?: context.getString(R.string.dialog_network_error_msg))
                }
            }))
    }

    private fun savePhoto() {
        val bitmap = photo ?: return
        // Overwrites profile.jpg with a JPEG at quality 90; showStoredPhoto() reads this file
        // later.
        FileOutputStream(photoFile()).use { bitmap.compress(Bitmap.CompressFormat.JPEG, 90, it) }
    }

    private fun onProfileSaved(saved: Boolean, emailChanged: Boolean, newEmail: String?) {
        view.setCommonLoadProgress(false, ProgressBarMode.PROFILE_UPDATE)
        view.setProfileUpdateProgressState(false)
        // A false result stays on the profile with an error toast.
        if (!saved) {
            view.showToast(context.getString(R.string.activity_end_auth_error))
            return
        }
        if (emailChanged) {
            view.showHint(context.getString(R.string.auth_view_check_mail_msg, newEmail))
            // The button reloads the client to check whether the new e-mail has been confirmed.
            view.showCountdownDialog(R.string.auth_view_mail_confirmed_btn, true) { checkMailConfirmed(newEmail) }
            showState(DisplayState.CHECK_MAIL)
        } else {
            leave()
        }
    }

    /**
     * Reloads the client: once it carries the new e-mail, the confirmation is shown.
     */
    private fun checkMailConfirmed(newEmail: String?) {
        if (requestRunning) {
            return
        }
        requestRunning = true
        view.setMailConfirmedButtonState(false)
        view.setCommonLoadProgress(true, ProgressBarMode.MAIL_CONFIRMED)
        requests.add(clientInfoProvider.loadClientsFromServer()
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe({
                requestRunning = false
                view.setCommonLoadProgress(false, ProgressBarMode.MAIL_CONFIRMED)
                view.setMailConfirmedButtonState(true)
                // Until the server returns the new e-mail, the screen stays in CHECK_MAIL with the
                // button enabled again.
                if (clientInfoProvider.getCurrentClient()?.getEmail() == newEmail) {
                    view.showHint(context.getString(R.string.auth_view_mail_confirmed_msg))
                    view.showCountdownDialog(R.string.auth_view_mail_confirmed_btn, true, this::leave)
                    showState(DisplayState.MAIL_CONFIRMED)
                }
            }, {
                requestRunning = false
                loggingProvider.logException(it)
                view.setCommonLoadProgress(false, ProgressBarMode.MAIL_CONFIRMED)
                view.setMailConfirmedButtonState(true)
                view.showToast(it.message ?: context.getString(R.string.dialog_network_error_msg))
            }))
    }

    // The activity's back path from the profile closes the flow and runs its finish callback.
    private fun leave() {
        // The PROFILE state is set first, so the back press takes the profile path.
        view.setDisplayState(DisplayState.PROFILE)
        view.hideAll()
        (context as? Activity)?.onBackPressed()
    }
}
