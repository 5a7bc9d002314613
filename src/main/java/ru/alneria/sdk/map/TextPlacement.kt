/*
 * Label positions around an icon, with value codes 0 to 4 in declaration order.
 */
package ru.alneria.sdk.map

/**
 * Положение подписи относительно иконки.
 */
enum class TextPlacement(val value: Int) {
    BOTTOM_CENTER(0),
    TOP_CENTER(1),
    LEFT_CENTER(2),
    RIGHT_CENTER(3),
    CENTER_CENTER(4);

    companion object
}
