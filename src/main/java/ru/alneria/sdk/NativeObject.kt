/*
 * Wraps a native pointer that is owned until close: equality and hash go through the native
 * getValue of the pointer, and cloneNativePtr yields a separate native pointer.
 */
package ru.alneria.sdk

/**
 * Обобщённый базовый класс для классов с поддержкой построения на с++
 */
open class NativeObject internal constructor(nativePtr: Long) : AutoCloseable
{

    /** Проверяет валидность нативного ресурса. */
    val isValid: Boolean
        get() = nativePtr != 0L


    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (javaClass != other?.javaClass) return false

        return getValue(nativePtr) == getValue((other as NativeObject).nativePtr)
    }

    override fun hashCode() = getValue(nativePtr).hashCode()

    /** Клонировать нативную часть. */
    internal fun cloneNativePtr() = clone(nativePtr)

    override fun close() {
        val ptr = synchronized(this) {
            // Taking the pointer and zeroing it under the lock means only one caller of close gets
            // the nonzero value, so the native close runs at most once.
            nativePtr.also { nativePtr = 0 }
        }
        if (ptr != 0L)
            close(ptr)
    }

    companion object {
        @JvmStatic
        private external fun getValue(nativePtr: Long): Long

        @JvmStatic
        private external fun clone(nativePtr: Long): Long

        @JvmStatic
        private external fun close(nativePtr: Long)
    }

    private var nativePtr: Long = nativePtr

}
