/*
 * Shows an action menu for a single order history item at the bottom of the screen. Callers must
 * provide the item and listener through the setters before the view is created, because
 * onCreateView reads them while binding. Seven binders each decide whether their option is hidden,
 * shown, or shown greyed out. They base this on fields of the item and on global state read from
 * OrderManager and OrderHistoryManager. Every active option sends its click to dispatchMenuClick,
 * which closes the dialog and calls the listener method that matches the clicked view's id. Window
 * sizing, position and animation match FiscalOptionsDialog.
 */
package ui.orders.history

import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.text.TextUtils
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.Window
import android.widget.TextView
import app.address2.AddressItem
import order.OrderManager
import app.time.TimeManager
import app.util.DateUtils2
import app.util.DisplayUtils
import orderhistory.OrderHistoryManager
import ru.zenrenix.taxophone.R
import ru.zenrenix.taxophone.provider.orders_history_provider.models.OrdersHistoryItem
import ui.dialog.BaseDialogFragment
import java.util.Calendar
import java.util.Date

class OrderOptionsDialog : BaseDialogFragment() {

    /**
     * Each callback receives the same stored item, which may be null.
     */
    interface OrderOptionsListener {
        fun onDeleteOrder(historyItem: OrdersHistoryItem?)

        fun onInsertArrival(historyItem: OrdersHistoryItem?)

        fun onViewChat(historyItem: OrdersHistoryItem?)

        fun onFiscalOperations(historyItem: OrdersHistoryItem?)

        fun onRepeatReverse(historyItem: OrdersHistoryItem?)

        fun onInsertDeparture(historyItem: OrdersHistoryItem?)

        fun onDriverCall(historyItem: OrdersHistoryItem?)
    }

    private var listener: OrderOptionsListener? = null
    private var orderHistoryItem: OrdersHistoryItem? = null

    // True when no finish time is known, or the configured number of hours since it has not yet passed.
    private fun isWithinPostFinishWindow(): Boolean {
        // maxRequirements is used as a number of hours. A value of 0 turns the window off and
        // hides the driver-call option.
        val maxRequirements = OrderManager.getInstance().maxRequirements
        if (maxRequirements == 0) {
            return false
        }
        // An item with no finish time counts as still inside the window.
        val finishTime = orderHistoryItem?.finishTimeIso ?: return true
        val calendar = DateUtils2.getCalendarFromIso8601Str(finishTime)
        // Example: a finish at 10:00 with maxRequirements 3 gives 13:00. That time is passed
        // through subtractHoursOffset, the current time through applyHoursOffset, and the strict
        // after() check returns false when the two are equal.
        calendar.add(Calendar.HOUR_OF_DAY, maxRequirements)
        val expirationTime = TimeManager.getInstance().subtractHoursOffset(calendar.time)
        val currentTime = TimeManager.getInstance().applyHoursOffset(Date())
        return expirationTime.after(currentTime)
    }

    /**
     * Dismisses first, so the dialog closes even without a listener. Chat re-checks isChatAllowed
     * at click time. Ids not listed here do nothing.
     */
    private fun dispatchMenuClick(view: View) {
        dismiss()
        val cb = listener ?: return
        when (view.id) {
            R.id.order_history_delete_order -> cb.onDeleteOrder(orderHistoryItem)
            R.id.order_history_driver_call -> cb.onDriverCall(orderHistoryItem)
            R.id.order_history_fiscal_operations -> cb.onFiscalOperations(orderHistoryItem)
            R.id.order_history_insert_arrival -> cb.onInsertArrival(orderHistoryItem)
            R.id.order_history_insert_departure -> cb.onInsertDeparture(orderHistoryItem)
            R.id.order_history_repeat_reverse -> cb.onRepeatReverse(orderHistoryItem)
            R.id.order_history_view_chat -> {
                if (OrderManager.getInstance().isChatAllowed) {
                    cb.onViewChat(orderHistoryItem)
                }
            }
        }
    }

    /**
     * Keeps the option visible but faded to 45% opacity. A disabled view does not deliver clicks,
     * so the listener attached earlier stays silent.
     */
    private fun disableView(view: TextView) {
        view.isEnabled = false
        view.isClickable = false
        view.isFocusable = false
        view.alpha = 0.45f
    }

    /**
     * An address counts as empty only when it is null, or has neither a title nor a location. An
     * address with a location but no title is therefore non-empty.
     */
    private fun isAddressEmpty(addr: AddressItem?): Boolean {
        return addr == null || (TextUtils.isEmpty(addr.title) && !addr.hasLocation())
    }

