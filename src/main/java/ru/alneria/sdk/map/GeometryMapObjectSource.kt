package ru.alneria.sdk.map

/**
 * Source holding GeometryMapObject instances; all mutation happens in native code through the
 * handle.
 */
class GeometryMapObjectSource internal constructor (handle: Long) : Source(handle) {

    /**
     * Imperative method for clustering objects located on the map.
     * Clustering divides objects into groups so that objects in the same cluster are closer to each other than identically visible objects from different clusters at a given position of the map.
     *
     * @param position The position of the map camera.
     * @return List of <MapObject>
     */
    external fun clusteringObjects(position: CameraPosition): List<MapObject>

    private external fun _sourceAttributes(): Attributes
    /**
     * Called anew on every read of objects, so each read returns a fresh list rather than a live
     * view.
     */
    private external fun _objects(): List<GeometryMapObject>

    /**
     * Map object source attributes.
     */
    val sourceAttributes: Attributes
        get() = _sourceAttributes()

    /**
     * The list of objects in the source.
     */
    val objects: List<GeometryMapObject>
        get() = _objects()

    /**
     * Adds an object to source.
     *
     * @param mapObject Map Object
     */
    external fun addObject(mapObject: GeometryMapObject)

    /**
     * Adds objects to source.
     *
     * @param objects Map object list
     */
    external fun addObjects(objects: List<GeometryMapObject>)

    /**
     * Removes an object from source.
     *
     * @param mapObject Map Object
     */
    external fun removeObject(mapObject: GeometryMapObject)

    /**
     * Removes objects from source.
     *
     * @param objects Map Object List
     */
    external fun removeObjects(objects: List<GeometryMapObject>)

    /**
     * Removes objects from source and adds objects to source in atomic operation.
     *
     * @param removed List of objects to remove
     * @param added List of objects to add
     */
    external fun removeAndAddObjects(removed: List<GeometryMapObject>, added: List<GeometryMapObject>)

    /**
     * Removes all objects from source.
     */
    external fun clear()

    /**
     * Releases the native source when the object is collected.
     */
    override fun finalize() {
        close()
    }
    companion object { }
}
