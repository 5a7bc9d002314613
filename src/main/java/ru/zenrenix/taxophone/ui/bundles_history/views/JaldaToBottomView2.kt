/*
 * A bottom panel that inflates its layout, binds its buttons, and shows a set of buttons chosen by
 * a display type the caller sets. Callers supply the orders, the listener and the type, and
 * onReadyToShow then applies one of three states: order, history or attrs. The cancel and
 * back-to-history buttons share one click path. That path calls onCancelRequested and marks a
 * cancel as requested, which isClosing reports. The attrs button calls onCloseRequested instead.
 * In the order state, the cancel label depends on whether every order is closed, and the call
 * button depends on whether a phone number is known.
 */
package ru.zenrenix.taxophone.ui.bundles_history.views

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView
import androidx.annotation.Keep
import androidx.constraintlayout.widget.ConstraintLayout
import ui.widgets.OverScrollView
import butterknife.BindView
import butterknife.ButterKnife
import ru.zenrenix.taxophone.R
import ru.zenrenix.taxophone.provider.special_transport_provider.models.JaldaToOrder
import ru.zenrenix.taxophone.utils.BitmapUtils
import ru.zenrenix.taxophone.view.activities.NorneRexActivity

class JaldaToBottomView2(context: Context) : OverScrollView(context) {
    /**
     * Ensures the icon padding grows only on the first order-state show; without this flag, each
     * later show would compound the padding again.
     */
    private var cancelIconScaled = false
    /**
     * Set only by the cancel click path, and only when a listener is attached; nothing here resets
     * it.
     */
    private var cancelRequested = false

    private var listener: BundleActionListener? = null
    private var displayType: DisplayType? = null
    /**
     * Stays empty until setOrders is called, and while it is empty allOrdersClosed is false, so
     * the cancel label is shown.
     */
    private var orders = emptyList<JaldaToOrder>()

    @BindView(R.id.cancel_button)
    lateinit var cancelButton: ConstraintLayout

    @BindView(R.id.driver_call_button)
    lateinit var driverCallButton: ConstraintLayout

    @BindView(R.id.close_attrs_button)
    lateinit var closeAttrsButton: Button

    @BindView(R.id.back_history_button)
    lateinit var backHistoryButton: ConstraintLayout

    init {
        initViews()
    }

    private fun initViews() {
        LayoutInflater.from(context).inflate(R.layout.layout_bundle_bottom_view, this, true)
        // Binding has to follow inflation, because the annotated views are looked up in the
        // freshly inflated hierarchy; the lateinit fields are unset until then.
        ButterKnife.bind(this)

        bindCancelButton()
        setupCloseAttrsButton()
        bindBackHistoryButton()
    }

    private fun setupCloseAttrsButton() {
        closeAttrsButton.setText(R.string.fragment_referral_code_checked_button)
        closeAttrsButton.setOnClickListener {
            listener?.onCloseRequested()
        }
    }

    // Null entries are skipped; an empty list never counts as closed
    private fun allOrdersClosed() = if (orders.isEmpty()) {
        false
    } else {
        // With two orders where one is still open, the result is false, so the order state shows
        // the cancel label rather than the close label.
        orders.all { it == null || it.isClosed }
    }

    private fun setBackClickListener(container: ViewGroup?, listener: OnClickListener?) {
        if (container != null && listener != null) {
            // The click listener goes on the inner clickable child, not the container; if that id
            // is missing, no listener is attached.
            val clickable = container.findViewById<View?>(R.id.order_button_clickable_back)
            clickable?.setOnClickListener(listener)
        }
    }

    private fun setButtonEnabled(container: ViewGroup?, enabled: Boolean) {
        container?.apply {
            findViewById<View?>(R.id.order_button_clickable_back)?.isEnabled = enabled

            findViewById<ImageView?>(R.id.order_button_image)?.apply {
                alpha = if (enabled) {
                    1.0f
                } else {
                    // A disabled button dims only its icon, to 45% opacity; its text is left as
                    // is.
                    0.45f
                }
            }
        }
    }

    private fun setButtonIcon(container: ViewGroup?, icon: Int) {
        if (container != null) {
            val imageView = container.findViewById<ImageView?>(R.id.order_button_image)
            imageView?.setImageDrawable(BitmapUtils.getAccentTintedDrawable(icon))
        }
    }

    private fun setButtonText(container: ViewGroup?, text: Int) {
        if (container != null) {
            val textView = container.findViewById<TextView?>(R.id.button_text)
            textView?.setText(text)
        }
    }

