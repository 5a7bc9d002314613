/*
 * Describes one crew: its car, driver, position and order or auction data. Gson fills it from
 * JSON, or a constructor fills it from one of three other crew models, and it turns that data into
 * display text, map icons and photo cache keys. The CrewInfo constructor sets position, rating and
 * favourite kind. The CrewTrack constructor takes the position from the track's last key point and
 * builds a route queue limited by the order list timestamp, while the CrewDetails one sets car and
 * driver data only. Distance and crew type icons are read through app-wide managers, and icons are
 * cached in a static array.
 */
package app.crew5;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import app.address2.AddressItem;
import order.OrderManager;
import app.order4.CrewInfo;
import app.crew.CrewManager;
import app.order3.Order;
import app.orders.OrderListManager;
import app.util.FormatUtils;
import app.util.Locatable;
import app.util.StringUtils;
import app.util.Titled;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;
import java.util.Queue;

import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.TaxophoneApplication;
import ru.zenrenix.taxophone.provider.crew_types_provider.models.CrewType;
import ru.zenrenix.taxophone.provider.crew_types_provider.models.PlaceholderCrewType;
import ru.zenrenix.taxophone.provider.special_transport_provider.models.CrewDetails;
import ru.zenrenix.taxophone.provider.special_transport_provider.models.JaldaToOrder;
import ru.zenrenix.taxophone.utils.BitmapUtils;

public class AssignedCrew implements Locatable, Titled, Serializable {
    @SerializedName("car_id")
    private long carId;

    @Expose
    @SerializedName("crew_id")
    private int crewId;

    @Expose
    @SerializedName("lat")
    private double latitude;

    @Expose
    @SerializedName("lon")
    private double longitude;

    @Expose
    @SerializedName("rating")
    private double rating;

    @Expose
    @SerializedName("distance")
    private double distance;

    @SerializedName("crew_group_id")
    private int crewGroupId;

    @Expose
    @SerializedName("car_number")
    private String carNumber;

    @Expose
    @SerializedName("car_mark")
    private String carMark;

    @Expose
    @SerializedName("car_model")
    private String carModel;

    @Expose
    @SerializedName("car_color")
    private String carColor;

    @Expose
    @SerializedName("driver_name")
    private String driverName;

    @SerializedName("driver_cost")
    private Double driverCost;

    @Expose
    @SerializedName("driver_phone")
    private String driverPhone;

    @Expose
    @SerializedName("platform_crew_id")
    private String platformCrewId;

    /**
     * Gson keeps this default when the JSON has no favourite_kind, since the class has a
     * no-argument constructor; isFavourite compares against "favourite".
     */
    @Expose
    @SerializedName("favourite_kind")
    private String favouriteKind = "usual";

    @SerializedName("state")
    private String state;

    @SerializedName("direction")
    private int direction;

    @Expose
    @SerializedName("driver_id")
    private int driverId;

    @SerializedName("passenger_places")
    private int passengerPlaces;


    @SerializedName("route_number")
    private String routeNumber;

    @SerializedName("route_id")
    private Integer routeId;

    @SerializedName("offer_time")
    private String offerTime;

    @SerializedName("timeout")
    private String timeout;

    // seconds
    @Expose
    @SerializedName("source_time_min")
    private int sourceTimeMin;

    private String address;

    /**
     * Being transient, it is skipped by Java serialization and by Gson and is null after either,
     * so isActive stays false until a queue is set.
     */
    private transient Queue<KeyPoint> routeQueue;


    @SerializedName("order_id")
    private long orderId;

    @SerializedName("order_number")
    private String orderNumber;

    @SerializedName("park_id")
    private int parkId;

    @SerializedName("notes")
    private String notes;

    @SerializedName("cancel_reason")
    private String cancelReason;

    @SerializedName("sitting_position")
    private int sittingPosition;

    @SerializedName("auction_start_time")
    private String auctionStartTime;

    @SerializedName("auction_end_time")
    private String auctionEndTime;

    @SerializedName("route")
    private String route;

