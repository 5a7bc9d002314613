/*
 * Runs the family screen as one custom scrolling view that inflates its layout, binds its children
 * with ButterKnife and carries out the screen contract for a presenter. It shows one of three
 * panels by toggling visibility on the same bound views: the main panel (payment rows, member
 * list, push switches), the invite form (name and phone inputs with a phone mask), and the invite
 * result panel. Payment rows are rebuilt on each showInviteForm call. Their click handlers edit
 * the shared selectedPaymentItems list before notifying the presenter's listener. The
 * interactionEnabled flag, flipped by setLoadingVisible, gates the payment, push-switch and
 * invite-button callbacks while an operation is running.
 */
package ru.zenrenix.taxophone.ui.family

import android.content.Context
import android.graphics.drawable.Animatable
import android.graphics.drawable.Drawable
import android.os.Handler
import android.os.Looper
import android.text.Editable
import android.text.TextWatcher
import android.view.LayoutInflater
import android.view.View
import android.widget.Button
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.content.ContextCompat
import androidx.core.widget.NestedScrollView
import butterknife.BindView
import butterknife.ButterKnife
import app.ui.base.Callback
import com.google.android.material.snackbar.Snackbar
import com.google.android.material.textfield.TextInputEditText
import com.google.android.material.textfield.TextInputLayout
import androidx.appcompat.content.res.AppCompatResources as DrawableLoader
import family.FamilyView2 as FamilyViewContract
import family.FamilyView2.DisplayMode
import ru.tinkoff.decoro.MaskImpl
import familymodel.FamilyMember
import app.ui.funds.PaymentItem
import order_map.ThemeColor
import ru.tinkoff.decoro.parser.UnderscoreDigitSlotsParser
import ru.zenrenix.taxophone.R
import ru.zenrenix.taxophone.provider.auth_provider.internal.AuthMaskConstants
import ru.zenrenix.taxophone.provider.client_info_provider.models.ClientInfo
import ru.zenrenix.taxophone.provider.payment_provider.models.BankCard
import ru.zenrenix.taxophone.ui.family.views.EmployeeItemView
import ru.zenrenix.taxophone.utils.BitmapUtils
import ru.zenrenix.taxophone.view.view.CashLessItemView
import ru.zenrenix.taxophone.view.view.PaymentOptionView
import ru.zenrenix.taxophone.view.view.TaxophoneCheckbox
import ru.zenrenix.taxophone.view.view.main_menu.TopBarView
import ru.tinkoff.decoro.slots.PredefinedSlots
import ru.tinkoff.decoro.watchers.MaskFormatWatcher
import ui.widgets.OverScrollView

/**
 * Both the scrolling container and the contract view for the family screen. The presenter drives
 * it entirely through the overridden contract methods.
 */
class FamilyView(context: Context) : OverScrollView(context), FamilyViewContract {

    //region Binding

    @BindView(R.id.root_view) lateinit var rootLayout: ConstraintLayout
    /**
     * Handed to setupOverScroll in initLayout, so it must be bound before that call.
     */
    @BindView(R.id.family_root_view) lateinit var scrollView: NestedScrollView
    /**
     * Overlay shown only while setLoadingVisible(true) is in effect. The form and result panels
     * hide it.
     */
    @BindView(R.id.white_flap) lateinit var whiteFlap: View
    @BindView(R.id.family_payments_title) lateinit var familyPaymentsTitleTextView: TextView
    @BindView(R.id.family_members_title) lateinit var familyMembersTitleTextView: TextView
    @BindView(R.id.family_payments_items) lateinit var paymentsContainerLayout: LinearLayout
    @BindView(R.id.family_members_subtitle) lateinit var familyMembersSubtitleTextView: TextView
    @BindView(R.id.family_payments_delimiter) lateinit var paymentsDelimiterView: View
    @BindView(R.id.family_payments_title_divider_0) lateinit var familyPaymentsTitleDividerView: View
    @BindView(R.id.family_payments_subtitle) lateinit var familyPaymentsSubtitleTextView: TextView
    @BindView(R.id.family_members_divider) lateinit var familyPaymentsSubtitleDividerView: View
    @BindView(R.id.family_push_delimiter) lateinit var pushDelimiterView: View
    @BindView(R.id.family_push_title) lateinit var familyPushTitleTextView: TextView
    @BindView(R.id.family_push_title_divider) lateinit var familyPushTitleDividerView: View
    @BindView(R.id.family_push_subtitle) lateinit var familyPushSubtitleTextView: TextView
    /**
     * Its checked state is what isEditable reports, and loadInviteState wires its listener.
     */
    @BindView(R.id.layout_settings_push_info_family_order_create) lateinit var familyOrderCreatePush: TaxophoneCheckbox
    /**
     * Its checked state is what hasPendingInvite reports, and loadPaymentState wires its listener.
     */
    @BindView(R.id.layout_settings_push_info_family_order_finish) lateinit var familyOrderFinishPush: TaxophoneCheckbox
    @BindView(R.id.family_members) lateinit var familyMembersLayout: LinearLayout
    @BindView(R.id.family_payments_name_value) lateinit var nameTextInput: TextInputEditText
    @BindView(R.id.family_payments_phone_value) lateinit var phoneTextInput: TextInputEditText
    @BindView(R.id.invite_family_members) lateinit var inviteFamilyMemberButton: Button
    @BindView(R.id.family_payments_invite_send) lateinit var inviteFamilyMemberSendButton: Button
    @BindView(R.id.family_invite_result_header) lateinit var familyInviteResultComment: TextView
    @BindView(R.id.family_invite_result_img) lateinit var familyInviteResultImage: ImageView
    @BindView(R.id.load_progress) lateinit var actionInProgress: ProgressBar

