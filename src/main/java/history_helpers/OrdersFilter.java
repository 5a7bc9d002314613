package history_helpers;

import java.util.ArrayList;
import java.util.List;

import ru.zenrenix.taxophone.provider.orders_history_provider.models.OrdersHistoryItem;

/**
 * Picks the history orders a tab shows: the state tab (finished or cancelled) and, for a family
 * account, the chip of whose orders (0 all, 1 the owner's, 2 the members').
 */
public class OrdersFilter {

    public ArrayList<OrdersHistoryItem> filter(int listMode, boolean finished, List<OrdersHistoryItem> orders) {
        ArrayList<OrdersHistoryItem> result = new ArrayList<>();
        if (orders == null) {
            return result;
        }
        for (OrdersHistoryItem item : orders) {
            if (item == null || item.isAborted() == finished) {
                continue;
            }
            boolean memberOrder = item.isFamilyMemberOrder();
            if (listMode == 0 || (listMode == 1 && !memberOrder) || (listMode == 2 && memberOrder)) {
                result.add(item);
            }
        }
        return result;
    }
}
