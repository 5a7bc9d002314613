package ru.alneria.sdk

import java.util.concurrent.Executor
import java.util.concurrent.atomic.AtomicBoolean

/**
 * Future, который всегда завершается заданной ошибкой.
 */
class ErrorFuture<T>(private val error: Exception) : Future<T> {
    /**
     * Once closed, the future never delivers its error, whether the close happens before or after
     * scheduling.
     */
    private var canceled = AtomicBoolean(false)

    /**
     * Конструктор для обертки Exception в Future.
     * @param t текст сообщения в обертке
     */
    private constructor(t: String) : this(NativeException(t))

    override fun close() {
        this.canceled.set(true)
    }

    override fun onComplete(executor: Executor, resultCallback: (T) -> Unit, errorCallback: (Exception) -> Unit) {
        if (this.canceled.get()) {
            return
        }
        executor.execute {
            // Checked again inside the task because close may run between scheduling and
            // execution.
            if (this.canceled.get()) {
                return@execute
            }
            // The result callback is never called; only the error callback fires.
            errorCallback.invoke(this.error)
        }
    }
}