    /**
     * Assigned only in setupTopBar. setTopBarTitle before that throws
     * UninitializedPropertyAccessException.
     */
    lateinit var topBarView: TopBarView

    //endregion

    private val paymentOptionViews: MutableList<PaymentOptionView> = mutableListOf()

    /**
     * Holds the last snackbar so that showMessage can dismiss it before showing a new one and
     * hideProgress can close it.
     */
    private var snackbar: Snackbar? = null

    /**
     * Points to the cashless row of the latest showInviteForm build. It is replaced, not cleared,
     * on rebuild.
     */
    private var cashLessItem: CashLessItemView? = null

    /**
     * Bonus row of the latest build. updateBonusItem does nothing while it is null.
     */
    private var bonusItem: PaymentOptionView? = null

    /**
     * Add-card row of the latest build. setBalanceVisible and configureAddCardItem do nothing
     * while it is null.
     */
    private var addCardItem: PaymentOptionView? = null

    private var sberPayItem: PaymentOptionView? = null

    private var updatingCardsItem: PaymentOptionView? = null

    /**
     * Created by setPhoneMaskAndWatcher. setMemberSelectable detaches and re-attaches it around
     * clearing the phone field.
     */
    private var phoneMaskWatcher: MaskFormatWatcher? = null

    /**
     * Enabled state captured when loading starts. It stays null until the first
     * setLoadingVisible(true) and is read back as false if still null.
     */
    private var inviteButtonWasEnabled: Boolean? = null

    private var sendButtonWasEnabled: Boolean? = null

    /**
     * Cleared while loading. Payment, switch and invite-button handlers check it and ignore input
     * when false.
     */
    private var interactionEnabled: Boolean = true

    /**
     * Selected payment ids, such as "cash_less", "bonus" or a card id. Lookups build fresh
     * PaymentItem instances, so matching depends on PaymentItem's equals.
     */
    private var selectedPaymentItems: ArrayList<PaymentItem> = arrayListOf()

    /**
     * Returns the live list, so the caller sees later click edits and its own changes reach the
     * view.
     */
    override fun getSelectedItems(): ArrayList<PaymentItem> = selectedPaymentItems

    override fun setSelectedItems(items: List<PaymentItem>) {
        // Copies the items into a new list. Existing rows are not redrawn, so their check icons
        // match the list only once rows are rebuilt.
        selectedPaymentItems = ArrayList(items)
    }

    /**
     * Runs before the displayMode and familyMember initializers below. initLayout touches only
     * bound views, so the order does no harm.
     */
    init {
        initLayout()
    }

    private var displayMode: DisplayMode = DisplayMode.MAIN

    override fun getDisplayMode(): DisplayMode = displayMode

    /**
     * Only stores the mode. No view is shown or hidden here.
     */
    override fun setDisplayMode(mode: DisplayMode) {
        displayMode = mode
    }

    override fun onReadyToShow() = Unit

    /**
     * Styles the shared top bar first, then sets the title, and calls onReadyToShow last. A null
     * callback makes the bar's clicks do nothing.
     */
    override fun setupTopBar(topBarView: TopBarView, callback: Callback?) {
        this.topBarView = topBarView
        topBarView.run {
            shouldShowTitle = true
            setBackButtonFlags(true, false)
            applyTitleStyle()
            setBackgroundType(ThemeColor.WHITE)
            setBackBackgroundType(ThemeColor.WHITE)
            setClickListener {
                callback?.call()
            }
        }
        topBarView.setTitle(topBarView.context.getString(R.string.nav_item_favorites_family_msg))
        topBarView.onReadyToShow()
    }

    /**
     * Requires setupTopBar to have run first, because topBarView is lateinit.
     */
    override fun setTopBarTitle(name: String?) {
        topBarView.setTitle(name)
        topBarView.onReadyToShow()
    }

    //region Members

    override fun showEmployees(
        employees: List<ClientInfo.Employee>?,
        editMemberListener: (Int) -> Unit,
        employeeRemoveListener: (Int) -> Unit
    ) {
        // Clears the old rows so repeated calls replace the list instead of appending. A null list
        // leaves the container empty.
        familyMembersLayout.removeAllViews()
        employees?.forEach { employee ->
            val itemView = EmployeeItemView(context)
            itemView.employee = employee
            itemView.setRemoveVisible(true)
            itemView.setOnClickListener {
                // The edit callback fires 150 ms after the click, on the main thread. It does not
                // check interactionEnabled, so it still fires during loading.
                Handler(Looper.getMainLooper()).postDelayed({
                    editMemberListener.invoke(employee.id)
                }, 150)
            }
            // The remove listener is passed through unchanged and receives an Int id from the row.
            itemView.setOnRemoveEmployeeListener(employeeRemoveListener)
            familyMembersLayout.addView(itemView)
        }
    }

