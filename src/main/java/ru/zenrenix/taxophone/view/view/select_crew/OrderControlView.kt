/*
 * Builds the control panel for the current order: it inflates its layout, binds the child views
 * and wires six buttons (cancel, call, acceleration, chat, client-coming, share trip). Each tap
 * goes out through OrderControlListener. The public show… methods each set up one screen state
 * from the OrderManager, CrewManager, RequirementsManager and PaymentManager singletons. They set
 * button visibility first, then call applyButtonState, then updateGuidelines, because both of
 * those read the visibility just set. Shared state ties the calls together: while flapView is
 * visible most taps are ignored, callTarget records which number the last call tap chose, and two
 * flags track the client-coming button.
 */
package ru.zenrenix.taxophone.view.view.select_crew

import android.content.Context
import android.graphics.drawable.Drawable
import android.graphics.drawable.GradientDrawable
import android.os.Bundle
import android.text.TextUtils
import android.view.LayoutInflater
import android.view.View
import android.widget.ImageView
import android.widget.TextView

import androidx.constraintlayout.widget.ConstraintLayout
import androidx.constraintlayout.widget.Guideline
import androidx.core.content.ContextCompat
import androidx.transition.AutoTransition
import androidx.transition.TransitionManager

import app.analytics.Analytics

import app.order.repository.CompanyInfo

import app.crew5.AssignedCrew

import app.crew.CrewManager

import butterknife.BindView
import butterknife.ButterKnife

import app.order3.Order

import app.order.payment.PaymentManager

import order.OrderManager

import app.requirements.RequirementsManager

import ru.zenrenix.taxophone.R
import ru.zenrenix.taxophone.provider.crew_types_provider.models.CrewType
import ru.zenrenix.taxophone.utils.BitmapUtils
import ru.zenrenix.taxophone.utils.animation_utils.AnimationUtils
import ru.zenrenix.taxophone.view.view.base.ConstrainedTextView

import app.events.VirtualServiceManager

import theme.ThemeColors

import app.util.StringUtils

import ui.widgets.OverScrollView

/** Control panel for the active order: buttons, status text and animations. */
class OrderControlView(context: Context) : OverScrollView(context) {

    /**
     * Callbacks the panel sends out. hasActiveAuction is the one query: the panel asks it (through
     * isAuctionRunning) to decide whether the acceleration button shows and acts as a change-bid
     * button.
     */
    interface OrderControlListener {
        fun onAccelerate()
        fun onCallDriver()
        fun onChatOpen()
        fun onCancelled()
        fun onClientComing()
        fun onStateChanged()
        fun onClientInside()
        /** The panel's Cancel was tapped (a name of its own: the screen's menus have an onCancelRequested). */
        fun onCancelOrderRequested()
        fun onShareTripRequested()
        fun hasActiveAuction(): Boolean
        fun onChangeBid()
        fun onClientComingVisible()
    }

    interface ActionListener {
        fun onAction()
    }

    interface ErrorListener {
        fun onError(error: Throwable)
    }

    /** Told when a request that the panel started (cancel, call) has finished. */
    fun interface CompletionCallback {
        fun onComplete()
    }

    fun interface ErrorCallback {
        fun onError(error: Throwable)
    }

    /**
     * Transitions start on this layout, and the minimum-height methods change it.
     */
    @BindView(R.id.order_control_view_content_root)
    lateinit var root: ConstraintLayout
    @BindView(R.id.order_cancel_button)
    lateinit var cancelButton: ConstraintLayout
    @BindView(R.id.order_chat_button)
    lateinit var chatButton: ConstraintLayout
    @BindView(R.id.order_acceleration_client)
    lateinit var accelerationButton: ConstraintLayout
    @BindView(R.id.order_acceleration_client_crew)
    lateinit var clientComingButton: ConstraintLayout
    @BindView(R.id.order_acceleration_client_driver)
    lateinit var driverCallButton: ConstraintLayout
    @BindView(R.id.order_share_trip)
    lateinit var shareTripButton: ConstraintLayout
    /**
     * Left and right guidelines that bound the buttons; updateGuidelines moves them by how many
     * buttons are visible.
     */
    @BindView(R.id.guideline_start)
    lateinit var guidelineStart: Guideline
    @BindView(R.id.guideline_end)
    lateinit var guidelineEnd: Guideline
    @BindView(R.id.order_status_view)
    lateinit var statusView: TextView
    @BindView(R.id.top_divider)
    lateinit var topDivider: View
    /**
     * While this is VISIBLE, taps on cancel, call, chat and client-coming are ignored, and so are
     * acceleration taps other than change-bid. The share-trip tap is not gated by it.
     */
    @BindView(R.id.flap_view)
    lateinit var flapView: View
    @BindView(R.id.order_control_view_bottom_placeholder)
    lateinit var placeholder: BottomsPlaceholderView
    /**
     * Chat unread-count badge; initMsgCountBackground gives it an accent-coloured background once,
     * at construction.
     */
    @BindView(R.id.chat_msg_count)
    lateinit var msgCount: TextView

    /**
     * Nullable; each callback is guarded. With no listener, cancel and acceleration taps do
     * nothing at all and isAuctionRunning reports false.
     */
    private var listener: OrderControlListener? = null
    /**
     * Read only in the auction state, where it decides whether the acceleration button's line
     * placeholder is shown.
     */
    private var waitForUpdateComplete: Boolean = false

    // Set when the client-coming button was repurposed and must be set up again before reuse
    private var clientComingPending = false
    /**
     * Makes onClientComingVisible fire once per round. showUnavailableState and showAuctionResult
     * reset it so that the next client-coming state fires it again.
     */
    private var listenerNotified = false
    private var statusViewCollapsed: Boolean = false

    private enum class CallTarget { NONE, DRIVER, OFFICE, SERVICE }

    // Who the driver-call button reaches; chosen on click from what is known at that moment
    private var callTarget = CallTarget.NONE

    /**
     * Inflating and binding in init means every lateinit view field is set before any public
     * method or tap can reach it.
     */
    init {
        initViews()
    }

    fun setListener(listener: OrderControlListener?) {
        this.listener = listener
    }

    fun setWaitForUpdateComplete(waitForUpdateComplete: Boolean) {
        this.waitForUpdateComplete = waitForUpdateComplete
    }

