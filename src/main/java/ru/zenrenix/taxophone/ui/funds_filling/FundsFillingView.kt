/*
 * A scrolling screen for topping up an account balance. It inflates its own layout, binds child
 * views through ButterKnife and implements FundsFillingView2, so a caller can set the client info,
 * the amount and the action button state, and rebuild a list of payment rows. showPaymentOptions
 * clears the list container and appends, in this order, a google_pay row, the sberPayItem row, one
 * row per bank card and an add-card row. Each row's click lambda stores a PaymentItem in
 * selectedPaymentItem and hands it to the caller's listener, but only while listElementClickable
 * is true. selectedPaymentItem is shared state: the caller can read or replace it, and the
 * selection updaters fill it with the first google_pay or card row built while its id is still
 * empty. bindBalanceViews must run before setBalanceVisible, because the wait views are lateinit
 * and are not bound from the layout.
 */
package ru.zenrenix.taxophone.ui.funds_filling

import android.content.Context
import android.graphics.Color
import android.graphics.drawable.Animatable
import android.view.LayoutInflater
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView

import androidx.appcompat.app.AppCompatActivity
import androidx.constraintlayout.widget.Group
import androidx.core.content.ContextCompat
import androidx.core.widget.NestedScrollView

import ui.widgets.OverScrollView

import butterknife.BindView
import butterknife.ButterKnife

import order_map.ThemeColor

import app.ui.base.Callback

import app.ui.funds.FundsFillingView2
import app.ui.funds.PaymentItem

import androidx.core.content.ContextCompat as DrawableResources

import ru.zenrenix.taxophone.R
import ru.zenrenix.taxophone.provider.client_info_provider.models.ClientInfo
import ru.zenrenix.taxophone.provider.payment_provider.models.BankCard
import ru.zenrenix.taxophone.utils.BitmapUtils
import ru.zenrenix.taxophone.utils.animation_utils.AnimationUtils2
import ru.zenrenix.taxophone.view.view.PaymentOptionView
import ru.zenrenix.taxophone.view.view.main_menu.TopBarView
import ui.dialog.AppDialogFragment

class FundsFillingView(context: Context) : OverScrollView(context), FundsFillingView2 {

    /**
     * Hidden by setupStaticTexts and made visible only in the completion lambda of the
     * transferConfirmed animation in hideError.
     */
    @BindView(R.id.transfer_confirmed_img_msg)
    lateinit var transferConfirmedMsg: TextView

    @BindView(R.id.transfer_confirmed_img)
    lateinit var transferConfirmed: ImageView

    @BindView(R.id.item_payment_options_amount)
    lateinit var amountTextView: TextView

    @BindView(R.id.user_info_load_progress)
    lateinit var userInfoLoad: ProgressBar

    @BindView(R.id.bonus_selected_value)
    lateinit var valueEditText: EditText

    @BindView(R.id.amount_selected_value_hint)
    lateinit var valueHintTextView: TextView

    @BindView(R.id.account_group)
    lateinit var clientInfoGroup: Group

    @BindView(R.id.payment_options_list_layout)
    lateinit var cardsContainerLayout: LinearLayout

    @BindView(R.id.payment_options_list_scroller)
    lateinit var cardsContainerScroll: NestedScrollView

    @BindView(R.id.action_button)
    lateinit var actionButton: Button

    /**
     * Not bound from the layout. It is supplied by bindBalanceViews, and reading it earlier throws
     * UninitializedPropertyAccessException, as do the two wait fields below.
     */
    private lateinit var waitShadowView: View

    private lateinit var waitProgressBar: ProgressBar

    private lateinit var waitMsgTextView: TextView

    /**
     * Assigned by addSberPayItem; while it is null, setPaymentEnabled returns without doing
     * anything.
     */
    private var sberPayItem: PaymentOptionView? = null

    private var addCardItem: PaymentOptionView? = null

    private var googlePayItem: PaymentOptionView? = null

    private var updatingCardItem: PaymentOptionView? = null

