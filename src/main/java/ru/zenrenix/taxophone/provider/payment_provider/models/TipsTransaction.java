/*
 * Flattens a Tips response into a transaction record: id and type, the attribute fields with text
 * amounts, ids and status turned into numbers and an enum, and the confirmation data from meta.
 * Only the constructor fills fields; getters expose amount, card, status, payment id and
 * confirmation.
 */
package ru.zenrenix.taxophone.provider.payment_provider.models;

import androidx.annotation.Keep;

import java.util.Calendar;

import app.util.DateUtils2;

@Keep
public class TipsTransaction extends BaseTransaction {

    private String paymentId;
    private String type;
    private String cardId;
    private double amount;
    private double fee;
    private String currency;                    // Валюта
    private String description;
    private BaseTransaction.Status status;
    private String failedReason;
    private Calendar created;
    private String finished;
    private String paymentAggregator;           // Платежный агрегатор
    private long orderId;
    private boolean isHold;
    private int initiatorId;
    private String confirmation;
    private String confirmationPath;

    /**
     * Null tips leaves every field at its Java default (null, 0, false); missing attributes or
     * meta leave only their own fields at defaults. Amounts, order id and initiator id go through
     * the string-to-number helpers, status through getFromString.
     */
    public TipsTransaction(Tips tips) {
        if (tips == null) return;
        this.paymentId = tips.getPaymentId();
        this.type = tips.getType();
        TipsAttributes attributes = tips.getAttributes();
        if (attributes != null) {
            this.cardId = attributes.getCardId();
            this.amount = getDoubleFromString(attributes.getAmount());
            this.fee = getDoubleFromString(attributes.getCommission());
            this.currency = attributes.getCurrency();
            this.description = attributes.getDescription();
            this.status = getFromString(attributes.getStatus());
            this.failedReason = attributes.getFailedReason();
            // created is parsed into a Calendar by DateUtils2, while finished stays the raw
            // string.
            this.created = DateUtils2.parseCalendar(attributes.getCreated());
            this.finished = attributes.getFinished();
            this.paymentAggregator = attributes.getPaymentAggregator();
            this.orderId = getLongFromString(attributes.getOrderId());
            this.isHold = attributes.isHold();
            this.initiatorId = getIntFromString(attributes.getInitiatorId());
        }
        Meta meta = tips.getMeta();
        if (meta != null) {
            this.confirmation = meta.getConfirmation();
            this.confirmationPath = meta.getConfirmationPath();
        }
    }

    public double getAmount() {
        return amount;
    }

    public String getCardId() {
        return cardId;
    }

    public String getConfirmation() {
        return confirmation;
    }

    @Override
    public BaseTransaction.Status getStatus() { return status; }

    public String getConfirmationPath() {
        return confirmationPath;
    }


    public String getPaymentId() {
        return paymentId;
    }
}
