/*
 * Shows the chat of a past order in history mode. The caller sets historyItem before the view is
 * attached. Attach passes the item to the chat and makes it visible, and detach hides the chat
 * again.
 */
package ru.zenrenix.taxophone.ui.orders_history.views

import android.content.Context
import android.view.LayoutInflater
import butterknife.BindView
import butterknife.ButterKnife
import ru.zenrenix.taxophone.R
import ru.zenrenix.taxophone.provider.orders_history_provider.models.OrdersHistoryItem
import ru.zenrenix.taxophone.view.view.AccelerationView
import ru.zenrenix.taxophone.view.view.select_crew.ChatView
import ui.widgets.OverScrollView

class OrdersHistoryChatView : OverScrollView {
    @BindView(R.id.chat_view)
    lateinit var chatView: ChatView

    /**
     * Read only on attach, so a change made later has no effect until the view is attached again.
     */
    var historyItem: OrdersHistoryItem? = null

    constructor(context: Context) : super(context) {inflateLayout()}

    override fun onReadyToShow() {}

    private fun inflateLayout() {
        LayoutInflater.from(context).inflate(R.layout.orders_history_chat_view, this, true)
        ButterKnife.bind(this)
        initChatMode()
    }

    private fun initChatMode() {
        chatView.setWorkMode(ChatView.WorkMode.HISTORY)
    }

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        // With no item set, the chat is not given an item, made visible or told it is ready.
        historyItem?.let {
            chatView.setHistoryItem(it)
            chatView.displayState = AccelerationView.DisplayState.VISIBLE
            chatView.onReadyToShow()
        }
    }

    override fun onDetachedFromWindow() {
        chatView.displayState = AccelerationView.DisplayState.HIDDEN
        super.onDetachedFromWindow()
    }

    fun setChatListener(listener: ChatView.ChatListener?) {
        chatView.setListener(listener)
    }
}