    /**
     * Writes the members subtitle, not the payments one. hideBottomBar later reads this text to
     * decide whether the subtitle is shown.
     */
    override fun setPaymentSubtitle(value: String?) {
        // A null or empty value clears the text, which keeps hideBottomBar from showing an empty
        // subtitle.
        if (value != null && value.isNotEmpty()) {
            familyMembersSubtitleTextView.text = value
            familyMembersSubtitleTextView.visibility = View.VISIBLE
        } else {
            familyMembersSubtitleTextView.text = null
            familyMembersSubtitleTextView.visibility = View.GONE
        }
    }

    //endregion

    //region Invite

    private var familyMember: FamilyMember = FamilyMember()

    override fun getFamilyMember(): FamilyMember = familyMember

    override fun setFamilyMember(member: FamilyMember) {
        familyMember = member
    }

    /**
     * Reads the field directly and trims it, so "  Ann " yields "Ann". familyMember may hold a
     * value saved earlier.
     */
    override fun getFamilyMemberName(): String = nameTextInput.text.toString().trim()

    override fun getFamilyMemberPhone(): String = phoneTextInput.text.toString().trim()

    /**
     * Sets the checkbox before attaching the new listener, so this call's own setChecked cannot
     * reach onChangeState. Later toggles reach it only while interactionEnabled is true.
     */
    override fun loadInviteState(onChangeState: (Boolean) -> Unit, state: Boolean) {
        familyOrderCreatePush.setChecked(state)
        familyOrderCreatePush.setSwitchListener {
            if (interactionEnabled) {
                onChangeState(it)
            }
        }
    }

    /**
     * Switches to the result panel whatever the name suggests. It hides every main and form view,
     * then shows the comment and image. True shows the success text with the animated check, and
     * false shows the error text and mark. The name and phone TextInputLayouts are reached as
     * parent.parent of each edit text.
     */
    override fun setInviteButtonEnabled(enabled: Boolean) {
        familyPaymentsTitleTextView.visibility = View.GONE
        familyPaymentsSubtitleTextView.visibility = View.GONE
        paymentsContainerLayout.visibility = View.GONE
        familyMembersTitleTextView.visibility = View.GONE
        familyMembersSubtitleTextView.visibility = View.GONE
        familyMembersLayout.visibility = View.GONE
        inviteFamilyMemberButton.visibility = View.GONE
        whiteFlap.visibility = View.GONE
        paymentsDelimiterView.visibility = View.GONE
        familyPaymentsTitleDividerView.visibility = View.GONE
        familyPaymentsSubtitleDividerView.visibility = View.GONE
        pushDelimiterView.visibility = View.GONE
        familyPushTitleTextView.visibility = View.GONE
        familyPushTitleDividerView.visibility = View.GONE
        familyPushSubtitleTextView.visibility = View.GONE
        familyOrderCreatePush.visibility = View.GONE
        familyOrderFinishPush.visibility = View.GONE
        (nameTextInput.parent.parent as TextInputLayout).visibility = View.GONE
        (phoneTextInput.parent.parent as TextInputLayout).visibility = View.GONE
        inviteFamilyMemberSendButton.visibility = View.GONE
        familyInviteResultComment.visibility = View.VISIBLE
        familyInviteResultImage.visibility = View.VISIBLE
        if (enabled) {
            familyInviteResultComment.text = context.getText(R.string.family_member_invite_success)
            familyInviteResultImage.setImageResource(R.drawable.animated_check)
            // Only an Animatable drawable is started. Any other drawable simply displays.
            if (familyInviteResultImage.drawable is Animatable) {
                (familyInviteResultImage.drawable as Animatable).start()
            }
        } else {
            familyInviteResultComment.text = context.getText(R.string.family_member_invite_error)
            familyInviteResultImage.setImageResource(R.drawable.error_mark)
        }
    }

    override fun setSendInviteButtonText(text: String) {
        inviteFamilyMemberSendButton.text = text
    }

    /**
     * The visible flag sets enabled, clickable and focusable together. The button's visibility is
     * left alone.
     */
    override fun setInviteMemberButtonState(visible: Boolean) {
        inviteFamilyMemberButton.isEnabled = visible
        inviteFamilyMemberButton.isClickable = visible
        inviteFamilyMemberButton.isFocusable = visible
    }

    /**
     * This handler does not check interactionEnabled. During loading the send button is disabled
     * by setLoadingVisible instead.
     */
    override fun setInviteMemberSendHandler(sendHandler: () -> Unit) {
        inviteFamilyMemberSendButton.setOnClickListener { sendHandler.invoke() }
    }

    override fun setInviteMemberSendState(visible: Boolean) {
        inviteFamilyMemberSendButton.isEnabled = visible
        inviteFamilyMemberSendButton.isClickable = visible
        inviteFamilyMemberSendButton.isFocusable = visible
    }

    /**
     * No dialog is shown here. The method reconfigures the invite button with an enabled state, a
     * label taken from dropNumber, and a click handler gated by interactionEnabled.
     */
    override fun showConfirmDialog(
        dropNumber: String?,
        visible: Boolean,
        dropHandler: () -> Unit
    ) {
        setInviteMemberButtonState(visible)
        inviteFamilyMemberButton.text = dropNumber
        inviteFamilyMemberButton.setOnClickListener {
            if (interactionEnabled) {
                dropHandler.invoke()
            }
        }
    }

