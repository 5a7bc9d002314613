package ru.alneria.sdk.map

import ru.alneria.sdk.LevelId
import ru.alneria.sdk.coordinates.GeoRect

open class SimpleMapObject(
    nativeHandle: Long
) : MapObject(nativeHandle) {

    /**
     * Releases the native handle on garbage collection if close was not called earlier.
     */
    override fun finalize() {
        close()
    }

    /**
     * Bounding box of object
     */
    val bounds: GeoRect
        get() = _bounds()

    /**
     * Each read crosses into native code, so cache bounds rather than reading the property in a
     * tight loop.
     */
    private external fun _bounds(): GeoRect

    /**
     * The object visibility
     *
     * Changes the object visibility
     */
    var isVisible: Boolean
        get() = _isVisible()
        set(visible) = _setVisible(visible)

    private external fun _isVisible(): Boolean

    private external fun _setVisible(visible: Boolean)

    /**
     * Reads and writes go straight to the native object; nothing is stored on the Kotlin side.
     */
    var zIndex: ZIndex
        get() = _zIndex()
        set(value) = _setZIndex(value)

    private external fun _zIndex(): ZIndex

    private external fun _setZIndex(zIndex: ZIndex)

    /**
     * The id of the level on which the object will be displayed
     *
     * Changes the level of the object
     */
    var levelId: LevelId?
        get() = _levelId()
        set(id) = _setLevelId(id)

    /**
     * A null level id is passed through to native code unchanged in both directions.
     */
    private external fun _levelId(): LevelId?

    private external fun _setLevelId(id: LevelId?)

    companion object
}
