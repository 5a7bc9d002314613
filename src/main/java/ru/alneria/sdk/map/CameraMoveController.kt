package ru.alneria.sdk.map

import ru.alneria.sdk.Duration

/**
 * Camera position animated move controller.
 */
interface CameraMoveController {
    /**
     * Total animation time.
     */
    fun animationTime(): Duration

    /**
     * Target camera position at the given time from the animation start.
     */
    fun position(currentTime: Duration): CameraPosition
}