    /**
     * Each call installs a new mask watcher and adds two more text watchers without removing
     * earlier ones, so repeated calls stack validation callbacks.
     */
    override fun requestFamilyMember(
        validateHandler: (FamilyMember?) -> Unit,
        phoneMask: String
    ) {
        setPhoneMaskAndWatcher(phoneMask)
        addInputWatcher(nameTextInput, validateHandler)
        addInputWatcher(phoneTextInput, validateHandler)
    }

    /**
     * Only resets the pending member to a fresh FamilyMember. Showing the form is done by
     * setMemberSelectable.
     */
    override fun showInviteScreen() {
        familyMember = FamilyMember()
    }

    /**
     * Restores the main panel's titles, switch titles, descriptions and input hints from
     * resources. Visibility is not changed.
     */
    override fun hideInviteScreen() {
        familyPaymentsTitleTextView.setText(R.string.family_payments_title)
        familyPaymentsSubtitleTextView.setText(R.string.family_payments_subtitle)
        familyMembersTitleTextView.setText(R.string.family_members_title)
        familyPushTitleTextView.setText(R.string.push_request)
        familyPushSubtitleTextView.setText(R.string.family_members_push_subtitle)
        familyOrderCreatePush.setTitleText(R.string.family_members_push_create_order)
        familyOrderCreatePush.setTitleStyleBold(false)
        familyOrderCreatePush.setDescText(null)
        familyOrderFinishPush.setTitleText(R.string.family_members_push_finish_order)
        familyOrderFinishPush.setTitleStyleBold(false)
        familyOrderFinishPush.setDescText(null)
        (nameTextInput.parent.parent as TextInputLayout).hint = context.getString(R.string.family_members_phone_hint)
        (phoneTextInput.parent.parent as TextInputLayout).hint = context.getString(R.string.auth_view_phone_hint)
    }

    /**
     * Switches to the form panel by hiding the main and result views and showing both inputs and
     * the send button.
     */
    override fun setMemberSelectable(selectable: Boolean) {
        familyPaymentsTitleTextView.visibility = View.GONE
        familyPaymentsSubtitleTextView.visibility = View.GONE
        paymentsContainerLayout.visibility = View.GONE
        familyMembersTitleTextView.visibility = View.GONE
        familyMembersSubtitleTextView.visibility = View.GONE
        familyMembersLayout.visibility = View.GONE
        inviteFamilyMemberButton.visibility = View.GONE
        whiteFlap.visibility = View.GONE
        paymentsDelimiterView.visibility = View.GONE
        familyPaymentsTitleDividerView.visibility = View.GONE
        familyPaymentsSubtitleDividerView.visibility = View.GONE
        pushDelimiterView.visibility = View.GONE
        familyPushTitleTextView.visibility = View.GONE
        familyPushTitleDividerView.visibility = View.GONE
        familyPushSubtitleTextView.visibility = View.GONE
        familyOrderCreatePush.visibility = View.GONE
        familyOrderFinishPush.visibility = View.GONE
        familyInviteResultComment.visibility = View.GONE
        familyInviteResultImage.visibility = View.GONE
        if (selectable) {
            // Name and phone are copied into locals first. Setting the name fires the input
            // watchers, and saveFamilyMemberInput would then overwrite familyMember.phone with the
            // phone field's old text.
            val name = familyMember.name
            val phone = familyMember.phone
            nameTextInput.setText(name)
            phoneTextInput.setText(phone)
        } else {
            // Each setText fires the input watchers, so familyMember is rewritten and
            // validateHandler runs for each cleared field.
            nameTextInput.setText("")
            // The mask watcher is removed before the phone is cleared and reinstalled after, so
            // the clearing text change bypasses mask formatting.
            resetPhoneMask()
            phoneTextInput.setText("")
            attachPhoneMask()
        }
        (nameTextInput.parent.parent as TextInputLayout).visibility = View.VISIBLE
        (phoneTextInput.parent.parent as TextInputLayout).visibility = View.VISIBLE
        inviteFamilyMemberSendButton.visibility = View.VISIBLE
    }

    //endregion

    //region Payment

    private fun configureAddCardItem() {
        // Applies the same enabled look that setBalanceVisible(true) applies to the add-card row.
        addCardItem?.run {
            setTitle(R.string.select_payment_options_add_card)
            bindIcon(BitmapUtils.getAccentDrawable(R.drawable.ic_add_card), false, false)
            setActiveTitle(true)
            setCheckIcon(BitmapUtils.getAccentTintedDrawable(R.drawable.ic_add_bank_card))
            isClickable = true
        }
    }

    /**
     * Styles the row stored in sberPayItem as an always-active action with the add-card check
     * icon.
     */
    private fun configureSberPayItem() {
        sberPayItem?.run {
            setTitle(R.string.add_sber_pay)
            bindIcon(DrawableLoader.getDrawable(context, R.drawable.ic_sberpay_logo_04), true, true)
            setActiveTitle(true)
            setCheckIcon(BitmapUtils.getAccentTintedDrawable(R.drawable.ic_add_bank_card))
            isClickable = true
        }
    }

