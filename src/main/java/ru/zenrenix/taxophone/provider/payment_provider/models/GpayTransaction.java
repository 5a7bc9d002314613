package ru.zenrenix.taxophone.provider.payment_provider.models;

/**
 * An order's Google Pay / SberPay transaction at the aggregator: its id and the card it holds.
 * Stored as JSON per order (fields stay non-final for that).
 */
public class GpayTransaction {
    /**
     * Stands for "no transaction needed"; it has neither id nor card.
     */
    public static final GpayTransaction EMPTY_TRAN = new GpayTransaction(null);

    private String id;
    private String cardId;

    public GpayTransaction(GpayTransactionResponse response) {
        if (response != null) {
            this.id = response.getId();
            Attributes attributes = response.getAttributes();
            if (attributes != null) {
                this.cardId = attributes.getCardId();
            }
        }
    }

    public String getId() {
        return id;
    }

    public String getCardId() {
        return cardId;
    }
}
