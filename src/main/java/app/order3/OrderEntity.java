/*
 * Minimal order contract of type, id and state; Order reports CREATED.
 */
package app.order3;

public interface OrderEntity {

    enum OrderType {
        UNCREATED,
        CREATED
    }

    OrderType getType();

    long getId();

    String getState();
}
