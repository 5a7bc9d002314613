package ru.alneria.sdk.map

/**
 * Настройки жеста сдвига несколькими пальцами.
 *
 * @property thresholdMm пороговое значение в миллиметрах.
 */
data class MultiTouchShiftSettings(
    val thresholdMm: Float
) {
    /**
     * Empty companion, so extensions can be declared on MultiTouchShiftSettings.Companion.
     */
    companion object {}
}
