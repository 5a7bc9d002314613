/*
 * Custom Android view for a multi-step sign-in screen: a contact form with a privacy-policy web
 * page and consent checkbox, an e-mail confirmation step, a four-digit on-screen code keypad, and
 * a profile form with a photo. A caller sets displayState and then calls renderDisplayState, which
 * fades whole groups of widgets out and in through animateVisibility, often chaining the reveal of
 * the next group onto the hide of the previous one. Keypad taps build the code string, redraw the
 * four digit cells and push the finished four-digit code to codeObservable. The other interface
 * methods fill fields, attach masks, text watchers and click callbacks, and toggle buttons and
 * progress. All widgets are bound by ButterKnife in init, so none may be touched before it runs.
 */
package ru.zenrenix.taxophone.ui.auth

import android.animation.Animator
import android.animation.AnimatorListenerAdapter
import android.content.Context
import android.graphics.Bitmap
import android.graphics.drawable.Animatable
import android.graphics.drawable.BitmapDrawable
import android.graphics.drawable.Drawable
import android.util.TypedValue
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.view.animation.AccelerateInterpolator
import android.widget.Button
import android.widget.CompoundButton
import android.widget.FrameLayout
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView
import androidx.annotation.Keep
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.AppCompatCheckBox
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.constraintlayout.widget.ConstraintSet
import ui.widgets.OverScrollView
import butterknife.BindView
import butterknife.ButterKnife
import app.ui.base.Callback
import com.google.android.material.snackbar.Snackbar
import com.google.android.material.textfield.TextInputEditText
import com.google.android.material.textfield.TextInputLayout
import app.auth.AuthPhotoView
import app.auth.AuthView2
import app.util.DisplayUtils
import ru.zenrenix.taxophone.R
import ru.zenrenix.taxophone.provider.auth_provider.internal.AuthMaskConstants
import ru.zenrenix.taxophone.utils.BitmapUtils
import ru.zenrenix.taxophone.utils.animation_utils.AnimationUtils2.animateVisibility
import ru.zenrenix.taxophone.view.view.main_menu.TopBarView
import ru.zenrenix.taxophone.view.view.select_crew.ChatView
import order_map.ThemeColor
import app.crew4.WebFragment
import io.reactivex.subjects.PublishSubject
import ru.tinkoff.decoro.MaskImpl
import ru.tinkoff.decoro.parser.UnderscoreDigitSlotsParser
import ru.tinkoff.decoro.slots.PredefinedSlots
import ru.tinkoff.decoro.watchers.MaskFormatWatcher

/**
 * Scrollable container that inflates the sign-in layout into itself and acts as both the AuthView2
 * screen and the WebFragment callback for the privacy page. Most interface methods only store a
 * callback and set widget text, visibility or enabled state; the layout switches happen in
 * renderDisplayState.
 */
class AuthView(context: Context) : OverScrollView(context), AuthView2, WebFragment.WebFragmentCallback {
    /**
     * Chooses where setProgressAnchor pins the shared progress bar. START_AUTH, NEXT_REQUEST,
     * PROFILE_UPDATE and MAIL_CONFIRMED each map to one button id, while NONE and CLIENT_INFO both
     * map to the root layout.
     */
    @Keep
    enum class ProgressBarMode {
        CLIENT_INFO, START_AUTH, NEXT_REQUEST, PROFILE_UPDATE, MAIL_CONFIRMED, NONE
    }

    /**
     * Screen step that renderDisplayState turns into a layout. Every value has its own branch
     * there; the value is only read, never changed, by the render methods, so the caller must call
     * setDisplayState before rendering.
     */
    @Keep
    enum class DisplayState {
        INPUT_INFO, CHECK_MAIL, MAIL_CONFIRMED, CHECK_CODE, PROFILE
    }
    /**
     * The lateinit fields below are filled by ButterKnife.bind in initViews; reading any of them
     * earlier throws UninitializedPropertyAccessException.
     */
    @BindView(R.id.root)
    lateinit var rootLayout: ConstraintLayout

    /**
     * The three inputs of the INPUT_INFO contact form, each nested inside a TextInputLayout two
     * parents up, which is what gets shown and hidden.
     */
    @BindView(R.id.auth_view_name_value)
    lateinit var nameTextInput: TextInputEditText

    @BindView(R.id.auth_view_phone_value)
    lateinit var phoneTextInput: TextInputEditText

    @BindView(R.id.auth_view_email_value)
    lateinit var mailTextInput: TextInputEditText

    /**
     * The four city-reset views are shown and hidden together by setCityResetBlock; the clickable
     * view carries the callback.
     */
    @BindView(R.id.city_reset_sup_title)
    lateinit var cityResetSupTitle: TextView

    @BindView(R.id.city_reset_title)
    lateinit var cityResetTitle: TextView

    @BindView(R.id.city_reset_arrow)
    lateinit var cityResetImageView: ImageView

    @BindView(R.id.city_reset_clickable)
    lateinit var cityResetClickableView: View

    @BindView(R.id.auth_view_start_auth)
    lateinit var startAuthButton: Button

    @BindView(R.id.auth_view_next_code_request)
    lateinit var codeNextRequest: TextView

    /**
     * Single progress bar shared by every step; setProgressAnchor re-pins it over whichever
     * control is busy.
     */
    @BindView(R.id.auth_view_user_info_load_progress)
    lateinit var actionInProgress: ProgressBar

    @BindView(R.id.auth_view_mail_confirmed_button)
    lateinit var mailConfirmedButton: Button

    @BindView(R.id.auth_view_mail_confirmed_header)
    lateinit var mailConfirmedTitle: TextView

    @BindView(R.id.auth_view_mail_confirmed_img)
    lateinit var mailConfirmed: ImageView

    /**
     * One underline per code digit, in the same order as codeInput0 to codeInput3; their
     * visibility is also used by updateInputInfoViews to tell that the code step was on screen.
     */
    @BindView(R.id.auth_view_digit_underline_0)
    lateinit var codeInputUnderline0: View

    @BindView(R.id.auth_view_digit_underline_1)
    lateinit var codeInputUnderline1: View

    @BindView(R.id.auth_view_digit_underline_2)
    lateinit var codeInputUnderline2: View

    @BindView(R.id.auth_view_digit_underline_3)
    lateinit var codeInputUnderline3: View

    @BindView(R.id.auth_view_code_input_header)
    lateinit var codeInputHeader: TextView

    /**
     * Digit keys of the on-screen keypad, wired to appendCodeDigit in setupKeypadListeners and
     * dimmed together by setCodeInputButtonsState.
     */
    @BindView(R.id.auth_view_button_0)
    lateinit var button0: Button

    @BindView(R.id.auth_view_button_1)
    lateinit var button1: Button

    @BindView(R.id.auth_view_button_2)
    lateinit var button2: Button

    @BindView(R.id.auth_view_button_3)
    lateinit var button3: Button

    @BindView(R.id.auth_view_button_4)
    lateinit var button4: Button

    @BindView(R.id.auth_view_button_5)
    lateinit var button5: Button

    @BindView(R.id.auth_view_button_6)
    lateinit var button6: Button

    @BindView(R.id.auth_view_button_7)
    lateinit var button7: Button

    @BindView(R.id.auth_view_button_8)
    lateinit var button8: Button

    @BindView(R.id.auth_view_button_9)
    lateinit var button9: Button

    /**
     * Backdrop under the keypad, shown only in the CHECK_CODE layout and faded out before the
     * profile appears.
     */
    @BindView(R.id.auth_view_keyboard_shadow)
    lateinit var keyboardShadowView: View

    /**
     * Enter key: enabled only while code holds exactly four digits, and its click handler is
     * attached by showAvatarPicker.
     */
    @BindView(R.id.auth_view_button_enter)
    lateinit var buttonEnter: ImageButton

    @BindView(R.id.auth_view_button_bs)
    lateinit var buttonBackSpace: ImageButton

    /**
     * The four cells that display code, filled by renderCodeDigits.
     */
    @BindView(R.id.auth_view_digit_0)
    lateinit var codeInput0: TextView

    @BindView(R.id.auth_view_digit_1)
    lateinit var codeInput1: TextView

    @BindView(R.id.auth_view_digit_2)
    lateinit var codeInput2: TextView

    @BindView(R.id.auth_view_digit_3)
    lateinit var codeInput3: TextView

    @BindView(R.id.auth_view_code_input_error)
    lateinit var codeInputError: TextView

    /**
     * Resend button of the code step; showConfirmDialog sets its text and callback,
     * setButtonsVisible decides whether it is shown.
     */
    @BindView(R.id.auth_view_end_auth)
    lateinit var nextRequestButton: Button

    /**
     * Frame whose content showRecoveryScreen replaces with a WebFragment for the privacy page.
     */
    @BindView(R.id.auth_view_privacy_content)
    lateinit var webViewFrame: FrameLayout

    @BindView(R.id.auth_view_user_icon)
    lateinit var profileImage: ImageView

    @BindView(R.id.auth_view_user_rating)
    lateinit var ratingView: TextView

    @BindView(R.id.auth_view_user_info_background)
    lateinit var shadowView: View

