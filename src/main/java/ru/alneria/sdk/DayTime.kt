package ru.alneria.sdk

/**
 * Время.
 */
data class DayTime(
        /**
         * Целая часть в часах.
         */
        val hours: Byte,
        /**
         * Целая часть в минутах.
         */
        val minutes: Byte
) {
    /**
     * This empty companion object exists so that extension functions can be attached to the type.
     */
    companion object
}
