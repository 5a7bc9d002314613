package ru.alneria.sdk.map

import ru.alneria.sdk.Context
import ru.alneria.sdk.File
import ru.alneria.sdk.Future
import ru.alneria.sdk.NativeObject

class StyleBuilder : NativeObject {

    constructor(handle: Long) : super(handle)

    /**
     * Starts with a zero handle and lets the native constructor create the object, which replaces
     * the handle.
     */
    constructor(context: Context) : this(0L) {
        _constructor(context)
    }

    /**
     * @property handle A reference to the C++ object
     */
    private external fun _constructor(context: Context)

    /**
     * Releases the native builder if it is collected without an explicit close.
     */
    protected fun finalize() {
        close()
    }


    /**
     * Get default map style
     *
     * @return Created style
     */
    external fun getDefaultStyle(): Future<Style>


    /**
     * Load map style from the file
     *
     * @param file style file
     *
     * @return Created style
     */
    external fun loadStyle(file: File): Future<Style>


    /**
     * Set style attribute
     *
     * @param name Attribute name
     * @param value Attribute value
     *
     * @return Reference to style builder
     */
    external fun setStyleAttribute(name: String, value: AttributeValue): StyleBuilder


    /**
     * Left empty so extension functions can be declared on the companion.
     */
    companion object {

    }
}
