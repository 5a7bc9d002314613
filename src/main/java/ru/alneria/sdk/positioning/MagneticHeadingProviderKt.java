/*
 * Turns the first element of a float array, read as radians, into a heading in degrees.
 */
package ru.alneria.sdk.positioning;

public final class MagneticHeadingProviderKt {
    private static final float HEADING_ACCURACY = 5.0F;

    static final float toHeading(float[] $this$toHeading) {
        double azimuth = $this$toHeading[0];
        double azimuthDegrees = Math.toDegrees(azimuth);
        // Adding 360 before the modulo wraps negative angles, so -90 gives 270.
        float heading = ((float)azimuthDegrees + 360.0F) % 360.0F;
        return heading;
    }
}
