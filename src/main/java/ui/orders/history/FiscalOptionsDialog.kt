/*
 * Shows the fiscal operations of one order history item (order payment, cancellation penalty and
 * tips) as a numbered list at the bottom of the screen, and reports the chosen operation to a
 * listener. onCreateView inflates the layout and runs the three binders in a fixed order. Each
 * binder looks up its own operation kind, and only options that are found increment the shared
 * optionCounter, so visible entries are numbered without gaps. onResume then sizes the window and
 * onStart sets its animation. Tapping an option notifies the listener and closes the dialog.
 */
package ui.orders.history

import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.Window
import android.widget.TextView
import app.util.DisplayUtils
import ru.zenrenix.taxophone.R
import ru.zenrenix.taxophone.provider.order_provider.models.order_models.get_order_state_request.FiscalOperation
import ru.zenrenix.taxophone.provider.orders_history_provider.models.OrdersHistoryItem
import ui.dialog.BaseDialogFragment

/**
 * Both arguments may be null. With no historyItem every binder returns early, leaving the inflated
 * layout unchanged. With no listener a tap only dismisses.
 */
class FiscalOptionsDialog(
    private val listener: FiscalOperationListener? = null,
    private val historyItem: OrdersHistoryItem? = null
) : BaseDialogFragment() {

    interface FiscalOperationListener {
        fun onOperationSelected(operation: FiscalOperation)
    }

    /**
     * Running number of options shown so far. For example, if there is no payment operation but
     * there are a penalty and tips, the penalty is labelled 1 and tips 2.
     */
    private var optionCounter = 0

    /**
     * Returns the extra-large margin plus twice the small margin, in pixels. Each value is
     * truncated to an int before adding, so 24.6 and 4.5 give 24 + 4 * 2 = 32. Returns 0 when the
     * fragment has no context.
     */
    private fun calculateVerticalMargin(): Int {
        val ctx = context ?: return 0
        val largeMargin = ctx.resources.getDimension(R.dimen.extra_large_margin)
        val smallMargin = ctx.resources.getDimension(R.dimen.small_margin)
        return largeMargin.toInt() + smallMargin.toInt() * 2
    }

    /**
     * Returns the first ORDER_PAYMENT operation in list order. Returns null when there is no item,
     * when isFiscalOperationsExists is false, when the list is null or when no entry matches. The
     * two finders below follow the same rules for their own kinds.
     */
    private fun findOrderPaymentOperation(): FiscalOperation? {
        if (historyItem == null || !historyItem.isFiscalOperationsExists) {
            return null
        }
        val operations = historyItem.historyItemDetails.fiscalOperations
        val count = operations?.size ?: 0
        for (i in 0 until count) {
            val operation = historyItem.historyItemDetails.fiscalOperations?.get(i)
            if (operation != null && operation.kind === FiscalOperation.OperationKind.ORDER_PAYMENT) {
                return operation
            }
        }
        return null
    }

    /**
     * Same search as findOrderPaymentOperation, matching CANCEL_ORDER_PENALTY.
     */
    private fun findCancelPenaltyOperation(): FiscalOperation? {
        if (historyItem == null || !historyItem.isFiscalOperationsExists) {
            return null
        }
        val operations = historyItem.historyItemDetails.fiscalOperations
        val count = operations?.size ?: 0
        for (i in 0 until count) {
            val operation = historyItem.historyItemDetails.fiscalOperations?.get(i)
            if (operation != null && operation.kind === FiscalOperation.OperationKind.CANCEL_ORDER_PENALTY) {
                return operation
            }
        }
        return null
    }

    /**
     * Same search as findOrderPaymentOperation, matching TIPS.
     */
    private fun findTipsOperation(): FiscalOperation? {
        if (historyItem == null || !historyItem.isFiscalOperationsExists) {
            return null
        }
        val operations = historyItem.historyItemDetails.fiscalOperations
        val count = operations?.size ?: 0
        for (i in 0 until count) {
            val operation = historyItem.historyItemDetails.fiscalOperations?.get(i)
            if (operation != null && operation.kind === FiscalOperation.OperationKind.TIPS) {
                return operation
            }
        }
        return null
    }

    /**
     * With bottom gravity, params.y lifts the dialog by that many pixels above the bottom edge.
     * The attributes are reassigned so the window applies the change.
     */
    private fun setupWindowPosition(window: Window) {
        val params = window.attributes
        window.setGravity(Gravity.BOTTOM)
        params.y = calculateVerticalMargin()
        window.attributes = params
    }

    /**
     * This call order sets the numbering: payment first, then penalty, then tips.
     */
    private fun bindOptionViews(view: View) {
        bindOrderPaymentOption(view)
        bindPenaltyOption(view)
        bindTipsOption(view)
    }

    private fun bindOrderPaymentOption(view: View) {
        if (historyItem == null) {
            return
        }
        val btnFiscalPayment = view.findViewById<TextView>(R.id.order_history_fiscal_operations_order)
        val dividerFiscalPayment = view.findViewById<View>(R.id.order_history_fiscal_operations_order_delimiter)
        val paymentOp = findOrderPaymentOperation()
        if (paymentOp != null) {
            // The counter is incremented before formatting, so the first visible option gets 1.
            // The base option string receives the number and the option's label.
            optionCounter++
            val label = String.format(
                getString(R.string.order_history_detail_dialog_base_option),
                optionCounter,
                getString(R.string.kind_order_payment_on_number)
            )
            btnFiscalPayment.setText(label)
            // The listener gets the operation found at bind time, and the dialog is dismissed even
            // when there is no listener.
            btnFiscalPayment.setOnClickListener({
                if (listener != null) {
                    listener.onOperationSelected(paymentOp)
                }
                dismiss()
            })
            btnFiscalPayment.setVisibility(View.VISIBLE)
            dividerFiscalPayment.setVisibility(View.VISIBLE)
        } else {
            // The divider is hidden together with the button so no stray separator stays in the
            // list.
            btnFiscalPayment.setVisibility(View.GONE)
            dividerFiscalPayment.setVisibility(View.GONE)
        }
    }

    private fun bindPenaltyOption(view: View) {
        if (historyItem == null) {
            return
        }
        val btnPenalty = view.findViewById<TextView>(R.id.order_history_fiscal_operations_penalty)
        val dividerPenalty = view.findViewById<View>(R.id.order_history_fiscal_operations_penalty_delimiter)
        val penaltyOp = findCancelPenaltyOperation()
        if (penaltyOp != null) {
            optionCounter++
            val label = String.format(
                getString(R.string.order_history_detail_dialog_base_option),
                optionCounter,
                getString(R.string.order_history_detail_dialog_penalty_option)
            )
            btnPenalty.setText(label)
            btnPenalty.setOnClickListener({
                if (listener != null) {
                    listener.onOperationSelected(penaltyOp)
                }
                dismiss()
            })
            btnPenalty.setVisibility(View.VISIBLE)
            dividerPenalty.setVisibility(View.VISIBLE)
        } else {
            btnPenalty.setVisibility(View.GONE)
            dividerPenalty.setVisibility(View.GONE)
        }
    }

    private fun bindTipsOption(view: View) {
        if (historyItem == null) {
            return
        }
        val btnTips = view.findViewById<TextView>(R.id.order_history_fiscal_operations_tips)
        val dividerTips = view.findViewById<View>(R.id.order_history_fiscal_operations_tips_delimiter)
        val tipsOp = findTipsOperation()
        if (tipsOp != null) {
            optionCounter++
            val label = String.format(
                getString(R.string.order_history_detail_dialog_base_option),
                optionCounter,
                getString(R.string.order_history_detail_tips_lable)
            )
            btnTips.setText(label)
            btnTips.setOnClickListener({
                if (listener != null) {
                    listener.onOperationSelected(tipsOp)
                }
                dismiss()
            })
            btnTips.setVisibility(View.VISIBLE)
            dividerTips.setVisibility(View.VISIBLE)
        } else {
            btnTips.setVisibility(View.GONE)
            dividerTips.setVisibility(View.GONE)
        }
    }

    /**
     * Returns no view when the dialog has no window. FEATURE_NO_TITLE is requested here, before
     * the inflated view becomes the dialog content, as the platform requires.
     */
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val window = dialog?.window ?: return null
        window.requestFeature(Window.FEATURE_NO_TITLE)
        window.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))

        val view = inflater.inflate(
            R.layout.layout_orders_history_fiscal_options_dialog,
            container,
            false
        )

        bindOptionViews(view)
        setupWindowPosition(window)

        return view
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }

    /**
     * Fixes the width to three quarters of the screen, so a 1080-pixel-wide screen gives 810. The
     * height wraps the content.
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
     * Sets the enter/exit animation once the dialog window exists.
     */
    override fun onStart() {
        super.onStart()
        val window = dialog?.window ?: return
        window.setWindowAnimations(R.style.PopupWindowAnimationBottomUp)
    }

    companion object
}