    @BindView(R.id.item_payment_options_title)
    lateinit var titleTextView: TextView

    @BindView(R.id.item_payment_options_subtitle)
    lateinit var subtitleTextView: TextView

    @BindView(R.id.account_icon)
    lateinit var accountImageView: ImageView

    /**
     * Starts with an empty id, which updateGooglePaySelection and updateCardSelection test before
     * picking a default. showPaymentOptions never resets it, so a choice survives a rebuild of the
     * list.
     */
    private var selectedPaymentItem: PaymentItem = PaymentItem("")

    override fun getSelectedPaymentItem(): PaymentItem = selectedPaymentItem

    override fun setSelectedPaymentItem(paymentItem: PaymentItem) {
        selectedPaymentItem = paymentItem
    }

    private val cardItems = mutableListOf<PaymentOptionView>()

    /**
     * Read inside each row's click lambda at click time, so changing it also affects rows that
     * already exist.
     */
    private var listElementClickable: Boolean = true

    /**
     * Full opacity for the selected google_pay or card row; unselected rows drop to 0.35.
     */
    private val selectedAlpha = 1f

    private val unselectedAlpha = 0.35f

    /**
     * Wait in milliseconds before showError scrolls the card list to its bottom.
     */
    private val scrollDelayMs = 500L

    init {
        initView()
    }

    override fun onReadyToShow() {
    }

    /**
     * Restyles the existing sberPayItem row in place. The logo alpha is 255 (opaque) when enabled
     * and 75 of 255, about 29%, when disabled, and the check icon switches between accent and
     * disabled tints.
     */
    override fun setPaymentEnabled(paymentEnabled: Boolean) {
        if (sberPayItem == null) return

        with(sberPayItem!!) {
            val sberPayLogo = DrawableResources.getDrawable(context, R.drawable.ic_sberpay_logo_04)

            val addSberPayEnable = if (paymentEnabled) {
                sberPayLogo?.alpha = 255
                // The title is set only in the enabled branch, so a disabled row keeps whatever
                // title it had before.
                setTitle(R.string.add_sber_pay)
                bindIcon(sberPayLogo, true, true)
                setActiveTitle(true)
                setCheckIcon(BitmapUtils.getAccentTintedDrawable(R.drawable.ic_add_bank_card))
                true
            } else {
                sberPayLogo?.alpha = 75
                bindIcon(sberPayLogo, false, false)
                setActiveTitle(false)
                setCheckIcon(
                    BitmapUtils.getTintedDrawable(
                        R.drawable.ic_add_bank_card,
                        R.color.footer_button_view_disabled_color
                    )
                )
                false
            }
            // Clickability follows the value of the if-expression, so a disabled row ignores taps
            // entirely rather than reaching its click lambda.
            isClickable = addSberPayEnable
        }
    }

    /**
     * Appends a placeholder row with a card progress indicator after the rows already in the list,
     * without removing them. The next showPaymentOptions drops it through removeAllViews.
     */
    override fun hideContent() {
        val updatingCardView = PaymentOptionView(context)
        updatingCardView.run {
            selectedPaymentItem = PaymentItem("update")
            bindIcon(
                BitmapUtils.getDrawableWithColor(R.drawable.ic_bank_card, R.color.icon_disabled_color),
                false,
                false
            )
            setTitle(R.string.select_payment_options_updating_cards)
            setActiveTitle(false)
            setCardProgress(true)
            setRemoveCardImageVisibility(false)
        }

        updatingCardItem = updatingCardView
        cardsContainerLayout.addView(updatingCardView)
    }

    override fun showContent() {
        AnimationUtils2.animateVisibility(clientInfoGroup, false, null)
        AnimationUtils2.animateVisibility(valueEditText, false, null)
        AnimationUtils2.animateVisibility(valueHintTextView, false, null)
        AnimationUtils2.animateVisibility(cardsContainerScroll, false, null)
        AnimationUtils2.animateVisibility(cardsContainerLayout, false, null)
    }

    override fun setRefreshing(refreshing: Boolean) {
        actionButton.visibility = if (refreshing) View.VISIBLE else View.GONE
    }