    // base64 images, "No photo" when the server has none
    private String carPhoto;
    private String driverPhoto;

    private String description;

    private String vehicleType;

    private String tariffName;

    /**
     * Icon cache shared by every instance, indexed by crew map icon number minus one and filled
     * lazily by getCrewTypeIcon.
     */
    private static final Drawable[] crewTypeIcons = new Drawable[11];
    /**
     * Built once when the class loads and returned by getDriverIcon.
     */
    private static final Drawable driverIcon = BitmapUtils.getTintedDrawable(R.drawable.ic_driver, R.color.accent);

    public AssignedCrew() {
    }

    /**
     * A null crew leaves every field at its default. The route queue stays null, so isActive is
     * false for crews built here.
     */
    public AssignedCrew(CrewInfo crew) {
        if (crew == null) return;
        crewId = (int) crew.getCrewId();
        latitude = crew.getLat();
        longitude = crew.getLon();
        rating = crew.getRating();
        favouriteKind = parseFavouriteKind(crew);
        // Must follow the latitude and longitude assignments, because calculateDistance reads them
        // and returns 0 while they are still 0.
        distance = calculateDistance();
        carColor = crew.getCarColor();
        carMark = crew.getCarMark();
        carModel = crew.getCarModel();
        carNumber = crew.getCarNumber();
        driverName = crew.getDriverName();
        driverPhone = crew.getDriverPhone();
        platformCrewId = crew.getPlatformCrewId();
        driverId = crew.getDriverId();
        vehicleType = crew.getDriverInfo();
        tariffName = crew.getPartnerInfo();
    }

    public AssignedCrew(CrewTrack crew) {
        if (crew == null) return;
        crewId = crew.getCrewId();
        state = crew.getState();
        List<KeyPoint> points = crew.getKeyPoints();
        if (points != null && !points.isEmpty()) {
            // The last key point gives the current position; this read happens before
            // buildRouteQueue reorders the key points.
            KeyPoint keyPoint = points.get(points.size() - 1);
            if (keyPoint != null) {
                latitude = keyPoint.getLat();
                longitude = keyPoint.getLon();
                distance = calculateDistance();
            }
        }
        driverId = crew.getDriverId();
        routeNumber = crew.getRouteNumber();
        routeId = crew.getRouteId();

        resolveCrewGroupId(crew);

        // The order list timestamp, truncated to int, bounds how much track time the route queue
        // keeps.
        int diff = (int) OrderListManager.getInstance().getTimestamp();
        buildRouteQueue(crew, diff);
    }

    /**
     * Sets ids and car data only; latitude and longitude stay 0, so hasLocation is false and the
     * distance stays 0.
     */
    public AssignedCrew(CrewDetails crew) {
        if (crew == null) return;
        carMark = crew.getCarMark();
        carColor = crew.getCarColor();
        carId = crew.getCarId();
        carModel = crew.getCarModel();
        carNumber = crew.getCarNumber();
        crewGroupId = crew.getCrewGroupId();
        crewId = (int) crew.getCrewId();
        driverName = crew.getDriverName();
        driverId = (int) crew.getDriverId();
    }

    /**
     * Returns the cached icon for the type's map icon number when one exists. Otherwise it builds
     * a rotated copy of CrewType.createDrawable, stores it and returns it. The map icon number
     * must lie from 1 to the cache size, and createDrawable must return a BitmapDrawable for the
     * cast to hold.
     */
    public static Drawable getCrewTypeIcon(CrewType crewType) {
        if (crewType != null && crewTypeIcons[crewType.getCrewMapIcon() - 1] != null)
            return crewTypeIcons[crewType.getCrewMapIcon() - 1];

        Resources res = TaxophoneApplication.instance().getResources();

        // A missing or placeholder type always uses icon 1, cached in slot 0.
        if (crewType == null || crewType instanceof PlaceholderCrewType) {
            Bitmap bitmap = BitmapUtils.rotateBitmap(((BitmapDrawable) CrewType.createDrawable(1)).getBitmap(), 90.0F);
            crewTypeIcons[0] = new BitmapDrawable(res, bitmap);
            return crewTypeIcons[0];
        } else {
            Bitmap bitmap = BitmapUtils.rotateBitmap(((BitmapDrawable) CrewType.createDrawable(crewType.getCrewMapIcon())).getBitmap(), 90.0F);
            crewTypeIcons[crewType.getCrewMapIcon() - 1] = new BitmapDrawable(res, bitmap);
            return crewTypeIcons[crewType.getCrewMapIcon() - 1];
        }
    }

