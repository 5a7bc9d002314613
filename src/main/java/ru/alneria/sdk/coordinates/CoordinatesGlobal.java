/*
 * Every method is a static native call with no Java body, so the native library has to be loaded
 * before any of them is used, or the JVM throws UnsatisfiedLinkError. $isValid, $contains and
 * $expand each come as overloads that take either a point or a second rectangle.
 */
package ru.alneria.sdk.coordinates;

/**
 * Native geodesic calculations behind GeoPoint and GeoRect.
 */
public final class CoordinatesGlobal {
    public static final native boolean $isValid(GeoPoint point);

    public static final native boolean $isValid(GeoRect rect);

    public static final native boolean $isDegenerate(GeoRect rect);

    public static final native boolean $contains(GeoRect rect, GeoPoint point);

    public static final native boolean $contains(GeoRect rect, GeoRect rect2);

    public static final native GeoRect $expand(GeoRect rect, GeoPoint point);

    public static final native GeoRect $expand(GeoRect rect, GeoRect rect2);

    public static final native boolean $intersects(GeoRect rect, GeoRect rect2);

    public static final native Bearing $calculateBearing(GeoPoint from, GeoPoint to);

    /**
     * Distance in meters along the surface of the Earth.
     */
    public static final native double $calculateDistance(GeoPoint from, GeoPoint to);

    public static final native GeoPoint $move(GeoPoint point, Bearing bearing, float meters);
}
