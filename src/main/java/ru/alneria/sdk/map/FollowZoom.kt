/*
 * Zoom-following switch with the integer codes OFF = 0 and ON = 1.
 */
package ru.alneria.sdk.map

public enum class FollowZoom(public val value: Int) {
    OFF(0),
    ON(1);

    internal companion object
}
