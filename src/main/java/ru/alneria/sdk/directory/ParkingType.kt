/*
 * Four parking kinds valued 0 to 3, with UNDEFINED as zero.
 */
package ru.alneria.sdk.directory

/**
 * Тип парковки.
 */
enum class ParkingType(val value: Int) {
    UNDEFINED(0),
    GROUND(1),
    MULTILEVEL(2),
    UNDERGROUND(3);

    companion object
}