    /**
     * Matches the selected order's crew group id against the crew types from
     * getCrewTypesByFlag(false). It returns null when nothing is selected or no type matches, and
     * getCrewTypeIcon turns that into icon 1.
     */
    private static CrewType findActiveCrewType() {
        JaldaToOrder currentOrder = OrderManager.getInstance().getSelectedItem();
        if (currentOrder != null) {
            int crewTypeId = currentOrder.getCrewInfo().crewGroupId;
            List<CrewType> crewTypes = CrewManager.getInstance().getCrewTypesByFlag(false);
            if (crewTypes != null) {
                for (CrewType crewType : crewTypes) {
                    if (crewType != null && crewType.getTypeId() == crewTypeId) {
                        return crewType;
                    }
                }
            }
        }
        return null;
    }

    /**
     * A group id of 0 counts as absent and is replaced by the crew manager's current id.
     */
    private void resolveCrewGroupId(CrewTrack crew) {
        if (crew != null && crew.getCrewGroupId() != 0) {
            crewGroupId = crew.getCrewGroupId();
        } else {
            crewGroupId = CrewManager.getInstance().getCurrentCrewId();
        }
    }

    // Берёт точки с конца списка, пока накопленный интервал времени не превысит diff
    private void buildRouteQueue(CrewTrack crew, int diff) {
        // Keeps the newest part of the track. Points are taken from the end of the list while the
        // time gaps between neighbours are summed, until the sum exceeds diff; the point that
        // crosses the limit is still kept. Example with times 0, 10000, 20000, 30000 and diff
        // 15000: they are reversed to 30000, 20000, 10000, 0. The first gap gives 10000 and keeps
        // 30000; the second gives 20000, keeps 20000 and stops. Put back in original order, the
        // result is 20000, 30000.
        List<KeyPoint> crewKeyPoints = crew.getKeyPoints();
        List<KeyPoint> newKeyPoints = new ArrayList<>();

        // A null list leaves routeQueue null, so isActive stays false; an empty list instead
        // yields an empty queue.
        if (crewKeyPoints == null) return;

        Collections.reverse(crewKeyPoints);

        long timeDiff = 0;
        for (int i = 0; i < crewKeyPoints.size(); i++) {
            try {
                KeyPoint currentPoint = crewKeyPoints.get(i);
                // On the last index this get throws IndexOutOfBoundsException. The catch below
                // keeps that last point and ends the loop, so a one-point track keeps its single
                // point.
                KeyPoint nextPoint = crewKeyPoints.get(i + 1);
                timeDiff += currentPoint.getDate().getTime() - nextPoint.getDate().getTime();

                if (timeDiff <= diff) {
                    newKeyPoints.add(currentPoint);
                } else {
                    newKeyPoints.add(currentPoint);
                    break;
                }
            } catch (IndexOutOfBoundsException exc) {
                newKeyPoints.add(crewKeyPoints.get(i));
                break;
            }
        }

        Queue<KeyPoint> queue;
        if (!newKeyPoints.isEmpty()) {
            // Restores the list's original order before the queue is built.
            Collections.reverse(newKeyPoints);
            queue = new LinkedList(newKeyPoints);
        } else {
            queue = new LinkedList<>();
        }
        routeQueue = queue;
    }

