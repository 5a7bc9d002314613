/*
 * Holds a native handle, which finalize releases by calling close.
 */
package ru.alneria.sdk.map

import ru.alneria.sdk.NativeObject

class MyLocationController internal constructor(handle: Long) : NativeObject(handle) {
    fun finalize() {
        close()
    }

    companion object
}
