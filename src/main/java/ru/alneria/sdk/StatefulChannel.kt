/*
 * A channel that also exposes its current value for direct reading.
 */
package ru.alneria.sdk

interface StatefulChannel<T> : Channel<T> {
    val value: T
}