    @BindView(R.id.auth_view_user_name_icon)
    lateinit var nameImageView: ImageView

    @BindView(R.id.auth_view_user_phone_icon)
    lateinit var phoneImageView: ImageView

    @BindView(R.id.auth_view_user_mail_icon)
    lateinit var mailImageView: ImageView

    @BindView(R.id.auth_view_user_b_day_icon)
    lateinit var bDayImageView: ImageView

    /**
     * Profile-step inputs; as with the contact inputs, the TextInputLayout two parents up holds
     * the hint and is what the render methods fade.
     */
    @BindView(R.id.auth_view_user_name_info_value)
    lateinit var profileNameTextInput: TextInputEditText

    @BindView(R.id.auth_view_user_phone_info_value)
    lateinit var profilePhoneTextInput: TextInputEditText

    @BindView(R.id.auth_view_user_mail_info_value)
    lateinit var profileMailTextInput: TextInputEditText

    @BindView(R.id.auth_view_user_b_day_info_value)
    lateinit var profileBDayTextInput: TextInputEditText

    @BindView(R.id.auth_view_update_profile)
    lateinit var updateProfile: Button

    /**
     * Consent checkbox; onPageLoaded and onPageError set its enabled state, and checkMailConfirmed
     * forwards its changes.
     */
    @BindView(R.id.auth_view_privacy_accept)
    lateinit var acceptCheckBox: AppCompatCheckBox

    /**
     * Emits the code once it reaches four digits; subscribers see nothing for shorter or longer
     * entries.
     */
    private val codeObservable: PublishSubject<String> = PublishSubject.create()

    /**
     * Current step; starts at INPUT_INFO and is read by renderDisplayState, setButtonsVisible,
     * setTimeToNextRequest, onPageLoaded and updateProfileButtonVisibility.
     */
    private var displayState = DisplayState.INPUT_INFO

    override fun getDisplayState(): DisplayState = displayState

    override fun setDisplayState(value: DisplayState) {
        displayState = value
    }

    /**
     * Reflects the last reading of onGlobalLayoutChanged, not a query to the input method.
     */
    override fun isKeyboardVisible(): Boolean = keyboardVisible

    /**
     * False only between setProfileUpdateProgressState(true) and (false); while false, keyboard
     * changes do not touch the update button.
     */
    private var updateProfileIdle = true

    /**
     * Digits typed so far, null or between zero and four characters when built by the keypad;
     * setConfirmationCode may set any string.
     */
    var code: String? = null

    /**
     * Number of finished fade passes in the current error blink; animateCodeInputError stops after
     * the fifth.
     */
    private var errorCount = 0
    /**
     * Whether the next fade pass of the error text targets full opacity; flipped after each pass.
     */
    private var codeInputErrorShown = false
    /**
     * Updated only while the view is shown, so it keeps its old value while hidden.
     */
    private var keyboardVisible = false

    private var authFinished = false
    private var profileConfirmed = false
    private var emailConfirmPending = false
    private var topBarView: TopBarView? = null
    /**
     * Guards askRegistrationCode so the mask and text watcher go onto the profile phone input only
     * on its first call.
     */
    private var phoneMaskApplied = false
    /**
     * Enabled state of updateProfile saved when progress starts and restored when it ends; it
     * starts false.
     */
    private var updateProfileWasEnabled = false

    /**
     * Fills the profile mail input with the given text, hides it when the flag is false, and adds
     * a text watcher that reports edits to the function. A new watcher is added on each call.
     */
    override fun askPhoneCode(
        phoneCode: String?,
        isEmailCodeVisible: Boolean,
        function: Function1<String?, Unit?>,
    ) {
        (profileMailTextInput.parent.parent as TextInputLayout).hint =
            context.getString(R.string.auth_view_email_hint)
        profileMailTextInput.setText(phoneCode)
        profileMailTextInput.visibility = if (isEmailCodeVisible) View.VISIBLE else View.GONE
        addTextWatcher(profileMailTextInput, function)
    }

    /**
     * Shows or hides the profile name row as a unit: wrapper, input and icon. Only in the visible
     * branch are the hint, text and a text watcher set, so a hidden row keeps its previous text
     * and watchers.
     */
    override fun askEmailCode(
        code: String?,
        isNameCodeVisible: Boolean,
        function: Function1<String?, Unit?>,
    ) {
        val nameTextInputWrapper = profileNameTextInput.parent.parent as TextInputLayout
        if (!isNameCodeVisible) {
            nameTextInputWrapper.visibility = View.GONE
            profileNameTextInput.visibility = View.GONE
            nameImageView.visibility = View.GONE
        } else {
            nameImageView.visibility = View.VISIBLE
            nameTextInputWrapper.visibility = View.VISIBLE
            profileNameTextInput.visibility = View.VISIBLE
            nameTextInputWrapper.hint = context.getString(R.string.auth_view_name_hint)
            profileNameTextInput.setText(code)
            addTextWatcher(profileNameTextInput, function)
        }
    }

    /**
     * Reuses the start button for the given label and routes its clicks to callback through
     * onStartAuthClick.
     */
    override fun showTimerDialog(textRes: Int, callback: () -> Unit) {
        startAuthButton.setText(textRes)
        startAuthButton.setOnClickListener { onStartAuthClick(callback, it) }
    }

    override fun markAuthFinished() {
        authFinished = true
    }

    /**
     * Shows the accent-tinted default profile icon, padded by extra_medium_margin on every side so
     * the icon sits inside the frame.
     */
    override fun showSuccess() {
        val drawable = BitmapUtils.getTintedDrawable(R.drawable.ic_profile_default, R.color.accent)
        val margin = resources.getDimension(R.dimen.extra_medium_margin)
        val intMargin = margin.toInt()
        profileImage.setPaddingRelative(intMargin, intMargin, intMargin, intMargin)
        profileImage.setImageDrawable(drawable)
    }

    /**
     * Puts the given drawable on the enter key and disables it until four digits are typed; a
     * click passes code to the handler, or an empty string when code is null.
     */
    override fun showAvatarPicker(onClickHandler: Function1<String?, Unit?>, drawable: Drawable) {
        buttonEnter.setImageDrawable(drawable)
        buttonEnter.isEnabled = false
        buttonEnter.setOnClickListener { onEnterClickedHandler(onClickHandler, this, it) }
    }

    /**
     * Fills the contact mail input, shows it only when showSubmitButton is true, and adds a
     * watcher forwarding edits. updateInputInfoViews later reveals the mail wrapper only if this
     * input is VISIBLE.
     */
    override fun askCityCode(
        cityTitle: String?,
        showSubmitButton: Boolean,
        onEnterHandler: Function1<String?, Unit?>,
    ) {
        (mailTextInput.parent.parent as TextInputLayout).hint =
            context.getString(R.string.auth_view_email_hint)
        mailTextInput.setText(cityTitle)
        mailTextInput.visibility = if (showSubmitButton) View.VISIBLE else View.GONE
        addTextWatcher(mailTextInput, onEnterHandler)
    }

    /**
     * Null or empty message clears the rating view and its icon but keeps its space (INVISIBLE);
     * any other text is shown with the accent-tinted empty-rating icon on its start side.
     */
    override fun showErrorMessage(message: String?) {
        if (message.isNullOrEmpty()) {
            ratingView.visibility = View.INVISIBLE
            ratingView.text = null
            ratingView.setCompoundDrawablesWithIntrinsicBounds(null, null, null, null)
        } else {
            ratingView.visibility = View.VISIBLE
            ratingView.text = message
            ratingView.setCompoundDrawablesWithIntrinsicBounds(
                BitmapUtils.getAccentTintedDrawable(R.drawable.icon_rating_empty),
                null, null, null
            )
        }
    }

    /**
     * Sets the profile update button's label, enabled state and click callback in one call.
     */
    override fun showBlockDialog(
        textRes: Int,
        clickEnabled: Boolean,
        callback: () -> Unit,
    ) {
        updateProfile.text = context.getText(textRes)
        updateProfile.isEnabled = clickEnabled
        updateProfile.setOnClickListener { onUpdateProfileClick(callback, it) }
    }

    /**
     * Renders the layout for the current displayState.
     */
    override fun renderDisplayState() {
        // Each branch replaces the whole visible layout; calling it twice for the same state
        // re-runs the same animations.
        when (displayState) {
            DisplayState.INPUT_INFO -> {
                updateInputInfoViews()
            }
            DisplayState.CHECK_MAIL -> showCheckMailState()
            DisplayState.CHECK_CODE -> showCheckCodeState()
            DisplayState.MAIL_CONFIRMED -> showMailConfirmedState()
            DisplayState.PROFILE -> showProfileState()
        }
    }

    /**
     * The text goes into the title of the mail confirmation step.
     */
    override fun showHint(hint: String?) {
        mailConfirmedTitle.text = hint
    }

