package ru.alneria.sdk.map

/**
 * Выравнивание строк изображения при снимке карты.
 */
enum class Alignment(val value: Int) {
    DEFAULT(0),
    LEFT_BOTTOM(1);

    companion object
}