    private fun setCancelAction(container: ViewGroup?) {
        setBackClickListener(container) {
            // With no listener, the click does nothing and cancelRequested stays false.
            listener?.apply {
                onCancelRequested()
                // Set after the callback, so isClosing still reads false while onCancelRequested
                // runs.
                cancelRequested = true
            }
        }
    }

    private fun bindCancelButton() {
        setCancelAction(cancelButton)
    }

    private fun bindBackHistoryButton() {
        setCancelAction(backHistoryButton)
    }

    public override fun onReadyToShow() {
        // A null display type falls to the else branch and leaves every button's visibility
        // unchanged.
        when (displayType) {
            DisplayType.ORDER -> showOrderState()
            DisplayType.HISTORY -> showHistoryState()
            DisplayType.ATTRS -> showAttrsState()
            else -> {}
        }
    }

    private fun showAttrsState() {
        closeAttrsButton.visibility = VISIBLE
        backHistoryButton.visibility = INVISIBLE
        driverCallButton.visibility = INVISIBLE
        cancelButton.visibility = INVISIBLE
    }

    private fun showHistoryState() {
        // The history state reuses the cancel click path, so pressing back also calls
        // onCancelRequested.
        setButtonText(backHistoryButton, R.string.bundles_history_menu_title)
        setButtonIcon(backHistoryButton, R.drawable.ic_back_to_history)

        backHistoryButton.visibility = VISIBLE
        driverCallButton.visibility = INVISIBLE
        cancelButton.visibility = INVISIBLE
        closeAttrsButton.visibility = INVISIBLE
    }

    private fun showOrderState() {
        val closeButton = allOrdersClosed()
        // Shows the close label only when the list is non-empty and every order is closed;
        // otherwise it shows the cancel label.
        setCancelButtonText(if (closeButton) R.string.special_transport_close_bundle else R.string.special_transport_cancel_bundle)
        setButtonIcon(cancelButton, R.drawable.ic_order_cancel)
        if (!cancelIconScaled) {
            cancelIconScaled = true
            enlargeIconPadding(cancelButton.findViewById(R.id.order_button_image))
        }
        cancelButton.visibility = VISIBLE

        // The call button shows if a driver or company phone is known; otherwise it hides while keeping its
        // space.
        if (NorneRexActivity.CallDriverState.hasDriverPhone() || NorneRexActivity.CallDriverState.hasCompanyPhone()) {
            driverCallButton.visibility = VISIBLE
            setButtonText(driverCallButton, R.string.call_and_exit_dialog_call_btn)
            setButtonIcon(driverCallButton, R.drawable.ic_phone)
        } else {
            driverCallButton.visibility = INVISIBLE
        }

        backHistoryButton.visibility = INVISIBLE
        closeAttrsButton.visibility = INVISIBLE
    }

    private fun enlargeIconPadding(imageView: ImageView?) {
        imageView?.apply {
            // All four sides take the left padding times 1.25, truncated: a left padding of 10 px
            // becomes 12 px on every side (12.5 cut down).
            setPadding(
                (1.25f * paddingLeft).toInt(),
                (1.25f * paddingLeft).toInt(),
                (1.25f * paddingLeft).toInt(),
                (1.25f * paddingLeft).toInt()
            )
            requestLayout()
        }
    }

    fun setCancelButtonText(res_id: Int) {
        setButtonText(cancelButton, res_id)
    }

    fun setDisplayType(type: DisplayType?) {
        displayType = type
    }

    /**
     * True once the cancel (or close) button was pressed with a listener attached.
     */
    fun isClosing() = cancelRequested

    /**
     * Returns the same list reference given to setOrders, or the empty default.
     */
    fun getOrders() = orders

    fun setOrders(orders: List<JaldaToOrder>) {
        this.orders = orders
    }

    fun setCallDriverClickHandler(listener: OnClickListener?) {
        // A null listener leaves any earlier handler in place, because setBackClickListener
        // ignores null.
        setBackClickListener(driverCallButton, listener)
    }

    fun setDriverCallEnableState(enabled: Boolean) {
        setButtonEnabled(driverCallButton, enabled)
    }

    fun setListener(listener: BundleActionListener?) {
        this.listener = listener
    }

    companion object

    @Keep
    enum class DisplayType {
        ORDER,
        HISTORY,
        ATTRS
    }

    interface BundleActionListener {
        fun onCancelRequested()
        fun onCloseRequested()
    }
}
