/*
 * Plain Event, not an InputEvent, that marks the start of direct map control. The no-argument
 * constructor passes a zero handle and then calls native _constructor.
 */
package ru.alneria.sdk.map

public class DirectMapControlBeginEvent internal constructor(handle: Long) : Event(handle) {
    public constructor() : this(0L) {
        _constructor()
    }

    internal companion object

    protected override fun finalize() {
        close()
    }

    private external fun _constructor()
}
