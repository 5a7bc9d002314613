/*
 * Two result kinds, OBJECTS with value zero and ADDRESS with value one.
 */
package ru.alneria.sdk.directory

/**
 * Тип результата поиска.
 */
enum class SearchResultType(val value: Int) {
    OBJECTS(0),
    ADDRESS(1);

    companion object
}
