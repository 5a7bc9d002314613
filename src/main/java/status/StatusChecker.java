package status;

import io.reactivex.Single;

import ru.zenrenix.taxophone.provider.order_provider.internal.OrderStateLoader2;
import ru.zenrenix.taxophone.provider.order_provider.models.order_models.get_order_state_request.OrderForStateResponse;

/**
 * Asks the server for the state of the order with the given id.
 */
public class StatusChecker {
    public Single<OrderForStateResponse> check(String orderId) {
        return OrderStateLoader2.stateObservableByOrderId(Long.parseLong(orderId));
    }
}
