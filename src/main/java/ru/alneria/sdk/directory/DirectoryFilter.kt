package ru.alneria.sdk.directory

/**
 * A null workTime means no opening-hours filter is applied.
 */
data class DirectoryFilter(
    /**
     * Позволяет отфильтровать объекты по времени работы.
     */
    val workTime: WorkTimeFilter?,
) {
    /**
     * Empty companion object kept so extensions can be declared on the type.
     */
    companion object
}
