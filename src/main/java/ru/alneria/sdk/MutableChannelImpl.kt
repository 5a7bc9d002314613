package ru.alneria.sdk

import java.util.concurrent.Executor

/**
 * Fans each sent value out to every open connection; connections are added on connect and removed
 * when closed.
 */
internal class MutableChannelImpl<T : Any> : MutableChannel<T> {
    private val connections = ArrayList<MutableConnection<T>>(0)

    @Synchronized
    override fun connect(executor: Executor, callback: (T) -> Unit): AutoCloseable {
        val connection = MutableConnection(this, executor, callback)
        connections.add(connection)
        return connection
    }

    @Synchronized
    fun disconnect(connection: MutableConnection<T>) {
        connections.remove(connection)
    }

    @Synchronized
    override fun send(value: T) {
        // Runs under the channel lock, so no connection can be added or removed while this loop
        // runs.
        for (connection in connections) {
            connection.addValue(value)
        }
    }
}