    fun setStatusViewCollapsed(statusViewCollapsed: Boolean) {
        this.statusViewCollapsed = statusViewCollapsed
    }

    /**
     * The order matters. inflate must come before bind, or ButterKnife finds no views. bind must
     * come before the setup calls, which read the bound fields; reading a lateinit field earlier
     * throws UninitializedPropertyAccessException.
     */
    private fun initViews() {
        LayoutInflater.from(getContext()).inflate(R.layout.layout_order_status_view, this, true)
        ButterKnife.bind(this)
        setupCancelButton()
        setupDriverCallButton()
        setupAccelerationButton()
        setupChatButton()
        setupClientComingButton()
        setupShareTripButton()
        initMsgCountBackground()
    }

    /**
     * The buttons share one child layout, so each setup finds the icon, label and tap target by
     * the same child ids inside its own button. A missing child is skipped, and the tap is handled
     * by the inner clickable back, not by the button itself.
     */
    private fun setupCancelButton() {
        val cancelImage = cancelButton.findViewById<ImageView?>(R.id.order_button_image)
        if (cancelImage != null) {
            cancelImage.setImageDrawable(BitmapUtils.getAccentTintedDrawable(R.drawable.ic_order_cancel))
            // Only the cancel icon gets its padding enlarged, which draws the icon smaller inside
            // the same box.
            enlargeImagePadding(cancelImage)
        }
        val cancelText =
            cancelButton.findViewById<ConstrainedTextView?>(R.id.button_text)
        if (cancelText != null) {
            cancelText.setLimitedText(
                getResources().getText(R.string.available_crews_status_cancel_order_dialog_title)
                    .toString()
            )
        }
        val cancelBack = cancelButton.findViewById<View?>(R.id.order_button_clickable_back)
        if (cancelBack != null) {
            cancelBack.setOnClickListener {
                if (flapView.getVisibility() != View.VISIBLE) {
                    cancelOrder()
                }
            }
        }
    }

    private fun setupDriverCallButton() {
        val driverImage =
            driverCallButton.findViewById<ImageView?>(R.id.order_button_image)
        if (driverImage != null) {
            driverImage.setImageDrawable(BitmapUtils.getAccentTintedDrawable(R.drawable.ic_phone))
        }
        val driverText =
            driverCallButton.findViewById<ConstrainedTextView?>(R.id.button_text)
        if (driverText != null) {
            driverText.setLimitedText(
                getResources().getText(R.string.call_and_exit_dialog_call_btn).toString()
            )
        }
        val driverBack = driverCallButton.findViewById<View?>(R.id.order_button_clickable_back)
        if (driverBack != null) {
            // callTarget is chosen before onCallDriver is sent so that the listener can read
            // isCall…Selected during the callback. The priority is driver phone, then the
            // service's order note (office), then the service itself; for example, with no
            // assigned crew but a non-empty note, OFFICE is chosen.
            driverBack.setOnClickListener(object : View.OnClickListener {
                override fun onClick(v: View?) {
                    if (flapView.getVisibility() != View.VISIBLE) {
                        callTarget = when {
                            hasDriverPhone() -> CallTarget.DRIVER
                            hasOrderNote() -> CallTarget.OFFICE
                            else -> CallTarget.SERVICE
                        }
                        if (listener != null) {
                            listener!!.onCallDriver()
                        }
                    }
                }
            })
        }
    }

    private fun setupAccelerationButton() {
        val accelImage =
            accelerationButton.findViewById<ImageView?>(R.id.order_button_image)
        if (accelImage != null) {
            accelImage.setImageDrawable(BitmapUtils.getAccentTintedDrawable(R.drawable.ic_acceleration))
        }
        val accelText =
            accelerationButton.findViewById<ConstrainedTextView?>(R.id.button_text)
        if (accelText != null) {
            accelText.setLimitedText(
                getResources().getText(R.string.select_crew_status_view_client_acceleration)
                    .toString()
            )
        }
        val accelBack =
            accelerationButton.findViewById<View?>(R.id.order_button_clickable_back)
        if (accelBack != null) {
            // The auction check comes before the flap check, so change-bid still works while the
            // flap is shown. A normal acceleration needs canActOnOrder, and its analytics event is
            // sent only after onAccelerate, and only when a listener is set.
            accelBack.setOnClickListener(object : View.OnClickListener {
                override fun onClick(v: View?) {
                    if (listener != null) {
                        if (isAuctionRunning()) {
                            listener!!.onChangeBid()
                            return
                        }
                        if (flapView.getVisibility() == View.VISIBLE) {
                            return
                        }
                        if (canActOnOrder()) {
                            listener!!.onAccelerate()
                            sendAccelerateEvent()
                        }
                    }
                }
            })
        }
    }

    private fun setupChatButton() {
        val chatText = chatButton.findViewById<ConstrainedTextView?>(R.id.button_text)
        if (chatText != null) {
            chatText.setLimitedText(
                getResources().getText(R.string.order_status_chat_button_message).toString()
            )
        }
        // The chat button uses its own child ids, so applyButtonState, which looks for
        // order_button_clickable_back, finds no tap target inside it and changes only the outer
        // button.
        val chatBack = chatButton.findViewById<View?>(R.id.chat_button_clickable)
        if (chatBack != null) {
            chatBack.setOnClickListener(object : View.OnClickListener {
                override fun onClick(v: View?) {
                    if (flapView.getVisibility() == View.VISIBLE) {
                        return
                    }
                    // Unlike acceleration, the analytics event here is sent even when no listener
                    // is set, provided the order can be acted on.
                    if (canActOnOrder()) {
                        if (listener != null) {
                            listener!!.onChatOpen()
                        }
                        sendChatOpenEvent()
                    }
                }
            })
        }
    }

