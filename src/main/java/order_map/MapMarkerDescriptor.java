/*
 * Describes one marker for a map layer: its layout, position, icon views, display flags and crew
 * type. It also holds a queue of key points with start and end times for a marker that moves.
 * Constructors build the current-location marker, route pins and departure or arrival points, each
 * with its own marker type code. Equality goes by marker type, except for code -103, where it goes
 * by position rounded to five decimals. hashCode follows the same rule.
 */
package order_map;

import android.location.Location;
import android.widget.ImageView;

import com.google.android.gms.maps.model.LatLng;
import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;
import java.util.Objects;
import java.util.Queue;

import app.address2.BasePoint;
import app.crew.CrewManager;
import app.map.markers.PinViewFactory;
import app.util.MathUtils;

import crew.ClientCrewTypes;

import app.crew5.KeyPoint;

import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.TaxophoneApplication;
import ru.zenrenix.taxophone.provider.crew_types_provider.models.CrewType;
import ru.zenrenix.taxophone.utils.BitmapUtils;

/**
 * Дескриптор маркера на карте.
 */

public class MapMarkerDescriptor {
    // Id разметки маркера
    private int layoutResId;
    // Позиция
    private LatLng position;
    // Изображения маркера
    private List<ImageView> imageViews;
    // Флаг означающий что маркер компактный
    private boolean compact;
    /**
     * Marker type stays null from the no-argument constructor and from a null location; equals
     * then matches only the same instance.
     */
    private boolean animated;
    private boolean focused;
    // Можно ли его перемещать
    private boolean draggable;
    // Масштаб
    private float scale;
    // Состояние; "free" означает свободный
    @SerializedName("state")
    private String state;
    protected Integer markerType;
    private int sourceType;
    // Указывает что маркер включен.
    private boolean enabled;
    private int crewTypeId;
    private Queue<KeyPoint> keyPoints;
    private KeyPoint currentKeyPoint;
    private Date startTime;
    private Date endTime;
    /**
     * -1 marks no timeout.
     */
    private long timeoutMillis = -1;
    // id of the map object (stop, bundle point) the marker stands for; -1 for none
    private long objectId = -1;
    /**
     * -1 marks no address.
     */
    private long addressId = -1;
    private boolean cancelled;

    public MapMarkerDescriptor() {
    }

    public MapMarkerDescriptor(final Location currentLocation) {
        if (currentLocation == null) {
            return;
        }
        // Location markers use type -102 and one icon view created on the application context.
        layoutResId = R.layout.layout_address_marker_view;
        this.position = new LatLng(currentLocation.getLatitude(), currentLocation.getLongitude());
        this.markerType = -102;
        final ImageView currentLocationIcon = new ImageView(TaxophoneApplication.instance());
        currentLocationIcon.setImageDrawable(BitmapUtils.getDrawable(R.drawable.ic_current_location));
        this.imageViews = new ArrayList<>();
        this.imageViews.add(currentLocationIcon);
    }

    public MapMarkerDescriptor(BasePoint pinPoint, int pinType, boolean isHaveEntranceOnAddress, boolean isCompact, final int sourceType) {
        this.compact = isCompact;
        this.sourceType = sourceType;
        // Pin codes map as 1 to -101, 2 to -103, 3 and 4 to themselves and any other value to
        // -100.
        switch (pinType) {
            case 1: {
                markerType = -101;
                break;
            }
            case 3: {
                markerType = 3;
                break;
            }
            case 4: {
                markerType = 4;
                break;
            }
            case 2: {
                markerType = -103;
                break;
            }
            default: {
                markerType = -100;
                break;
            }
        }
        this.layoutResId = R.layout.layout_pin_marker_view;
        final ImageView pinIcon;
        // A compact pin always uses the duration view, so pinType and the entrance flag affect
        // only the non-compact icon.
        if (isCompact) {
            pinIcon = PinViewFactory.createDurationPinView();
        } else {
            pinIcon = PinViewFactory.createPinView(pinType, isHaveEntranceOnAddress);
        }

        this.imageViews = new ArrayList<>();
        this.imageViews.add(pinIcon);
        this.position = new LatLng(pinPoint.getLatitude(), pinPoint.getLongitude());
    }

