/*
 * Roles a map point takes: departure, arrival, suggestion, stop, favourite.
 */
package order_map;

public enum PointType {

    DEPARTURE,
    ARRIVAL,
    SUGGESTED,
    STOP,
    FAVORITE;

}
