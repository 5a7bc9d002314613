package ru.alneria.sdk.map

/**
 * The state of the camera at the moment.
 */
enum class CameraState(val value: Int) {
    /**
     * Camera movement is not controlled by the application.
     * The application needs to start the camera's behavior (e.g. [Camera.move] method).
     */
    BUSY(0),

    /**
     * A Fly camera behaviour is engaged.
     * The application can receive this movement with [ru.alneria.sdk.map.MoveTo].
     */
    FLY(1),

    /**
     * A FollowPosition camera behaviour is engaged.
     */
    FOLLOW_POSITION(2),

    /**
     * A Free camera behaviour is engaged.
     * In this behaviour mode, the user can manually change the camera by gestures.
     * The application can set an arbitrary camera position and receive user movement with [ru.alneria.sdk.map.UserMoveCompleted]
     */
    FREE(3);

    /**
     * Codes are fixed per constant rather than taken from ordinal, so inserting a new state must
     * not renumber the existing values.
     */
    companion object
}
