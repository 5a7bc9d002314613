package app.ui.funds;

/**
 * A payment choice of a list: a card id or one of the fixed ids ("cash_less", "bonus",
 * "google_pay", "add_card", ...). Two items are equal when their ids are.
 */
public class PaymentItem {
    private final String id;

    public PaymentItem(String id) {
        this.id = id;
    }

    public String getId() {
        return id;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof PaymentItem && java.util.Objects.equals(id, ((PaymentItem) o).id);
    }

    @Override
    public int hashCode() {
        return java.util.Objects.hashCode(id);
    }
}
