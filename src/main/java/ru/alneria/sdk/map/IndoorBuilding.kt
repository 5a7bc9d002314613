/*
 * Wraps a native indoor building handle, where every property getter and the activeLevelIndex
 * setter call a private external function, so values come from native state on each access rather
 * than from a Kotlin field. activeLevelIndexChannel exposes the active level index as a
 * StatefulChannel, and finalize closes the handle when the object is collected.
 */
package ru.alneria.sdk.map

import ru.alneria.sdk.DgisObjectId
import ru.alneria.sdk.LevelInfo
import ru.alneria.sdk.NativeObject
import ru.alneria.sdk.StatefulChannel

class IndoorBuilding(
    handle: Long
) : NativeObject(handle) {
    protected fun finalize() {
        close()
    }

    companion object {
    }

    val id: DgisObjectId
        get() = _id()

    var activeLevelIndex: Long
        get() = _activeLevelIndex()
        set(value) {
            _setActiveLevelIndex(
                value = value
            )
        }

    val activeLevelIndexChannel: StatefulChannel<Long>
        get() = _activeLevelIndexChannel()

    val levels: List<LevelInfo>
        get() = _levels()

    val defaultLevelIndex: Long
        get() = _defaultLevelIndex()

    private external fun _setActiveLevelIndex(
        value: Long
    )

    private external fun _activeLevelIndex(
    ): Long

    private external fun _activeLevelIndexChannel(
    ): StatefulChannel<Long>

    private external fun _levels(
    ): List<LevelInfo>

    private external fun _defaultLevelIndex(
    ): Long

    private external fun _id(
    ): DgisObjectId

}