    private fun setupClientComingButton() {
        val comingImage =
            clientComingButton.findViewById<ImageView?>(R.id.order_button_image)
        if (comingImage != null) {
            comingImage.setImageDrawable(BitmapUtils.getAccentTintedDrawable(R.drawable.ic_client_is_coming))
        }
        val comingText =
            clientComingButton.findViewById<ConstrainedTextView?>(R.id.button_text)
        if (comingText != null) {
            comingText.setLimitedText(
                getResources().getText(R.string.select_crew_status_view_client_is_coming)
                    .toString()
            )
        }
        val comingBack =
            clientComingButton.findViewById<View?>(R.id.order_button_clickable_back)
        if (comingBack != null) {
            comingBack.setOnClickListener(object : View.OnClickListener {
                override fun onClick(v: View?) {
                    if (flapView.getVisibility() == View.VISIBLE) {
                        return
                    }
                    // One button serves two order states. In "crew_at_place" a tap sends
                    // onClientComing plus two analytics logs. In "client_inside" it sends
                    // onClientInside. In any other state the tap does nothing.
                    if (canActOnOrder()) {
                        if (isCrewAtPlace()) {
                            if (listener != null) {
                                listener!!.onClientComing()
                            }
                            Analytics.getInstance().logClientComing()
                            sendClientComingEvent()
                        } else if (isClientInside()) {
                            if (listener != null) {
                                listener!!.onClientInside()
                            }
                        }
                    }
                }
            })
        }
    }

    private fun setupShareTripButton() {
        val shareImage = shareTripButton.findViewById<ImageView?>(R.id.order_button_image)
        if (shareImage != null) {
            shareImage.setImageDrawable(BitmapUtils.getAccentTintedDrawable(R.drawable.ic_share_trip))
        }
        val shareText = shareTripButton.findViewById<ConstrainedTextView?>(R.id.button_text)
        if (shareText != null) {
            shareText.setLimitedText(getResources().getText(R.string.share_trip_btn_text).toString())
        }
        val shareBack =
            shareTripButton.findViewById<View?>(R.id.order_button_clickable_back)
        if (shareBack != null) {
            shareBack.setOnClickListener(object : View.OnClickListener {
                override fun onClick(v: View?) {
                    // Checked on tap, not only when the button is shown, so a stale visible button
                    // does nothing once the order is closed.
                    if (OrderManager.getInstance().isOrderFunded()) {
                        if (listener != null) {
                            listener!!.onShareTripRequested()
                        }
                    }
                }
            })
        }
    }

    private fun sendClientComingEvent() {
        Analytics.getInstance().logEvent("on_client_coming", Bundle())
    }

    private fun sendAccelerateEvent() {
        Analytics.getInstance().logEvent("on_accelerate_click", Bundle())
    }

    private fun sendChatOpenEvent() {
        Analytics.getInstance().logEvent("on_chat_open", Bundle())
    }

    /**
     * Compares the current order's state string; false when there is no current order.
     */
    private fun isCrewAtPlace(): Boolean {
        val order = OrderManager.getInstance().getCurrentOrder()
        return (order != null && order.state == "crew_at_place")
    }

    private fun isClientInside(): Boolean {
        val order = OrderManager.getInstance().getCurrentOrder()
        return (order != null && order.state == "client_inside")
    }

    /**
     * False whenever no listener is set, so auction handling in the panel depends on a listener
     * being attached.
     */
    private fun isAuctionRunning(): Boolean {
        return (listener != null) && listener!!.hasActiveAuction()
    }

    private fun runEnterAnimation() {
        AnimationUtils.animateEnter(this)
    }

    /**
     * Clears the cached location text for the current order; ids of 0 or below
     * mean not yet created and are skipped.
     */
    private fun clearOrderLocationText() {
        val order = OrderManager.getInstance().getCurrentOrder()
        if (order == null) {
            return
        }
        val orderId = order.id
        // The numeric id is turned into the cache key by string concatenation, for example 42
        // becomes "42".
        if (orderId > 0) {
            OrderManager.getInstance().clearOrderLocationText("" + orderId)
        }
    }

    /**
     * Does nothing for a button that is not VISIBLE, so callers must set visibility first. A
     * button hidden now and shown later keeps whatever state it had before. Disabled means 0.4
     * alpha, a plain round shape as background and the primary text colour; enabled restores the
     * selector background and the themed colour state list.
     */
    private fun applyButtonState(button: ConstraintLayout, enabled: Boolean) {
        if (button.getVisibility() != View.VISIBLE) {
            return
        }
        button.setAlpha(if (enabled) 1.0f else DISABLED_ALPHA)
        button.setEnabled(enabled)
        button.setClickable(enabled)

        val clickableBack = button.findViewById<View?>(R.id.order_button_clickable_back)
        if (clickableBack != null) {
            clickableBack.setEnabled(enabled)
            clickableBack.setClickable(enabled)
            clickableBack.setBackgroundResource(
                if (enabled) R.drawable.selector_round_button else R.drawable.shape_round_button
            )
        }

        val textView = button.findViewById<ConstrainedTextView?>(R.id.button_text)
        if (textView != null) {
            if (enabled) {
                textView.setTextColor(
                    ThemeColors.getColorStateList(getContext(), R.color.order_state_buttons)
                )
            } else {
                textView.setTextColor(
                    ContextCompat.getColor(
                        getContext(),
                        R.color.primary_text_color
                    )
                )
            }
        }
    }

    private fun animateShake() {
        AnimationUtils.shake(this, -10)
    }

    /**
     * The cast throws ClassCastException if the resource is not a GradientDrawable.
     */
    private fun initMsgCountBackground() {
        val bg = ContextCompat.getDrawable(
            getContext(),
            R.drawable.requirements_count_background
        ) as GradientDrawable
        bg.setColor(ContextCompat.getColor(getContext(), R.color.accent))
        msgCount.setBackground(bg)
        msgCount.postInvalidate()
    }

    /**
     * The delayed transition starts before the guide percents change, so the move animates over
     * 500 ms. Layout params are written only when a percent actually differs. This must run after
     * visibilities are set, because hasTwoVisibleButtons counts them.
     */
    private fun updateGuidelines() {
        TransitionManager.beginDelayedTransition(
            root,
            AutoTransition().setDuration(TRANSITION_DURATION_MS.toLong())
        )
        val startParams = guidelineStart.getLayoutParams() as ConstraintLayout.LayoutParams
        val startPercent = getStartGuidelinePercent()
        if (startParams.guidePercent != startPercent) {
            startParams.guidePercent = startPercent
            guidelineStart.setLayoutParams(startParams)
        }
        val endParams = guidelineEnd.getLayoutParams() as ConstraintLayout.LayoutParams
        val endPercent = getEndGuidelinePercent()
        if (endParams.guidePercent != endPercent) {
            endParams.guidePercent = endPercent
            guidelineEnd.setLayoutParams(endParams)
        }
    }

