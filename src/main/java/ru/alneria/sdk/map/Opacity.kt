package ru.alneria.sdk.map

/**
 * Непрозрачность.
 *
 * @property value Значение непрозрачности.
 */
data class Opacity(val value: Float = 0.0f) {
    companion object
}
