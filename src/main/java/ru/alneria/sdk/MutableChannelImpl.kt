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
        // A copy is iterated: a callback run on this thread may close or add a connection under
        // the same lock.
        for (connection in connections.toList()) {
            connection.addValue(value)
        }
    }
}