    /**
     * Keeps the bar for later setTopBarTitle calls and styles it white with a title. A titleResId
     * of 0 leaves the bar's current title; clicks go to callback, which may be null.
     */
    override fun setupTopBar(
        topBarView: TopBarView,
        titleResId: Int,
        showBackButton: Boolean,
        callback: Callback?,
    ) {
        this.topBarView = topBarView
        topBarView.setShouldShowTitle(true)
        topBarView.apply {
            if (titleResId != 0) {
                setTitle(context.getString(titleResId))
            }
            applyTitleStyle()
            setBackgroundType(ThemeColor.WHITE)
            setBackBackgroundType(ThemeColor.WHITE)
            setClickListener { onTopBarClick(callback, it) }
            setBackButtonFlags(showBackButton, false)
            onReadyToShow()
        }
    }

    override fun getCodeObservable(): PublishSubject<String> = codeObservable

    /**
     * The anchor is moved before the visibility changes, so a shown bar appears over the control
     * named by mode.
     */
    override fun setCommonLoadProgress(isShown: Boolean, mode: ProgressBarMode) {
        setProgressAnchor(mode)
        actionInProgress.visibility = if (isShown) View.VISIBLE else View.GONE
    }

    /**
     * Sets hint and IME action on each call; the mask and the text watcher are installed only the
     * first time, tracked by phoneMaskApplied.
     */
    override fun askRegistrationCode(
        phoneTitle: String?, imeOption: Int,
        phoneMaskTemplate: String,
        function: Function1<String?, Unit?>,
    ) {
        (profilePhoneTextInput.parent.parent as TextInputLayout).hint =
            context.getString(R.string.auth_view_phone_hint)
        profilePhoneTextInput.imeOptions = imeOption
        // The mask goes on before setText, so the first text is already formatted by it.
        if (!phoneMaskApplied) {
            applyPhoneMask(profilePhoneTextInput, phoneMaskTemplate)
        }
        profilePhoneTextInput.setText(phoneTitle)
        // Setting the flag here, after setText, keeps the watcher from seeing the initial text on
        // the first call.
        if (!phoneMaskApplied) {
            phoneMaskApplied = true
            addTextWatcher(profilePhoneTextInput, function)
        }
    }

    /**
     * When hidden, the four city views are set GONE and their text, icon and listener are left as
     * they were; when shown, the title is refreshed and the click goes to callback.
     */
    override fun setCityResetBlock(cityTitle: String?, isVisible: Boolean, callback: (() -> Unit)?) {
        val visibility = if (isVisible) View.VISIBLE else View.GONE
        if (isVisible) {
            cityResetSupTitle.setText(R.string.auth_view_citi_reset_sup_title)
            cityResetTitle.text = cityTitle
            cityResetImageView.setImageDrawable(BitmapUtils.getAccentTintedDrawable(R.drawable.ic_attrs_more))
            cityResetClickableView.setOnClickListener { onCityResetClick(callback, it) }
        }
        cityResetSupTitle.visibility = visibility
        cityResetTitle.visibility = visibility
        cityResetImageView.visibility = visibility
        cityResetClickableView.visibility = visibility
    }

    /**
     * Dismisses any snackbar still on screen so only one is shown, then shows a short one on
     * rootLayout whose action button only dismisses it.
     */
    override fun showToast(message: String) {
        snackbar?.let { if (it.isShown) it.dismiss() }
        snackbar = Snackbar.make(rootLayout, message, Snackbar.LENGTH_SHORT)
        snackbar!!.setAction(R.string.app_error_dialog_btn) { onSnackbarAction(this, it) }
        snackbar!!.show()
    }

    /**
     * Same show/hide pattern as askEmailCode, but for the contact-form name input and without an
     * icon; the watcher is added only when the row is shown.
     */
    override fun askPasswordCode(
        code: String?,
        isNameCodeVisible: Boolean,
        emailCodeHandler: Function1<String?, Unit?>,
    ) {
        val nameTextInputWrapper = nameTextInput.parent.parent as TextInputLayout
        if (!isNameCodeVisible) {
            nameTextInputWrapper.visibility = View.GONE
            nameTextInput.visibility = View.GONE
        } else {
            nameTextInputWrapper.visibility = View.VISIBLE
            nameTextInput.visibility = View.VISIBLE
            nameTextInputWrapper.hint = context.getString(R.string.auth_view_name_hint)
            nameTextInput.setText(code)
            addTextWatcher(nameTextInput, emailCodeHandler)
        }
    }

    override fun showCodeInput() {
        emailConfirmPending = true
    }

    override fun showNextScreen() {
        profileConfirmed = true
    }

    /**
     * The start button follows the consent state directly: unchecked means disabled.
     */
    override fun setAgreementChecked(isChecked: Boolean) {
        startAuthButton.isEnabled = isChecked
    }

    /**
     * Prepares the contact phone input: hint, IME action, a focus listener that inserts
     * phonePrefix into an empty field, the phone mask, the initial text and a text watcher, in
     * that order.
     */
    override fun askNameCode(
        phoneTitle: String?, imeOption: Int,
        namePhoneMaskTemplate: String,
        callback: Function1<String?, Unit?>, phonePrefix: String,
    ) {
        (phoneTextInput.parent.parent as TextInputLayout).hint =
            context.getString(R.string.auth_view_phone_hint)
        phoneTextInput.imeOptions = imeOption
        // The listener is replaced on each call, so only the latest phonePrefix is used.
        phoneTextInput.setOnFocusChangeListener { v, hasFocus ->
            onPhoneFocusChanged(this, phonePrefix, v, hasFocus)
        }
        applyPhoneMask(phoneTextInput, namePhoneMaskTemplate)
        phoneTextInput.setText(phoneTitle)
        addTextWatcher(phoneTextInput, callback)
    }

    /**
     * Configures the button of the mail confirmation step with label, enabled state and click
     * callback.
     */
    override fun showCountdownDialog(title: Int, clickEnabled: Boolean, callback: () -> Unit) {
        mailConfirmedButton.setText(title)
        mailConfirmedButton.isEnabled = clickEnabled
        mailConfirmedButton.setOnClickListener { onMailConfirmedButtonClick(callback, it) }
    }

    /**
     * Sets the consent checkbox label and forwards each check change, with its new value, to
     * callback.
     */
    override fun checkMailConfirmed(callback: Function1<Boolean, Unit?>) {
        acceptCheckBox.text = context.getText(R.string.privacy_policy_title)
        acceptCheckBox.setOnCheckedChangeListener { button, isChecked ->
            onAcceptCheckedChanged(callback, button, isChecked)
        }
    }

    /**
     * Hides the soft keyboard from whichever contact input has focus, checked name, then phone,
     * then mail; with none focused it hides from this view itself.
     */
    override fun hideAll() {
        val targetView = when {
            nameTextInput.hasFocus() -> nameTextInput
            phoneTextInput.hasFocus() -> phoneTextInput
            mailTextInput.hasFocus() -> mailTextInput
            else -> { hideKeyboard(this); return }
        }
        hideKeyboard(targetView)
    }

    /**
     * Has effect only in CHECK_CODE; in any other state it just removes the resend button. Showing
     * restarts the blinking error text from a hidden, zero-count start.
     */
    override fun setButtonsVisible(isVisible: Boolean, errorsAvailable: Boolean) {
        if (displayState == DisplayState.CHECK_CODE) {
            if (isVisible) {
                // Resetting both counters before animateCodeInputError gives a full five-pass
                // blink each time.
                codeInputErrorShown = false
                errorCount = 0
                codeInputError.alpha = 0.0f
                codeInputError.visibility = View.VISIBLE
                animateCodeInputError()
                nextRequestButton.visibility = visibility
                nextRequestButton.isEnabled = errorsAvailable
            } else {
                // INVISIBLE keeps the error line's space so the keypad below does not shift.
                codeInputError.visibility = View.INVISIBLE
            }
        } else {
            nextRequestButton.visibility = View.GONE
        }
    }

    /**
     * Left INVISIBLE here; setButtonsVisible decides when the resend button appears.
     */
    override fun showConfirmDialog(textResId: Int, clickEnabled: Boolean, callback: () -> Unit) {
        nextRequestButton.setText(textResId)
        nextRequestButton.visibility = View.INVISIBLE
        nextRequestButton.isEnabled = clickEnabled
        nextRequestButton.setOnClickListener { onNextRequestClick(callback, it) }
    }

    /**
     * Shows the given image with a wide (extra_medium_margin) or narrow (nano_margin) inner
     * padding depending on drawBorder, loads the field icons and starts watching the profile
     * layout.
     */
    override fun showBackground(image: Drawable?, drawBorder: Boolean, onClickHandler: () -> Unit) {
        profileImage.setImageDrawable(image)
        profileImage.setOnClickListener { onProfileImageClick(onClickHandler, it) }
        val borderSizeMargin = if (drawBorder) R.dimen.extra_medium_margin else R.dimen.nano_margin
        val margin = resources.getDimension(borderSizeMargin).toInt()
        profileImage.setPaddingRelative(margin, margin, margin, margin)
        setFieldIcons()
        trackProfileLayout()
    }

    /**
     * Shows a bitmap with narrow padding; unlike showBackground it does not reload the field
     * icons.
     */
    override fun showProfileImage(image: Bitmap?, onClickHandler: () -> Unit) {
        profileImage.setImageBitmap(image)
        profileImage.setOnClickListener { onProfileBitmapClick(onClickHandler, it) }
        val margin = resources.getDimension(R.dimen.nano_margin)
        val intMargin = margin.toInt()
        profileImage.setPaddingRelative(intMargin, intMargin, intMargin, intMargin)
        trackProfileLayout()
    }

