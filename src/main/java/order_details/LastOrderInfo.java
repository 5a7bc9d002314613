package order_details;

/**
 * Id of the client's last created order.
 */
public class LastOrderInfo {
    private final long id;

    public LastOrderInfo(long id) {
        this.id = id;
    }

    public long getId() {
        return id;
    }
}
