/*
 * Three shift directions whose integer values follow declaration order from zero.
 */
package ru.alneria.sdk.map

/**
 * Направление сдвига карты.
 */
enum class MapShiftDirection(val value: Int) {
    HORIZONTAL(0),
    VERTICAL(1),
    FREE(2);

    companion object
}
