package ru.alneria.sdk.map

/**
 * Структура, описывающая отступ от краёв холста
 * (для перемещения центра в видимой области карты).
 *
 * @property left Левый отступ.
 * @property top Верхний отступ.
 * @property right Правый отступ.
 * @property bottom Нижний отступ.
 */
data class Padding(val left: Int = 0, val top: Int = 0, val right: Int = 0, val bottom: Int = 0) {
    companion object
}
