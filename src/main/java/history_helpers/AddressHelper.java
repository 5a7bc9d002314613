package history_helpers;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;

import java.util.List;

import order.OrderManager;

import orderhistory.OrderHistoryManager;

import ru.zenrenix.taxophone.provider.order_provider.models.order_models.get_order_state_request.Feedback;
import ru.zenrenix.taxophone.provider.orders_history_provider.models.OrdersHistoryItem;
import ru.zenrenix.taxophone.provider.requirements_provider.models.Requirement;

/**
 * What the history screen does with a past order: puts it into a new order, tells whether it can
 * be rated, names it, and calls the dispatcher.
 */
public class AddressHelper {

    /**
     * Copies the past order into the order being built: its addresses (in their order, or reversed
     * for the way back), crew type, client, payment and requirements. The entrance details written
     * into the departure title only belong to the first point of the same direction. The order
     * manager is the one the addresses go to (the history manager reaches it itself).
     */
    public void applyToOrder(OrdersHistoryItem item, boolean sameDirection, OrderHistoryManager historyManager,
                             OrderManager orderManager) {
        historyManager.updateOrderStatus(item, sameDirection);
        if (sameDirection) {
            historyManager.markOrderArchived(item);
        }
        historyManager.markOrderCompleted(item);
        historyManager.markOrderCancelled(item);
        historyManager.markOrderPaid(item);
        historyManager.markOrderRated(item);
        historyManager.markOrderUpdated(item);
        // The restored draft is a request the main screen shows once (MainActivity.dispatchOrderState).
        orderManager.getOrderDraft().setHandled(false);
    }

    /**
     * A finished order that has no rating yet can be rated from the list; not from the screen
     * opened after the trip, which has its own rating form.
     */
    public boolean canAddFeedback(OrdersHistoryItem item, boolean openedAfterTrip) {
        if (item == null || openedAfterTrip || !item.isFinished()) {
            return false;
        }
        Feedback feedback = item.getFeedback();
        return feedback == null || feedback.getRating() <= 0;
    }

    public void dial(Context context, String phone) {
        Intent intent = new Intent(Intent.ACTION_DIAL, Uri.parse("tel:" + phone));
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }

    /**
     * The order number when numbers are shown, else the time the trip ended.
     */
    public String getSubtitle(OrdersHistoryItem item) {
        if (item == null) {
            return "";
        }
        OrderHistoryManager historyManager = OrderHistoryManager.getInstance();
        if (historyManager.isHistoryLoaded()) {
            return historyManager.getOrderLabel(item);
        }
        if (TextUtils.isEmpty(item.getFinishTime())) {
            return "";
        }
        return historyManager.formatDate(historyManager.parseDate(item.getFinishTime()));
    }

    public boolean hasActiveOrder() {
        return OrderManager.getInstance().hasActiveOrder();
    }

    public int indexOf(OrdersHistoryItem item, List<OrdersHistoryItem> items) {
        return items != null ? items.indexOf(item) : -1;
    }

    /**
     * Whether an answer of the feedback form has been picked.
     */
    public boolean isEdited(OrderManager orderManager) {
        List<Requirement> answers = orderManager.getRequirements(false);
        if (answers != null) {
            for (Requirement answer : answers) {
                if (answer != null && answer.isSelectedFeedback()) {
                    return true;
                }
            }
        }
        return false;
    }
}
