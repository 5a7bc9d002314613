/*
 * Exposes a native HTTP cache. The size limit and current size are read and written through native
 * calls, and clear is native too. finalize closes the handle when the object is collected.
 */
package ru.alneria.sdk

public class HttpCacheManager internal constructor(handle: Long) : NativeObject(handle) {
    public var maxSize: Long
        get() {
            return _getMaxSize()
        }
        set(value) {
            _setMaxSize(value)
        }

    public val currentSize: Long
        get() {
            return _getCurrentSize()
        }

    public external fun clear()

    companion object {}

    private external fun _setMaxSize(value: Long)

    private external fun _getMaxSize(): Long

    private external fun _getCurrentSize(): Long

    /**
     * Releases the native handle if the owner never closed it.
     */
    protected fun finalize() {
        close()
    }
}
