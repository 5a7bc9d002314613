package ru.alneria.sdk.road_events

/**
 * Полоса движения, к которой относится событие.
 */
enum class Lane(val value: Int) {
    LEFT(0),
    CENTER(1),
    RIGHT(2);

    companion object
}
