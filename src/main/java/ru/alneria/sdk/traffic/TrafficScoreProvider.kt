package ru.alneria.sdk.traffic

import ru.alneria.sdk.Context
import ru.alneria.sdk.NativeObject
import ru.alneria.sdk.StatefulChannel
import ru.alneria.sdk.coordinates.GeoPoint
import ru.alneria.sdk.map.Map

/**
 * Провайдер загруженности дорог.
 */
class TrafficScoreProvider : NativeObject {
    constructor(ptr: Long) : super(ptr)

    /**
     * Конструктор от контекста.
     *
     * @param context
     * @param point
     */
    constructor(context: Context, point: GeoPoint) : this(0L) {
        // Gives a score for the given point, independent of any map.
        _constructor(context, point)
    }

    /**
     * Конструктор от карты.
     *
     * @param map экземпляр Map
     */
    constructor(map: Map) : this(0L) {
        // Gives a score for the area shown by this map.
        _constructor(map)
    }

    // region constructors
    private external fun _constructor(
        context: Context,
        point: GeoPoint
    )

    private external fun _constructor(
        map: Map
    )
    // endregion

    // region properties


    /**
     * Возвращает текущий балл загруженности.
     */
    private external fun _score(): TrafficScore
    /**
     * Each read is a fresh native call returning the current snapshot; it does not update
     * afterwards.
     */
    val score: TrafficScore
        get() = _score()


    /**
     * Возвращает канал с баллом загруженности.
     */
    private external fun _scoreChannel(): StatefulChannel<TrafficScore>
    val scoreChannel: StatefulChannel<TrafficScore>
        get() = _scoreChannel()
    // endregion

    protected fun finalize() {
        // Frees the native object on collection if it was not closed explicitly.
        close()
    }

    companion object {
    }
}