    public MapMarkerDescriptor(BasePoint pinPoint, boolean isDeparture) {
        // Departure and arrival share codes -100 and -101 with the pin constructor, so such
        // markers equal pins of those codes.
        markerType = isDeparture ? -100 : -101;
        layoutResId = R.layout.layout_pin_marker_view;
        final ImageView pinIcon = PinViewFactory.createPointView(isDeparture);
        this.imageViews = new ArrayList<>();
        this.imageViews.add(pinIcon);
        this.position = new LatLng(pinPoint.getLatitude(), pinPoint.getLongitude());
    }


    public void setImageViews(List<ImageView> imageViews) {
        this.imageViews = imageViews;
    }

    public void setDraggable(boolean draggable) {
        this.draggable = draggable;
    }

    public void setEndTime(Date endTime) {
        this.endTime = endTime;
    }

    public void setTimeoutMillis(long timeoutMillis) {
        this.timeoutMillis = timeoutMillis;
    }

    public void setStartTime(Date startTime) {
        this.startTime = startTime;
    }

    public void setLayoutResId(int layoutResId) {
        this.layoutResId = layoutResId;
    }

    public void setScale(float scale) {
        this.scale = scale;
    }

    public void setAnimated(boolean animated) {
        this.animated = animated;
    }

    public void setFocused(boolean focused) {
        this.focused = focused;
    }

    public void setState(String state) {
        this.state = state;
    }

    public void setPosition(LatLng position) {
        this.position = position;
    }

    public int getCrewTypeId() {
        return crewTypeId;
    }

    public Queue<KeyPoint> getKeyPoints() {
        // Unset key points yield a fresh empty queue on each call, so items added to it are not
        // stored; a set queue is returned itself.
        return this.keyPoints == null ? new LinkedList<>() : this.keyPoints;
    }

    public KeyPoint getCurrentKeyPoint() {
        return currentKeyPoint;
    }

    public int getSourceType() {
        return sourceType;
    }

    public Integer getMarkerType() {
        return markerType;
    }

    public List<ImageView> getImageViews() {
        return imageViews;
    }

    /**
     * Scans the crew types stored in CrewManager and returns the map icon of the first one whose
     * id matches; with crewTypeId 5 and a stored type 5 with icon 12, the result is 12, else
     * defaultIcon.
     */
    public int getCrewTypeValue(int defaultIcon) {
        ClientCrewTypes types = CrewManager.getInstance().getStoredState();
        if (types == null) {
            return defaultIcon;
        }
        List<CrewType> crewTypes = types.getCrewTypes();
        if (crewTypes != null && !crewTypes.isEmpty()) {
            for (CrewType type : crewTypes) {
                if (type != null && type.getTypeId() == getCrewTypeId()) {
                    defaultIcon = type.getCrewMapIcon();
                    break;
                }
            }
        }
        return defaultIcon;
    }

    public Date getEndTime() {
        return endTime;
    }

    public long getTimeoutMillis() {
        return timeoutMillis;
    }

    public Date getStartTime() {
        return startTime;
    }

    public int getLayoutResId() {
        return layoutResId;
    }

    public float getScale() {
        return scale;
    }

    public LatLng getPosition() {
        return position;
    }

    public boolean isEnabled() {
        return enabled;
    }

    public boolean isCompact() {
        return compact;
    }

    public boolean isFree() {
        // A marker with no state counts as free.
        return state == null || state.equals("free");
    }

    public boolean isAlwaysVisible() {
        return true;
    }

    public boolean isDraggable() {
        return draggable;
    }

    public boolean isFocused() {
        return focused;
    }

    public boolean isAtKeyPoint() {
        // True when there are no key points, or when one key point is left, the type is 0 or below
        // and that point's LatLng equals the position exactly; two or more points always give
        // false.
        return keyPoints == null
                || keyPoints.isEmpty()
                || ((keyPoints.size() == 1 && markerType <= 0) &&
                (keyPoints.peek() != null
                        && keyPoints.peek().getLatLng() != null
                        && position != null
                        && keyPoints.peek().getLatLng().equals(position)));
    }