    /**
     * Sets up the birth date field as a picker trigger rather than a text input: it shows no soft
     * keyboard and every touch goes through onBDayTouch.
     */
    override fun showCodeSent(title: String?, isBirthdateFieldVisible: Boolean, onClickHandler: () -> Unit) {
        profileBDayTextInput.visibility = if (isBirthdateFieldVisible) View.VISIBLE else View.GONE
        (profileBDayTextInput.parent.parent as TextInputLayout).hint =
            context.getString(R.string.auth_view_b_day_hint)
        profileBDayTextInput.setText(title)
        // With no soft input on focus, the date can only change through the callback.
        profileBDayTextInput.showSoftInputOnFocus = false
        profileBDayTextInput.setOnTouchListener { v, event -> onBDayTouch(onClickHandler, this, v, event) }
        val verticalPadding = profileBDayTextInput.compoundPaddingTop
        // An empty date gets the larger bottom padding, a filled one the smaller.
        val bottomPadding = resources.getDimension(
            if (title.isNullOrEmpty()) R.dimen.normal_margin else R.dimen.smallest_margin
        ).toInt()
        val paddingLeft = profileBDayTextInput.paddingLeft
        val paddingRight = profileBDayTextInput.paddingRight
        profileBDayTextInput.setPadding(paddingLeft, verticalPadding, paddingRight, bottomPadding)
    }

    /**
     * Digits and backspace follow enabled directly. The enter key is only ever disabled here,
     * because enabling it depends on the code length, not on this switch.
     */
    override fun setCodeInputButtonsState(enabled: Boolean) {
        val alpha = if (enabled) 1.0f else 0.65f
        listOf(button0, button1, button2, button3, button4, button5, button6, button7, button8, button9, buttonBackSpace)
            .forEach { it.isEnabled = enabled }
        // Re-enabling the keypad leaves enter off until appendCodeDigit or deleteLastCodeDigit
        // sees four digits.
        if (!enabled) {
            buttonEnter.isEnabled = false
        }
        // Only backspace and enter are dimmed to 0.65 alpha; the digit keys keep full alpha.
        buttonBackSpace.alpha = alpha
        buttonEnter.alpha = alpha
    }

    override fun setCodeSendMessage(message: String?) {
        codeInputHeader.text = message
        // A null message hides the header but keeps its space; an empty string leaves it visible
        // with no text.
        codeInputHeader.visibility = if (message == null) View.INVISIBLE else View.VISIBLE
    }

    /**
     * Replaces the typed digits and redraws the cells; it does not emit to codeObservable or
     * change the enter key.
     */
    override fun setConfirmationCode(code: String?) {
        this.code = code
        renderCodeDigits()
    }

    override fun setMailConfirmedButtonState(enabled: Boolean) {
        mailConfirmedButton.isEnabled = enabled
    }

    override fun setNextRequestProgressState(enabled: Boolean) {
        nextRequestButton.isEnabled = enabled
    }

    /**
     * Expects a true call followed by a false call: true saves the current enabled state and hides
     * the button, false restores it. A false call with no earlier true restores the initial false.
     */
    override fun setProfileUpdateProgressState(inProgress: Boolean) {
        hideAll()
        if (inProgress) {
            updateProfileIdle = false
            updateProfile.visibility = View.INVISIBLE
            updateProfileWasEnabled = updateProfile.isEnabled
            updateProfile.isEnabled = false
        } else {
            updateProfileIdle = true
            updateProfile.visibility = View.VISIBLE
            updateProfile.isEnabled = updateProfileWasEnabled
        }
    }

    /**
     * Unlike the profile variant, ending progress always enables the start button, whatever its
     * state before.
     */
    override fun setStartAuthProgressState(inProgress: Boolean) {
        hideAll()
        if (inProgress) {
            startAuthButton.visibility = View.INVISIBLE
            startAuthButton.isEnabled = false
        } else {
            startAuthButton.visibility = View.VISIBLE
            startAuthButton.isEnabled = true
        }
    }

    /**
     * The countdown shows only in CHECK_CODE; elsewhere the label is removed from the layout.
     */
    override fun setTimeToNextRequest(timeText: String?) {
        if (displayState == DisplayState.CHECK_CODE) {
            codeNextRequest.text = timeText
            // Null or empty text keeps the space (INVISIBLE) so the resend row does not jump
            // between ticks.
            codeNextRequest.visibility = if (timeText != null && timeText.isNotEmpty()) View.VISIBLE else View.INVISIBLE
        } else {
            codeNextRequest.visibility = View.GONE
        }
    }

    /**
     * Does nothing until setupTopBar has stored a bar.
     */
    override fun setTopBarTitle(title: String) {
        topBarView?.let {
            it.setTitle(title)
            it.onReadyToShow()
        }
    }

    override fun setUpdateProfileButtonState(enabled: Boolean) {
        updateProfile.isEnabled = enabled
    }

    /**
     * The drawable must be a BitmapDrawable, as set by showProfileImage with a non-null bitmap;
     * otherwise the cast throws.
     */
    override fun getProfileImage(): Bitmap {
        profileImage.invalidate()
        return (profileImage.drawable as BitmapDrawable).bitmap
    }

    /**
     * WebFragment callback: the consent checkbox becomes usable only if the page finishes loading
     * while the contact step is current.
     */
    override fun onPageLoaded() {
        if (displayState == DisplayState.INPUT_INFO) {
            acceptCheckBox.visibility = View.VISIBLE
            acceptCheckBox.isEnabled = true
        }
    }

    /**
     * Only when the context is an AppCompatActivity is the WebFragment placed into the privacy
     * frame; otherwise nothing happens. The fragment gets this view, a WebFragmentCallback,
     * through configure.
     */
    override fun showRecoveryScreen() {
        val webFragment = WebFragment().apply { configure(this@AuthView) }
        (context as? AppCompatActivity)?.supportFragmentManager?.beginTransaction()?.let {
            it.replace(R.id.auth_view_privacy_content, webFragment)
            it.commit()
        }
    }

    /**
     * A failed page reports the error, then leaves the checkbox visible but unchecked and disabled
     * and the start button disabled, so sign-in cannot proceed without consent.
     */
    override fun onPageError() {
        showPrivacyPolicyLoadError()
        acceptCheckBox.visibility = View.VISIBLE
        acceptCheckBox.isChecked = false
        acceptCheckBox.isEnabled = false
        startAuthButton.isEnabled = false
    }

    /**
     * Empty override; this view has nothing to do when OverScrollView reports it is ready.
     */
    protected override fun onReadyToShow() = Unit

    /**
     * The click handlers below only forward to the stored callback; the clicked view is ignored.
     */
    private fun onStartAuthClick(callback: () -> Unit, view: View) {
        callback()
    }

    private fun onNextRequestClick(callback: () -> Unit, view: View) {
        callback()
    }

    private fun onMailConfirmedButtonClick(callback: () -> Unit, view: View) {
        callback()
    }

    private fun onUpdateProfileClick(callback: () -> Unit, view: View) {
        callback()
    }

    private fun onProfileImageClick(callback: () -> Unit, view: View) {
        callback()
    }

    private fun onProfileBitmapClick(callback: () -> Unit, view: View) {
        callback()
    }

    /**
     * Passes the new checked value to callback; the button is ignored.
     */
    private fun onAcceptCheckedChanged(callback: Function1<Boolean, Unit?>, view: CompoundButton, isChecked: Boolean) {
        callback(isChecked)
    }

    /**
     * Null callbacks are allowed for the top bar and the city reset block, so these two handlers
     * do nothing when none was given.
     */
    private fun onTopBarClick(callback: Callback?, view: View) {
        callback?.call()
    }

    private fun onCityResetClick(callback: (() -> Unit)?, view: View) {
        callback?.invoke()
    }

    /**
     * Runs the callback once per gesture, on ACTION_DOWN, but hides the keyboard on every event;
     * returning performClick keeps the touch counted as a click for accessibility.
     */
    private fun onBDayTouch(callback: () -> Unit, view: AuthView, v: View, event: MotionEvent): Boolean {
        if (event.action == MotionEvent.ACTION_DOWN) {
            callback.invoke()
        }
        view.hideKeyboard(view.profileBDayTextInput)
        return v.performClick()
    }

    /**
     * Fills the prefix only when the field gains focus while empty; a field with any text is left
     * alone.
     */
    private fun onPhoneFocusChanged(
        view: AuthView,
        phonePrefix: String,
        v: View?,
        hasFocus: Boolean,
    ) {
        if (view.phoneTextInput.text?.isEmpty() == true && hasFocus) {
            view.phoneTextInput.setText(phonePrefix)
        }
    }

    /**
     * Hands over whatever code holds, not only four digits, since the button's enabled state is
     * what limits clicks.
     */
    private fun onEnterClickedHandler(onClickHandler: Function1<String?, Unit?>, view: AuthView, v: View) {
        onClickHandler.invoke(view.code ?: "")
    }

