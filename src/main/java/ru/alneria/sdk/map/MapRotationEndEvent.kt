/*
 * Field-less event; the public constructor starts at pointer 0L, then runs external setup.
 */
package ru.alneria.sdk.map

public class MapRotationEndEvent : Event {
    internal constructor(nativePtr: Long) : super(nativePtr)

    private external fun _constructor()

    public constructor() : this(0L) {
        _constructor()
    }

    protected override fun finalize() {
        this.close()
    }

    public companion object
}