    /**
     * Large margin plus twice the small margin, each truncated to an int first. Returns 0 when the
     * fragment has no context.
     */
    private fun calculateVerticalMargin(): Int {
        val ctx = context ?: return 0
        val largeMargin = ctx.resources.getDimension(R.dimen.extra_large_margin)
        val smallMargin = ctx.resources.getDimension(R.dimen.small_margin)
        return largeMargin.toInt() + smallMargin.toInt() * 2
    }

    /**
     * The binders are independent of each other. Each one touches only its own button and divider.
     */
    private fun bindOptionViews(view: View) {
        bindFiscalOperationsOption(view)
        bindRepeatReverseOption(view)
        bindInsertDepartureOption(view)
        bindInsertArrivalOption(view)
        bindViewChatOption(view)
        bindDeleteOption(view)
        bindDriverCallOption(view)
    }

    /**
     * Hidden only when both addresses are empty. Otherwise it is shown with the visibility it was
     * inflated with, and greyed out unless OrderHistoryManager reports an active order.
     */
    private fun bindRepeatReverseOption(view: View) {
        if (orderHistoryItem == null) {
            return
        }
        val arrivalAddress = orderHistoryItem!!.arrivalAddress
        val departureAddress = orderHistoryItem!!.departureAddress
        val btnRepeatReverse = view.findViewById<TextView>(R.id.order_history_repeat_reverse)
        val dividerRepeatReverse = view.findViewById<View>(R.id.order_history_repeat_reverse_delimiter)
        // The divider is hidden together with the button so no stray separator stays in the list.
        if (isAddressEmpty(arrivalAddress) && isAddressEmpty(departureAddress)) {
            btnRepeatReverse.setVisibility(View.GONE)
            dividerRepeatReverse.setVisibility(View.GONE)
        } else {
            btnRepeatReverse.setText(R.string.order_history_repeat_reverse)
            btnRepeatReverse.setOnClickListener({ v -> dispatchMenuClick(v) })
            if (!OrderHistoryManager.getInstance().isOrderActive) {
                disableView(btnRepeatReverse)
            }
        }
    }

    /**
     * Shown only while OrderManager allows chat, and dispatchMenuClick checks that flag again on
     * tap.
     */
    private fun bindViewChatOption(view: View) {
        if (orderHistoryItem == null) {
            return
        }
        val btnViewChat = view.findViewById<TextView>(R.id.order_history_view_chat)
        val dividerViewChat = view.findViewById<View>(R.id.order_history_view_chat_delimiter)
        if (OrderManager.getInstance().isChatAllowed) {
            btnViewChat.setText(R.string.order_history_view_chat)
            btnViewChat.setOnClickListener({ v -> dispatchMenuClick(v) })
        } else {
            btnViewChat.setVisibility(View.GONE)
            dividerViewChat.setVisibility(View.GONE)
        }
    }

    private fun bindDeleteOption(view: View) {
        if (orderHistoryItem == null) {
            return
        }
        // Delete is offered for normal orders and for family-owner orders.
        val showDelete = orderHistoryItem != null &&
            (orderHistoryItem!!.isNormalOrder || orderHistoryItem!!.isFamilyOwnerOrder)
        val btnDelete = view.findViewById<TextView>(R.id.order_history_delete_order)
        val dividerDelete = view.findViewById<View>(R.id.order_history_delete_order_delimiter)
        val visibility = if (showDelete) {
            btnDelete.setText(R.string.order_history_delete_order)
            btnDelete.setOnClickListener({ v -> dispatchMenuClick(v) })
            View.VISIBLE
        } else {
            View.GONE
        }
        btnDelete.setVisibility(visibility)
        dividerDelete.setVisibility(visibility)
    }

    /**
     * Unlike the other binders, this one does not return early for a missing item. A missing item
     * leaves details null, which hides the option.
     */
    private fun bindDriverCallOption(view: View) {
        val btnDriverCall = view.findViewById<TextView>(R.id.order_history_driver_call)
        val dividerDriverCall = view.findViewById<View>(R.id.order_history_driver_call_delimiter)
        val details = if (orderHistoryItem != null) orderHistoryItem!!.historyItemDetails else null
        // All three conditions must hold: inside the post-finish window, details present, and
        // details with a comment.
        if (isWithinPostFinishWindow() && details != null && details.hasComment()) {
            btnDriverCall.setVisibility(View.VISIBLE)
            dividerDriverCall.setVisibility(View.VISIBLE)
            btnDriverCall.setText(R.string.order_history_driver_call)
            btnDriverCall.setOnClickListener({ v -> dispatchMenuClick(v) })
        } else {
            btnDriverCall.setVisibility(View.GONE)
            dividerDriverCall.setVisibility(View.GONE)
        }
    }

