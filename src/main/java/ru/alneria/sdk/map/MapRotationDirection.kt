/*
 * Two rotation senses, CLOCKWISE as zero and COUNTER_CLOCKWISE as one.
 */
package ru.alneria.sdk.map

/**
 * Направление вращения карты.
 */
enum class MapRotationDirection(val value: Int) {
    CLOCKWISE(0),
    COUNTER_CLOCKWISE(1);

    companion object
}
