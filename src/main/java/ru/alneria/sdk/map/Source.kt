/*
 * Open base wrapper over a native handle; finalization closes that handle.
 */
package ru.alneria.sdk.map

import ru.alneria.sdk.NativeObject

open class Source(
    nativeHandle: Long
) : NativeObject(nativeHandle) {

    protected open fun finalize() {
        close()
    }

    companion object
}
