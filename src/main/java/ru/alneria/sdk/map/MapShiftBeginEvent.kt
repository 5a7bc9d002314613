/*
 * Event holding a MapShiftDirection: the public constructor starts from pointer 0L and passes the
 * direction to external setup; direction is read back externally.
 */
package ru.alneria.sdk.map

public class MapShiftBeginEvent : Event {
    internal constructor(nativePtr: Long) : super(nativePtr)

    private external fun _constructor(inDirection: MapShiftDirection)

    public constructor(inDirection: MapShiftDirection) : this(0L) {
        _constructor(inDirection)
    }

    private external fun _direction(): MapShiftDirection

    protected override fun finalize() {
        this.close()
    }
    public val direction: MapShiftDirection
        get() = _direction()

    public companion object
}
