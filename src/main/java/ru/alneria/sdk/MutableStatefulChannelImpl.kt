/*
 * Holds a current value and pushes each change to every connected callback through that
 * connection's executor; value reads, writes, connect and disconnect all share the instance lock.
 */
package ru.alneria.sdk

import java.util.concurrent.Executor

internal class MutableStatefulChannelImpl<T>(value: T) : MutableStatefulChannel<T> {
    private val connections = ArrayList<MutableStatefulConnection<T>>(0)

    override var value: T = value
        @Synchronized
        get
        @Synchronized
        set(value) {
            // Assigning a value equal to the stored one (by equals) sends nothing, so callbacks
            // only see real changes.
            if (field == value) {
                return
            }
            field = value
            for (connection in connections.toList()) {
                connection.addValue(value)
            }
        }

    @Synchronized
    override fun connect(executor: Executor, callback: (T) -> Unit): AutoCloseable {
        val connection = MutableStatefulConnection(this, executor, callback)
        connections.add(connection)
        // A new connection first receives the current value.
        connection.addValue(value)
        return connection
    }

    @Synchronized
    fun disconnect(connection: MutableStatefulConnection<T>) {
        connections.remove(connection)
    }
}
