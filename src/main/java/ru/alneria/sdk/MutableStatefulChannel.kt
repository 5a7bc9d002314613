package ru.alneria.sdk

/**
 * A stateful channel whose current value callers may also assign.
 */
interface MutableStatefulChannel<T> : StatefulChannel<T> {
    override var value: T
}

/**
 * Creates a stateful channel holding [value] until it is reassigned.
 */
fun <T> MutableStatefulChannel(value: T): MutableStatefulChannel<T> = MutableStatefulChannelImpl(value)
