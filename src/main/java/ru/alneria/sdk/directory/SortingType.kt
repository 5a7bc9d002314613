package ru.alneria.sdk.directory

/**
 * Тип сортировки результатов поиска.
 */
enum class SortingType(val value: Int) {
    BY_RELEVANCE(0),
    BY_DISTANCE(1),
    BY_RATING(2);

    companion object
}