    /**
     * INVISIBLE rather than GONE keeps the account group's space in the layout when it is hidden.
     */
    override fun setDialogVisible(visible: Boolean) {
        clientInfoGroup.visibility = if (visible) View.VISIBLE else View.INVISIBLE
    }

    /**
     * Stores the externally owned wait views and puts them in their default state: hidden, with
     * the standard wait message.
     */
    override fun bindBalanceViews(shadow: View, bar: ProgressBar, message: TextView) {
        waitShadowView = shadow
        waitProgressBar = bar
        waitMsgTextView = message
        resetWaitState()
    }

    override fun setBalanceVisible(visible: Boolean) {
        AnimationUtils2.animateVisibility(waitShadowView, visible, null)
        AnimationUtils2.animateVisibility(waitProgressBar, visible, null)
        AnimationUtils2.animateVisibility(waitMsgTextView, visible, null)
    }

    /**
     * Restyles addCardItem as enabled or disabled, with clickability to match. Nothing happens
     * until addAddCardItem has created that row.
     */
    override fun setToolbarVisible(visible: Boolean) {
        addCardItem?.apply {
            if (visible) {
                setTitle(R.string.select_payment_options_add_card)
                bindIcon(BitmapUtils.getAccentDrawable(R.drawable.ic_add_card), false, false)
                setActiveTitle(true)
                setCheckIcon(BitmapUtils.getAccentTintedDrawable(R.drawable.ic_add_bank_card))
                isClickable = true
            } else {
                bindIcon(
                    BitmapUtils.getDrawableWithColor(R.drawable.ic_add_card, R.color.icon_disabled_color),
                    false,
                    false
                )
                setActiveTitle(false)
                setCheckIcon(
                    BitmapUtils.getTintedDrawable(
                        R.drawable.ic_add_bank_card,
                        R.color.footer_button_view_disabled_color
                    )
                )
                isClickable = false
            }
        }
    }

    /**
     * The click listener forwards to callback only when one was given. onReadyToShow is called
     * after all styling so that the bar is shown already configured.
     */
    override fun setTopBar(topBarView: TopBarView, callback: Callback?) {
        topBarView.run {
            setShouldShowTitle(true)
            setTitle(context.getString(R.string.funds_filling_screen_title))
            applyTitleStyle()
            setBackgroundType(ThemeColor.WHITE)
            setBackBackgroundType(ThemeColor.WHITE)
            setClickListener {
                callback?.call()
            }
            setBackButtonFlags(true, false)
        }
        topBarView.onReadyToShow()
    }

    override fun showError() {
        // Posting puts the scroll on the view's message queue, where it runs after the delay
        // instead of during the current layout pass.
        cardsContainerScroll.postDelayed({ cardsContainerScroll.fullScroll(View.FOCUS_DOWN) }, scrollDelayMs)
    }

    /**
     * Fades in transferConfirmed. Only once that animation completes does it start the image's
     * drawable (if the drawable is Animatable) and show the message text.
     */
    override fun hideError() {
        AnimationUtils2.animateVisibility(transferConfirmed, true) {
            val drawable = transferConfirmed.drawable
            if (drawable is Animatable) {
                drawable.start()
            }
            transferConfirmedMsg.visibility = View.VISIBLE
        }
    }

    override fun getCurrentValueEditText(): EditText = valueEditText

    override fun setAmount(amount: String?) {
        // A null amount clears the text.
        amountTextView.text = amount
    }

    /**
     * Clickability and focusability are toggled together with the enabled state, so a disabled
     * button neither reacts to taps nor takes focus.
     */
    override fun setActionButtonEnabled(enabled: Boolean) {
        actionButton.run {
            isEnabled = enabled
            isClickable = enabled
            isFocusable = enabled
        }
    }

    override fun setActionButtonText(text: String) {
        actionButton.text = text
    }

