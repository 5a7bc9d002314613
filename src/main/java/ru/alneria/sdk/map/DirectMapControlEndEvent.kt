/*
 * InputEvent that ends direct map control at a given timestamp. The public constructor passes a
 * zero handle and then hands the Duration to native _constructor.
 */
package ru.alneria.sdk.map

import ru.alneria.sdk.Duration

public class DirectMapControlEndEvent internal constructor(handle: Long) : InputEvent(handle) {
    public constructor(timestamp: Duration) : this(0L) {
        _constructor(timestamp)
    }

    internal companion object

    protected override fun finalize() {
        close()
    }

    private external fun _constructor(timestamp: Duration)
}
