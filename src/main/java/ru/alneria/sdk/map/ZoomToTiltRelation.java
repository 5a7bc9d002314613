/*
 * Declares a mapping from a StyleZoom value to a Tilt.
 */
package ru.alneria.sdk.map;

public interface ZoomToTiltRelation {
    Tilt zoomToTilt(StyleZoom zoom);
}
