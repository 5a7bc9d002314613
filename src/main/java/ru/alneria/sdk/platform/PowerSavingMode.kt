package ru.alneria.sdk.platform

/**
 * Режим энергосбережения; в нативный код уходит ordinal.
 */
enum class PowerSavingMode(val value: Int) {
    UNKNOWN(0),
    OFF(1),
    BATTERY_LOW(2);

    companion object
}
