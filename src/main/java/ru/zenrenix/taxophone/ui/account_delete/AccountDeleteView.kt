/*
 * Implements the account-deletion view contract on an over-scrolling container. It inflates its
 * layout, binds the widgets with ButterKnife, and lets a caller drive it through the contract
 * methods. Those calls set the hint, the error text and the button state, and hand in callbacks.
 * showConfirmDialog wires the phone field so that every edit goes to the success callback and the
 * keyboard done action goes to the failure callback.
 */
package ru.zenrenix.taxophone.ui.account_delete

import accountdelete.AccountDeleteView as AccountDeleteViewContract
import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.inputmethod.EditorInfo
import android.widget.Button
import android.widget.TextView
import app.ui.base.Callback
import butterknife.BindView
import butterknife.ButterKnife
import com.google.android.material.textfield.TextInputEditText
import com.google.android.material.textfield.TextInputLayout
import order_map.ThemeColor
import ru.tinkoff.decoro.MaskImpl
import ru.tinkoff.decoro.parser.UnderscoreDigitSlotsParser
import ru.tinkoff.decoro.slots.PredefinedSlots
import ru.tinkoff.decoro.watchers.MaskFormatWatcher
import ru.zenrenix.taxophone.R
import ru.zenrenix.taxophone.provider.auth_provider.internal.AuthMaskConstants
import ru.zenrenix.taxophone.ui.auth.AuthTextWatcher
import ru.zenrenix.taxophone.view.view.main_menu.TopBarView
import ui.widgets.OverScrollView

/**
 * The account deletion form: the user retypes the phone (masked like the sign-in phone) and
 * confirms with the delete button or the keyboard's done action.
 */
class AccountDeleteView(context: Context) : OverScrollView(context), AccountDeleteViewContract {
    @BindView(R.id.account_delete_phone_hint)
    lateinit var phoneHintTextView: TextView

    @BindView(R.id.account_delete_phone_info)
    lateinit var phoneTextInputLayout: TextInputLayout

    @BindView(R.id.account_delete_phone_value)
    lateinit var phoneTextInputEditText: TextInputEditText

    @BindView(R.id.account_delete_button)
    lateinit var accountDeleteButton: Button

    init {
        // The layout is inflated without attaching and then added by hand; ButterKnife.bind must
        // run after addView so the ids are found in this view's tree, and the lateinit fields
        // throw if read before it.
        addView(LayoutInflater.from(context).inflate(R.layout.layout_account_delete_view, this, false))
        ButterKnife.bind(this)
    }

    override fun setupTopBar(topBarView: TopBarView, callback: Callback?) {
        with(topBarView) {
            shouldShowTitle = true
            title = context.getString(R.string.top_menu_layout_account_delete_text)
            applyTitleStyle()
            // A top-bar click runs the callback; with a null callback the click does nothing.
            setClickListener { callback?.call() }
            setBackButtonFlags(true, false)
            setBackgroundType(ThemeColor.WHITE)
            setBackBackgroundType(ThemeColor.WHITE)
            onReadyToShow()
        }
    }

    override fun getEditView(): View = phoneTextInputEditText

    override fun setHelperText(errorText: String?) {
        // The text is shown as the layout's error, not as helper text; null clears it.
        phoneTextInputLayout.error = errorText
    }

    override fun setPhoneHint(hint: String?) {
        phoneHintTextView.text = hint
    }

    override fun setButtonClickHandler(unitCallback: Function0<Unit>) {
        accountDeleteButton.setOnClickListener { unitCallback.invoke() }
    }

    /**
     * Sets up the phone field: its mask (placeholders as in AuthMaskConstants), the prefix already
     * typed, the error, the listener of the typed text and the done action.
     */
    override fun showConfirmDialog(
        phone: String?,
        title: String?,
        comment: String?,
        success: Function1<String, Unit>,
        failure: Function0<Unit>,
    ) {
        // Without a phone, the mask is a single free slot. Otherwise the pattern's raw placeholder
        // symbol is swapped for the mask symbol, then parsed so that underscores become digit
        // slots.
        val slots = if (phone == null) {
            PredefinedSlots.SINGLE_SLOT
        } else {
            UnderscoreDigitSlotsParser().parseSlots(
                phone.replace(AuthMaskConstants.rawSymbol.toString(), AuthMaskConstants.maskSymbol.toString())
            )
        }
        // A terminated mask stops input at its last slot; each call installs a new watcher on the
        // field.
        MaskFormatWatcher(MaskImpl.createTerminated(slots)).installOn(phoneTextInputEditText)
        // The title is the text already typed; moving the caret to its end makes typing continue
        // after it.
        phoneTextInputEditText.setText(title)
        phoneTextInputEditText.setSelection(phoneTextInputEditText.length())
        phoneTextInputLayout.error = comment
        // Each edit passes the whole text to success, with null turned into an empty string; each
        // call adds another listener.
        phoneTextInputEditText.addTextChangedListener(AuthTextWatcher { success(it ?: "") })
        phoneTextInputEditText.imeOptions = EditorInfo.IME_ACTION_DONE
        // The done action calls failure and consumes the event; any other action returns false and
        // gets default handling.
        phoneTextInputEditText.setOnEditorActionListener { _, actionId, _ ->
            if (actionId == EditorInfo.IME_ACTION_DONE) {
                failure.invoke()
                true
            } else {
                false
            }
        }
    }

    override fun onReadyToShow() = Unit

    override fun setDeleteButtonState(isAllow: Boolean) {
        // A disabled button ignores clicks, so the click handler runs only while deletion is
        // allowed.
        accountDeleteButton.isEnabled = isAllow
    }
}
