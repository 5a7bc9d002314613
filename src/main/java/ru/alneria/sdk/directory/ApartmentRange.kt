package ru.alneria.sdk.directory

/**
 * Диапазон квартир дополнительного номера адреса.
 *
 * @property start первый номер начала диапазона
 * @property end опциональный номер конца диапазона
 */
data class ApartmentRange(
    val start: String,
    val end: String? = null,
) {
    /**
     * Empty companion for extensions; a null end means the range names a single start.
     */
    companion object
}
