package ru.alneria.sdk.map

/**
 * Кнопки элемента управления масштабом.
 */
enum class ZoomControlButton(val value: Int) {
    ZOOM_IN(0),
    ZOOM_OUT(1);

    companion object
}