    /**
     * Returns the distance from FormatUtils.distanceMeters between this crew and the current
     * order's first route point, or 0 when there is no current order or route point.
     */
    private double calculateDistance() {
        Order order = OrderManager.getInstance().getCurrentOrder();
        if (order == null) return 0d;
        AddressItem startPoint = order.getFirstRoutePoint();
        // A coordinate of exactly 0 on either side is treated as missing, so a point on the
        // equator or the prime meridian also gives 0.
        if (latitude == 0 || longitude == 0 || startPoint == null || startPoint.getLatitude() == 0 || startPoint.getLongitude() == 0)
            return 0d;
        return FormatUtils.distanceMeters(latitude, longitude, startPoint.getLatitude(), startPoint.getLongitude());
    }

    /**
     * Normalises the kind: null, or any value other than usual, black or favourite, becomes usual.
     */
    private String parseFavouriteKind(CrewInfo crew) {
        if (crew == null || crew.getFavouriteKind() == null)
            return "usual";

        switch (crew.getFavouriteKind()) {
            case "usual":
                return "usual";
            case "black":
                return "black";
            case "favourite":
                return "favourite";
            default:
                return "usual";

        }
    }

    public static Drawable getDriverIcon() {
        return driverIcon;
    }

    /**
     * Picks the crew type for the map icon. When the order manager reports an active order, the
     * type comes from the selected order's crew group. Otherwise it comes from the current order's
     * getPassengers value, used as a type id, or from the crew manager's current type when there
     * is no current order. A null type falls back to icon 1.
     */
    public static Drawable getCurrentCrewIcon() {
        Order currentOrder = OrderManager.getInstance().getCurrentOrder();
        CrewType crewType;
        if (currentOrder != null) {
            if (!OrderManager.getInstance().isActive()) {
                int reserveOrderCrewTypeId = currentOrder.getPassengers();
                crewType = CrewManager.getInstance().getCrewTypeById(reserveOrderCrewTypeId);
            } else {
                crewType = findActiveCrewType();
            }
        } else {
            if (!OrderManager.getInstance().isActive()) {
                crewType = CrewManager.getInstance().getCurrentCrewType();
            } else {
                crewType = findActiveCrewType();
            }
        }
        return getCrewTypeIcon(crewType);
    }

    public String getCarDescription() {
        return FormatUtils.capitalize(StringUtils.nullToEmpty(carMark) + " " + StringUtils.nullToEmpty(carModel)) + ", " + StringUtils.nullToEmpty(carNumber);
    }

    /**
     * Splits on single spaces and keeps at most the first three parts; an empty or null name gives
     * null, not an empty array. Example: "a b c d" gives a, b, c. Consecutive spaces produce empty
     * parts.
     */
    public String[] getDriverNameParts() {
        String[] names = null;
        if (!TextUtils.isEmpty(driverName)) {
            String[] parts = driverName.split(" ");
            if (parts.length > 3)
                names = Arrays.copyOf(parts, 3);
            else
                names = parts;
        }
        return names;
    }

    public String getOfferTime() {
        return offerTime;
    }

    public String getTariffName() {
        return tariffName;
    }

    public int getPassengerPlaces() {
        return passengerPlaces;
    }

    /**
     * Never null; a missing id becomes an empty string.
     */
    public String getPlatformCrewId() {
        return platformCrewId != null ? platformCrewId : "";
    }

    public double getRating() {
        return rating;
    }

    public Integer getRouteId() {
        return routeId;
    }

    public String getRouteNumber() {
        return routeNumber == null ? null : routeNumber.trim();
    }

    /**
     * sourceTimeMin holds seconds: 135 gives 15 here and 2 from getSourceMinutes, which does not
     * wrap at 60.
     */
    public int getSourceSeconds() {
        return sourceTimeMin % 60;
    }

    public int getSourceMinutes() {
        return sourceTimeMin / 60;
    }

    /**
     * A missing state reads as free.
     */
    public String getState() {
        return state == null ? "free" : state;
    }

    public String getTimeout() {
        return timeout;
    }

    public String getCarLabel() {
        return FormatUtils.capitalize(StringUtils.nullToEmpty(carMark) + " " + StringUtils.nullToEmpty(carModel));
    }

    // Проверка, является ли экипаж заглушкой (без группы, машины и водителя)
    public boolean isEmptyCrew() {
        return crewGroupId == 0 && carId == 0 && driverId == 0;
    }

