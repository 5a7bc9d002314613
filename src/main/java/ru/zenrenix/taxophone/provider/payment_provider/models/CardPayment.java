/*
 * Holds the state of one card payment for an order as plain strings, and turns its status string
 * into yes/no checks. Fields are filled through setters, and createNotExist builds an instance in
 * which only the status is set. Every status check compares exact, case-sensitive strings and
 * returns false when status is null.
 */
package ru.zenrenix.taxophone.provider.payment_provider.models;

import android.text.TextUtils;

public class CardPayment {
    /**
     * status is the only field the is... checks read; setStatus replaces it with no check of the
     * value.
     */
    private String id;
    private String status;

    private String amount;
    private String currency;
    private String commission;
    private String orderId;
    private String cardToken;
    private String paymentUrl;
    private String receiptUrl;
    private String cardId;
    private String clientId;
    private String cardType;
    private String cardNumber;
    private String cardMask;
    private String confirmation;

    /**
     * Every field except status stays null, and both isNotExist and isFinished return true for the
     * result.
     */
    public static CardPayment createNotExist() {
        CardPayment payment = new CardPayment();
        payment.status = "not_exist";
        return payment;
    }

    public boolean isFinished() {
        // Works by exclusion: any non-null status outside the six listed ones counts as finished,
        // including "failed", "not_exist" and any unknown value. "success" is in the list, so a
        // successful payment is not finished. For example, "success" gives false and "canceled"
        // gives true.
        return status != null && !status.equals("created") && !status.equals("pending") && !status.equals("waiting_confirm") && !status.equals("waiting_order_end") && !status.equals("holded") && !status.equals("success");
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    /**
     * Nothing on the gate stands in the way of paying the order anew: it has no payment for it
     * (the "no payment" placeholder of its 404) or the last one ended unpaid (failed, canceled).
     */
    public boolean isValid() {
        return isFinished();
    }

    /**
     * How the client confirms a payment that waits for it ("amount": a code, "web_form": the bank
     * page at getConfirmationUrl()).
     */
    public String getConfirmationType() {
        return confirmation;
    }

    public void setConfirmationType(String confirmation) {
        this.confirmation = confirmation;
    }

    /**
     * Returns paymentUrl, the value set through setPaymentUrl; there is no separate field for the
     * confirmation address.
     */
    public String getConfirmationUrl() {
        return paymentUrl;
    }

    public String getCommission() {
        return commission;
    }

    public String getReceiptUrl() {
        return receiptUrl;
    }

    public String getCardMask() {
        return cardMask;
    }

    public String getCardId() {
        return cardId;
    }

    public String getStatus() {
        return status;
    }

    public boolean isFailed() {
        return status != null && status.equals("failed");
    }

    public boolean isNotExist() {
        return status != null && status.equals("not_exist");
    }

    public boolean isPending() {
        return status != null && status.equals("pending");
    }

    public boolean isSuccess() {
        return status != null && status.equals("success");
    }

    /**
     * "waiting_confirm", "waiting_order_end" and "holded" fall into neither this check nor
     * isFinished.
     */
    public boolean isInProgress() {
        return status != null && (status.equals("created") || status.equals("pending"));
    }

    public boolean isWaitingConfirm() {
        return status != null && status.equals("waiting_confirm");
    }

    public void setAmount(String amount) {
        this.amount = amount;
    }

    public void setClientId(String clientId) {
        this.clientId = clientId;
    }

    public void setCommission(String commission) {
        this.commission = commission;
    }

    public void setReceiptUrl(String receiptUrl) {
        this.receiptUrl = receiptUrl;
    }

    public void setCardMask(String cardMask) {
        this.cardMask = cardMask;
    }

    public void setPaymentUrl(String paymentUrl) {
        this.paymentUrl = paymentUrl;
    }

    public void setCurrency(String currency) {
        this.currency = currency;
    }

    public void setCardToken(String cardToken) {
        this.cardToken = cardToken;
    }

    public void setCardType(String cardType) {
        this.cardType = cardType;
    }

    public void setCardNumber(String cardNumber) {
        this.cardNumber = cardNumber;
    }

    public void setOrderId(String orderId) {
        this.orderId = orderId;
    }

    public void setCardId(String cardId) {
        this.cardId = cardId;
    }

    @Override
    public String toString() {
        // Prints only five fields, and an empty value prints as "null" just like a null one. Card
        // token, card number, card mask and the URLs are left out.
        return "CardPayment: " +
                "orderId = " + (!TextUtils.isEmpty(orderId) ? orderId : "null") +
                ", status = " + (!TextUtils.isEmpty(status) ? status : "null") +
                ", amount = " + (!TextUtils.isEmpty(amount) ? amount : "null") +
                ", commission = " + (!TextUtils.isEmpty(commission) ? commission : "null")  +
                ", currency = " +  (!TextUtils.isEmpty(currency) ? currency : "null");
    }

    public void setStatus(String status) {
        this.status = status;
    }
}
