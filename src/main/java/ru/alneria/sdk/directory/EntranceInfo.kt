package ru.alneria.sdk.directory

import ru.alneria.sdk.DgisObjectId

/**
 * Полная информация о подъезде.
 */
data class EntranceInfo(
    /**
     * Уникальный идентификатор подъезда.
     */
    val id: DgisObjectId,
    /**
     * Номер здания.
     */
    val buildingNumber: String?,
    /**
     * Название подъезда.
     */
    val porchName: String?,
    /**
     * Номер подъезда.
     */
    val porchNumber: String?,
    /**
     * Диапазоны номеров квартир или офисов.
     */
    val apartmentRanges: List<ApartmentRange>,
    /**
     * Геометрия подъезда.
     */
    val geometry: EntranceGeometry?,
) {
    /**
     * The name, number and geometry may be null, but apartmentRanges is always a list, possibly
     * empty.
     */
    companion object
}
