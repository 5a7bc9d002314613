package ru.alneria.sdk.map

import ru.alneria.sdk.NativeObject

class Style internal constructor(handle: Long) : NativeObject(handle) {

    /**
     * @property handle A reference to the C++ object
     */

    private external fun _styleAttributes(): Attributes


    /**
     * Releases the native object when the wrapper is garbage-collected, in case the caller never
     * closed it.
     */
    protected fun finalize() {
        close()
    }



    /**
     * Calls into native code on every read, so the result is not cached here.
     */
    val styleAttributes: Attributes
        get() = _styleAttributes()


    companion object {

    }
}
