package ru.alneria.sdk.map

import kotlin.collections.Map
import ru.alneria.sdk.NativeObject
import ru.alneria.sdk.geometry.Geometry

class GeometryMapObjectBuilder internal constructor (handle: Long) : NativeObject(handle){

    /**
     * Passes 0 as the handle, then lets the native constructor create the native builder and bind
     * it to this instance.
     */
    constructor() : this(0) {
        _constructor()
    }
    /**
     * Must run before any other call, because until then the handle is 0.
     */
    private external fun _constructor()
    
    /**
     * Creates map object of geometry.
     *
     * @return GeometryMapObject
     */
    external fun createObject(): GeometryMapObject;

    /**
     * Sets the geometry of the map object.
     *
     * @param geometry
     * @return GeometryMapObjectBuilder
     */
    external fun setGeometry(geometry: Geometry): GeometryMapObjectBuilder;

    /**
     * Sets user data for the map object.
     *
     * @param data User Data
     * @return GeometryMapObjectBuilder
     */
    external fun setUserData(data: Any): GeometryMapObjectBuilder;

    /**
     * Sets a specific attribute for an object.
     *
     * @param name Attribute Name
     * @param value Attribute Value
     * @return GeometryMapObjectBuilder
     */
    external fun setObjectAttribute(name: String, value: AttributeValue): GeometryMapObjectBuilder;

    /**
     * Sets attributes for an object.
     *
     * @param attributes
     * @return GeometryMapObjectBuilder
     */
    external fun setObjectAttributes(attributes: Map<String, AttributeValue>): GeometryMapObjectBuilder;

    /**
     * Specifies whether the object can be dragged.
     *
     * @param draggable
     * @return GeometryMapObjectBuilder
     */
    external fun setDraggable(draggable: Boolean): GeometryMapObjectBuilder;

    /**
     * Specifies whether the object is visible.
     *
     * @param visible
     * @return GeometryMapObjectBuilder
     */
    external fun setVisible(visible: Boolean): GeometryMapObjectBuilder;

    /**
     * Frees the native builder on collection if close was not called explicitly.
     */
    protected fun finalize() {
        close()
    }
    companion object { }
}