    /**
     * The account name always goes into the subtitle, while isEntity picks both the title text and
     * the icon.
     */
    override fun setClientInfo(info: ClientInfo) {
        subtitleTextView.text = info.accountName
        if (info.isEntity) {
            titleTextView.text = context.getText(R.string.activity_balance_item_client_type_entity)
            accountImageView.setImageDrawable(BitmapUtils.getAccentDrawable(R.drawable.ic_acc_business))
        } else {
            titleTextView.text = context.getText(R.string.activity_balance_item_client_type_individual)
            accountImageView.setImageDrawable(BitmapUtils.getAccentDrawable(R.drawable.ic_individual))
        }
    }

    override fun setEditTextEnabled(enabled: Boolean) {
        valueEditText.isEnabled = enabled
    }

    override fun setListElementClickable(clickable: Boolean) {
        listElementClickable = clickable
    }

    /**
     * Always empties the container first. When showNewImplementation is false, nothing is added
     * and the container's visibility is left unchanged. For example, with google_pay shown, the
     * sberPayItem row off, bank cards allowed and two cards, the list gets four rows: google_pay,
     * card 1, card 2, add card. If the selection was empty, google_pay becomes selected and both
     * cards are dimmed.
     */
    override fun showPaymentOptions(
        listener: (PaymentItem) -> Unit,
        showNewImplementation: Boolean,
        showGooglePayItem: Boolean,
        canUseBankCard: Boolean,
        isPaymentEnabled: Boolean,
        canUseSberPay: Boolean,
        bankCard: List<BankCard>?,
        cardCommission: String?,
        errorHandler: () -> Unit
    ) {
        cardsContainerLayout.removeAllViews()
        if (showNewImplementation) {
            if (showGooglePayItem) addGooglePayItem(listener)
            if (canUseSberPay) addSberPayItem(listener, isPaymentEnabled, errorHandler)
            // The add-card row depends only on canUseBankCard, so it appears even when the card
            // list is null or empty.
            if (canUseBankCard) {
                addCardItems(listener, bankCard, cardCommission)
                addAddCardItem(listener, isPaymentEnabled, errorHandler)
            }
            cardsContainerLayout.visibility = View.VISIBLE
        }
    }

    override fun setProgressVisible(visible: Boolean) {
        userInfoLoad.visibility = if (visible) View.VISIBLE else View.GONE
    }

    /**
     * Shows a non-cancelable dialog right away instead of storing the listener. The first button
     * runs listener, and the second has no action. The view's context must be an AppCompatActivity
     * for the cast to succeed.
     */
    override fun setOnRetryListener(listener: () -> Unit) {
        AppDialogFragment.Builder(context as AppCompatActivity)
            .setTitleRes(R.string.dialog_about_unable_to_cancel_order_title)
            .setMessageRes(R.string.funds_transfer_error_message)
            .setFirstButton(R.string.chat_msg_send_error_repeat) {
                listener()
            }
            .setSecondButton(R.string.user_photo_select_dialog_negative, null)
            .setCancelable(false)
            .show(AppDialogFragment.Builder.randomTag())
    }

    override fun setOnActionClick(listener: (View) -> Unit) {
        actionButton.setOnClickListener { listener(it) }
    }

    /**
     * Passes valueEditText to hideKeyboard and leaves the field's text as it is.
     */
    override fun clearInput() {
        hideKeyboard(valueEditText)
    }

    /**
     * The layout is inflated without attaching and then added, and binding happens only after
     * addView, so ButterKnife finds the ids in this view's hierarchy. setupStaticTexts comes last
     * because it reads bound fields.
     */
    private fun initView() {
        val view = LayoutInflater.from(context)
            .inflate(R.layout.layout_funds_filling_view, this, false)
        addView(view)
        ButterKnife.bind(this)

        setupStaticTexts()
    }

    /**
     * Sets the default wait message and hides all three wait views.
     */
    private fun resetWaitState() {
        waitMsgTextView.text = context.getString(R.string.funds_filling_screen_amount_wait_msg)
        waitShadowView.visibility = View.GONE
        waitProgressBar.visibility = View.GONE
        waitMsgTextView.visibility = View.GONE
    }

