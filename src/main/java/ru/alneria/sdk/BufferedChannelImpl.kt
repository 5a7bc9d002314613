package ru.alneria.sdk

import java.util.concurrent.Executor

/**
 * Implementation of the [BufferedChannel] interface.
 * It caches the latest received value and, if the channel was already connected,
 * sends that value to a newly connected callback.
 * @see BufferedChannel
 */
public class BufferedChannelImpl<T> internal constructor(nativePtr: Long) :
    ChannelImpl<T>(nativePtr), BufferedChannel<T> {

    /**
     * Null until the first addValue; a later connect replays nothing until a value has arrived.
     */
    private var _value: T? = null

    // While connected the cached value is returned, otherwise it is read from the native side.
    @Suppress("UNCHECKED_CAST")
    override val value: T
        /**
         * While connected the cached value is returned; if nothing has arrived yet it can be null
         * despite the non-null type.
         */
        @Synchronized get() = if (isConnected()) _value as T else getValueNative()

    private external fun getValueNative(): T

    @Synchronized
    public override fun addValue(value: T) {
        // Cached before fan-out so a connect made right after sees this value.
        _value = value
        super.addValue(value)
    }

    @Synchronized
    public override fun connect(executor: Executor, callback: (value: T) -> Unit): AutoCloseable {
        // Read before connecting: the first subscriber gets no replay, as the native side is just
        // being connected.
        val channelWasConnected = isConnected()
        val connection = super<ChannelImpl>.connect(executor, callback)

        if (channelWasConnected) {
            // Delivered through the subscriber's executor.
            _value?.let { value ->
                executor.execute { callback(value) }
            }
        }

        return connection
    }
}
