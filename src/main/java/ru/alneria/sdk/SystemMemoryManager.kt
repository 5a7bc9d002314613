/*
 * Native-backed handle whose native part is released by close, which finalization also calls.
 */
package ru.alneria.sdk

class SystemMemoryManager internal constructor(nativePtr: Long) : NativeObject(nativePtr) {

    protected fun finalize() {
        close()
    }

    external fun reduceMemoryUsage()

    companion object {
    }
}
