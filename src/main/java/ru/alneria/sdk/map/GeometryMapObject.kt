package ru.alneria.sdk.map

import ru.alneria.sdk.StatefulChannel
import ru.alneria.sdk.coordinates.GeoRect
import ru.alneria.sdk.geometry.Geometry

/**
 * Every property here is a JNI round trip on each access, so getters return fresh values and may
 * cost a native call each time.
 */
class GeometryMapObject internal constructor (handle: Long) : MapObject(handle) {

    /**
     * Native bindings, resolved by name from the loaded library; renaming or changing a signature
     * breaks linkage at call time.
     */
    private external fun _geometry(): Geometry
    private external fun _setGeometry(geometry: Geometry)
    private external fun _geometryChannel(): StatefulChannel<Geometry>
    private external fun _objectAttributes(): Attributes
    private external fun _bounds(): GeoRect
    private external fun _isDraggable(): Boolean
    private external fun _setDraggable(draggable: Boolean)
    private external fun _isDraggableChannel(): StatefulChannel<Boolean>
    private external fun _isVisible(): Boolean
    private external fun _setVisible(visible: Boolean)
    private external fun _isVisibleChannel(): StatefulChannel<Boolean>


    /**
     * The geometry of the map object.
     */
    var geometry: Geometry
        get() = _geometry()
        set(value) = _setGeometry(value)

    /**
     * StatefulChannel for the map object geometry, to monitor its change.
     */
    val geometryChannel: StatefulChannel<Geometry>
        get() = _geometryChannel()

    /**
     * Attributes of the map object.
     */
    val objectAttributes: Attributes
        get() = _objectAttributes()

    /**
     * Bounding rectangle of the map object.
     */
    val bounds: GeoRect
        get() = _bounds()

    /**
     * Describes whether the map object can be dragged.
     */
    var isDraggable: Boolean
        get() = _isDraggable()
        set(value) = _setDraggable(value)

    /**
     * StatefulChannel for the map object dragging state, to monitor its change.
     */
    val isDraggableChannel: StatefulChannel<Boolean>
        get() = _isDraggableChannel()

    /**
     * Visibility of the map object.
     */
    var isVisible: Boolean
        get() = _isVisible()
        set(value) = _setVisible(value)

    /**
     * StatefulChannel for the map object visibility, to monitor its change.
     */
    val isVisibleChannel: StatefulChannel<Boolean>
        get() = _isVisibleChannel()

    /**
     * Releases the native handle when the object is collected, so callers who never call close
     * still free it.
     */
    override fun finalize() {
        close()
    }

    /**
     * Empty companion object, kept so extensions can target GeometryMapObject.Companion.
     */
    companion object { }
}
