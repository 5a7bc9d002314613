/*
 * Adapts a source channel by passing each received value through transform before the callback,
 * and returns the source's own closeable.
 */
package ru.alneria.sdk

import java.util.concurrent.Executor

internal class MappingChannel<T, R>(
    public val source: Channel<T>,
    public val transform: (T) -> R,
) : Channel<R> {
    public override fun connect(
        executor: Executor,
        callback: (R) -> Unit
    ): AutoCloseable = source.connect(executor, {
        callback.invoke(transform.invoke(it))
    })
}
