/*
 * Four access kinds with integer values 0 to 3; UNKNOWN holds zero.
 */
package ru.alneria.sdk.directory

/**
 * Доступ к парковке.
 */
enum class ParkingAccess(val value: Int) {
    UNKNOWN(0),
    PUBLIC(1),
    CUSTOMERS_ONLY(2),
    PRIVATE(3);

    companion object
}