    /**
     * INVISIBLE keeps each button's space, so the panel keeps its height, whereas the placeholder
     * is GONE. hideAllButtons uses GONE instead and leaves the share-trip button and the
     * placeholder alone.
     */
    private fun hideButtonsInvisible() {
        cancelButton.setVisibility(View.INVISIBLE)
        driverCallButton.setVisibility(View.INVISIBLE)
        accelerationButton.setVisibility(View.INVISIBLE)
        chatButton.setVisibility(View.INVISIBLE)
        clientComingButton.setVisibility(View.INVISIBLE)
        placeholder.setVisibility(View.GONE)
        shareTripButton.setVisibility(View.INVISIBLE)
    }

    /**
     * The status text is set before the fade starts; the end callback makes sure the view is left
     * VISIBLE.
     */
    private fun showCrewsUnavailable() {
        placeholder.setVisibility(View.GONE)
        statusView.setText(R.string.available_crews_status_unavailable_status)
        AnimationUtils.animateVisibility(statusView, true, Runnable {
            statusView.setVisibility(View.VISIBLE)
        })
    }

    private fun notifyListenerCancelled() {
        if (listener != null) {
            listener!!.onCancelled()
        }
    }

    /**
     * With no listener this does nothing, and it is blocked when canActOnOrder is false. Dimming
     * the button and disabling its tap target before onCancelOrderRequested stops a second tap
     * from sending the request again. The caller must call enableCancelButton if the cancel does
     * not go ahead.
     */
    private fun cancelOrder() {
        if (listener != null) {
            if (!canActOnOrder()) {
                return
            }
            cancelButton.setAlpha(DISABLED_ALPHA)
            val clickableBack =
                cancelButton.findViewById<View?>(R.id.order_button_clickable_back)
            if (clickableBack != null) {
                clickableBack.setEnabled(false)
                clickableBack.setClickable(false)
            }
            listener!!.onCancelOrderRequested()
        }
    }

    /**
     * Undoes only what cancelOrder changed (alpha and the tap target). The outer button's enabled
     * flag and its text colour, set by applyButtonState, are not touched.
     */
    fun enableCancelButton() {
        cancelButton.setAlpha(1f)
        val clickableBack = cancelButton.findViewById<View?>(R.id.order_button_clickable_back)
        if (clickableBack != null) {
            clickableBack.setEnabled(true)
            clickableBack.setClickable(true)
        }
    }

    /**
     * The preorder flag comes from the current order, or from the pending order when there is no
     * current order. A positive getPassengers() value on the current order picks the crew type by
     * id; otherwise the current crew type is used. The result is true only for a non-preorder
     * whose crew type has a non-null, non-empty requirements list.
     */
    private fun canAccelerate(): Boolean {
        val order = OrderManager.getInstance().getCurrentOrder()
        val pendingOrder = OrderManager.getInstance().getPendingOrder()
        val isPreorder =
            if (order != null) order.isPreorder() else pendingOrder.isPreorder()
        val crewId = if (order != null) order.getPassengers() else 0
        val crewType: CrewType?
        if (crewId > 0) {
            crewType = CrewManager.getInstance().getCrewTypeById(crewId)
        } else {
            crewType = CrewManager.getInstance().getCurrentCrewType()
        }
        val requirements = RequirementsManager.getInstance().fetchRequirements(crewType)
        return requirements != null && !requirements.isEmpty() && !isPreorder
    }

    /**
     * True when there is no current order or it is still unassigned. This gates most taps and the
     * enabled look of cancel, chat, acceleration and client-coming.
     */
    private fun canActOnOrder(): Boolean {
        val order = OrderManager.getInstance().getCurrentOrder()
        return order == null || order.isUnassigned()
    }

    /**
     * Any one of three things is enough: a queued order that has driver info, an assigned crew
     * with a phone, or a non-empty order note. For example, an unqueued order with only a note
     * still shows the call button.
     */
    private fun canCallDriver(): Boolean {
        val driverInfo = OrderManager.getInstance().getDriverInfo()
        val queued = OrderManager.getInstance().isOrderQueued()
        val hasDriverPhone = hasDriverPhone()
        val hasNote = hasOrderNote()
        return (queued && driverInfo != null) || hasDriverPhone || hasNote
    }

    /**
     * Chat counts only while the current order's state is in Order.movingStates().
     */
    private fun isOrderInChatState(): Boolean {
        val order = OrderManager.getInstance().getCurrentOrder()
        return order != null && Order.movingStates().contains(order.state)
    }

    private fun canShowChatButton(): Boolean {
        return OrderManager.getInstance().isChatAvailable() && isOrderInChatState()
    }

    private fun getStartGuidelinePercent(): Float {
        return if (hasTwoVisibleButtons()) TWO_BUTTONS_GUIDELINE_START else SINGLE_BUTTON_GUIDELINE_START
    }

    private fun getEndGuidelinePercent(): Float {
        return if (hasTwoVisibleButtons()) TWO_BUTTONS_GUIDELINE_END else SINGLE_BUTTON_GUIDELINE_END
    }

    /**
     * Counts the six buttons that are VISIBLE; INVISIBLE and GONE do not count. Exactly two gives
     * the 0.12/0.88 guidelines, a 76% span. Zero, one, or three or more give 0.07/0.93, an 86%
     * span; for example, cancel, call and chat together use the wider span.
     */
    private fun hasTwoVisibleButtons(): Boolean {
        var visibleCount = 0
        if (cancelButton.getVisibility() == View.VISIBLE) {
            visibleCount++
        }
        if (driverCallButton.getVisibility() == View.VISIBLE) {
            visibleCount++
        }
        if (accelerationButton.getVisibility() == View.VISIBLE) {
            visibleCount++
        }
        if (chatButton.getVisibility() == View.VISIBLE) {
            visibleCount++
        }
        if (clientComingButton.getVisibility() == View.VISIBLE) {
            visibleCount++
        }
        if (shareTripButton.getVisibility() == View.VISIBLE) {
            visibleCount++
        }
        return visibleCount == 2
    }

    /**
     * Each side is multiplied by 1.25 and truncated, for example 10 px becomes 12 px (12.5 cut
     * down) and 8 px becomes 10 px. requestLayout makes the new padding take effect.
     */
    private fun enlargeImagePadding(imageView: ImageView) {
        imageView.setPadding(
            (imageView.getPaddingLeft() * 1.25).toInt(),
            (imageView.getPaddingTop() * 1.25).toInt(),
            (imageView.getPaddingRight() * 1.25).toInt(),
            (imageView.getPaddingBottom() * 1.25).toInt()
        )
        imageView.requestLayout()
    }

