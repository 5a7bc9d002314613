/*
 * Pin kinds: departure, departure with entrance, arrival, none, favourite.
 */
package order_map;

public enum PinType {

    DEPARTURE,
    DEPARTURE_ENTRANCE_IN_FOCUS,
    ARRIVAL,
    NONE,
    FAVORITE;

}
