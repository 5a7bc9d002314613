/*
 * Gathers the values for one payment request to the aggregator. The constructor sets every field.
 * paymentSystem is the only one that can change later, through setPaymentSystem; the rest are
 * final.
 */
package ru.zenrenix.taxophone.provider.payment_provider.models;

/**
 * What a Google Pay / SberPay payment request to the aggregator is built from. The order id is
 * null for a payment that is not tied to an order.
 */
public class GpayRequest {
    /**
     * The amount is kept exactly as given, with no rounding or range check.
     */
    private final double amount;
    private final String taxiId;
    private final String phone;
    private final String email;
    private final String payToken;
    private String paymentSystem;
    private final String currency;
    private final String clientId;
    /**
     * A boxed Long so that null can mean no order; callers must check for null before unboxing it.
     */
    private final Long orderId;

    /**
     * The arguments are stored in the order given. Several adjacent String parameters are easy to
     * swap by mistake, and nothing here checks them.
     */
    public GpayRequest(double amount, String taxiId, String phone, String email, String payToken, String paymentSystem, String currency, String clientId, Long orderId) {
        this.amount = amount;
        this.taxiId = taxiId;
        this.phone = phone;
        this.email = email;
        this.payToken = payToken;
        this.paymentSystem = paymentSystem;
        this.currency = currency;
        this.clientId = clientId;
        this.orderId = orderId;
    }

    public double getAmount() {
        return amount;
    }

    public String getTaxiId() {
        return taxiId;
    }

    public String getPhone() {
        return phone;
    }

    public String getEmail() {
        return email;
    }

    public String getPayToken() {
        return payToken;
    }

    public String getPaymentSystem() {
        return paymentSystem;
    }

    public void setPaymentSystem(String paymentSystem) {
        this.paymentSystem = paymentSystem;
    }

    public String getCurrency() {
        return currency;
    }

    public String getClientId() {
        return clientId;
    }

    public Long getOrderId() {
        return orderId;
    }
}
