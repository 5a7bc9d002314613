/*
 * Kinds of follow data as distinct bit flags from 1 to 32. COORDINATES combined with TILT gives 1
 * | 8 = 9.
 */
package ru.alneria.sdk.map

public enum class FollowValue(public val value: Int) {
    COORDINATES(1 shl 0),
    SATELLITE_BEARING(1 shl 1),
    MAGNETIC_BEARING(1 shl 2),
    TILT(1 shl 3),
    ZOOM(1 shl 4),
    ACCURACY(1 shl 5);

    internal companion object
}
