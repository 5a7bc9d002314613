package ru.alneria.sdk

import java.util.concurrent.Executor

/**
 * Base implementation of the [Channel] interface.
 * Realizes receiving and sending values into channel.
 * @param T Type of the values that are produced by the channel.
 * @see Channel
 * @see BufferedChannelImpl
 */
public open class ChannelImpl<T> internal constructor(private val nativePtr: Long) :
    Channel<T> {
    public companion object {
        @JvmStatic
        external fun dispose(nativePtr: Long)
    }

    /**
     * Once the list is empty, the native side is disconnected.
     */
    private val connections = ArrayList<ConnectionImpl<T>>(0)

    private external fun connectNative()

    private external fun disconnectNative()

    @Synchronized
    public open fun addValue(value: T) {
        // Each connection hands the value to its own executor, so the callback may run after the
        // lock is released.
        connections.toList().forEach {
            it.addValue(value)
        }
    }

    @Synchronized
    public override fun connect(executor: Executor, callback: (value: T) -> Unit): AutoCloseable {
        val connection = ConnectionImpl(this, executor, callback)
        connections.add(connection)
        // The native side is connected only on the first subscriber.
        if (connections.size == 1) {
            connectNative()
        }
        return connection
    }

    @Synchronized
    public fun disconnect(connection: ConnectionImpl<T>) {
        val isRemoved = connections.remove(connection)

        // A second close of a connection removes nothing, so the native side is never disconnected
        // twice.
        if (isRemoved && connections.isEmpty()) {
            disconnectNative()
        }
    }

    @Synchronized
    public fun isConnected(): Boolean = connections.isNotEmpty()

    /**
     * Native resources are released only when this object is garbage-collected.
     */
    protected open fun finalize() {
        dispose(nativePtr)
    }
}
