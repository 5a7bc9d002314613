/*
 * Carries the data for one payment request. The GpayRequest fields go to the super constructor,
 * and this class adds an order number, a bonus amount, a client value and a card info object, all
 * fixed at construction.
 */
package ru.zenrenix.taxophone.provider.payment_provider.models;

import app.crew5.AssignedCrew;

import ru.zenrenix.taxophone.provider.client_info_provider.models.ClientInfo;

public class PaymentDetails extends GpayRequest {
    private final String orderNumber;
    private final double bonusAmount;
    private final int clientType;
    private final PaymentOptions.GpayCardInfo gpayCardInfo;

    public PaymentDetails(double amount, String ownerId, String returnUrl, String failReturnUrl, String cardId, String phone, String customerLogin, String cardToken, AssignedCrew crew, ClientInfo clientInfo, double bonusAmount, PaymentOptions.GpayCardInfo gpayCardInfo, Long paymentId) {
        super(amount, ownerId, returnUrl, failReturnUrl, cardId, phone, customerLogin, cardToken, paymentId);

        // A null crew gives an empty order number and null client info gives -1; otherwise
        // clientType holds what clientInfo.getClientId() returns.
        this.orderNumber = crew != null ? crew.getOrderNumber() : "";
        this.clientType = clientInfo != null ? clientInfo.getClientId() : -1;
        this.bonusAmount = bonusAmount;
        this.gpayCardInfo = gpayCardInfo;
    }

    public String getOrderNumber() {
        return orderNumber;
    }

    public double getBonusAmount() {
        return bonusAmount;
    }

    public PaymentOptions.GpayCardInfo getGpayCardInfo() {
        return gpayCardInfo;
    }

    public int getClientType() {
        return clientType;
    }
}
