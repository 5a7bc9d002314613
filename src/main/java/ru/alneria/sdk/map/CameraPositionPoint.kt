package ru.alneria.sdk.map

/**
 * The point of the screen to which the camera is centered and oriented.
 *
 * * The screen size is divided by x, y.
 * * The starting point can be modified by specifying the offset factor for x, y in [0..1] as a function + [Camera.move].
 *
 * @property x normalized x coordinate
 * @property y normalized y coordinate
 */
data class CameraPositionPoint(
    val x: Float = 0.5f,
    val y: Float = 0.5f,
) {
    /**
     * Values are fractions of the screen size, so (0.5, 0.5) is the screen center whatever the
     * resolution.
     */
    companion object
}
