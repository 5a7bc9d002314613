/*
 * Holds a floor as a level identifier paired with a building identifier, compared by value.
 */
package ru.alneria.sdk.directory

import ru.alneria.sdk.BuildingId
import ru.alneria.sdk.LevelId

data class FloorInfo(
    /**
     * Идентификатор этажа.
     */
    val levelId: LevelId,
    /**
     * Идентификатор здания.
     */
    val buildingId: BuildingId,
) {
    companion object
}
