/*
 * Shows why a past order was cancelled. onReadyToShow reads historyItem: null hides the whole
 * view. An aborted order shows the title, an optional reason line and a divider only when a crew
 * was assigned. Any other order hides the title and reason but leaves the divider and the view's
 * own visibility unchanged.
 */
package ru.zenrenix.taxophone.ui.orders_history.views

import android.content.Context
import android.text.TextUtils
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.widget.TextView
import butterknife.BindView
import butterknife.ButterKnife
import ru.zenrenix.taxophone.R
import ru.zenrenix.taxophone.provider.orders_history_provider.models.OrdersHistoryItem
import ui.widgets.OverScrollView

class OrdersHistoryCancelStateView(
    context: Context, attrs: AttributeSet?
) : OverScrollView(context, attrs) {

    @BindView(R.id.order_history_cancel_title) lateinit var orderCancelTitleTextView: TextView
    @BindView(R.id.order_history_cancel_reason) lateinit var orderCancelReasonTextView: TextView
    @BindView(R.id.order_history_cancel_bottom_divider) lateinit var bottomDivider: View

    /**
     * Must be set before onReadyToShow. Only isAborted, historyItemDetails.cancelReason and
     * assignedCrew are read.
     */
    var historyItem: OrdersHistoryItem? = null

    init {
        inflateLayout()
    }

    private fun inflateLayout() {
        LayoutInflater.from(context).inflate(R.layout.orders_history_cancel_state_view, this, true)
        ButterKnife.bind(this)
    }

    public override fun onReadyToShow() {
        val historyItem = historyItem

        // This is the only place the view's own visibility is changed, so a later non-null item
        // does not make a hidden view visible again.
        if (historyItem == null) { visibility = View.GONE; return }

        if (historyItem.isAborted) {
            orderCancelTitleTextView.setText(R.string.finish_order_cancelled_warning_title)
            val reason = historyItem.historyItemDetails?.cancelReason
            if (!TextUtils.isEmpty(reason)) {
                val reasonText = context.getString(R.string.order_history_item_canceled_reason)
                // The reason is inserted into the string resource used as a format pattern. Null
                // or empty reasons take the else branch instead.
                orderCancelReasonTextView.text = String.format(reasonText, reason)
                orderCancelReasonTextView.visibility = View.VISIBLE
            } else {
                orderCancelReasonTextView.text = null
                orderCancelReasonTextView.visibility = View.GONE
            }
            orderCancelTitleTextView.visibility = View.VISIBLE
            bottomDivider.visibility = if (historyItem.assignedCrew != null) View.VISIBLE else View.GONE
        } else {
            orderCancelTitleTextView.visibility = View.GONE
            orderCancelReasonTextView.visibility = View.GONE
        }
    }

}
