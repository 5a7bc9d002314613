/*
 * Shows the tip amount of a history order and hides the whole view when there is no positive
 * amount. The amount is found by matching the item's tipsRequirement against its requirement
 * states. The caller sets historyItem before calling onReadyToShow.
 */
package ru.zenrenix.taxophone.ui.orders_history.views

import android.content.Context
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.widget.TextView
import butterknife.BindView
import butterknife.ButterKnife
import app.order.payment.PaymentManager
import ru.zenrenix.taxophone.R
import ru.zenrenix.taxophone.provider.orders_history_provider.models.OrdersHistoryItem
import ui.widgets.OverScrollView

class OrdersHistoryTipsView(context: Context, attrs: AttributeSet) : OverScrollView(context, attrs) {

    @BindView(R.id.tips_label) lateinit var tipsLabel: TextView
    @BindView(R.id.tips_value) lateinit var tipsValue: TextView

    var historyItem: OrdersHistoryItem? = null

    init {
        initView()
    }

    private fun initView() {
        LayoutInflater.from(context).inflate(R.layout.orders_history_tips_view, this, true)
        ButterKnife.bind(this)
    }

    public override fun onReadyToShow() {
        historyItem?.tipsRequirement?.let { requirement ->
            historyItem?.requirements?.let { requirements ->
                var money = 0.0

                for (requirementState in requirements) {
                    // IDs are compared as Long, so the tips requirement ID is widened first. A
                    // match with a null value sets money to 0, and the scan continues to later
                    // matches.
                    if (requirementState.getRequirementId() == requirement.getRequirementId().toLong()) {
                        money = (if (requirementState.numValue != null) requirementState.numValue!! else .0).toDouble()

                        if (money > 0) {
                            break
                        }
                    }
                }

                if (money > 0) {
                    // The returned token is passed to String.format as the pattern, with money as
                    // the only argument.
                    val format = PaymentManager.getInstance().getGatewayToken()
                    tipsLabel.text = context.getText(R.string.order_history_detail_tips_lable)
                    tipsValue.text = String.format(format, money)
                    tipsLabel.visibility = View.VISIBLE
                    tipsValue.visibility = View.VISIBLE
                    visibility = View.VISIBLE
                    return
                }
            }
        }

        // Reached when there is no item, no tips requirement, no requirement list, or no positive
        // amount.
        visibility = View.GONE
    }
}