    /**
     * Returns null when there is no order or its state is null, "new" or "driver_refused";
     * otherwise it returns the order's active bid. The state comes from a second read of the
     * current order.
     */
    private fun getAssignedCrew(): AssignedCrew? {
        val order = OrderManager.getInstance().getCurrentOrder()
        if (order == null) {
            return null
        }
        val orderState = OrderManager.getInstance().getCurrentOrder()?.state
        if (orderState == null || orderState == "new" || orderState == "driver_refused") {
            return null
        }
        return order.getActiveBid()
    }

    /**
     * Null whenever getAssignedCrew finds no crew, so hasDriverPhone is false in those states.
     */
    private val driverPhone: String?
        get() {
            val crew = getAssignedCrew()
            return if (crew == null) null else crew.getDriverPhone()
        }

    /**
     * True only for a positive id that has a cache entry under its decimal string key.
     */
    private fun isOrderSaved(): Boolean {
        val order = OrderManager.getInstance().getCurrentOrder()
        if (order == null) {
            return false
        }
        val orderId = order.id
        val savedOrderId = "" + orderId
        return (orderId > 0) && OrderManager.getInstance().hasOrderCache(savedOrderId)
    }

    /**
     * onStateChanged goes out only when isActiveOrderOrNew is false.
     */
    private fun notifyStateChanged() {
        if (!OrderManager.getInstance().isActiveOrderOrNew()) {
            if (listener != null) {
                listener!!.onStateChanged()
            }
        }
    }

    /**
     * Same id rule as clearOrderLocationText: nothing happens without a current order or when its
     * id is 0 or below.
     */
    fun clearOrderHistory() {
        val order = OrderManager.getInstance().getCurrentOrder()
        if (order == null) {
            return
        }
        val orderId = order.id
        if (orderId > 0) {
            OrderManager.getInstance().clearOrderHistory("" + orderId)
        }
    }

    /**
     * Reads the order description for the selected virtual service, which may be null. A null or
     * empty description counts as no note.
     */
    fun hasOrderNote(): Boolean {
        val company = VirtualServiceManager.getInstance().getSelectedServiceOrNull()
        val orderNote = CompanyInfo.getInstance().getOrderDescription(company)
        return !TextUtils.isEmpty(orderNote)
    }

    /**
     * These reflect only the last call tap. Before the first tap, or after resetCallSelection,
     * callTarget is NONE and all three return false.
     */
    fun isCallDriverSelected(): Boolean = callTarget == CallTarget.DRIVER

    fun isCallOfficeSelected(): Boolean = callTarget == CallTarget.OFFICE

    fun isCallServiceSelected(): Boolean = callTarget == CallTarget.SERVICE

    /**
     * Acceleration is not included here, and buttons that are not visible are left unchanged by
     * applyButtonState.
     */
    fun setButtonsEnabled(enabled: Boolean) {
        applyButtonState(cancelButton, enabled)
        applyButtonState(driverCallButton, enabled)
        applyButtonState(chatButton, enabled)
        applyButtonState(clientComingButton, enabled)
        applyButtonState(shareTripButton, enabled)
    }

    fun resetCallSelection() {
        callTarget = CallTarget.NONE
    }

    fun hasDriverPhone(): Boolean {
        val driverPhone = this.driverPhone
        return !TextUtils.isEmpty(driverPhone)
    }


    /**
     * Uses GONE, so the hidden buttons take no space; the share-trip button and the placeholder
     * are not touched.
     */
    private fun hideAllButtons() {
        cancelButton.setVisibility(View.GONE)
        driverCallButton.setVisibility(View.GONE)
        accelerationButton.setVisibility(View.GONE)
        chatButton.setVisibility(View.GONE)
        clientComingButton.setVisibility(View.GONE)
    }

    override fun onReadyToShow() {
    }

    /**
     * Disables only the tap target and dims only the icon; the label keeps its colour.
     * enableDriverCall reverses exactly these two changes.
     */
    fun disableDriverCall() {
        val clickableBack =
            driverCallButton.findViewById<View?>(R.id.order_button_clickable_back)
        if (clickableBack != null) {
            clickableBack.setEnabled(false)
        }
        val btnImage =
            driverCallButton.findViewById<ImageView?>(R.id.order_button_image)
        if (btnImage != null) {
            btnImage.setAlpha(DISABLED_ALPHA)
        }
    }

    fun enableDriverCall() {
        val clickableBack =
            driverCallButton.findViewById<View?>(R.id.order_button_clickable_back)
        if (clickableBack != null) {
            clickableBack.setEnabled(true)
        }
        val btnImage =
            driverCallButton.findViewById<ImageView?>(R.id.order_button_image)
        if (btnImage != null) {
            btnImage.setAlpha(1f)
        }
    }

    fun clearMinimumHeight() {
        root.setMinimumHeight(0)
        requestLayout()
    }

    /**
     * The dimension is truncated to whole pixels before it is set as the root's minimum height.
     */
    fun applyBottomMinimumHeight() {
        root.setMinimumHeight(
            getResources().getDimension(R.dimen.order_control_buttons_bottom_min_height).toInt()
        )
        requestLayout()
    }

    /**
     * Cancel is hidden in this state. Chat can only be switched on here: if it is already visible
     * it stays visible, whatever the chat checks say now. The state ends with the enter animation,
     * the guideline update and a possible onStateChanged.
     */
    fun showAssignedState() {
        val om = OrderManager.getInstance()
        placeholder.setVisibility(View.GONE)
        cancelButton.setVisibility(View.GONE)
        driverCallButton.setVisibility(if (canCallDriver()) View.VISIBLE else View.GONE)
        if (chatButton.getVisibility() != View.VISIBLE) {
            chatButton.setVisibility(
                if (om.isChatAvailable() && isOrderInChatState()) View.VISIBLE else View.GONE
            )
        }
        clientComingButton.setVisibility(View.GONE)
        accelerationButton.setVisibility(View.GONE)
        topDivider.setVisibility(View.VISIBLE)
        shareTripButton.setVisibility(View.GONE)

        applyButtonState(cancelButton, canActOnOrder())
        applyButtonState(chatButton, canActOnOrder())
        runEnterAnimation()
        updateGuidelines()
        notifyStateChanged()
    }

