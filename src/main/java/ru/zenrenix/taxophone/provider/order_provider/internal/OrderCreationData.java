package ru.zenrenix.taxophone.provider.order_provider.internal;

import ru.zenrenix.taxophone.provider.order_provider.models.order_models.create_order_request.OrderForCreatingResponse;

/**
 * What the last order creation reply said: the new order id, or the field the server rejected.
 */
public class OrderCreationData {
    private final Long orderId;
    private final String message;
    private final OrderForCreatingResponse.ErrorSource errorSource;

    public OrderCreationData(OrderForCreatingResponse response) {
        orderId = response.getOrderId();
        message = response.getMessage();
        errorSource = response.data != null ? response.data.errorSource : null;
    }

    public Long getOrderId() {
        return orderId;
    }

    public String getMessage() {
        return message;
    }

    /** The server rejected marked order attributes (they need the client's confirmation). */
    public boolean isAlcoholMarked() {
        return errorSource == OrderForCreatingResponse.ErrorSource.ATTRIBUTES;
    }
}