    public boolean hasValidPosition() {
        // Both coordinates must be above zero, so positions south of the equator or west of the
        // prime meridian report false.
        return position != null && position.latitude > 0d && position.longitude > 0d;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public void setCrewTypeId(int crewTypeId) {
        this.crewTypeId = crewTypeId;
    }

    public void setKeyPoints(Queue<KeyPoint> keyPoints) {
        this.keyPoints = keyPoints;
    }

    public void setCurrentKeyPoint(KeyPoint currentKeyPoint) {
        this.currentKeyPoint = currentKeyPoint;
    }

    public void setMarkerType(int markerType) {
        this.markerType = markerType;
    }

    /**
     * Сравнение по типу маркера, а для типа -103 по округлённой позиции на карте.
     *
     * @param obj
     * @return true если равны
     */
    @Override
    public boolean equals(final Object obj) {

        if (obj == null) {
            return false;
        }

        if (obj == this) {
            return true;
        }

        if (obj instanceof MapMarkerDescriptor) {
            final MapMarkerDescriptor descriptor = (MapMarkerDescriptor) obj;
            // Outside code -103 only the type codes are compared, so two markers of the same type
            // at different positions are equal.
            if (this.markerType == null || this.markerType != -103)
                return this.getMarkerType() != null && descriptor.getMarkerType() != null && this.getMarkerType().equals(descriptor.getMarkerType());
            else {
                // A -103 marker equals only another -103 marker with both positions set and equal
                // after rounding to five decimals.
                if (Integer.valueOf(-103).equals(descriptor.markerType) && this.position != null && descriptor.position != null) {
                    LatLng position1 = new LatLng(MathUtils.round(this.position.latitude, 5), MathUtils.round(this.position.longitude, 5));
                    LatLng position2 = new LatLng(MathUtils.round(descriptor.position.latitude, 5), MathUtils.round(descriptor.position.longitude, 5));
                    return position1.equals(position2);
                }
            }
        }

        return false;
    }

    @Override
    public int hashCode() {
        // Hashes the rounded position for -103 so that markers equal by position land in the same
        // bucket.
        if (markerType == null || markerType != -103)
            return Objects.hash(this.markerType);
        else {
            LatLng position1 = new LatLng(MathUtils.round(this.position.latitude, 5), MathUtils.round(this.position.longitude, 5));
            return Objects.hash(position1);
        }
    }

    @Override
    public String toString() {
        return "MapMarkerDescriptor{" +
                "class=" + this.getClass().getSimpleName() +
                "id=" + markerType +
                "currentKeyPoint=" + (currentKeyPoint != null ? currentKeyPoint.getLatLng() : null) +
                '}';
    }

    public boolean isAnimated() {
        return animated;
    }

    public String getState() {
        return state;
    }

    /** Heading towards the next key point, in degrees; 0 when the marker is not moving. */
    public float getBearing() {
        // The next key point is peeked, not removed; the bearing is 0 without a current point,
        // without a next point, or when both share a position.
        KeyPoint next = keyPoints != null ? keyPoints.peek() : null;
        return currentKeyPoint != null && next != null && !currentKeyPoint.isSamePosition(next)
                ? currentKeyPoint.bearingTo(next) : 0f;
    }

    /** Map icon number of the marker's crew type. */
    public int getIconId() {
        // Falls back to icon 1 when no stored crew type matches.
        return getCrewTypeValue(1);
    }

    /** The marker is drawn from a view layout (not a plain point). */
    public boolean isMarker() {
        // A layout resource id of 0 means no view layout.
        return layoutResId != 0;
    }

    public boolean hasFixedPosition() {
        // Only non-draggable markers have a fixed position.
        return !draggable;
    }

    /** The marker's move animation was stopped and must not be continued. */
    public boolean isCancelled() {
        return cancelled;
    }

    public void setCancelled(boolean cancelled) {
        this.cancelled = cancelled;
    }

    public long getObjectId() {
        return objectId;
    }

    public void setObjectId(long objectId) {
        this.objectId = objectId;
    }

    public long getAddressId() {
        return addressId;
    }

    public void setAddressId(long addressId) {
        this.addressId = addressId;
    }
}
