package ru.alneria.sdk.directory

/**
 * Информация об отзывах.
 */
data class Reviews(
    /**
     * Рейтинг объекта.
     */
    val rating: Float,
    /**
     * Количество отзывов.
     */
    val count: Int
) {
    /**
     * An empty companion that gives other code a place to attach extension functions such as
     * factories or converters.
     */
    companion object
}
