/*
 * Shows a list of order history entries in a RecyclerView, each drawn by an
 * OrdersHistoryAddressView created in code at full width and wrapped height. The list is handed in
 * through setItems and read by getItemCount and onBindViewHolder. Each bound row gets the item, is
 * set to the LIST display type and is then passed to the base adapter's onItemClick with its
 * position.
 */
package app.order.adapters

import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import base.BaseRecyclerAdapter
import ru.zenrenix.taxophone.provider.orders_history_provider.models.OrdersHistoryItem
import ru.zenrenix.taxophone.view.view.OrdersHistoryAddressView

class OrdersHistoryAdapter : BaseRecyclerAdapter<OrdersHistoryAdapter.OrdersHistoryViewHolder>() {

    private var items: List<OrdersHistoryItem>? = null

    override fun onBindViewHolder(holder: OrdersHistoryViewHolder, position: Int) {
        // getItemCount reports 0 while items is null, so binding is only expected once a list is
        // set; the range check skips positions outside the current list.
        if (position >= 0 && position < items!!.size) {
            holder.bind(items!![position], position)
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): OrdersHistoryViewHolder {
        val view = OrdersHistoryAddressView(parent.context)
        view.layoutParams = ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
        return OrdersHistoryViewHolder(view)
    }

    fun setItems(items: List<OrdersHistoryItem>?) {
        this.items = items
    }

    override fun getItemCount(): Int = items?.size ?: 0

    inner class OrdersHistoryViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {

        private val view: OrdersHistoryAddressView = itemView as OrdersHistoryAddressView

        fun bind(item: OrdersHistoryItem?, position: Int) {
            if (item != null) {
                view.setOrdersHistoryItem(item)
                view.setDisplayType(OrdersHistoryAddressView.DisplayType.LIST)
                view.onReadyToShow()
                onItemClick(view, position)
            }
        }
    }
}