    /**
     * The bonus row is active exactly when "bonus" is in selectedPaymentItems. Inactive rows get
     * grey icons, an empty radio icon and half alpha.
     */
    private fun updateBonusItem() {
        val isActive = selectedPaymentItems.contains(PaymentItem("bonus"))
        bonusItem?.run {
            setActiveTitle(isActive)
            setActiveAmount(isActive)
            setCheckIcon(
                if (isActive) {
                    BitmapUtils.getAccentTintedDrawable(R.drawable.icon_checkbox_active)
                } else {
                    ContextCompat.getDrawable(context, R.drawable.icon_radio_button_inactive_empty)
                }
            )
            bindIcon(
                if (isActive) {
                    BitmapUtils.getAccentDrawable(R.drawable.ic_bonus)
                } else {
                    BitmapUtils.getDrawableWithColor(R.drawable.ic_bonus, R.color.icon_disabled_color)
                },
                false,
                false
            )
            setCheckIcon(
                if (isActive) {
                    BitmapUtils.getAccentTintedDrawable(R.drawable.icon_checkbox_active)
                } else {
                    ContextCompat.getDrawable(context, R.drawable.icon_radio_button_inactive_empty)
                }
            )
            alpha = if (isActive) 1f else 0.5f
        }
    }

    /**
     * Returns without styling when no card rows are tracked. addPaymentCard therefore registers
     * the row before calling this.
     */
    private fun bindCardItem(cardView: PaymentOptionView, card: BankCard) {
        if (paymentOptionViews.isEmpty()) {
            return
        }
        val isActive = selectedPaymentItems.contains(PaymentItem(card.id))
        val icon: Drawable?
        val drawableId: Int
        // isVisa is tested first, so a card with both flags gets the Visa icon. The two branded
        // icons keep their own colours when active, while the generic card icon is accent-tinted.
        when {
            card.isVisa -> {
                drawableId = R.drawable.ic_visa
                icon = if (!isActive) {
                    BitmapUtils.getDrawableWithColor(drawableId, R.color.icon_disabled_color)
                } else {
                    ContextCompat.getDrawable(context, drawableId)
                }
            }
            card.isMastercard -> {
                drawableId = R.drawable.ic_mastercard
                icon = if (!isActive) {
                    BitmapUtils.getDrawableWithColor(drawableId, R.color.icon_disabled_color)
                } else {
                    ContextCompat.getDrawable(context, drawableId)
                }
            }
            else -> {
                drawableId = R.drawable.ic_bank_card
                icon = if (isActive) {
                    BitmapUtils.getAccentDrawable(R.drawable.ic_bank_card)
                } else {
                    BitmapUtils.getDrawableWithColor(drawableId, R.color.icon_disabled_color)
                }
            }
        }

        cardView.bindIcon(icon, false, false)
        cardView.setActiveTitle(isActive)
        cardView.setCheckIcon(
            if (isActive) {
                BitmapUtils.getAccentTintedDrawable(R.drawable.icon_checkbox_active)
            } else {
                ContextCompat.getDrawable(context, R.drawable.icon_radio_button_inactive_empty)
            }
        )
        // Inactive cards are drawn at half opacity, matching the bonus and cashless rows.
        cardView.alpha = if (isActive) 1f else 0.5f
    }

    /**
     * Skips duplicates, so the list holds each id at most once.
     */
    private fun selectItem(item: PaymentItem) {
        if (!selectedPaymentItems.contains(item)) {
            selectedPaymentItems.add(item)
        }
    }

    private fun deselectItem(item: PaymentItem) {
        selectedPaymentItems.remove(item)
    }

    /**
     * Rebuilds the payment container from scratch in a fixed order: cashless, bonus, the
     * sberPayItem row, cards, then add card. For example, a cashless balance, no bonus, no
     * sberPayItem and addCardVisible with two cards produce four rows: cashless, card one, card
     * two, add card. When addCardVisible is false, no card rows and no add-card row are built.
     */
    override fun showInviteForm(
        paymentListener: (PaymentItem) -> Unit,
        addFundsHandler: () -> Unit,
        hasCashlessBalance: Boolean,
        cashlessTitle: String?,
        cashlessCommentText: String?,
        cashlessAmount: String?,
        canUseSelectedCashless: Boolean,
        showAddSber: Boolean,
        addCardVisible: Boolean,
        cards: List<BankCard>?,
        bonusOn: Boolean,
        bonusAmount: String,
        addCardCommission: String?
    ) {
        paymentsContainerLayout.removeAllViews()
        if (hasCashlessBalance) {
            addCashLessItem(paymentListener, addFundsHandler, cashlessTitle, cashlessCommentText, cashlessAmount)
        }
        if (bonusOn) {
            addBonusItem(paymentListener, bonusAmount)
        }
        if (showAddSber) {
            addSberPayItem(paymentListener, addCardVisible)
        }
        if(addCardVisible) {
            addPaymentCards(paymentListener, cards, addCardCommission)
            addAddCardItem(paymentListener, addCardVisible)
        }
    }

    /**
     * Appends a greyed placeholder row with a progress indicator. Nothing here removes it. The
     * next showInviteForm clears it along with every other row.
     */
    override fun showUpdatingCards() {
        updatingCardsItem = PaymentOptionView(context).apply {
            bindIcon(BitmapUtils.getDrawableWithColor(R.drawable.ic_bank_card, R.color.icon_disabled_color), false, false)
            setTitle(R.string.select_payment_options_updating_cards)
            setActiveTitle(false)
            setCardProgress(true)
            setRemoveCardImageVisibility(false)
        }
        paymentsContainerLayout.addView(updatingCardsItem)
    }

