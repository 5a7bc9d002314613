/*
 * Base for map objects held by a native pointer: userData is read and written through external
 * calls on each access, and finalization closes the object.
 */
package ru.alneria.sdk.map

import ru.alneria.sdk.NativeObject

/**
 * @property userData User data associated with the object.
 */
public open class MapObject internal constructor(
    nativePtr: Long
) : NativeObject(nativePtr) {
    private external fun _userData(): Any?

    private external fun _setUserData(value: Any?)

    protected open fun finalize() {
        this.close()
    }
    public var userData: Any?
        get() = _userData()
        set(value: Any?) = _setUserData(value)

    public companion object
}