    /**
     * Backspace removes the last code digit.
     */
    private fun onBackSpaceClick(
        @Suppress("UNUSED_PARAMETER") view: AuthView,
        @Suppress("UNUSED_PARAMETER") v: View?,
    ) {
        deleteLastCodeDigit()
    }

    /**
     * Each digit key appends its own digit through appendCodeDigit.
     */
    private fun onDigit0Click(view: AuthView, v: View) {
        appendCodeDigit("0")
    }

    private fun onDigit1Click(view: AuthView, v: View) {
        appendCodeDigit("1")
    }

    private fun onDigit2Click(view: AuthView, v: View) {
        appendCodeDigit("2")
    }

    private fun onDigit3Click(view: AuthView, v: View) {
        appendCodeDigit("3")
    }

    private fun onDigit4Click(view: AuthView, v: View) {
        appendCodeDigit("4")
    }

    private fun onDigit5Click(view: AuthView, v: View) {
        appendCodeDigit("5")
    }

    private fun onDigit6Click(view: AuthView, v: View) {
        appendCodeDigit("6")
    }

    private fun onDigit7Click(view: AuthView, v: View) {
        appendCodeDigit("7")
    }

    private fun onDigit8Click(view: AuthView, v: View) {
        appendCodeDigit("8")
    }

    private fun onDigit9Click(view: AuthView, v: View) {
        appendCodeDigit("9")
    }

    /**
     * Sets the profile mail input's bottom padding by focus and content: losing focus with empty
     * text uses small_margin, otherwise smallest_margin. Gaining focus also opens the keyboard if
     * it is not already up.
     */
    private fun onMailFocusChanged(view: AuthView, v: View?, hasFocus: Boolean) {
        if (!hasFocus) {
            if (view.profileMailTextInput.text.toString() == "") {
                view.profileMailTextInput.setPadding(
                    view.profileMailTextInput.paddingLeft,
                    view.profileMailTextInput.paddingTop,
                    view.profileMailTextInput.paddingRight,
                    view.context.resources.getDimension(R.dimen.small_margin).toInt()
                )
            } else {
                view.profileMailTextInput.setPadding(
                    view.profileMailTextInput.paddingLeft,
                    view.profileMailTextInput.paddingTop,
                    view.profileMailTextInput.paddingRight,
                    view.context.resources.getDimension(R.dimen.smallest_margin).toInt()
                )
            }
        } else {
            view.profileMailTextInput.setPadding(
                view.profileMailTextInput.paddingLeft,
                view.profileMailTextInput.paddingTop,
                view.profileMailTextInput.paddingRight,
                view.context.resources.getDimension(R.dimen.smallest_margin).toInt()
            )
            // keyboardVisible comes from the layout listener, so the keyboard is requested only
            // when the height check says it is closed.
            if (!view.keyboardVisible) {
                view.showKeyboard(view.profileMailTextInput)
            }
        }
    }

    /**
     * onSnackbarAction lives in the companion and reaches the private snackbar through the view
     * argument.
     */
    companion object {
        private fun onSnackbarAction(view: AuthView, v: View) {
            view.snackbar!!.dismiss()
        }
    }

    /**
     * The snackbar currently or last shown by showToast; null until the first toast.
     */
    private var snackbar: Snackbar? = null

    /**
     * Property initializers and init blocks run in file order, so every field declared above,
     * including snackbar, is set before initViews runs.
     */
    init {
        initViews()
    }

    /**
     * Adds one digit while code is shorter than four. Example: code null becomes "", then "1",
     * "12", "123"; the fourth tap makes "1234", enables enter and emits "1234". A fifth tap is
     * ignored.
     */
    private fun appendCodeDigit(digit: String) {
        if (code == null) {
            code = ""
        }
        if (code!!.length < 4) {
            code += digit
            // Enter is enabled only at exactly four digits, on this tap and every later one
            // through deleteLastCodeDigit.
            buttonEnter.isEnabled = code!!.length == 4
            renderCodeDigits()
            if (code!!.length == 4) {
                // Emits once per completion; deleting a digit and retyping it emits again.
                codeObservable.onNext(code ?: "")
            }
        }
    }

    /**
     * Returns to the contact step: clears the code, fades out every widget of the other steps,
     * then picks how to reveal the contact form from what is still visible.
     */
    private fun updateInputInfoViews() {
        clearCodeInput()
        animateVisibility(mailConfirmedButton, false, null)
        animateVisibility(codeInputHeader, false, null)
        animateVisibility(actionInProgress, false, null)
        animateVisibility(button0, false, null)
        animateVisibility(button1, false, null)
        animateVisibility(button2, false, null)
        animateVisibility(button3, false, null)
        animateVisibility(button4, false, null)
        animateVisibility(button5, false, null)
        animateVisibility(button6, false, null)
        animateVisibility(button7, false, null)
        animateVisibility(button8, false, null)
        animateVisibility(button9, false, null)
        animateVisibility(buttonEnter, false, null)
        animateVisibility(buttonBackSpace, false, null)
        animateVisibility(codeInput0, false, null)
        animateVisibility(codeInput1, false, null)
        animateVisibility(codeInput2, false, null)
        animateVisibility(codeInput3, false, null)
        animateVisibility(codeInputError, false, null)
        animateVisibility(nextRequestButton, false, null)
        animateVisibility(codeNextRequest, false)
        animateVisibility(profileImage, false, null)
        animateVisibility(ratingView, false, null)
        animateVisibility(shadowView, false, null)
        animateVisibility(nameImageView, false, null)
        animateVisibility(phoneImageView, false, null)
        animateVisibility(mailImageView, false, null)
        animateVisibility(bDayImageView, false, null)
        animateVisibility(profileNameTextInput.parent.parent as View, false, null)
        animateVisibility(profilePhoneTextInput.parent.parent as View, false, null)
        animateVisibility(profileMailTextInput.parent.parent as View, false, null)
        animateVisibility(profileBDayTextInput.parent.parent as View, false, null)
        animateVisibility(updateProfile, false, null)
        // The branches are tested in order, so a visible mail confirmation title wins over visible
        // code underlines.
        when {
            // Coming from the mail step: the contact form is revealed from the callback passed
            // with the title's hide.
            mailConfirmedTitle.visibility == View.VISIBLE -> {
                animateVisibility(codeInputUnderline0, false, null)
                animateVisibility(codeInputUnderline1, false, null)
                animateVisibility(codeInputUnderline2, false, null)
                animateVisibility(codeInputUnderline3, false, null)
                animateVisibility(mailConfirmed, false, null)
                animateVisibility(mailConfirmedTitle, false) {
                    revealContactInputs(this)
                }
            }
            // Coming from the code step: the reveal is passed as the callback of the last
            // underline's hide.
            codeInputUnderline0.visibility == View.VISIBLE -> {
                animateVisibility(codeInputUnderline0, false, null)
                animateVisibility(codeInputUnderline1, false, null)
                animateVisibility(codeInputUnderline2, false, null)
                animateVisibility(codeInputUnderline3, false) {
                    revealContactInputsLater(this)
                }
            }
            else -> {
                // Nothing of the other steps was on screen, so the contact form is revealed at
                // once and the underlines are hidden alongside.
                animateVisibility(nameTextInput.parent.parent as View, true, null)
                animateVisibility(phoneTextInput.parent.parent as View, true, null)
                // The mail wrapper follows the inner input, which askCityCode sets VISIBLE or
                // GONE.
                if (mailTextInput.visibility == View.VISIBLE) {
                    animateVisibility(mailTextInput.parent.parent as View, true, null)
                } else {
                    animateVisibility(mailTextInput.parent.parent as View, false, null)
                }
                animateVisibility(startAuthButton, true, null)
                animateVisibility(acceptCheckBox, true, null)
                animateVisibility(webViewFrame, true, null)
                animateVisibility(codeInputUnderline0, false, null)
                animateVisibility(codeInputUnderline1, false, null)
                animateVisibility(codeInputUnderline2, false, null)
                animateVisibility(codeInputUnderline3, false, null)
            }
        }
    }

    /**
     * Each global layout pass re-checks the keyboard; this is registered once, from initViews.
     */
    private fun registerKeyboardListener() {
        viewTreeObserver.addOnGlobalLayoutListener { onGlobalLayoutChanged(this) }
    }

    /**
     * Shows the contact form widgets, with the mail wrapper only when its inner input is VISIBLE.
     */
    private fun revealContactInputs(view: AuthView) {
        animateVisibility(view.nameTextInput.parent.parent as View, true, null)
        animateVisibility(view.phoneTextInput.parent.parent as View, true, null)
        if (view.mailTextInput.visibility == View.VISIBLE) {
            animateVisibility(view.mailTextInput.parent.parent as View, true, null)
        } else {
            animateVisibility(view.mailTextInput.parent.parent as View, false, null)
        }
        animateVisibility(view.startAuthButton, true, null)
        animateVisibility(view.acceptCheckBox, true, null)
        animateVisibility(view.webViewFrame, true, null)
    }

