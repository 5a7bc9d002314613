package ru.alneria.sdk.directory

/**
 * Статус организации.
 */
data class WorkStatus(
    /**
     * Признак, находится ли организация сейчас в рабочем статусе.
     */
    val isOpen: Boolean,
    /**
     * Форматированное описание статуса организации в виде строки. Например:
     * Открыто до 23:00
     * Откроет в 11:00
     * Закрыто
     */
    val description: String
) {
    /**
     * An empty companion for extension functions; description is already formatted text meant for
     * display.
     */
    companion object {}
}
