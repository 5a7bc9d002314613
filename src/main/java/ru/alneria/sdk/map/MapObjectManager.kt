/*
 * Groups simple map objects on one map so they can be added, removed and shown or hidden together,
 * with every operation forwarded to an external function. A manager is made either directly for a
 * map with an optional name, or through withClustering with a cluster size, zoom and renderer;
 * clusteringObjects returns the objects as grouped for a given camera position.
 */
package ru.alneria.sdk.map

import ru.alneria.sdk.NativeObject

/**
 * @property isVisible Whether the objects of the manager are visible.
 */
public class MapObjectManager : NativeObject {
    internal constructor(nativePtr: Long) : super(nativePtr)

    private external fun _constructor(map: Map, name: String?)

    /**
     * Runs the pointer constructor with 0L first, then lets the external _constructor set up the
     * object for the given map and name.
     */
    public constructor(map: Map, name: String? = null) : this(0L) {
        _constructor(map, name)
    }

    private external fun _isVisible(): Boolean

    private external fun _setVisible(value: Boolean)

    protected fun finalize() {
        this.close()
    }
    public companion object {
        @JvmStatic
        public external fun withClustering(map: Map, size: LogicalPixel, zoom: Zoom, renderer: SimpleClusterRenderer, name: String? = null): MapObjectManager
    }
    public var isVisible: Boolean
        get() = _isVisible()
        set(value: Boolean) = _setVisible(value)
    public external fun addObject(mapObject: SimpleMapObject)
    public external fun addObjects(mapObjects: List<SimpleMapObject>)
    public external fun removeAll()
    public external fun removeObject(mapObject: SimpleMapObject)
    public external fun removeObjects(mapObjects: List<SimpleMapObject>)
    public external fun removeAndAddObjects(mapObjectsToRemove: List<SimpleMapObject>, mapObjectsToAdd: List<SimpleMapObject>)
    public external fun clusteringObjects(position: CameraPosition): List<MapObject>
}
