package ru.alneria.sdk.positioning

/**
 * Желаемая точность определения местоположения.
 */
enum class DesiredAccuracy(val value: Int) {
    LOW(0),
    MEDIUM(1),
    HIGH(2);

    companion object
}
