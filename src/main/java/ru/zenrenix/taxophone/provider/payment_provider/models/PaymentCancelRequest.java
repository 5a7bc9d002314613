package ru.zenrenix.taxophone.provider.payment_provider.models;

/**
 * Names a stored aggregator transaction: to cancel it, or to bind it to an order (order id -1 when
 * it is not tied to one).
 */
public class PaymentCancelRequest {
    private final long orderId;
    private final String transactionId;
    private final String clientId;

    public PaymentCancelRequest(long orderId, String transactionId, String clientId) {
        this.orderId = orderId;
        this.transactionId = transactionId;
        this.clientId = clientId;
    }

    public long getOrderId() {
        return orderId;
    }

    public String getTransactionId() {
        return transactionId;
    }

    public String getClientId() {
        return clientId;
    }
}