    /**
     * Reports the checked state of the finish-order switch.
     */
    override fun hasPendingInvite(): Boolean = familyOrderFinishPush.isChecked()

    /**
     * Dismisses a still-shown snackbar first, so only one message is visible. The action's
     * snackbar!! reads the field at click time, which holds this snackbar unless a newer message
     * has replaced it.
     */
    override fun showMessage(text: String) {
        snackbar?.run {
            if (isShown) {
                dismiss()
            }
        }
        snackbar = Snackbar.make(rootLayout, text, Snackbar.LENGTH_SHORT).apply {
            setAction(R.string.app_error_dialog_btn) { snackbar!!.dismiss() }
            show()
        }
    }

    /**
     * Dismisses only the snackbar. The progress bar is controlled by setCommonLoadProgress.
     */
    override fun hideProgress() {
        snackbar?.dismiss()
    }

    /**
     * Reports the checked state of the create-order switch.
     */
    override fun isEditable(): Boolean = familyOrderCreatePush.isChecked()

    /**
     * Same pattern as loadInviteState, applied to the finish-order switch.
     */
    override fun loadPaymentState(onChangeState: (Boolean) -> Unit, state: Boolean) {
        familyOrderFinishPush.setChecked(state)
        familyOrderFinishPush.setSwitchListener {
            if (interactionEnabled) {
                onChangeState(it)
            }
        }
    }

    /**
     * Toggles the add-card row between its accent, clickable look and a greyed, non-clickable
     * look. It does nothing until showInviteForm has built that row.
     */
    override fun setBalanceVisible(visible: Boolean) {
        addCardItem?.run {
            if (visible) {
                setTitle(R.string.select_payment_options_add_card)
                bindIcon(BitmapUtils.getAccentDrawable(R.drawable.ic_add_card), false, false)
                setActiveTitle(true)
                setCheckIcon(BitmapUtils.getAccentTintedDrawable(R.drawable.ic_add_bank_card))
                isClickable = true
            } else {
                bindIcon(BitmapUtils.getDrawableWithColor(R.drawable.ic_add_card, R.color.icon_disabled_color), false, false)
                setActiveTitle(false)
                setCheckIcon(BitmapUtils.getTintedDrawable(R.drawable.ic_add_bank_card, R.color.footer_button_view_disabled_color))
                isClickable = false
            }
        }
    }

    override fun setCommonLoadProgress(enabled: Boolean) {
        actionInProgress.visibility = if (enabled) View.VISIBLE else View.GONE
    }

    /**
     * Loading blocks input through the flag, the overlay and disabled controls, and remembers the
     * two buttons' enabled states so they can be restored later.
     */
    override fun setLoadingVisible(visible: Boolean) {
        if (visible) {
            interactionEnabled = false
            whiteFlap.visibility = View.VISIBLE
            inviteFamilyMemberButton.alpha = 0.15f
            familyOrderCreatePush.isEnabled = false
            familyOrderFinishPush.isEnabled = false
            // The snapshot is taken before disabling. Calling with true twice overwrites it with
            // false. For example, an enabled invite button is saved as true on the first call and
            // false on the second, so hiding restores it disabled.
            inviteButtonWasEnabled = inviteFamilyMemberButton.isEnabled
            inviteFamilyMemberButton.isEnabled = false
            sendButtonWasEnabled = inviteFamilyMemberSendButton.isEnabled
            inviteFamilyMemberSendButton.isEnabled = false
        } else {
            whiteFlap.visibility = View.GONE
            inviteFamilyMemberButton.alpha = 1f
            familyOrderCreatePush.isEnabled = true
            familyOrderFinishPush.isEnabled = true
            // A null snapshot, meaning loading was never shown, restores the button as disabled.
            inviteFamilyMemberButton.isEnabled = inviteButtonWasEnabled ?: false
            inviteFamilyMemberSendButton.isEnabled = sendButtonWasEnabled ?: false
            // Input is re-enabled only after every control is restored.
            interactionEnabled = true
        }
    }

    //endregion

    //region Utilities

    override fun hideBottomBar() {
        (nameTextInput.parent.parent as TextInputLayout).visibility = View.GONE
        (phoneTextInput.parent.parent as TextInputLayout).visibility = View.GONE
        // Together with the two lines above, this hides the form and result panel and brings back
        // the main panel's sections.
        inviteFamilyMemberSendButton.visibility = View.GONE
        familyInviteResultComment.visibility = View.GONE
        familyInviteResultImage.visibility = View.GONE
        familyPaymentsTitleTextView.visibility = View.VISIBLE
        familyPaymentsSubtitleTextView.visibility = View.VISIBLE
        paymentsContainerLayout.visibility = View.VISIBLE
        familyMembersTitleTextView.visibility = View.VISIBLE
        // Shows the members subtitle only if setPaymentSubtitle left text in it.
        if (familyMembersSubtitleTextView.text.isNotEmpty()) {
            familyMembersSubtitleTextView.visibility = View.VISIBLE
        } else {
            familyMembersSubtitleTextView.visibility = View.GONE
        }
        familyMembersLayout.visibility = View.VISIBLE
        inviteFamilyMemberButton.visibility = View.VISIBLE
        paymentsDelimiterView.visibility = View.VISIBLE
        familyPaymentsTitleDividerView.visibility = View.VISIBLE
        familyPaymentsSubtitleDividerView.visibility = View.VISIBLE
        pushDelimiterView.visibility = View.VISIBLE
        familyPushTitleTextView.visibility = View.VISIBLE
        familyPushTitleDividerView.visibility = View.VISIBLE
        familyPushSubtitleTextView.visibility = View.VISIBLE
        familyOrderCreatePush.visibility = View.VISIBLE
        familyOrderFinishPush.visibility = View.VISIBLE
    }

