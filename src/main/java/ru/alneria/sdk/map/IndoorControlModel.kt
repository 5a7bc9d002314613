/*
 * Turns the manager's focused-building stream into two state channels that the control observes:
 * level names and active level index. Each newly focused building closes the previous one and is
 * kept so clicks can act on it. A building with at most one level publishes an empty list and a
 * null index, which hides the control. onLevelClicked writes the choice to the building and
 * republishes the index the building reports back.
 */
package ru.alneria.sdk.map

import ru.alneria.sdk.MutableStatefulChannel
import ru.alneria.sdk.StatefulChannel

internal class IndoorControlModel(indoorManager: IndoorManager) : AutoCloseable {
    internal val _levelNames = MutableStatefulChannel<List<String>>(listOf())
    val levelNames: StatefulChannel<List<String>> = _levelNames

    internal val _activeLevelIndex = MutableStatefulChannel<Int?>(null)
    val activeLevelIndex: StatefulChannel<Int?> = _activeLevelIndex

    // Текущее здание; закрывается при смене здания и при освобождении модели
    var activeBuilding: IndoorBuilding? = null

    private val closeables = mutableListOf<AutoCloseable>()

    init {
        closeables.add(
            indoorManager.focusedBuildingChannel.connect {
                activeBuilding?.close()
                activeBuilding = it
                when (it) {
                    null -> {
                        _levelNames.value = listOf()
                        _activeLevelIndex.value = null
                    }

                    else -> {
                        val newLevelNames = it.levels.map { level ->
                            level.name
                        }

                        // Если единственный уровень, то контрол не интересует
                        if (newLevelNames.size <= 1) {
                            _levelNames.value = listOf()
                            _activeLevelIndex.value = null
                        } else {
                            _levelNames.value = newLevelNames
                            // The building's index is a Long and is narrowed to Int for the
                            // channel.
                            _activeLevelIndex.value = it.activeLevelIndex.toInt()
                        }
                    }
                }
            },
        )
    }

    override fun close() {
        for (closeable in closeables) {
            closeable.close()
        }
        closeables.clear()
        activeBuilding?.close()
    }

    fun onLevelClicked(i: Int) {
        activeBuilding?.let { building ->
            building.activeLevelIndex = i.toLong()
            // Reads the value back from the building instead of echoing i, so the channel holds
            // the index the building actually kept.
            _activeLevelIndex.value = building.activeLevelIndex.toInt()
        }
    }
}
