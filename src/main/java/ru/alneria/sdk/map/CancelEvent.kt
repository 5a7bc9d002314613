/*
 * Native-backed event: the no-argument constructor passes handle 0, then initializes the native
 * object, and finalization closes it.
 */
package ru.alneria.sdk.map

class CancelEvent internal constructor(handle: Long) : Event(handle) {
    constructor() : this(0) {
        _constructor()
    }
    companion object {
    }

    private external fun _constructor()
    protected override fun finalize() {
        close()
    }
}
