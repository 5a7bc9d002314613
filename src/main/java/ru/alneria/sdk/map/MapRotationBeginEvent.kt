/*
 * Event holding a MapRotationDirection: the public constructor starts from pointer 0L and passes
 * the direction to external setup; direction is read back externally.
 */
package ru.alneria.sdk.map

public class MapRotationBeginEvent : Event {
    internal constructor(nativePtr: Long) : super(nativePtr)

    private external fun _constructor(inDirection: MapRotationDirection)

    public constructor(inDirection: MapRotationDirection) : this(0L) {
        _constructor(inDirection)
    }

    private external fun _direction(): MapRotationDirection

    protected override fun finalize() {
        this.close()
    }
    public val direction: MapRotationDirection
        get() = _direction()

    public companion object
}
