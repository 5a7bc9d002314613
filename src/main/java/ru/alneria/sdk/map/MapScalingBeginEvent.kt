/*
 * Event holding a MapScalingDirection: the public constructor starts from pointer 0L and passes
 * the direction to external setup; direction is read back externally.
 */
package ru.alneria.sdk.map

public class MapScalingBeginEvent : Event {
    internal constructor(nativePtr: Long) : super(nativePtr)

    private external fun _constructor(inDirection: MapScalingDirection)

    public constructor(inDirection: MapScalingDirection) : this(0L) {
        _constructor(inDirection)
    }

    private external fun _direction(): MapScalingDirection

    protected override fun finalize() {
        this.close()
    }
    public val direction: MapScalingDirection
        get() = _direction()

    public companion object
}