    /**
     * Shown whenever the item reports fiscal operations. The click goes to onFiscalOperations
     * rather than listing the operations here.
     */
    private fun bindFiscalOperationsOption(view: View) {
        if (orderHistoryItem == null) {
            return
        }
        val btnFiscal = view.findViewById<TextView>(R.id.order_history_fiscal_operations)
        val dividerFiscal = view.findViewById<View>(R.id.order_history_fiscal_operations_delimiter)
        if (orderHistoryItem!!.isFiscalOperationsExists) {
            btnFiscal.setText(R.string.order_history_detail_dialog_fiscal_option)
            btnFiscal.setVisibility(View.VISIBLE)
            dividerFiscal.setVisibility(View.VISIBLE)
            btnFiscal.setOnClickListener({ v -> dispatchMenuClick(v) })
        } else {
            btnFiscal.setVisibility(View.GONE)
            dividerFiscal.setVisibility(View.GONE)
        }
    }

    private fun bindInsertArrivalOption(view: View) {
        if (orderHistoryItem == null) {
            return
        }
        val arrivalAddress = orderHistoryItem!!.getArrivalAddress()
        val btnInsertArrival = view.findViewById<TextView>(R.id.order_history_insert_arrival)
        val dividerInsertArrival = view.findViewById<View>(R.id.order_history_insert_arrival_delimiter)
        // Hidden when the arrival address is empty or OrderManager reports no linked order.
        if (isAddressEmpty(arrivalAddress) || !OrderManager.getInstance().isOrderLinked) {
            btnInsertArrival.setVisibility(View.GONE)
            dividerInsertArrival.setVisibility(View.GONE)
        } else {
            btnInsertArrival.setText(R.string.order_history_insert_arrival)
            btnInsertArrival.setOnClickListener({ v -> dispatchMenuClick(v) })
            // Greyed out unless OrderHistoryManager reports an active order.
            if (!OrderHistoryManager.getInstance().isOrderActive) {
                disableView(btnInsertArrival)
            }
        }
    }

    private fun bindInsertDepartureOption(view: View) {
        if (orderHistoryItem == null) {
            return
        }
        val departureAddress = orderHistoryItem!!.departureAddress
        val btnInsertDepartureTime =
            view.findViewById<TextView>(R.id.order_history_insert_departure)
        val dividerInsertDepartureTime =
            view.findViewById<View>(R.id.order_history_insert_departure_delimiter)
        // Depends only on the departure address being non-empty.
        if (isAddressEmpty(departureAddress)) {
            btnInsertDepartureTime.setVisibility(View.GONE)
            dividerInsertDepartureTime.setVisibility(View.GONE)
        } else {
            btnInsertDepartureTime.setText(R.string.order_history_insert_departure)
            btnInsertDepartureTime.setOnClickListener({ v -> dispatchMenuClick(v) })
            // Unlike the arrival and reverse options, this one stays enabled only while the order
            // is pending, not active.
            if (!OrderHistoryManager.getInstance().isOrderPending) {
                disableView(btnInsertDepartureTime)
            }
        }
    }

    /**
     * Must be called before the view is created, because the binders read this value only once.
     */
    fun setOrderHistoryItem(item: OrdersHistoryItem?) {
        orderHistoryItem = item
    }

    /**
     * A null listener makes every option only dismiss the dialog.
     */
    fun setListener(cb: OrderOptionsListener?) {
        listener = cb
    }

    /**
     * Returns no view when the dialog has no window. The no-title feature is requested before the
     * inflated view becomes the dialog content.
     */
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val window = dialog?.window ?: return null
        window.requestFeature(Window.FEATURE_NO_TITLE)
        window.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))

        val view = inflater.inflate(
            R.layout.layout_orders_history_options_dialog,
            container,
            false
        )

        bindOptionViews(view)
        setupWindowPosition(window)

        return view
    }

    /**
     * With bottom gravity, params.y lifts the dialog above the bottom edge by the computed margin.
     */
    private fun setupWindowPosition(window: Window) {
        val params = window.attributes
        window.setGravity(Gravity.BOTTOM)
        params.y = calculateVerticalMargin()
        window.attributes = params
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }

    /**
     * Width is 75% of the screen, for example 810 pixels on a 1080-pixel screen. The height wraps
     * the content.
     */
    override fun onResume() {
        super.onResume()
        val window = dialog?.window ?: return
        val layoutParams = window.attributes
        val screenWidth = DisplayUtils.getScreenWidth()
        layoutParams.width = (screenWidth * 0.75).toInt()
        layoutParams.height = ViewGroup.LayoutParams.WRAP_CONTENT
        window.attributes = layoutParams
        window.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
    }

    /**
     * Applies the bottom-up animation once the dialog window exists.
     */
    override fun onStart() {
        super.onStart()
        val window = dialog?.window ?: return
        window.setWindowAnimations(R.style.PopupWindowAnimationBottomUp)
    }

    companion object
}
