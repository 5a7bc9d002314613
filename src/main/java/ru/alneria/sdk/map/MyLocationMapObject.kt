/*
 * A map object wrapping a native handle, which is closed when the object is finalized.
 */
package ru.alneria.sdk.map

class MyLocationMapObject internal constructor(handle: Long) : MapObject(handle) {
    override fun finalize() {
        close()
    }

    companion object
}