    /**
     * Hides the keyboard for whichever input holds focus, otherwise for this view.
     */
    override fun dismissKeyboard() {
        when {
            nameTextInput.hasFocus() -> hideKeyboard(nameTextInput)
            phoneTextInput.hasFocus() -> hideKeyboard(phoneTextInput)
            else -> hideKeyboard(this)
        }
    }

    /**
     * Inflates with attachToRoot set to true, so the layout becomes this view's child.
     * ButterKnife.bind must follow inflation because the ids exist only afterwards, and
     * setupOverScroll needs the bound scrollView.
     */
    private fun initLayout() {
        LayoutInflater.from(context).inflate(R.layout.layout_family_view, this, true)
        ButterKnife.bind(this)
        setupOverScroll(scrollView)
    }

    //endregion

    //region View Builders

    private fun addCashLessItem(
            switchListener: (PaymentItem) -> Unit,
            addFundsHandler: () -> Unit,
            subTitle: String?,
            comment: String?,
            amount: String?
    ) {
        // Builds the cashless row, adds it to the container and keeps it in cashLessItem for
        // updateCashLessItem.
        cashLessItem = CashLessItemView(context).apply {
            setTitle(R.string.activity_balance_item_client_type_individual)
            setSubTitle(subTitle)
            setComment(comment)
            setAmount(amount)
            val cashlessItem = PaymentItem("cash_less")
            setClickListener {
                if (interactionEnabled) {
                    if (!selectedPaymentItems.contains(cashlessItem)) {
                        selectItem(cashlessItem)
                    } else {
                        deselectItem(cashlessItem)
                    }
                    // If the toggle leaves nothing but bonus, or nothing at all, the whole
                    // selection is cleared. For example, [cash_less, bonus] becomes [bonus] after
                    // the tap, then [] here, and the bonus row is redrawn inactive.
                    if (!hasNonBonusSelection()) {
                        selectedPaymentItems.clear()
                        updateBonusItem()
                    }
                    // The listener is told only after the list has been updated. This row's own
                    // look is redrawn only when updateCashLessItem runs at build time.
                    switchListener(cashlessItem)
                }
            }
            // Add-funds is ignored unless cashless is currently selected.
            setAddFundsClickListener {
                if (interactionEnabled) {
                    if (selectedPaymentItems.contains(cashlessItem)) {
                        addFundsHandler.invoke()
                    }
                }
            }

        }.also { paymentsContainerLayout.addView(it) }
        updateCashLessItem()
    }

    /**
     * Resets the tracked card rows before adding. Null or empty cards add none.
     */
    private fun addPaymentCards(paymentListener: (PaymentItem) -> Unit, cards: List<BankCard>?, addCardCommission: String?) {
        paymentOptionViews.clear()
        if (cards?.isNotEmpty() == true) {
            cards.forEach { card -> addPaymentCard(paymentListener, card, addCardCommission) }
        }
    }

    /**
     * Mirrors updateBonusItem for the cashless row, keyed on "cash_less".
     */
    private fun updateCashLessItem() {
        val isActive = selectedPaymentItems.contains(PaymentItem("cash_less"))
        cashLessItem?.apply {
            setActiveTitle(isActive)
            setIcon(if (isActive) BitmapUtils.getAccentDrawable(R.drawable.ic_individual) else {
                BitmapUtils.getDrawableWithColor(R.drawable.ic_individual, R.color.icon_disabled_color)
            } )
            setCheckIcon(if (isActive) BitmapUtils.getAccentTintedDrawable(R.drawable.icon_checkbox_active) else {
                ContextCompat.getDrawable(context, R.drawable.icon_radio_button_inactive_empty)
            })
            alpha = if (isActive) 1.0f else 0.5f
        }
    }

    /**
     * True when anything other than a lone bonus is selected. [] gives false, [bonus] gives false,
     * [card] gives true, and [bonus, card] gives true by size alone.
     */
    private fun hasNonBonusSelection() = when {
        selectedPaymentItems.size > 1 -> true
        selectedPaymentItems.isEmpty() -> false
        selectedPaymentItems[0].id != "bonus" -> true
        else -> false
    }

    /**
     * Builds the bonus row and draws it from the current selection.
     */
    private fun addBonusItem(
            onSwitch: (PaymentItem) -> Unit,
            bonusAmount: String
    ) {
        bonusItem = PaymentOptionView(context)
        val bonusPaymentItem = PaymentItem("bonus")
        bonusItem?.run {
            setTitle(R.string.select_payment_options_bonus)
            setAmount(bonusAmount)
            setRemoveCardImageVisibility(false)
            setClickListener {
                if (interactionEnabled) {
                    // Bonus can only be toggled while something else is selected. With an empty
                    // list the tap is ignored, so bonus never stands alone.
                    if (selectedPaymentItems.isEmpty()) {
                        return@setClickListener
                    }
                    if (!selectedPaymentItems.contains(bonusPaymentItem)) {
                        selectItem(bonusPaymentItem)
                    } else {
                        deselectItem(bonusPaymentItem)
                    }
                    onSwitch(bonusPaymentItem)
                }
            }
            paymentsContainerLayout.addView(bonusItem)
        }
        updateBonusItem()
    }

