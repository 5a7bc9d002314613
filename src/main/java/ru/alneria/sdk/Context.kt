/*
 * A native-backed context whose finalizer calls close() when it is garbage-collected.
 */
package ru.alneria.sdk

public class Context internal constructor(nativePtr: Long) : NativeObject(nativePtr) {
    protected fun finalize() {
        close()
    }

    public companion object;
}
