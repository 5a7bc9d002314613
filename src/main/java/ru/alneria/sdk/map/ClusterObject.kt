package ru.alneria.sdk.map

import ru.alneria.sdk.geometry.GeoPointWithElevation

/**
 * See [MapObject](MapObject.md)
 */
class ClusterObject internal constructor(handle: Long) : MapObject(handle) {
    /**
     * Instances come only from native handles; there is no public constructor.
     */
    companion object {
    }

    /**
     * Each getter calls into native code, so repeated reads of objects build a new list each time.
     */
    private external fun _geometryObject(): GeometryMapObject
    private external fun _objectCount(): Int
    private external fun _objects(): List<GeometryMapObject>
    private external fun _position(): GeoPointWithElevation
    /**
     * Frees the native cluster when the wrapper is collected.
     */
    protected override fun finalize() {
        close()
    }

    /**
     * Representative object for drawing the cluster.
     **/
    val geometryObject: GeometryMapObject
        get() { return _geometryObject() }

    /**
     * The number of objects in the cluster.
     **/
    val objectCount: Int
        get() { return _objectCount() }

    /**
     * Cluster object list
     **/
    val objects: List<GeometryMapObject>
        get() { return _objects() }

    /**
     * The position of the cluster on the map
     **/
    val position: GeoPointWithElevation
        get() { return _position() }
}
