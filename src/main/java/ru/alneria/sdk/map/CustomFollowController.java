/*
 * Declares a source of follow data: it lists the FollowValue kinds it offers, takes a requested
 * set and a notifier, and exposes position, bearings, zoom, tilt and accuracy.
 */
package ru.alneria.sdk.map;

import java.util.EnumSet;

import ru.alneria.sdk.coordinates.Bearing;
import ru.alneria.sdk.coordinates.GeoPoint;

public interface CustomFollowController {
    EnumSet<FollowValue> availableValues();

    void requestValues(EnumSet<FollowValue> values);

    void setNewValuesNotifier(NewValuesNotifier newValuesNotifier);

    GeoPoint coordinates();
    Bearing magneticBearing();
    Bearing satelliteBearing();
    Zoom zoom();
    Tilt tilt();
    Double accuracy();
}
