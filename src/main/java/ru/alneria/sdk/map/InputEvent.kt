/*
 * Exposes the native event's timestamp as a Duration, fetched through _timestamp on each access.
 */
package ru.alneria.sdk.map

import ru.alneria.sdk.Duration

/**
 * Событие ввода
 */
open class InputEvent(handle: Long) : Event(handle) {
    /**
     * Метка времени события
     */
    val timestamp: Duration
        get() = _timestamp()

    private external fun _timestamp(): Duration

    override fun finalize() {
        close()
    }

    companion object
}