    /**
     * The addCardVisible flag is captured when the row is built. True emits "add_card" to the
     * listener, and false shows the card-limit message instead.
     */
    private fun addAddCardItem(onSwitch: (PaymentItem) -> Unit, addCardVisible: Boolean) {
        addCardItem =  PaymentOptionView(context).apply {
            setClickListener {
                if (interactionEnabled) {
                    if (addCardVisible) {
                        onSwitch(PaymentItem("add_card"))
                    } else {
                        showCardLimitError()
                    }
                }
            }

            setRemoveCardImageVisibility(false)
            setRippleBackground()

        }.also {
            paymentsContainerLayout.addView(it)
        }
        configureAddCardItem()
    }

    /**
     * Built whenever showAddSber is set, but its click still checks the captured addCardVisible.
     * True emits "add_sber", and false shows the card-limit message.
     */
    private fun addSberPayItem(onSwitch: (PaymentItem) -> Unit, addCardVisible: Boolean) {
        sberPayItem =  PaymentOptionView(context).apply {
            setClickListener {
                if (interactionEnabled) {
                    if (addCardVisible) {
                        onSwitch(PaymentItem("add_sber"))
                    } else {
                        showCardLimitError()
                    }
                }
            }

            setRemoveCardImageVisibility(false)
            setRippleBackground()

        }.also {
            paymentsContainerLayout.addView(it)
        }
       configureSberPayItem()
    }

    /**
     * Each card row toggles its card id. The same lone-bonus rule as the cashless row then applies
     * before the listener is called.
     */
    private fun addPaymentCard(onSwitch: (PaymentItem) -> Unit, card: BankCard, addCardCommission: String?) {
        PaymentOptionView(context).apply {
            setClickListener {
                if (interactionEnabled) {
                    val paymentItem = PaymentItem(card.id)
                    if (!selectedPaymentItems.contains(paymentItem)) {
                        selectItem(paymentItem)
                    } else {
                        deselectItem(paymentItem)
                    }
                    if (!hasNonBonusSelection()) {
                        selectedPaymentItems.clear()
                        updateBonusItem()
                    }
                    onSwitch(paymentItem)
                }
            }

            setTitle(card.displayNumber)
            // The commission line is added unless the value is null, "0" or empty. For example,
            // "1.5" is formatted into the commission string.
            if (addCardCommission != null && addCardCommission != "0" && addCardCommission != "") {
                setComment(context.getString(R.string.select_payment_options_card_commission, addCardCommission))
            }
            setRemoveCardImageVisibility(false)

        }.also {
            // The row is tracked before bindCardItem, which returns early while the tracked list
            // is empty.
            paymentOptionViews.add(it)
            paymentsContainerLayout.addView(it)
            bindCardItem(it, card)
        }
    }

    //endregion

    //region Attachments

    private fun showCardLimitError() {
        // Reuses showMessage, so any shown snackbar is replaced by this message.
        val cardLimitError = context.getString(R.string.activity_add_card_limit)
        showMessage(cardLimitError)
    }

    //endregion

    //region Listeners

    private fun addInputWatcher(input: TextInputEditText, validateHandler: (FamilyMember) -> Unit) {
        // Both inputs get the same watcher. Every edit in either field saves both fields, then
        // hands the member to validateHandler.
        input.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) = Unit

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) = Unit

            override fun afterTextChanged(s: Editable?) {
                saveFamilyMemberInput()
                validateHandler(familyMember)
            }
        })
    }

    /**
     * Mutates the current familyMember in place. After setFamilyMember, the caller's object
     * receives these values.
     */
    private fun saveFamilyMemberInput() {
        familyMember.name = nameTextInput.text.toString().trim()
        familyMember.phone = phoneTextInput.text.toString().trim()
    }

    //endregion

    //region Phone Mask

    private fun setPhoneMaskAndWatcher(mask: String?) {
        // A null or empty mask falls back to a single slot. Otherwise the old prefix is replaced
        // with the new one and the underscore pattern is parsed into digit slots.
        val maskSlots = if (mask.isNullOrEmpty()) {
            PredefinedSlots.SINGLE_SLOT
        } else mask
                .replace(AuthMaskConstants.OLD_PREFIX.toString(), AuthMaskConstants.NEW_PREFIX.toString())
                .run(UnderscoreDigitSlotsParser()::parseSlots)
        // Builds a terminated mask from the slots and installs its watcher on the phone input. The
        // field keeps only the newest watcher.
        phoneMaskWatcher = MaskImpl.createTerminated(maskSlots).run(::MaskFormatWatcher).apply {
            installOn(phoneTextInput)
        }
    }

    /**
     * Detaches the mask while leaving the watcher stored for attachPhoneMask.
     */
    private fun resetPhoneMask() {
        phoneMaskWatcher?.removeFromTextView()
    }

    /**
     * Reinstalls the stored watcher. It does nothing if requestFamilyMember never created one.
     */
    private fun attachPhoneMask() {
        phoneMaskWatcher?.installOn(phoneTextInput)
    }

    //endregion

    companion object

}
