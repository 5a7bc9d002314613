/*
 * Per-subscriber handle for a stateful channel: values are delivered by posting the callback to
 * the executor, and close detaches it from the channel.
 */
package ru.alneria.sdk

import java.util.concurrent.Executor

internal class MutableStatefulConnection<T>(
    private val channel: MutableStatefulChannelImpl<T>,
    private val executor: Executor,
    private val callback: (T) -> Unit,
) : AutoCloseable {

    fun addValue(value: T) {
        executor.execute {
            callback(value)
        }
    }

    override fun close() {
        channel.disconnect(this)
    }
}
