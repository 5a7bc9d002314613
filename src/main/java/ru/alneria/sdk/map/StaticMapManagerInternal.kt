/*
 * Turns static map options into image data asynchronously through a native manager and a returned
 * future.
 */
package ru.alneria.sdk.map

import ru.alneria.sdk.Context
import ru.alneria.sdk.Future
import ru.alneria.sdk.NativeObject

class StaticMapManagerInternal(nativeHandle: Long) : NativeObject(nativeHandle) {

    /**
     * Passes a zero handle to the primary constructor, then calls the native constructor with the
     * context.
     */
    constructor(context: Context) : this(0L) {
        _constructor(context)
    }

    private external fun _constructor(context: Context)

    fun finalize() {
        close()
    }

    external fun generate(options: StaticMapOptionsInternal): Future<ImageData>

    companion object {
    }
}