    /**
     * Besides setting the hint and message texts, hides the confirmation image and message until
     * hideError reveals them.
     */
    private fun setupStaticTexts() {
        valueHintTextView.setText(R.string.funds_filling_screen_amount_hint)
        transferConfirmedMsg.setText(R.string.transfer_confirmed_msg)
        transferConfirmed.run {
            visibility = View.GONE
            transferConfirmedMsg.visibility = View.GONE
        }
    }

    /**
     * isPaymentEnabled is captured when the row is built. A tap while it is false goes to
     * errorHandler instead of the listener.
     */
    private fun addSberPayItem(
        listener: (PaymentItem) -> Unit,
        isPaymentEnabled: Boolean,
        errorHandler: () -> Unit
    ) = with(PaymentOptionView(context)) {
        setClickListener {
            if (listElementClickable) {
                if (isPaymentEnabled) {
                    selectedPaymentItem = PaymentItem("add_sber")
                    listener(selectedPaymentItem)
                } else {
                    handleError(errorHandler)
                }
            }
        }
        setRemoveCardImageVisibility(false)
        setRippleBackground()
        sberPayItem = this
        cardsContainerLayout.addView(this)
        // Always styles the new row as enabled, whatever isPaymentEnabled is. The click lambda
        // still checks the captured flag.
        setPaymentEnabled(true)
    }

    private fun addGooglePayItem(listener: (PaymentItem) -> Unit) =
        with(PaymentOptionView(context)) {
            setTitle("Google Pay")
            setRemoveCardImageVisibility(false)
            setClickListener {
                if (listElementClickable) {
                    selectedPaymentItem = PaymentItem("google_pay")
                    listener(selectedPaymentItem)
                }
            }
            googlePayItem = this
            // Selection styling is applied before the row is added, so the row appears already
            // highlighted or dimmed.
            updateGooglePaySelection()
            cardsContainerLayout.addView(this)
        }

    /**
     * Mirrors addSberPayItem: the captured isPaymentEnabled decides between selecting "add_card"
     * and calling errorHandler.
     */
    private fun addAddCardItem(
        listener: (PaymentItem) -> Unit,
        isPaymentEnabled: Boolean,
        errorHandler: () -> Unit
    ) = with(PaymentOptionView(context)) {
        setClickListener {
            if (listElementClickable) {
                if (isPaymentEnabled) {
                    selectedPaymentItem = PaymentItem("add_card")
                    listener(selectedPaymentItem)
                } else {
                    handleError(errorHandler)
                }
            }
        }
        setRemoveCardImageVisibility(false)
        setRippleBackground()
        addCardItem = this
        cardsContainerLayout.addView(this)
        // Styles the row as enabled right after it is added.
        setToolbarVisible(true)
    }

    /**
     * The views themselves were already removed by showPaymentOptions; only the tracking list is
     * cleared here. A null or empty list adds no rows.
     */
    private fun addCardItems(
        listener: (PaymentItem) -> Unit,
        bankCard: List<BankCard>?,
        cardCommission: String?
    ) {
        cardItems.clear()
        if (!bankCard.isNullOrEmpty()) {
            bankCard.forEach { addPaymentCard(listener, it, cardCommission) }
        }
    }

    private fun addPaymentCard(
        listener: (PaymentItem) -> Unit,
        card: BankCard,
        cardCommission: String?
    ) = with(PaymentOptionView(context)) {
        setClickListener {
            if (listElementClickable) {
                // The card's id becomes the selected item's id, which updateCardSelection compares
                // against when styling.
                selectedPaymentItem = PaymentItem(card.id)
                listener(selectedPaymentItem)
            }
        }
        setTitle(card.displayNumber)
        // The commission line appears only for a non-empty value other than "0". For example, "2%"
        // is shown, while null, "" and "0" are not.
        if (!cardCommission.isNullOrEmpty() && cardCommission != "0") {
            setComment(context.getString(R.string.select_payment_options_card_commission, cardCommission))
        }
        setRemoveCardImageVisibility(false)
        // The row is added to cardItems before updateCardSelection runs, so that method's
        // empty-list guard does not stop it.
        cardItems.add(this)
        cardsContainerLayout.addView(this)
        updateCardSelection(this, card)
    }

