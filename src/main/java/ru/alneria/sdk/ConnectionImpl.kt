package ru.alneria.sdk

import java.util.concurrent.Executor
import java.util.concurrent.atomic.AtomicBoolean

/**
 * Implementation of the connection between a [Channel] and the callback, that should be executed when new value arrives
 * @property channel Source channel which sends the value
 * @param executor Executor that may be used to provide desired behavior of callback execution
 * @param callback A block of code that should be executed when new value is arrived
 */
public class ConnectionImpl<T> internal constructor(
    private val channel: ChannelImpl<T>,
    private val executor: Executor,
    private val callback: (T) -> Unit
) : AutoCloseable {
    /**
     * Atomic, since close and the executor's tasks may run on different threads.
     */
    private val canceled = AtomicBoolean(false)

    /**
     * Passes a [value] to the callback through the executor unless the connection is closed
     */
    public fun addValue(value: T) {
        executor.execute {
            // Checked when the task runs, so values queued before close are dropped if close
            // happens first.
            if (!canceled.get()) {
                callback(value)
            }
        }
    }

    /**
     * Closes connection with the channel and stops further invocations of the callback
     */
    public override fun close() {
        // Set before disconnecting so tasks already queued skip the callback.
        canceled.set(true)
        channel.disconnect(this)
    }
}
