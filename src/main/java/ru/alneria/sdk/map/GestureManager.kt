package ru.alneria.sdk.map

import java.util.EnumSet

import ru.alneria.sdk.NativeObject

/**
 * Wraps native gesture handling; each property reads or writes native state on every access.
 */
class GestureManager internal constructor (handle: Long) : NativeObject(handle){

    /**
     * Returns an EnumSet built from native state; changing it does not affect the manager unless
     * it is assigned back.
     */
    private external fun _enabledGestures(): EnumSet<Gesture>
    private external fun _setEnabledGestures(gestures: EnumSet<Gesture>)
    private external fun _rotationSettings(): RotationSettings
    private external fun _setRotationSettings(settings: RotationSettings)
    private external fun _scalingSettings(): ScalingSettings
    private external fun _setScalingSettings(settings: ScalingSettings)
    private external fun _tiltSettings(): TiltSettings
    private external fun _setTiltSettings(settings: TiltSettings)
    private external fun _multitouchShiftSettings(): MultiTouchShiftSettings
    private external fun _setMultitouchShiftSettings(settings: MultiTouchShiftSettings)


    /**
     * List of allowed gestures.
     */
    var enabledGestures: EnumSet<Gesture>
        get() = _enabledGestures()
        set(value) = _setEnabledGestures(value)

    /**
     * Rotation settings.
     */
    var rotationSettings: RotationSettings
        get() = _rotationSettings()
        set(value) = _setRotationSettings(value)

    /**
     * Scaling settings.
     */
    var scalingSettings: ScalingSettings
        get() = _scalingSettings()
        set(value) = _setScalingSettings(value)

    /**
     * Tilt settings.
     */
    var tiltSettings: TiltSettings
        get() = _tiltSettings()
        set(value) = _setTiltSettings(value)

    /**
     * Multitouch Shift Settings.
     */
    var multitouchShiftSettings: MultiTouchShiftSettings
        get() = _multitouchShiftSettings()
        set(value) = _setMultitouchShiftSettings(value)

    /**
     * Enables gesture.
     *
     * @param gesture
     */
    external fun enableGesture(gesture: Gesture)

    /**
     * Disables gesture.
     *
     * @param gesture
     */
    external fun disableGesture(gesture: Gesture)

    /**
     * Indicates whether Gesture is enabled or not.
     *
     * @return Bool
     */
    external  fun gestureEnabled(gesture: Gesture): Boolean

    /**
    * Sets settings about the map point position to be used as the center of zooming (zoomCenter) and rotation (rotateCenter)
    *
    * @param settings
    */
    external fun setSettingsAboutMapPositionPoint(settings: EventsProcessingSettings)

    /**
     * Sets gestures, which can be processed only one at a time (exclusively).
     *
     * @param mutuallyExclusiveGestures
     */
    external fun setMutuallyExclusiveGestures(mutuallyExclusiveGestures: List<EnumSet<Gesture>>)
    /**
     * Releases the native manager on collection.
     */
    protected fun finalize() {
        close()
    }

    /**
     * Empty companion object, present as an extension point.
     */
    companion object { }
}
