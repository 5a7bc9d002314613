/*
 * ZOOM_IN carries value zero and ZOOM_OUT carries value one.
 */
package ru.alneria.sdk.map

/**
 * Направление масштабирования карты.
 */
enum class MapScalingDirection(val value: Int) {
    ZOOM_IN(0),
    ZOOM_OUT(1);

    companion object
}
