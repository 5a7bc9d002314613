package ru.alneria.sdk.directory

import ru.alneria.sdk.DgisObjectId

/**
 * Информация об отображении маркера на карте.
 */
data class UIMarkerInfo(
    /**
     * Идентификатор объекта справочника.
     */
    val objectId: DgisObjectId,
    /**
     * Заголовок маркера.
     */
    val label: String?
) {
    /**
     * label is null when the marker has no title.
     */
    companion object {}
}