    private fun handleError(errorHandler: () -> Unit) {
        errorHandler()
    }

    /**
     * If nothing is selected yet, google_pay becomes the selection. A selected row gets the accent
     * radio icon, the original logo and full opacity; otherwise it gets the empty radio icon, a
     * recolored logo and 0.35 alpha.
     */
    private fun updateGooglePaySelection() {
        googlePayItem?.let { item ->
            if (selectedPaymentItem.id == "") {
                selectedPaymentItem = PaymentItem("google_pay")
            }

            val isSelected = selectedPaymentItem.id == "google_pay"
            item.run {
                setActiveTitle(isSelected)
                setCheckIcon(
                    if (isSelected) BitmapUtils.getAccentTintedDrawable(R.drawable.icon_radio_button_active)
                    else ContextCompat.getDrawable(context, R.drawable.icon_radio_button_inactive_empty)
                )
                val googlePayIcon =
                    if (isSelected) ContextCompat.getDrawable(context, R.drawable.ic_google_pay_mark_800_gray)
                    else BitmapUtils.recolorDrawable(
                        R.drawable.ic_google_pay_mark_800_gray,
                        R.color.icon_disabled_color,
                        Color.parseColor("#FFFFFF")
                    )
                bindIcon(googlePayIcon, true, false)
                alpha = if (isSelected) selectedAlpha else unselectedAlpha
            }
        }
    }

    /**
     * Styles only the row passed in, at the moment it is built. With an empty selection and cards
     * A then B, card A is built first and becomes selected at full alpha; card B then sees id A,
     * not B, and is dimmed to 0.35.
     */
    private fun updateCardSelection(
        item: PaymentOptionView,
        card: BankCard
    ) {
        if (cardItems.isEmpty()) return

        // Without a selection the card being added becomes the selected one
        if (selectedPaymentItem.id == "") {
            selectedPaymentItem = PaymentItem(card.id)
        }

        val isSelected = selectedPaymentItem.id == card.id
        // The first true flag wins, checked in the order isVisa, isMastercard, isSberPay,
        // otherwise a generic card icon. Brand logos keep their own colors when selected and turn
        // to the disabled color when not, while the generic icon uses the accent color when
        // selected.
        val cardLogo = when {
            card.isVisa -> {
                if (!isSelected) BitmapUtils.getDrawableWithColor(
                    R.drawable.ic_visa,
                    R.color.icon_disabled_color
                )
                else ContextCompat.getDrawable(context, R.drawable.ic_visa)
            }
            card.isMastercard -> {
                if (!isSelected) BitmapUtils.getDrawableWithColor(
                    R.drawable.ic_mastercard,
                    R.color.icon_disabled_color
                )
                else ContextCompat.getDrawable(context, R.drawable.ic_mastercard)
            }
            card.isSberPay -> {
                if (!isSelected) BitmapUtils.getDrawableWithColor(
                    R.drawable.ic_sberpay_logo_04,
                    R.color.icon_disabled_color
                )
                else ContextCompat.getDrawable(context, R.drawable.ic_sberpay_logo_04)
            }
            else -> {
                if (isSelected) BitmapUtils.getAccentDrawable(R.drawable.ic_bank_card)
                else BitmapUtils.getDrawableWithColor(
                    R.drawable.ic_bank_card,
                    R.color.icon_disabled_color
                )
            }
        }

        item.bindIcon(cardLogo, false, false)
        item.setActiveTitle(isSelected)
        item.setCheckIcon(
            if (isSelected) BitmapUtils.getAccentTintedDrawable(R.drawable.icon_radio_button_active)
            else ContextCompat.getDrawable(context, R.drawable.icon_radio_button_inactive_empty)
        )
        item.alpha = if (isSelected) selectedAlpha else unselectedAlpha
    }

}
