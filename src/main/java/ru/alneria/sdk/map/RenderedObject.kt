package ru.alneria.sdk.map

import ru.alneria.sdk.LevelId

/**
 * Represents MapObject and its source
 */
data class RenderedObject(
    val item: MapObject,
    val source: Source,
    val levelId: LevelId? = null
) {
    /**
     * Empty companion object, kept so that extension members can target RenderedObject. A null
     * levelId means no level is attached.
     */
    companion object
}
