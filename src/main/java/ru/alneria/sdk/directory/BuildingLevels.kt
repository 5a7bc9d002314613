package ru.alneria.sdk.directory

import ru.alneria.sdk.LevelId
import ru.alneria.sdk.LevelInfo

/**
 * Набор этажей в здании.
 */
data class BuildingLevels(
    /**
     * Идентификатор уровня по умолчанию.
     */
    val defaultLevelId: LevelId,
    /**
     * Список, содержащий информацию об уровнях здания.
     */
    val levels: List<LevelInfo>,
) {
    /**
     * Empty companion for extensions; the default level is given by id, separately from the list.
     */
    companion object
}
