package ru.alneria.sdk.map

import ru.alneria.sdk.Duration

/**
 * Follow controller that sets the given zoom when following objects, and animating over a given
 * duration when zooming.
 */
class ZoomFollowController : FollowController {

    /**
     * Starts with id 0, then the native constructor creates the controller.
     */
    constructor() : this(0L) {
        _constructor()
    }

    /**
     * Wraps a native controller that already exists under this id.
     */
    constructor(nativeId: Long) : super(nativeId)

    private external fun _constructor()

    override fun finalize() {
        close()
    }

    /**
     * Sets the [zoom] level to go to when following an object.
     */
    external fun setZoom(zoom: Zoom)

    /**
     * Sets the [duration] used when animating the zoom level.
     */
    external fun setAnimationDuration(duration: Duration)

    companion object

}
