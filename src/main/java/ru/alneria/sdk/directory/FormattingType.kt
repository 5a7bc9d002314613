/*
 * Two address formats, SHORT with value zero and FULL with value one.
 */
package ru.alneria.sdk.directory

/**
 * Вид форматированного адреса.
 */
enum class FormattingType(val value: Int) {
    SHORT(0),
    FULL(1);

    companion object
}
