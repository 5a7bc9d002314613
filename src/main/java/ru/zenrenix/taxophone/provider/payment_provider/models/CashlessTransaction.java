/*
 * Flattens a Refill into one transaction: the top-level id and type, then the nested Attributes
 * and Meta objects, each copied only when present. A null Refill, or missing Attributes or Meta,
 * leaves the matching fields at Java defaults, which are null for objects and 0.0 for amount and
 * fee.
 */
package ru.zenrenix.taxophone.provider.payment_provider.models;

import androidx.annotation.Keep;

import java.util.Calendar;

import app.util.DateUtils2;

@Keep
public class CashlessTransaction extends BaseTransaction {
    private String type;
    private String paymentId;
    private double amount;
    private String currency;
    private Status status;
    private double fee;
    private String cardId;
    private String description;
    private Calendar created;
    private String finished;
    private String failedReason;
    private String paymentAggregator;
    private String confirmationPath;
    private String confirmation;

    public CashlessTransaction(Refill refill) {
        if (refill != null) {
            this.paymentId = refill.getPaymentId();
            this.type = refill.getType();

            Attributes attributes = refill.getAttributes();

            if (attributes != null) {
                this.cardId = attributes.getCardId();
                // Amount and commission arrive as strings and are converted to double, and
                // commission is stored in fee.
                this.amount = getDoubleFromString(attributes.getAmount());
                this.fee = getDoubleFromString(attributes.getCommission());
                this.currency = attributes.getCurrency();
                this.description = attributes.getDescription();
                this.status = getFromString(attributes.getStatus());
                this.failedReason = attributes.getFailedReason();
                this.created = DateUtils2.parseCalendar(attributes.getCreated());
                this.finished = attributes.getFinished();
                this.paymentAggregator = attributes.getPaymentAggregator();
            }
            // Meta is read even when attributes are null, so a refill that carries only
            // confirmation data still fills confirmation and confirmationPath.
            Meta meta = refill.getMeta();
            if (meta != null) {
                this.confirmation = meta.getConfirmation();
                this.confirmationPath = meta.getConfirmationPath();
            }
        }
    }

    public String getCardId() {
        return cardId;
    }

    public String getConfirmation() {
        return confirmation;
    }

    public String getConfirmationPath() {
        return confirmationPath;
    }

    public String getPaymentId() {
        return paymentId;
    }

    /**
     * Null when the refill or its attributes were missing.
     */
    @Override
    public Status getStatus() {
        return status;
    }

}