    /**
     * Unlike resetToPlaceholder, this also tells the listener onCancelled and logs the reset.
     */
    fun resetOrderState() {
        clearOrderLocationText()
        hideButtonsInvisible()
        notifyListenerCancelled()
        Analytics.getInstance().logOrderReset()
    }

    fun hideAllOrderControls() {
        hideButtonsInvisible()
    }

    /**
     * Cancel is always shown. While an auction runs, the acceleration button becomes a change-bid
     * button: pencil icon, two lines, and text filled with the formatted current price. Otherwise
     * it gets back its acceleration icon and one-line label. The driver call is hidden during an
     * auction.
     */
    fun showAuctionState(animate: Boolean) {
        if (animate) {
            TransitionManager.beginDelayedTransition(
                root,
                AutoTransition()
            )
        }

        placeholder.setVisibility(View.GONE)

        if (cancelButton.getVisibility() != View.VISIBLE) {
            cancelButton.setVisibility(View.VISIBLE)
        }

        val btnText = accelerationButton.findViewById<ConstrainedTextView?>(R.id.button_text)
        val btnTextView = accelerationButton.findViewById<ImageView?>(R.id.order_button_image)
        val line = accelerationButton.findViewById<View?>(R.id.line_placeholder)
        if (isAuctionRunning()) {
            if (line != null) {
                AnimationUtils.tintBackground(
                    getContext(), AnimationUtils.getBackgroundDrawable(line),
                    R.color.placeholder_color
                )
                line.setVisibility(if (waitForUpdateComplete) View.VISIBLE else View.GONE)
            }

            if (btnTextView != null) {
                btnTextView.setImageDrawable(
                    BitmapUtils.getAccentTintedDrawable(R.drawable.ic_pencil)
                )
            }
            if (btnText != null) {
                btnText.setLines(2)
                val template = getResources().getString(R.string.aucion_change_bnt_msg)
                val rawPrice = PaymentManager.getInstance().getPaymentOptions().getCurrentPrice()
                val formatted = String.format(
                    template,
                    PaymentManager.getInstance().formatPriceText(rawPrice)
                )
                val accentColor = ContextCompat.getColor(
                    getContext(),
                    R.color.vtm_info_text_color
                )
                // Highlighting starts just after the template's first newline. This lines up only
                // if no placeholder comes before that newline. With no newline, indexOf gives -1,
                // so the highlight starts at 0 and covers all the text.
                val highlighted = StringUtils.highlightText(
                    formatted,
                    template.indexOf("\n") + 1,
                    formatted.length,
                    accentColor
                )
                btnText.setText(highlighted)
            }
        } else {
            if ((line != null)) {
                line.setVisibility(View.GONE)
            }
            if (btnTextView != null) {
                btnTextView.setImageDrawable(
                    BitmapUtils.getAccentTintedDrawable(R.drawable.ic_acceleration)
                )
            }
            if (btnText != null) {
                btnText.setLines(1)
                btnText.setLimitedText(
                    getResources().getString(R.string.select_crew_status_view_client_acceleration)
                )
            }
        }

        if (canCallDriver() && !isAuctionRunning()) {
            driverCallButton.setVisibility(View.VISIBLE)
        } else {
            driverCallButton.setVisibility(View.GONE)
        }
        // The button is shown during an auction even when canAccelerate is false, because it then
        // acts as change-bid.
        if (canAccelerate() || isAuctionRunning()) {
            accelerationButton.setVisibility(View.VISIBLE)
        } else {
            accelerationButton.setVisibility(View.GONE)
        }
        if (chatButton.getVisibility() != View.GONE) {
            chatButton.setVisibility(View.GONE)
        }
        if (clientComingButton.getVisibility() != View.GONE) {
            clientComingButton.setVisibility(View.GONE)
        }

        shareTripButton.setVisibility(View.GONE)

        applyButtonState(cancelButton, canActOnOrder())
        applyButtonState(accelerationButton, canActOnOrder())

        updateGuidelines()
    }

    /**
     * Shows cancel, and shows call and chat only when their checks pass; every other button is
     * hidden. The state ends with the enter animation.
     */
    fun showCrewAssignedState(animate: Boolean) {
        if (animate) {
            TransitionManager.beginDelayedTransition(
                root,
                AutoTransition()
            )
        }
        placeholder.setVisibility(View.GONE)
        cancelButton.setVisibility(View.VISIBLE)
        driverCallButton.setVisibility(if (canCallDriver()) View.VISIBLE else View.GONE)
        chatButton.setVisibility(if (canShowChatButton()) View.VISIBLE else View.GONE)
        clientComingButton.setVisibility(View.GONE)
        accelerationButton.setVisibility(View.GONE)
        topDivider.setVisibility(View.VISIBLE)
        shareTripButton.setVisibility(View.GONE)
        applyButtonState(cancelButton, canActOnOrder())
        applyButtonState(chatButton, canActOnOrder())
        runEnterAnimation()
        updateGuidelines()
    }

    /**
     * Clears the location text and hides the buttons without notifying the listener or logging,
     * unlike resetOrderState.
     */
    fun resetToPlaceholder() {
        clearOrderLocationText()
        hideButtonsInvisible()
        hideButtonsSilently()
    }

    fun clearOrderId() {
        clearOrderLocationText()
        hideButtonsInvisible()
    }

    fun hideButtonsOnly() {
        hideButtonsInvisible()
    }

    fun hideButtonsSilently() {
        hideButtonsInvisible()
    }

    /**
     * Cancel follows isCancelAllowed. The client-coming button appears only when the order has no
     * cache entry, and if showClientComingState changed it, it is first rebuilt. onStateChanged is
     * considered only when cancelling is not allowed.
     */
    fun showAwaitingClientState(animate: Boolean) {
        if (animate) {
            TransitionManager.beginDelayedTransition(
                root,
                AutoTransition()
            )
        }
        placeholder.setVisibility(View.GONE)
        accelerationButton.setVisibility(View.GONE)
        cancelButton.setVisibility(if (OrderManager.getInstance().isCancelAllowed()) View.VISIBLE else View.GONE)
        driverCallButton.setVisibility(if (canCallDriver()) View.VISIBLE else View.GONE)
        chatButton.setVisibility(if (canShowChatButton()) View.VISIBLE else View.GONE)
        if (isOrderSaved()) {
            clientComingButton.setVisibility(View.GONE)
        } else {
            if (clientComingPending) {
                clientComingPending = false
                setupClientComingButton()
            }
            clientComingButton.setVisibility(View.VISIBLE)
        }
        topDivider.setVisibility(View.VISIBLE)
        shareTripButton.setVisibility(View.GONE)
        updateGuidelines()
        if (!OrderManager.getInstance().isCancelAllowed()) {
            notifyStateChanged()
        }
        applyButtonState(cancelButton, canActOnOrder())
        applyButtonState(chatButton, canActOnOrder())
        applyButtonState(clientComingButton, canActOnOrder())
    }