    /**
     * Runs only while the view is shown: it records the keyboard state and hides or restores the
     * profile update button to match.
     */
    private fun onGlobalLayoutChanged(view: AuthView) {
        // The keyboard counts as open when the view is shorter than the screen by more than the threshold.
        val keyboardShown = ChatView.screenHeight - view.height > ChatView.keyboardThreshold
        if (keyboardShown && view.isShown) {
            view.updateProfileButtonVisibility(true)
            view.keyboardVisible = true
        } else if (view.isShown) {
            view.updateProfileButtonVisibility(false)
            view.keyboardVisible = false
        }
    }

    /**
     * Same reveal as revealContactInputs, used by the branch that leaves the code step.
     */
    private fun revealContactInputsLater(view: AuthView) {
        animateVisibility(view.nameTextInput.parent.parent as View, true, null)
        animateVisibility(view.phoneTextInput.parent.parent as View, true, null)
        if (view.mailTextInput.visibility == View.VISIBLE) {
            animateVisibility(view.mailTextInput.parent.parent as View, true, null)
        } else {
            animateVisibility(view.mailTextInput.parent.parent as View, false, null)
        }
        animateVisibility(view.startAuthButton, true, null)
        animateVisibility(view.acceptCheckBox, true, null)
        animateVisibility(view.webViewFrame, true, null)
    }

    /**
     * Empties code and the four cells without touching the enter key.
     */
    private fun clearCodeInput() {
        code = null
        codeInput0.text = null
        codeInput1.text = null
        codeInput2.text = null
        codeInput3.text = null
    }

    /**
     * Fades the error text back and forth 150 ms per pass until errorCount exceeds four. From
     * setButtonsVisible: pass 1 targets 0 (already 0), 2 targets 1, 3 targets 0, 4 targets 1, 5
     * targets 0, so the text flashes twice over about 750 ms and then goes INVISIBLE.
     */
    private fun animateCodeInputError() {
        if (errorCount <= 4) {
            codeInputError.animate()
                    .alpha(if (codeInputErrorShown) 1.0f else 0.0f)
                    .setDuration(150L)
                    .setInterpolator(AccelerateInterpolator())
                    .setListener(object : AnimatorListenerAdapter() {
                        override fun onAnimationEnd(animation: Animator) {
                            // Flip and count after each pass, then recurse; the recursion ends
                            // through the errorCount check above.
                            codeInputErrorShown = !codeInputErrorShown
                            errorCount += 1
                            animateCodeInputError()
                        }
                    })
                    .start()
        } else {
            codeInputError.visibility = View.INVISIBLE
        }
    }

    /**
     * Called once from setupCodeInputErrorText during init.
     */
    private fun setupMailFocusListener() {
        profileMailTextInput.setOnFocusChangeListener { v, hasFocus -> onMailFocusChanged(this, v, hasFocus) }
    }

    /**
     * On small screens only, sets the view's top margin to small_margin; the cast assumes the
     * params support margins.
     */
    private fun applySmallScreenTopMargin(view: View) {
        if (DisplayUtils.isSmallScreen()) {
            val pixels = resources.getDimension(R.dimen.small_margin).toInt()
            val params = view.layoutParams
            if (params != null) {
                (params as ViewGroup.MarginLayoutParams).topMargin = pixels
                view.layoutParams = params
                view.requestLayout()
            }
        }
    }

    /**
     * Null or empty code blanks all four cells. Otherwise the characters are padded with spaces to
     * four, e.g. "12" becomes '1','2',' ',' ', so the third and fourth cells show a space.
     */
    private fun renderCodeDigits() {
        if (code == null || code!!.isEmpty()) {
            codeInput0.text = null
            codeInput1.text = null
            codeInput2.text = null
            codeInput3.text = null
            return
        }
        var codeCharacters = code!!.toCharArray().toMutableList()
        // Padding makes each cell rewritten on every call, which clears digits removed by
        // backspace.
        while (codeCharacters.size < 4) {
            codeCharacters.add(' ')
        }
        // Only indexes 0 to 3 map to a cell, so characters past the fourth are not shown.
        codeCharacters.withIndex().forEach {
            val index = it.index
            val value = it.value
            when (index) {
                0 -> codeInput0.text = value.toString()
                1 -> codeInput1.text = value.toString()
                2 -> codeInput2.text = value.toString()
                3 -> codeInput3.text = value.toString()
            }
        }
    }

    /**
     * Order matters: the layout must be inflated before ButterKnife.bind, and binding must precede
     * every step that touches a bound widget.
     */
    private fun initViews() {
        addView(LayoutInflater.from(context).inflate(R.layout.layout_auth_view, this, false))
        // Fills every @BindView field from the inflated layout.
        ButterKnife.bind(this)
        setupKeypadListeners()
        registerKeyboardListener()
        setupCodeInputErrorText()
    }

    /**
     * On small screens, drops the resend button's top margin to zero and re-lays out the root.
     */
    private fun adjustNextRequestButtonMargin() {
        if (DisplayUtils.isSmallScreen()) {
            val params = nextRequestButton.layoutParams
            if (params != null) {
                (params as ViewGroup.MarginLayoutParams).topMargin = 0
                nextRequestButton.layoutParams = params
            }
            rootLayout.requestLayout()
        }
    }

    /**
     * On small screens, removes the top margin of the profile name input; called after the birth
     * date row has been handled in showProfileState.
     */
    private fun resetProfileNameMargin() {
        if (DisplayUtils.isSmallScreen()) {
            val params = profileNameTextInput.layoutParams
            if (params != null) {
                (params as ViewGroup.MarginLayoutParams).topMargin = 0
                profileNameTextInput.layoutParams = params
                profileNameTextInput.requestLayout()
            }
        }
    }

