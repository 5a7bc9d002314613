package ru.alneria.sdk.directory

/**
 * Подсказчик. Позволяет задать поведение построения подсказок.
 */
enum class SuggestorType(
/**
 * Нативное значение.
 */
val value: Int) {
    /**
     * Подсказчик общего назначения.
     */
    GENERAL(0),

    /**
     * Подсказчик для поиска маршрута.
     */
    ROUTE_ENDPOINT(1);

    companion object
}
