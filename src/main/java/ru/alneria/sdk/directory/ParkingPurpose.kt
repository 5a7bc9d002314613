/*
 * Four parking purposes valued 0 to 3, with UNKNOWN as zero.
 */
package ru.alneria.sdk.directory

/**
 * Назначение парковки.
 */
enum class ParkingPurpose(val value: Int) {
    UNKNOWN(0),
    CAR(1),
    TRUCK(2),
    PARK_AND_RIDE(3);

    companion object
}
