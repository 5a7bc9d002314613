/*
 * Subscription handle: each value runs the callback as a task on its executor, and closing asks
 * the owning channel to drop it.
 */
package ru.alneria.sdk

import java.util.concurrent.Executor

internal class MutableConnection<T : Any>(
    private val channel: MutableChannelImpl<T>,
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
