package ru.alneria.sdk.map

/**
 * Видимость карты на экране.
 */
enum class MapVisibilityState(val value: Int) {
    VISIBLE(0),
    HIDDEN(1);

    companion object
}