    /**
     * Shakes the panel, then sets visibility for cancel, call, chat and share trip only. The
     * second updateGuidelines is the one that sees the new button count. No enabled state is
     * applied here.
     */
    fun showOrderInProgress() {
        animateShake()
        val om = OrderManager.getInstance()
        TransitionManager.beginDelayedTransition(
            root,
            AutoTransition()
        )
        updateGuidelines()
        cancelButton.setVisibility(View.VISIBLE)
        driverCallButton.setVisibility(if (canCallDriver()) View.VISIBLE else View.GONE)
        chatButton.setVisibility(
            if (om.isChatAvailable() && isOrderInChatState()) View.VISIBLE else View.GONE
        )
        shareTripButton.setVisibility(View.GONE)
        updateGuidelines()
    }

    /**
     * The call button joins cancel only when the caller asks for it and canCallDriver agrees.
     */
    fun showCancelOnlyState(animate: Boolean, includeCallDriver: Boolean) {
        if (animate) {
            TransitionManager.beginDelayedTransition(
                root,
                AutoTransition()
            )
        }
        placeholder.setVisibility(View.GONE)
        chatButton.setVisibility(View.GONE)
        clientComingButton.setVisibility(View.GONE)
        accelerationButton.setVisibility(View.GONE)

        if (includeCallDriver && canCallDriver()) {
            driverCallButton.setVisibility(View.VISIBLE)
        } else {
            driverCallButton.setVisibility(View.GONE)
        }

        cancelButton.setVisibility(View.VISIBLE)
        applyButtonState(cancelButton, canActOnOrder())
        shareTripButton.setVisibility(View.GONE)
        updateGuidelines()
    }

    /**
     * Reports whether the order is queued.
     */
    fun isOrderAccepted(): Boolean {
        return OrderManager.getInstance().isOrderQueued()
    }

    /**
     * Marks the client-coming button as changed and sends onClientComingVisible at most once. A
     * sharable order shows that button with a confirm icon and finish text, but its tap handler is
     * unchanged, so taps still go through the state checks set in setupClientComingButton. Share
     * trip needs a funded order that can be acted on.
     */
    fun showClientComingState(animate: Boolean) {
        clientComingPending = true
        if (animate) {
            TransitionManager.beginDelayedTransition(
                root,
                AutoTransition()
                    .setDuration(TRANSITION_DURATION_MS.toLong())
            )
        }
        placeholder.setVisibility(View.GONE)
        if (listener != null && !listenerNotified) {
            listenerNotified = true
            listener!!.onClientComingVisible()
        }
        val btnTextView =
            clientComingButton.findViewById<ImageView?>(R.id.order_button_image)
        val btnText =
            clientComingButton.findViewById<ConstrainedTextView?>(R.id.button_text)
        if (OrderManager.getInstance().isOrderSharable()) {
            clientComingButton.setVisibility(View.VISIBLE)
            if (btnTextView != null) {
                btnTextView.setImageDrawable(
                    BitmapUtils.getAccentTintedDrawable(R.drawable.ic_confirm)
                )
            }
            if (btnText != null) {
                btnText.setLimitedText(
                    getResources().getText(R.string.finish_order_error_btn_msg).toString()
                )
            }
        } else {
            // When the order is not sharable the button stays hidden either way. If cancel is
            // already GONE, the button's icon and text are set to the cancel look while it is
            // hidden.
            if (cancelButton.getVisibility() != View.GONE) {
                clientComingButton.setVisibility(View.GONE)
                if (btnText != null) {
                    btnText.setText(null)
                }
            } else {
                clientComingButton.setVisibility(View.GONE)
                if (btnTextView != null) {
                    btnTextView.setImageDrawable(
                        BitmapUtils.getAccentTintedDrawable(R.drawable.ic_order_cancel)
                    )
                }
                if (btnText != null) {
                    btnText.setLimitedText(
                        getResources().getText(R.string.available_crews_status_cancel_order_dialog_title)
                            .toString()
                    )
                }
            }
        }
        val allowActions = canActOnOrder()
        if (OrderManager.getInstance().isOrderFunded() && allowActions) {
            val shareImage =
                shareTripButton.findViewById<ImageView?>(R.id.order_button_image)
            val shareText =
                shareTripButton.findViewById<ConstrainedTextView?>(R.id.button_text)

            if (shareImage != null) {
                shareImage.setImageDrawable(
                    BitmapUtils.getAccentTintedDrawable(R.drawable.ic_share_trip)
                )
            }

            if (shareText != null) {
                shareText.setLimitedText(
                    getResources().getText(R.string.share_trip_btn_text).toString()
                )
            }

            shareTripButton.setVisibility(View.VISIBLE)
        } else {
            shareTripButton.setVisibility(View.GONE)
        }

        // If call, chat or sharing applies, only chat and call are reconsidered. Otherwise every
        // order button goes via hideAllButtons, and the share trip set above is left as it is.
        if (canCallDriver() || canShowChatButton() || OrderManager.getInstance().isOrderSharable()) {
            cancelButton.setVisibility(View.GONE)
            accelerationButton.setVisibility(View.GONE)
            chatButton.setVisibility(if (canShowChatButton()) View.VISIBLE else View.GONE)
            driverCallButton.setVisibility(if (canCallDriver()) View.VISIBLE else View.GONE)
        } else {
            cancelButton.setVisibility(View.GONE)
            accelerationButton.setVisibility(View.GONE)
            chatButton.setVisibility(View.GONE)
            driverCallButton.setVisibility(View.GONE)
            topDivider.setVisibility(View.VISIBLE)
            // The divider drops to half alpha unless the flap is showing, since showFlapView hides
            // the divider.
            if (topDivider.getAlpha() != 0.5f && flapView.getVisibility() != View.VISIBLE) {
                topDivider.setAlpha(0.5f)
            }
            hideAllButtons()
        }

        applyButtonState(cancelButton, allowActions)
        applyButtonState(chatButton, allowActions)
        applyButtonState(clientComingButton, allowActions)
        updateGuidelines()
        notifyStateChanged()
    }

