/*
 * Combines two stateful channels into one whose value is transform applied to both current values.
 * connect subscribes to each source. When one source updates, its new value is paired with the
 * other source's current value.
 */
package ru.alneria.sdk

import java.util.concurrent.Executor

internal class MappingStatefulChannel2<T1, T2, R>(
    public val source1: StatefulChannel<T1>,
    public val source2: StatefulChannel<T2>,
    public val transform: (T1, T2) -> R,
) : StatefulChannel<R> {
    public override val `value`: R
        get() = transform.invoke(source1.value, source2.value)
    
    public override fun connect(
        executor: Executor,
        callback: (R) -> Unit
    ): AutoCloseable {
        val closeable1: AutoCloseable = source1.connect(executor, {
            callback.invoke(transform.invoke(it, source2.value))
        })
        val closeable2: AutoCloseable = source2.connect(executor, {
            callback.invoke(transform.invoke(source1.value, it))
        })
        // Closing the result closes both subscriptions, the first before the second.
        return object : AutoCloseable {
            public override fun close() {
                closeable1.close()
                closeable2.close()
            }
        }
    }
}
