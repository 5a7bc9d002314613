package ru.alneria.sdk.directory

/**
 * Информация об основном здании/линии/специальной зоне/территории с количеством мест.
 */
data class SpecialSpace(
    /**
     * Тип специальной зоны.
     */
    val type: SpecialSpaceType,
    /**
     * Название специальной зоны.
     */
    val name: String,
    /**
     * Строка с типом и количеством.
     */
    val count: String?
) {
    /**
     * An empty companion for extension functions; count is null when no string with the type and
     * count is given.
     */
    companion object {}
}
