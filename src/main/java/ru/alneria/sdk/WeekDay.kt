package ru.alneria.sdk

/**
 * День недели. Порядок как у java.util.Calendar: неделя начинается с воскресенья.
 */
enum class WeekDay(val value: Int) {
    SUNDAY(0),
    MONDAY(1),
    TUESDAY(2),
    WEDNESDAY(3),
    THURSDAY(4),
    FRIDAY(5),
    SATURDAY(6);

    companion object
}
