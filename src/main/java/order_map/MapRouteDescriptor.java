package order_map;

import android.graphics.Color;

/**
 * A route drawn on the map as a line (an order route, a crew track, a bus route): its points,
 * the smoothed copy of them, its colour and width.
 */
public class MapRouteDescriptor extends MapMarkerDescriptor {

    private static final float DEFAULT_WIDTH = 8f;

    private final GeoPosition[] points;
    private final String routeName;
    private final long timestamp = System.currentTimeMillis();
    private GeoPosition[] balancedPoints;
    private int color;
    private float width = DEFAULT_WIDTH;
    private boolean highlighted;

    public MapRouteDescriptor(GeoPosition[] points, String routeName, int color) {
        this.points = points;
        this.routeName = routeName;
        this.color = color;
    }

    public GeoPosition[] getPoints() {
        return points;
    }

    public GeoPosition[] getRoutePoints() {
        return points;
    }

    public GeoPosition[] getTrack() {
        return points;
    }

    /** The route smoothed for drawing; null until it has been computed. */
    public GeoPosition[] getBalancedPoints() {
        return balancedPoints;
    }

    public GeoPosition[] getBalancedTrack() {
        return balancedPoints;
    }

    public void setBalancedTrack(GeoPosition[] balancedPoints) {
        this.balancedPoints = balancedPoints;
    }

    public String getRouteId() {
        return routeName;
    }

    public int getColor() {
        return color;
    }

    public int getStrokeColor() {
        return color;
    }

    public int getOrderColor() {
        return color;
    }

    /** The route colour at 40% opacity, for the line under an animated route. */
    public int getBackgroundColor() {
        return Color.argb(102, Color.red(color), Color.green(color), Color.blue(color));
    }

    /** A bus route style is its colour as "#RRGGBB"; an unreadable style keeps the colour. */
    public void setStyle(String style) {
        try {
            if (style != null) color = Color.parseColor(style.trim());
        } catch (IllegalArgumentException ignored) {
            // not a colour: the route keeps the one it has
        }
    }

    public float getWidth() {
        return highlighted ? width * 1.5f : width;
    }

    public float getStrokeWidth() {
        return getWidth();
    }

    public boolean isHighlighted() {
        return highlighted;
    }

    public void setHighlighted(boolean highlighted) {
        this.highlighted = highlighted;
    }

    public long getTimestamp() {
        return timestamp;
    }
}
