package ru.alneria.sdk

/**
 * A stateful channel whose current value callers may also assign.
 */
interface MutableStatefulChannel<T> : StatefulChannel<T> {
    override var value: T
}
