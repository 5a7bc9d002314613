/*
 * Wraps a native image handle and calls close on it when finalized.
 */
package ru.alneria.sdk.map

import ru.alneria.sdk.NativeObject

/**
 * Image object
 *
 */
class Image internal constructor(handle: Long): NativeObject(handle) {
    protected fun finalize() {
        close()
    }

    companion object { }
}
