/*
 * Adds two helpers for loading-screen activities: one checks whether an order id given as text
 * matches a live order held by the order manager, the other applies a client choice carried in
 * push notification data. Both parse the incoming string id first and return quietly on a null,
 * empty, unparsable or non-positive value, logging parse failures through the debug logger.
 */
package ru.zenrenix.taxophone.view.activities.base;

import app.order.payment.PaymentManager;
import order.OrderManager;
import app.order3.Order;
import app.rx.schedulers.DebugLogger;

import clientinfo.ClientInfoRepository;

import push2.PushNotificationHandler;

import java.util.ArrayList;
import java.util.List;

import ru.zenrenix.taxophone.provider.client_info_provider.models.ClientInfo;
import ru.zenrenix.taxophone.view.activities.load.BaseLoadingActivity;

public abstract class ClientOrderActivity extends BaseLoadingActivity {


    /**
     * The id stays -1 when parsing fails, so the check below rejects unparsable and negative
     * strings alike; for example "abc" gives -1 and returns false, while "0" passes that check but
     * cannot match, since only orders with a positive id are kept.
     */
    protected boolean hasOrderWithId(String orderId) {
        if (orderId == null || orderId.isEmpty()) return false;
        long id = -1;
        try {
            id = Long.parseLong(orderId);
        } catch (NumberFormatException e) {
            DebugLogger.getInstance().logException(e);
        }
        if (id < 0) return false;

        List<Order> orderList = OrderManager.getInstance().getOrdersList();
        List<Order> filteredList = new ArrayList<>();
        // Only non-null orders with a positive id and a non-empty state are searched, so an order
        // with a blank state never matches even when its id is equal.
        for (Order order : orderList) {
            if (order != null && order.getId() > 0 && order.getState() != null && !order.getState().isEmpty()) {
                filteredList.add(order);
            }
        }
        for (Order order : filteredList) {
            if (order != null && order.getId() == id) return true;
        }
        return false;
    }

    protected void selectClientFromPush() {
        if (!PushNotificationHandler.getInstance().isFamilyAccessOpened()) return;
        if (PushNotificationHandler.getInstance().getData() == null) return;

        // The value is cast to String, so the push data must hold client_id as a string.
        String clientIdString = (String) PushNotificationHandler.getInstance().getData().get("client_id");
        if (clientIdString == null || clientIdString.isEmpty()) return;

        try {
            int clientId = Integer.parseInt(clientIdString);
            if (clientId <= 0) return;
            ClientInfo selectedClient = ClientInfoRepository.getInstance().findClientById(clientId);
            // A client id not found in the repository changes nothing; otherwise the client is
            // selected, card and payment option state are reset, and only then is the selection
            // saved.
            if (selectedClient != null) {
                ClientInfoRepository.getInstance().selectClient(selectedClient);
                PaymentManager.getInstance().resetCardState();
                PaymentManager.getInstance().resetPaymentOptions();
                ClientInfoRepository.getInstance().saveSelectedClient();
            }
        } catch (NumberFormatException e) {
            DebugLogger.getInstance().logException(e);
        }
    }

}
