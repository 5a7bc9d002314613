/*
 * Open base for map events that owns a native handle and closes it when finalized.
 */
package ru.alneria.sdk.map

import ru.alneria.sdk.NativeObject

public open class Event internal constructor(handle: Long) : NativeObject(handle) {
    internal companion object {}

    protected open fun finalize() {
        close()
    }
}
