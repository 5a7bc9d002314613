package ru.alneria.sdk.map

import kotlin.collections.Map
import ru.alneria.sdk.Channel
import ru.alneria.sdk.NativeObject

/**
 * Marker attributes container.
 */
class Attributes(handle: Long) : NativeObject(handle) {
    /**
     * Attribute names.
     * @return Attribute names.
     */
    val attributeNames: List<String>
        get() = this._attributeNames()

    /**
     * Attribute names changed channel.
     * @return Channel.
     */
    val changed: Channel<List<String>>
        get() = this._changed()

    /**
     * Releases the native handle when the object is garbage-collected, unless the caller has
     * already closed it.
     */
    protected fun finalize() {
        close()
    }

    /**
     * Properties read through these natives on every access; nothing is cached on the Kotlin side.
     */
    private external fun _changed(): Channel<List<String>>

    private external fun _attributeNames(): List<String>

    /**
     * Remove attribute.
     * @param key Attribute name.
     */
    external fun removeAttribute(key: String)

    /**
     * Set attribute.
     * @param key Attribute name.
     * @param value Attribute new value.
     */
    external fun setAttributeValue(key: String, value: AttributeValue)

    /**
     * Set attributes.
     * @param attributes Map with attributes.
     * @param onlyKeys Array includes names of attributes that are set.
     */
    external fun setAttributeValues(attributes: Map<String, AttributeValue>, onlyKeys: List<String> = listOf())

    /**
     * Get attribute.
     * @param key Attribute name.
     * @return Attribute value if it exists.
     */
    external fun getAttributeValue(key: String): AttributeValue

    companion object
}
