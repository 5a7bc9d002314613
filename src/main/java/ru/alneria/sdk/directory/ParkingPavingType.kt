/*
 * Two paving kinds, ASPHALT with value zero and UNPAVED with value one.
 */
package ru.alneria.sdk.directory

/**
 * Покрытие парковки.
 */
enum class ParkingPavingType(val value: Int) {
    ASPHALT(0),
    UNPAVED(1);

    companion object
}
