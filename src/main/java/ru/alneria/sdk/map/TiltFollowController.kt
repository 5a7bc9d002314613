package ru.alneria.sdk.map

import ru.alneria.sdk.Duration

class TiltFollowController : FollowController {

    /**
     * Delegates with a zero handle, then the native constructor fills it in.
     */
    constructor() : this(0L) {
        _constructor()
    }

    constructor(handle: Long) : super(handle)


    /**
     * @property handle A reference to the C++ object
     */
    private external fun _constructor()

    /**
     * Overrides the parent finalizer so this native object is released on collection.
     */
    override fun finalize() {
        close()
    }


    /**
     * Set duration of animation
     *
     * @param duration Animation duration
     */
    external fun setAnimationDuration(duration: Duration)


    /**
     * Set new tilt
     *
     * @param tilt Tilt value
     */
    external fun setTilt(tilt: Tilt)


    companion object {

    }
}