    /**
     * Shrinks the keypad for small screens: smaller digit text in pixels, narrower underlines, a
     * small top margin on each digit cell and no top margin on the resend button. Called after the
     * keypad is revealed.
     */
    private fun applySmallScreenTextSizes() {
        if (DisplayUtils.isSmallScreen()) {
            val textSize = resources.getDimension(R.dimen.auth_code_keyboard_text_size_for_small_dev)
            button0.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize)
            button1.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize)
            button2.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize)
            button3.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize)
            button4.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize)
            button5.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize)
            button6.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize)
            button7.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize)
            button8.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize)
            button9.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize)
            applySmallScreenUnderlineWidth(codeInputUnderline0)
            applySmallScreenUnderlineWidth(codeInputUnderline1)
            applySmallScreenUnderlineWidth(codeInputUnderline2)
            applySmallScreenUnderlineWidth(codeInputUnderline3)
            applySmallScreenTopMargin(codeInput0)
            applySmallScreenTopMargin(codeInput1)
            applySmallScreenTopMargin(codeInput2)
            applySmallScreenTopMargin(codeInput3)
            adjustNextRequestButtonMargin()
        }
    }

    /**
     * On small screens, sets the view's width to the small-device underline width.
     */
    private fun applySmallScreenUnderlineWidth(view: View) {
        if (DisplayUtils.isSmallScreen()) {
            val pixels = resources.getDimension(R.dimen.auth_code_input_underline_width_small_dev).toInt()
            val params = view.layoutParams
            if (params != null) {
                params.width = pixels
                view.layoutParams = params
                view.requestLayout()
            }
        }
    }

    /**
     * Sets the error text and also installs the mail focus listener during init.
     */
    private fun setupCodeInputErrorText() {
        codeInputError.text = context.getString(R.string.auth_view_code_input_error)
        setupMailFocusListener()
    }

    private fun getActionIcon(): Drawable? =
        BitmapUtils.createStateListFromResources(
            R.drawable.ic_remove_user_data,
            R.color.order_history_header_text_color,
            R.color.order_history_text_color
        )

    /**
     * Each call adds a new AuthTextWatcher that reports edits to function; earlier watchers stay
     * attached.
     */
    private fun addTextWatcher(
        editText: TextInputEditText,
        function: Function1<String?, Unit?>,
    ) {
        editText.addTextChangedListener(AuthTextWatcher(function))
    }

    /**
     * Formats input with a decoro mask built from the template; a null template gives a
     * single-slot mask.
     */
    private fun applyPhoneMask(input: TextInputEditText, phoneMaskTemplate: String?) {
        val slots = if (phoneMaskTemplate == null) {
            PredefinedSlots.SINGLE_SLOT
        } else {
            // Every AuthMaskConstants.rawSymbol in the template is replaced with maskSymbol,
            // case-sensitively, before the parser reads the slots.
            val escapedMask =
                phoneMaskTemplate.replace(
                    AuthMaskConstants.rawSymbol.toString(),
                    AuthMaskConstants.maskSymbol.toString(), false
                )
            UnderscoreDigitSlotsParser().parseSlots(escapedMask)
        }
        // A terminated mask stops input at its last slot, so no text can be typed past the
        // template.
        val mask = MaskImpl.createTerminated(slots)
        val phoneFormatter = MaskFormatWatcher(mask)
        phoneFormatter.installOn(input)
    }

    /**
     * Binds each digit key to its append handler and backspace to deletion; enter is bound
     * separately by showAvatarPicker.
     */
    private fun setupKeypadListeners() {
        button0.setOnClickListener { this.onDigit0Click(this, it) }
        button1.setOnClickListener { this.onDigit1Click(this, it) }
        button2.setOnClickListener { this.onDigit2Click(this, it) }
        button3.setOnClickListener { this.onDigit3Click(this, it) }
        button4.setOnClickListener { this.onDigit4Click(this, it) }
        button5.setOnClickListener { this.onDigit5Click(this, it) }
        button6.setOnClickListener { this.onDigit6Click(this, it) }
        button7.setOnClickListener { this.onDigit7Click(this, it) }
        button8.setOnClickListener { this.onDigit8Click(this, it) }
        button9.setOnClickListener { this.onDigit9Click(this, it) }
        buttonBackSpace.setOnClickListener { this.onBackSpaceClick(this, it) }
    }

    /**
     * Has effect only in PROFILE. While no update is running the button is GONE with the keyboard
     * open and VISIBLE with it closed; during an update the current visibility is kept.
     */
    private fun updateProfileButtonVisibility(keyboardShown: Boolean) {
        if (displayState == DisplayState.PROFILE) {
            updateProfile.visibility =
                if (keyboardShown) {
                    if (updateProfileIdle) View.GONE else updateProfile.visibility
                } else {
                    if (updateProfileIdle) View.VISIBLE else updateProfile.visibility
                }
        }
    }

    /**
     * Removes the last digit, e.g. "1234" becomes "123" and enter is disabled. With code null or
     * empty it only disables enter.
     */
    private fun deleteLastCodeDigit() {
        if (code == null || code!!.isEmpty()) {
            buttonEnter.isEnabled = false
            return
        }
        code = code!!.substring(0, code!!.length - 1)
        buttonEnter.isEnabled = code!!.length == 4
        renderCodeDigits()
    }

    /**
     * Loads the four field icons; called from showBackground.
     */
    private fun setFieldIcons() {
        nameImageView.setImageResource(R.drawable.ic_auth_view_user_name)
        phoneImageView.setImageResource(R.drawable.ic_auth_view_user_phone)
        mailImageView.setImageResource(R.drawable.ic_auth_view_user_mail)
        bDayImageView.setImageResource(R.drawable.ic_auth_view_user_b_day)
    }

    /**
     * Attaches an AuthLayoutListener to the phone wrapper's tree observer; the type check is done
     * on the name wrapper. Each call adds one more listener.
     */
    private fun trackProfileLayout() {
        if (nameTextInput.parent.parent is View) {
            val viewToMeasure = phoneTextInput.parent.parent as View
            viewToMeasure.viewTreeObserver
                .addOnGlobalLayoutListener(AuthLayoutListener(viewToMeasure, this))
        }
    }

    /**
     * Mail confirmation step: clears the code, hides the keyboard and fades out every other
     * widget, then shows the title and button from the callback of the mail image's hide.
     */
    private fun showCheckMailState() {
        clearCodeInput()
        hideAll()
        animateVisibility(actionInProgress, false, null)
        animateVisibility(profileImage, false, null)
        animateVisibility(ratingView, false, null)
        animateVisibility(shadowView, false, null)
        animateVisibility(nameImageView, false, null)
        animateVisibility(phoneImageView, false, null)
        animateVisibility(mailImageView, false, null)
        animateVisibility(bDayImageView, false, null)
        animateVisibility(profileNameTextInput.parent.parent as View, false, null)
        animateVisibility(profilePhoneTextInput.parent.parent as View, false, null)
        animateVisibility(profileMailTextInput.parent.parent as View, false, null)
        animateVisibility(profileBDayTextInput.parent.parent as View, false, null)
        animateVisibility(nameTextInput.parent.parent as View, false, null)
        animateVisibility(phoneTextInput.parent.parent as View, false, null)
        animateVisibility(mailTextInput.parent.parent as View, false, null)
        animateVisibility(startAuthButton, false, null)
        animateVisibility(acceptCheckBox, false, null)
        animateVisibility(webViewFrame, false, null)
        animateVisibility(button0, false, null)
        animateVisibility(button1, false, null)
        animateVisibility(button2, false, null)
        animateVisibility(button3, false, null)
        animateVisibility(button4, false, null)
        animateVisibility(button5, false, null)
        animateVisibility(button6, false, null)
        animateVisibility(button7, false, null)
        animateVisibility(button8, false, null)
        animateVisibility(button9, false, null)
        animateVisibility(buttonEnter, false, null)
        animateVisibility(buttonBackSpace, false, null)
        animateVisibility(codeInput0, false, null)
        animateVisibility(codeInput1, false, null)
        animateVisibility(codeInput2, false, null)
        animateVisibility(codeInputError, false, null)
        animateVisibility(nextRequestButton, false, null)
        animateVisibility(codeNextRequest, false, null)
        animateVisibility(updateProfile, false, null)
        animateVisibility(codeInputUnderline0, false, null)
        animateVisibility(codeInputUnderline1, false, null)
        animateVisibility(codeInputUnderline2, false, null)
        animateVisibility(codeInputUnderline3, false, null)
        animateVisibility(codeInput3, false, null)
        // The title and button appear through the callback passed with this hide.
        animateVisibility(mailConfirmed, false) {
            animateVisibility(mailConfirmedTitle, true, null)
            animateVisibility(mailConfirmedButton, true, null)
        }
    }

    /**
     * Code entry step: fades out the contact, profile and mail widgets, then, through the callback
     * of the mail image's hide, shows the header, digit cells, underlines and keypad.
     */
    private fun showCheckCodeState() {
        animateVisibility(actionInProgress, false, null)
        animateVisibility(profileImage, false, null)
        animateVisibility(ratingView, false, null)
        animateVisibility(shadowView, false, null)
        animateVisibility(mailConfirmedTitle, false, null)
        animateVisibility(nameImageView, false, null)
        animateVisibility(phoneImageView, false, null)
        animateVisibility(mailImageView, false, null)
        animateVisibility(bDayImageView, false, null)
        animateVisibility(profileNameTextInput.parent.parent as View, false, null)
        animateVisibility(profilePhoneTextInput.parent.parent as View, false, null)
        animateVisibility(profileMailTextInput.parent.parent as View, false, null)
        animateVisibility(profileBDayTextInput.parent.parent as View, false, null)
        animateVisibility(nameTextInput.parent.parent as View, false, null)
        animateVisibility(phoneTextInput.parent.parent as View, false, null)
        animateVisibility(mailTextInput.parent.parent as View, false, null)
        animateVisibility(updateProfile, false, null)
        animateVisibility(webViewFrame, false, null)
        animateVisibility(mailConfirmedButton, false, null)
        animateVisibility(startAuthButton, false, null)
        animateVisibility(acceptCheckBox, false, null)
        animateVisibility(mailConfirmed, false) {
            animateVisibility(codeInputHeader, true, null)
            animateVisibility(codeInput0, true, null)
            animateVisibility(codeInput1, true, null)
            animateVisibility(codeInput2, true, null)
            animateVisibility(codeInput3, true, null)
            // The error text and the resend controls stay hidden here; setButtonsVisible and
            // setTimeToNextRequest bring them in later.
            animateVisibility(codeInputError, false)
            animateVisibility(codeInputUnderline0, true, null)
            animateVisibility(codeInputUnderline1, true, null)
            animateVisibility(codeInputUnderline2, true, null)
            animateVisibility(codeInputUnderline3, true, null)
            animateVisibility(nextRequestButton, false)
            animateVisibility(codeNextRequest, false)
            animateVisibility(keyboardShadowView, true, null)
            animateVisibility(button0, true, null)
            animateVisibility(button1, true, null)
            animateVisibility(button2, true, null)
            animateVisibility(button3, true, null)
            animateVisibility(button4, true, null)
            animateVisibility(button5, true, null)
            animateVisibility(button6, true, null)
            animateVisibility(button7, true, null)
            animateVisibility(button8, true, null)
            animateVisibility(button9, true, null)
            animateVisibility(buttonEnter, true, null)
            // The small-screen sizes are applied from the callback of the last keypad key.
            animateVisibility(buttonBackSpace, true) {
                applySmallScreenTextSizes()
            }
        }
    }

    /**
     * Success step for the mail: clears the code, hides the keyboard and everything else, then
     * shows the title, button and image, starting the image's animation if its drawable is
     * Animatable.
     */
    private fun showMailConfirmedState() {
        clearCodeInput()
        hideAll()
        animateVisibility(actionInProgress, false, null)
        animateVisibility(profileImage, false, null)
        animateVisibility(ratingView, false, null)
        animateVisibility(shadowView, false, null)
        animateVisibility(nameImageView, false, null)
        animateVisibility(phoneImageView, false, null)
        animateVisibility(mailImageView, false, null)
        animateVisibility(bDayImageView, false, null)
        animateVisibility(profileNameTextInput.parent.parent as View, false, null)
        animateVisibility(profilePhoneTextInput.parent.parent as View, false, null)
        animateVisibility(profileMailTextInput.parent.parent as View, false, null)
        animateVisibility(profileBDayTextInput.parent.parent as View, false, null)
        animateVisibility(nameTextInput.parent.parent as View, false, null)
        animateVisibility(phoneTextInput.parent.parent as View, false, null)
        animateVisibility(mailTextInput.parent.parent as View, false, null)
        animateVisibility(startAuthButton, false, null)
        animateVisibility(acceptCheckBox, false, null)
        animateVisibility(webViewFrame, false, null)
        animateVisibility(button0, false, null)
        animateVisibility(button1, false, null)
        animateVisibility(button2, false, null)
        animateVisibility(button3, false, null)
        animateVisibility(button4, false, null)
        animateVisibility(button5, false, null)
        animateVisibility(button6, false, null)
        animateVisibility(button7, false, null)
        animateVisibility(button8, false, null)
        animateVisibility(button9, false, null)
        animateVisibility(buttonEnter, false, null)
        animateVisibility(buttonBackSpace, false, null)
        animateVisibility(codeInput0, false, null)
        animateVisibility(codeInput1, false, null)
        animateVisibility(codeInput2, false, null)
        animateVisibility(codeInputError, false, null)
        animateVisibility(nextRequestButton, false, null)
        animateVisibility(codeNextRequest, false, null)
        animateVisibility(updateProfile, false, null)
        animateVisibility(codeInputUnderline0, false, null)
        animateVisibility(codeInputUnderline1, false, null)
        animateVisibility(codeInputUnderline2, false, null)
        // The reveal is chained from the last underline's hide, and the image animation from the
        // image's own reveal.
        animateVisibility(codeInputUnderline3, false) {
            animateVisibility(mailConfirmedTitle, true, null)
            animateVisibility(mailConfirmedButton, true, null)
            animateVisibility(mailConfirmed, true) {
                if (mailConfirmed.drawable is Animatable) {
                    (mailConfirmed.drawable as Animatable).start()
                }
            }
        }
        // The name icon is removed after 200 ms, while the direct parent of the profile name input
        // is hidden at once; showProfileState makes that parent visible again.
        nameImageView.postDelayed(Runnable { nameImageView.visibility = View.GONE }, 200L)
        val nameInputWrapper = (profileNameTextInput.parent as View)
        nameInputWrapper.visibility = View.GONE
    }

    /**
     * Re-pins the progress bar: clones the current root constraints, attaches the bar to the
     * anchor chosen by mode, and applies the set back to the root.
     */
    private fun setProgressAnchor(mode: ProgressBarMode) {
        val constraintSet = ConstraintSet()
        constraintSet.clone(rootLayout)
        when (mode) {
            ProgressBarMode.NONE, ProgressBarMode.CLIENT_INFO -> {
                applyProgressConstraints(constraintSet, R.id.root)
            }
            ProgressBarMode.START_AUTH -> {
                applyProgressConstraints(constraintSet, R.id.auth_view_start_auth)
            }
            ProgressBarMode.NEXT_REQUEST -> {
                applyProgressConstraints(constraintSet, R.id.auth_view_end_auth)
            }
            ProgressBarMode.PROFILE_UPDATE -> {
                applyProgressConstraints(constraintSet, R.id.auth_view_update_profile)
            }
            ProgressBarMode.MAIL_CONFIRMED -> {
                applyProgressConstraints(constraintSet, R.id.auth_view_mail_confirmed_button)
            }
        }
        constraintSet.applyTo(rootLayout)
        rootLayout.requestLayout()
    }

    /**
     * Four connect calls, each joining one side of the progress bar to the same side of the anchor
     * with zero margin.
     */
    private fun applyProgressConstraints(constraintSet: ConstraintSet, anchorId: Int) {
        constraintSet.connect(R.id.auth_view_user_info_load_progress, 6, anchorId, 6, 0)
        constraintSet.connect(R.id.auth_view_user_info_load_progress, 3, anchorId, 3, 0)
        constraintSet.connect(R.id.auth_view_user_info_load_progress, 7, anchorId, 7, 0)
        constraintSet.connect(R.id.auth_view_user_info_load_progress, 4, anchorId, 4, 0)
    }

    /**
     * Profile step. If the code header is still visible the code widgets are faded out first and
     * the profile is revealed from the callback of the keyboard backdrop's hide; otherwise the
     * profile is shown at once.
     */
    private fun showProfileState() {
        if (codeInputHeader.visibility == View.VISIBLE) {
            animateVisibility(codeInputHeader, false, null)
            animateVisibility(codeInputUnderline0, false, null)
            animateVisibility(codeInputUnderline1, false, null)
            animateVisibility(codeInputUnderline2, false, null)
            animateVisibility(codeInputUnderline3, false, null)
            animateVisibility(codeInput0, false, null)
            animateVisibility(codeInput1, false, null)
            animateVisibility(codeInput2, false, null)
            animateVisibility(codeInput3, false, null)
            animateVisibility(button0, false, null)
            animateVisibility(button1, false, null)
            animateVisibility(button2, false, null)
            animateVisibility(button3, false, null)
            animateVisibility(button4, false, null)
            animateVisibility(button5, false, null)
            animateVisibility(button6, false, null)
            animateVisibility(button7, false, null)
            animateVisibility(button8, false, null)
            animateVisibility(button9, false, null)
            animateVisibility(buttonEnter, false, null)
            animateVisibility(buttonBackSpace, false, null)
            animateVisibility(codeNextRequest, false, null)
            animateVisibility(nextRequestButton, false, null)
            animateVisibility(mailConfirmed, false, null)
            animateVisibility(mailConfirmedTitle, false, null)
            animateVisibility(mailConfirmedButton, false, null)
            animateVisibility(keyboardShadowView, false) {
                animateVisibility(actionInProgress, false, null)
                animateVisibility(profileImage, true, null)
                animateVisibility(ratingView, true, null)
                animateVisibility(shadowView, true, null)
                animateVisibility(nameImageView, true, null)
                animateVisibility(phoneImageView, true, null)
                // Mail and birth date icons follow their inputs, which earlier setup may have set
                // GONE.
                if (profileMailTextInput.visibility != View.GONE) {
                    animateVisibility(mailImageView, true, null)
                }
                if (profileBDayTextInput.visibility != View.GONE) {
                    animateVisibility(bDayImageView, true, null)
                }
                animateVisibility(profilePhoneTextInput.parent.parent as View, true, null)
                if (profileNameTextInput.visibility != View.GONE) {
                    animateVisibility(profileNameTextInput.parent.parent as View, true, null)
                    animateVisibility(profileNameTextInput.parent as View, true, null)
                }
                if (profileMailTextInput.visibility != View.GONE) {
                    animateVisibility(profileMailTextInput.parent.parent as View, true, null)
                }
                // The name margin reset waits for the birth date row when there is one, otherwise
                // runs immediately.
                if (profileBDayTextInput.visibility != View.GONE) {
                    animateVisibility(profileBDayTextInput.parent.parent as View, true) {
                        resetProfileNameMargin()
                    }
                } else {
                    resetProfileNameMargin()
                }
            }
        } else {
            // Direct path, no code widgets on screen: each optional row and its icon is shown or
            // hidden to match its input, then the mail step widgets are hidden.
            animateVisibility(actionInProgress, false, null)
            animateVisibility(profileImage, true, null)
            animateVisibility(ratingView, true, null)
            animateVisibility(shadowView, true, null)
            animateVisibility(nameImageView, true, null)
            animateVisibility(phoneImageView, true, null)
            animateVisibility(profilePhoneTextInput.parent.parent as View, true, null)
            if (profileNameTextInput.visibility != View.GONE) {
                animateVisibility(nameImageView, true, null)
                animateVisibility(profileNameTextInput.parent.parent as View, true, null)
                animateVisibility(profileNameTextInput.parent as View, true, null)
            } else {
                animateVisibility(nameImageView, false, null)
                animateVisibility(profileNameTextInput.parent.parent as View, false, null)
                animateVisibility(profileNameTextInput.parent as View, false, null)
            }
            if (profileMailTextInput.visibility != View.GONE) {
                animateVisibility(mailImageView, true, null)
                animateVisibility(profileMailTextInput.parent.parent as View, true, null)
            } else {
                animateVisibility(mailImageView, false, null)
                animateVisibility(profileMailTextInput.parent.parent as View, false, null)
            }
            if (profileBDayTextInput.visibility != View.GONE) {
                animateVisibility(bDayImageView, true, null)
                animateVisibility(profileBDayTextInput.parent.parent as View, true, null)
            } else {
                animateVisibility(bDayImageView, false, null)
                animateVisibility(profileBDayTextInput.parent.parent as View, false, null)
            }
            // Same margin rule as in the other branch: reset after the birth date row's reveal, or
            // at once without it.
            if (profileBDayTextInput.visibility != View.GONE) {
                animateVisibility(profileBDayTextInput.parent.parent as View, true) {
                    resetProfileNameMargin()
                }
            } else {
                resetProfileNameMargin()
            }
            animateVisibility(mailConfirmed, false, null)
            animateVisibility(mailConfirmedTitle, false, null)
            animateVisibility(mailConfirmedButton, false, null)
        }
    }

    /**
     * The load error is reported only when the context implements AuthPhotoView.PhotoListener;
     * otherwise nothing is shown.
     */
    private fun showPrivacyPolicyLoadError() {
        if (context is AuthPhotoView.PhotoListener) {
            (context as AuthPhotoView.PhotoListener).onPhotoSelected(R.string.auth_view_privacy_policy_load_error)
        }
    }
}
