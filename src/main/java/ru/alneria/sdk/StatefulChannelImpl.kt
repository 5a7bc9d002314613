/*
 * Native-backed channel that caches the last value it received and serves it while connected,
 * otherwise reading the value from native code.
 */
package ru.alneria.sdk

import java.util.concurrent.Executor

class StatefulChannelImpl<T> internal constructor(nativePtr: Long) : ChannelImpl<T>(nativePtr), StatefulChannel<T> {

    @Synchronized
    override fun addValue(value: T) {
        // Stored before the base class forwards it, so a concurrent read of value waits for the
        // lock and then sees it.
        _value = value
        super.addValue(value)
    }

    @Synchronized
    override fun connect(executor: Executor, callback: (T) -> Unit): AutoCloseable {
        val isConnected = this.isConnected()
        val connection = super<ChannelImpl>.connect(executor, callback)
        // Only an already connected channel gets the cached value pushed straight away, through
        // the given executor.
        if (isConnected) {
            val current = value
            executor.execute { callback(current) }
        }
        return connection
    }

    override val value: T
        @Synchronized get() {
            // The cache is used only while connected and once a non-null value has arrived;
            // otherwise the native getter answers.
            return if (this.isConnected() && _value != null) {
                _value!!
            } else this.getValueNative()
        }

    private var _value: T? = null

    private external fun getValueNative(): T
}
