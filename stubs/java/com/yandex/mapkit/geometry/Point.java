// Stand-in for the Yandex map kit's com.yandex.mapkit.geometry.Point
// (com.yandex.android:maps.mobile is not served by the registries here).
package com.yandex.mapkit.geometry;

import java.io.Serializable;

/** A latitude and longitude in degrees. */
public class Point implements Serializable {
    private final double latitude;
    private final double longitude;

    public Point(double latitude, double longitude) {
        this.latitude = latitude;
        this.longitude = longitude;
    }

    public double getLatitude() {
        return latitude;
    }

    public double getLongitude() {
        return longitude;
    }
}