    /**
     * Returns early when there is no pending order. The button shows only if canAccelerate passes
     * (using the current order's or current crew type) and the pending order's own crew type also
     * has a non-empty requirements list.
     */
    fun updateAccelerationVisibility() {
        val pendingOrder = OrderManager.getInstance().getPendingOrder()
        if (pendingOrder == null) {
            return
        }
        val available =
            RequirementsManager.getInstance().fetchRequirements(pendingOrder.getCrewType())
        if (canAccelerate()) {
            accelerationButton.setVisibility(if (available != null && !available.isEmpty()) View.VISIBLE else View.GONE)
        } else {
            accelerationButton.setVisibility(View.GONE)
        }
        updateGuidelines()
    }

    /**
     * Hides the buttons, shows the unavailable status text and re-arms onClientComingVisible.
     */
    fun showUnavailableState(animate: Boolean) {
        if (animate) {
            TransitionManager.beginDelayedTransition(
                root,
                AutoTransition()
            )
        }
        hideButtonsInvisible()
        showCrewsUnavailable()
        listenerNotified = false
    }

    /**
     * The call button can only be switched on here, never hidden; chat follows canShowChatButton
     * and the client-coming button is hidden.
     */
    fun showCancelAndChat(animate: Boolean) {
        if (animate) {
            TransitionManager.beginDelayedTransition(
                root,
                AutoTransition()
                    .setDuration(TRANSITION_DURATION_MS.toLong())
            )
        }
        cancelButton.setVisibility(View.VISIBLE)
        accelerationButton.setVisibility(View.GONE)
        if (driverCallButton.getVisibility() != View.VISIBLE && canCallDriver()) {
            driverCallButton.setVisibility(View.VISIBLE)
        }
        chatButton.setVisibility(if (canShowChatButton()) View.VISIBLE else View.GONE)
        clientComingButton.setVisibility(View.GONE)
        placeholder.setVisibility(View.GONE)
        updateGuidelines()
        applyButtonState(cancelButton, canActOnOrder())
        applyButtonState(chatButton, canActOnOrder())
    }

    /**
     * Re-arms onClientComingVisible and hides share trip, then builds the auction layout.
     */
    fun showAuctionResult(animate: Boolean) {
        listenerNotified = false
        placeholder.setVisibility(View.GONE)
        shareTripButton.setVisibility(View.GONE)
        showAuctionState(animate)
    }

    fun resetAndHide() {
        clearOrderLocationText()
        hideButtonsInvisible()
        hideButtonsSilently()
    }

    /** A completed order leaves no action: the buttons go, with a transition when animated. */
    fun setCompleted(animate: Boolean) {
        if (animate) {
            TransitionManager.beginDelayedTransition(
                root,
                AutoTransition()
                    .setDuration(TRANSITION_DURATION_MS.toLong())
            )
        }
        hideButtonsInvisible()
        updateGuidelines()
    }

    /**
     * After this, taps send nothing: isAuctionRunning reports false, and cancel and acceleration
     * taps return at once.
     */
    fun clearListener() {
        listener = null
    }

    /**
     * Uses a default transition rather than the 500 ms one, then recomputes the guidelines for the
     * smaller button count.
     */
    fun hideClientComing(animate: Boolean) {
        if (animate) {
            TransitionManager.beginDelayedTransition(root)
        }
        clientComingButton.setOnClickListener(null)
        clientComingButton.setVisibility(View.GONE)
        updateGuidelines()
    }

    /**
     * While the flap is visible, the tap gates in the setup methods ignore most buttons; the
     * divider is hidden so that it does not show over the flap.
     */
    fun showFlapView() {
        flapView.setVisibility(View.VISIBLE)
        topDivider.setVisibility(View.INVISIBLE)
    }

    fun hideFlapView() {
        flapView.setVisibility(View.GONE)
        topDivider.setVisibility(View.VISIBLE)
        topDivider.setAlpha(0.5f)
    }

    /**
     * The text is cleared at the start and again when the fade ends, so no old status shows on the
     * next show.
     */
    fun hideStatusAnimated() {
        statusView.setText(null as CharSequence?)
        AnimationUtils.animateVisibility(statusView, false, Runnable {
            statusView.setVisibility(View.GONE)
            statusView.setText(null as CharSequence?)
        })
    }

    /**
     * Has an effect only while share trip is VISIBLE.
     */
    fun setShareTripEnabled(enabled: Boolean) {
        applyButtonState(shareTripButton, enabled)
    }


    /**
     * Ignored unless chat is available and the order is in a moving state.
     */
    fun setChatButtonImage(imageColor: Drawable) {
        if (OrderManager.getInstance().isChatAvailable() && isOrderInChatState()) {
            val chatImage =
                chatButton.findViewById<ImageView?>(R.id.chat_button_image)
            if (chatImage != null) {
                chatImage.setImageDrawable(imageColor)
            }
        }
    }

    /**
     * Fills the template's placeholder with a single space, so no price is shown and nothing is
     * highlighted; the line count set earlier is kept.
     */
    fun setAuctionText() {
        val text = accelerationButton.findViewById<ConstrainedTextView?>(
            R.id.button_text
        )
        val template = getResources().getString(R.string.aucion_change_bnt_msg)
        if (text != null) {
            val formatted = String.format(template, " ")
            text.setText(formatted)
        }
    }

    /**
     * Guideline values are fractions of the root's width; DISABLED_ALPHA is the alpha used for
     * every dimmed button and icon.
     */
    companion object {
        private const val TRANSITION_DURATION_MS = 500
        private const val SINGLE_BUTTON_GUIDELINE_START = 0.07f
        private const val TWO_BUTTONS_GUIDELINE_END = 0.88f
        private const val SINGLE_BUTTON_GUIDELINE_END = 0.93f
        private const val DISABLED_ALPHA = 0.4f
        private const val TWO_BUTTONS_GUIDELINE_START = 0.12f
    }
}
