package ru.alneria.sdk.map

import ru.alneria.sdk.Duration
import ru.alneria.sdk.NativeObject

/**
 * Camera position animated move controller.
 */
private class CameraMoveControllerImpl(handle: Long) : NativeObject(handle), CameraMoveController {
    /**
     * Total animation time.
     */
    override external fun animationTime(): Duration

    /**
     * Frees the native handle at garbage collection; the class is private, so callers only see it
     * as a CameraMoveController.
     */
    protected fun finalize() {
        close()
    }

    /**
     * Get target camera position at current time.
     * @param currentTime Time from following animation start.
     * @return Camera position.
     */
    override external fun position(currentTime: Duration): CameraPosition

    companion object
}
