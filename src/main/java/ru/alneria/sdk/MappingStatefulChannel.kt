/*
 * Exposes a transformed view of a stateful channel: value reruns transform on each read, and
 * connect transforms each source update before the callback.
 */
package ru.alneria.sdk

import java.util.concurrent.Executor

internal class MappingStatefulChannel<T, R>(
    public val source: StatefulChannel<T>,
    public val transform: (T) -> R,
) : StatefulChannel<R> {
    public override val `value`: R
        get() = transform.invoke(source.value)
    
    public override fun connect(
        executor: Executor,
        callback: (R) -> Unit
    ): AutoCloseable = source.connect(executor, {
        callback.invoke(transform.invoke(it))
    })
}
