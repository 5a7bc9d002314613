/*
 * Bearing-following modes with the integer codes 0, 1 and 2.
 */
package ru.alneria.sdk.map

public enum class FollowBearing(public val value: Int) {
    OFF(0),
    SATELLITE(1),
    MAGNETIC(2);

    internal companion object
}
