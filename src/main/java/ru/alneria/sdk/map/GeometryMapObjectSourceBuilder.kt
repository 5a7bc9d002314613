package ru.alneria.sdk.map

import kotlin.collections.Map
import ru.alneria.sdk.Context
import ru.alneria.sdk.NativeObject

class GeometryMapObjectSourceBuilder internal constructor (handle: Long) : NativeObject(handle){

    /**
     * Handle starts as 0; the native constructor binds a builder tied to the given Context.
     */
    constructor(context: Context) : this(0) {
        _constructor(context)
    }
    /**
     * Must complete before any builder call, since the handle is invalid until then.
     */
    private external fun _constructor(context: Context)
    
    /**
     * Creates GeometryMapObjectSource.
     *
     * @return GeometryMapObjectSource
     */
    external fun createSource(): GeometryMapObjectSource;

    /**
     * Adds an object to source.
     *
     * @param mapObject Map Object
     * @return GeometryMapObjectSourceBuilder
     */
    external fun addObject(mapObject: GeometryMapObject): GeometryMapObjectSourceBuilder;

    /**
     * Adds the objects to source.
     *
     * @param objects List of Map object to add
     * @return GeometryMapObjectSourceBuilder
     */
    external fun addObjects(objects: List<GeometryMapObject>): GeometryMapObjectSourceBuilder;

    /**
     * Sets a specific common attribute for source.
     *
     * @param name Attribute Name
     * @param value Attribute Value
     * @return GeometryMapObjectSourceBuilder
     */
    external fun setSourceAttribute(name: String, value: AttributeValue): GeometryMapObjectSourceBuilder;

    /**
     * Sets common attributes for source.
     *
     * @param attributes
     * @return GeometryMapObjectSourceBuilder
     */
    external fun setSourceAttributes(attributes: Map<String, AttributeValue>): GeometryMapObjectSourceBuilder;

    /**
     * Frees the native builder on collection if close was not called.
     */
    protected fun finalize() {
        close()
    }
    companion object { }
}
