package order_details;

import java.util.Date;
import java.util.List;

import app.address2.AddressBeforeCreating;

/**
 * Details of the order being built on the main screen: route, comment, time and passenger.
 */
public class OrderDetails {
    private List<AddressBeforeCreating> routePoints;
    private String comment;
    private Date orderTime;
    private String passengerName;
    private String passengerPhone;

    public void setRoutePoints(List<AddressBeforeCreating> routePoints) {
        this.routePoints = routePoints;
    }

    public List<AddressBeforeCreating> getRoutePoints() {
        return routePoints;
    }

    /**
     * A route is active once it has a departure and at least one more point.
     */
    public boolean hasActiveRoute() {
        return routePoints != null && routePoints.size() > 1;
    }

    public void setComment(String comment) {
        this.comment = comment;
    }

    public String getComment() {
        return comment;
    }

    public void setOrderTime(Date orderTime) {
        this.orderTime = orderTime;
    }

    public Date getOrderTime() {
        return orderTime;
    }

    public void setPassengerName(String passengerName) {
        this.passengerName = passengerName;
    }

    public String getPassengerName() {
        return passengerName;
    }

    public void setPassengerPhone(String passengerPhone) {
        this.passengerPhone = passengerPhone;
    }

    public String getPassengerPhone() {
        return passengerPhone;
    }
}
