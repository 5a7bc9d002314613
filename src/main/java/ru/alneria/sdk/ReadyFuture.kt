/*
 * A future that already holds its value; onComplete posts the result callback to the executor and
 * never calls the error callback.
 */
package ru.alneria.sdk

import java.util.concurrent.Executor
import java.util.concurrent.atomic.AtomicBoolean

class ReadyFuture<T> internal constructor(private val value: T) : Future<T> {
    private val canceled: AtomicBoolean = AtomicBoolean(false)

    override fun close() { canceled.set(true) }

    override fun onComplete(executor: Executor, resultCallback: (T) -> Unit, errorCallback: (Exception) -> Unit) {
        if (canceled.get()) return
        executor.execute {
            // Checked again so a close between posting and running still suppresses delivery.
            if (canceled.get()) return@execute
            resultCallback(value)
        }
    }
}
