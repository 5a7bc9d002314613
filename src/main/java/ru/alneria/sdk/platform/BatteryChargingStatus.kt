package ru.alneria.sdk.platform

/**
 * Состояние зарядки батареи; в нативный код уходит ordinal.
 */
enum class BatteryChargingStatus(val value: Int) {
    UNKNOWN(0),
    CHARGING(1),
    NOT_CHARGING(2);

    companion object
}
