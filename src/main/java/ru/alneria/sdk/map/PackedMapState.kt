package ru.alneria.sdk.map

import ru.alneria.sdk.NativeObject

/**
 * Состояние карты.
 */
class PackedMapState internal constructor(handle: Long) : NativeObject(handle) {
    /** Состояние камеры.  */
    var cameraPosition: CameraPosition
        get() = _cameraPosition()
        set(value) {_setCameraPosition(value)}

    /** Отображать ли пробки.  */
    var showTraffic: Boolean
        get() = _showTraffic()
        set(value) {_setShowTraffic(value)}

    /** Сериализация состояния. */
    external fun toBytes(): ByteArray

    /**
     * Releases the native handle when it is collected.
     */
    fun finalize() {
        close()
    }

    /**
     * Each property read and write goes through these native calls, so a getter returns the
     * current native value rather than a cached field.
     */
    private external fun _cameraPosition(): CameraPosition
    private external fun _setCameraPosition(value: CameraPosition)
    private external fun _setShowTraffic(value: Boolean)
    private external fun _showTraffic(): Boolean
    /**
     * The factories below give three ways to get a state: from bytes made by toBytes, from a
     * snapshot of a live map, or from a camera position and traffic flag.
     */
    companion object {
        /**
         * Десериализация состояния.
         *
         * @param bytes сериализованное состояние
         */
        @JvmStatic
        external fun fromBytes(bytes: ByteArray): PackedMapState

        /**
         * Снимок состояния.
         *
         * @param map объект карты
         */
        @JvmStatic
        external fun fromMap(map: Map): PackedMapState

        /**
         * Создание состояния.
         *
         * @param position состояние камеры
         * @param showTraffic отображать ли пробки
         */
        @JvmStatic
        external fun of(position: CameraPosition, showTraffic: Boolean): PackedMapState
    }

}
