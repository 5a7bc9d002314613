/*
 * Seat choice with a fixed seat id and a changeable selected flag.
 */
package app.order3;

public class OrderWaypoint {

    private final int seatId;
    private boolean selected;

    public OrderWaypoint(int seatId) {
        this.seatId = seatId;
    }

    public OrderWaypoint(int seatId, boolean selected) {
        this.seatId = seatId;
        this.selected = selected;
    }

    public int getSeatId() {
        return seatId;
    }

    public boolean isSelected() {
        return selected;
    }

    public void setSelected(boolean selected) {
        this.selected = selected;
    }

    /**
     * Waypoints are equal whenever their seat ids match, whatever their selected flags, so list
     * contains and indexOf find a waypoint by seat id alone.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        OrderWaypoint waypoint = (OrderWaypoint) o;
        return getSeatId() == waypoint.getSeatId();
    }
}
