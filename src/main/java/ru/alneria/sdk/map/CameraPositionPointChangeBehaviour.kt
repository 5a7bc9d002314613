package ru.alneria.sdk.map

/**
 * Camera behaviour during a change of [CameraPositionPoint].
 */
enum class CameraPositionPointChangeBehaviour(val value: Int) {
    /**
     * Keep camera parameters same and respect a new [CameraPositionPoint].
     */
    KEEP_CAMERA(0),

    /**
     * At the same time, keep the initial point on the map and respect a new [CameraPositionPoint].
     */
    KEEP_POSITION(1);

    /**
     * The value field carries the integer code for each constant, so reordering the entries leaves
     * the codes unchanged.
     */
    companion object
}