    public boolean isFavourite() {
        return "favourite".equals(favouriteKind);
    }

    public void setCarColor(String carColor) {
        this.carColor = carColor;
    }

    public void setCarMark(String carMark) {
        this.carMark = carMark;
    }

    public void setCarModel(String carModel) {
        this.carModel = carModel;
    }

    public void setCarNumber(String carNumber) {
        this.carNumber = carNumber;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public void setCrewGroupId(int crewGroupId) {
        this.crewGroupId = crewGroupId;
    }

    @Override
    public boolean hasLocation() {
        // Only the exact 0,0 pair counts as no location; a single zero coordinate still counts as
        // located, unlike in calculateDistance.
        return !(getLatitude() == 0 && getLongitude() == 0);
    }

    public void setRouteQueue(Queue<KeyPoint> routeQueue) {
        this.routeQueue = routeQueue;
    }

    public void setDistance(double distance) {
        this.distance = distance;
    }

    public double getDistance() {
        // A stored value of 0 or less means unknown, so the distance is recomputed from the
        // current order on each call.
        if (distance > 0) return distance;
        else return calculateDistance();
    }

    public boolean isRatingVisible() {
        // Shown only in demo mode and only for a non-zero rating.
        return OrderListManager.getInstance().isDemoMode() && rating != 0;
    }

    public Double getDriverCost() {
        return driverCost;
    }

    public String getCarColorText() {
        return !TextUtils.isEmpty(carColor) ? FormatUtils.capitalize(carColor) : "";
    }

    public void setDriverName(String driverName) {
        this.driverName = driverName;
    }

    public long getCarId() {
        return carId;
    }

    public void setAddress(String address) {
        this.address = address;
    }

    public String getCarMark() {
        return carMark;
    }

    public void setFavouriteKind(String favouriteKind) {
        this.favouriteKind = favouriteKind;
    }

    public String getCarModel() {
        return carModel;
    }

    public void setCrewId(int crewId) {
        this.crewId = crewId;
    }

    public String getCarNumber() {
        return carNumber;
    }

    public void setLatitude(double latitude) {
        this.latitude = latitude;
    }

    public String getDescription() {
        return description;
    }

    public void setLongitude(double longitude) {
        this.longitude = longitude;
    }

    public int getCrewGroupId() {
        return crewGroupId;
    }

    public void setPassengerPlaces(int passengerPlaces) {
        this.passengerPlaces = passengerPlaces;
    }

    public Queue<KeyPoint> getRouteQueue() {
        // A missing queue yields a new empty queue that is not stored, so isActive stays false.
        return routeQueue == null ? new LinkedList<>() : routeQueue;
    }

    public void setRating(double rating) {
        this.rating = rating;
    }

    public void setRouteNumber(String number) {
        routeNumber = number;
    }

    public int getDirection() {
        return direction;
    }

    public void setState(String state) {
        this.state = state;
    }

    public int getDriverId() {
        return driverId;
    }

    public String getVehicleType() {
        return vehicleType;
    }

    public String getDriverName() {
        return driverName;
    }

    public String getDriverNameOrDefault() {
        if (driverName == null || driverName.isEmpty()) {
            return TaxophoneApplication.instance().getResources().getString(R.string.chat_no_driver_name_msg);
        } else {
            return driverName;
        }
    }

    public String getDriverPhone() {
        // An empty phone number is returned as null, so callers only need a null check.
        if (driverPhone == null || driverPhone.isEmpty()) {
            return null;
        } else {
            return driverPhone;
        }
    }

    public String getAddress() {
        return address;
    }

    public String getFavouriteKind() {
        return favouriteKind;
    }

    public String getRatingText() {
        return FormatUtils.formatNumber(rating);
    }

    public int getCrewId() {
        return crewId;
    }

    @Override
    public double getLatitude() {
        return latitude;
    }

    @Override
    public double getLongitude() {
        return longitude;
    }

    @Override
    public String getTitle() {
        return FormatUtils.capitalize(StringUtils.nullToEmpty(carColor) + " " + StringUtils.nullToEmpty(carMark) + " " + StringUtils.nullToEmpty(carModel));
    }

    @Override
    public boolean equals(Object obj) {
        // Equality and hashCode use crewId alone, so two objects for the same crew with different
        // positions or states are equal.
        return obj instanceof AssignedCrew && crewId == (((AssignedCrew) obj).getCrewId());
    }

    @Override
    public int hashCode() {
        return Integer.valueOf(crewId).hashCode();
    }

    @Override
    public String toString() {
        return
                " Crew id: " + crewId +
                        ", crewGroupId: " + crewGroupId +
                        ", mark: " + carMark +
                        ", model: " + carModel +
                        ", color: " + carColor +
                        ", state: " + state +
                        ", number: " + carNumber +
                        ", routeId: " + routeId;
    }

    /** Heading of the car in degrees; -1 when unknown. */
    public int getAngle() {
        return hasLocation() ? direction : -1;
    }

    public boolean isValid() {
        return crewId > 0;
    }

    /** A known crew that is on the map and has a track to follow. */
    public boolean isActive() {
        return isValid() && hasLocation() && routeQueue != null;
    }

    public String getRoute() {
        return route;
    }

    public void setRoute(String route) {
        this.route = route;
    }

    public String getCarColor() {
        return carColor;
    }

    public String getCarTitle() {
        // Unlike getCarLabel, missing parts leave no stray space and the text is not capitalised.
        return TextUtils.join(" ", Arrays.asList(carMark != null ? carMark : "", carModel != null ? carModel : "")).trim();
    }

    public int getDurationHours() {
        // Example: a sourceTimeMin of 3725 seconds gives 1 hour here and 2 minutes from
        // getDurationMinutes, which drops whole hours first.
        return sourceTimeMin / 3600;
    }

    public int getDurationMinutes() {
        return sourceTimeMin % 3600 / 60;
    }

    public String[] getDescriptionLines() {
        // Null gives an empty array; each line break starts a new entry.
        return description != null ? description.split("\n") : new String[0];
    }

    public boolean isDescriptionVisible() {
        return !TextUtils.isEmpty(description);
    }

    public int getSittingPosition() {
        return sittingPosition;
    }

    public long getOrderId() {
        return orderId;
    }

    public String getOrderNumber() {
        return orderNumber;
    }

    public int getParkId() {
        return parkId;
    }

    public String getNotes() {
        return notes;
    }

    public String getCancelReason() {
        return cancelReason;
    }

    public String getAuctionStartTime() {
        return auctionStartTime;
    }

    public String getAuctionEndTime() {
        return auctionEndTime;
    }

    /**
     * Same value as getAuctionEndTime.
     */
    public String getExpirationTime() {
        return auctionEndTime;
    }

    public String getPhoto() {
        return carPhoto;
    }

    /**
     * Returns the same car photo string as getPhoto.
     */
    public String getPhotoUrl() {
        return carPhoto;
    }

    public void setCarPhoto(String photo) {
        carPhoto = photo;
    }

    public String getAvatar() {
        return driverPhoto;
    }

    public void setDriverPhoto(String photo) {
        driverPhoto = photo;
    }

    /** Cache key of the car photo. */
    public String getPhotoKey() {
        // Example: carId 42 gives car42; a car id of 0 or less gives null.
        return carId > 0 ? "car" + carId : null;
    }

    /** Cache key of the driver photo, by driver. */
    public String getPrimaryAvatarKey() {
        return driverId > 0 ? "driver" + driverId : null;
    }

    /** Cache key of the driver photo when the driver is unknown, by crew. */
    public String getSecondaryAvatarKey() {
        return crewId > 0 ? "crew" + crewId : null;
    }

    /** Distinguishes a changed photo under the same key. */
    public String getAvatarKeySuffix() {
        // Uses the photo string length: a 1200-character photo gives _1200, and no photo gives an
        // empty suffix.
        return driverPhoto != null ? "_" + driverPhoto.length() : "";
    }
}
