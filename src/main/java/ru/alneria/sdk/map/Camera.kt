package ru.alneria.sdk.map

import ru.alneria.sdk.Channel
import ru.alneria.sdk.Duration
import ru.alneria.sdk.Future
import ru.alneria.sdk.NativeObject
import ru.alneria.sdk.ScreenSize
import ru.alneria.sdk.StatefulChannel
import ru.alneria.sdk.coordinates.GeoRect
import ru.alneria.sdk.geometry.Geometry

/**
 * Map camera.
 */
class Camera(handle: Long) : NativeObject(handle) {
    /**
     * Cameras state channel.
     * @return Channel.
     *
     *  Note: Camera implements Stateful Channel.
     *          Use synchronous getter to get current camera state.
     */
    val stateChannel: StatefulChannel<CameraState>
        get() = this._stateChannel()

    /**
     * Cameras projection.
     * @return Projection.
     */
    val projection: Projection
        get() = this._projection()

    /**
     * Cameras position.
     * @return Camera position.
     */
    /**
     * Cameras position setter.
     * @param new Camera position.
     */
    var position: CameraPosition
        get() = this._position()
        set(value) {
            // Unlike move(), which takes a duration (300 ms by default) and an animation type,
            // assignment passes neither.
            this._setPosition(value)
        }

    /**
     * Cameras position channel.
     * @return Channel.
     *
     *  Note: Camera implements Stateful Channel.
     *          Use synchronous getter to get current camera state.
     */
    val positionChannel: StatefulChannel<CameraPosition>
        get() = this._positionChannel()

    /**
     * Cameras position point.
     * @return `CameraPositionPoint`.
     */
    val positionPoint: CameraPositionPoint
        get() = this._positionPoint()

    /**
     * Cameras position point channel.
     * @return Channel.
     *
     *  Note: Camera implements Stateful Channel.
     *          Use synchronous getter to get current camera state.
     */
    val positionPointChannel: StatefulChannel<CameraPositionPoint>
        get() = this._positionPointChannel()

    /**
     * Camera size in device pixels.
     * @return Camera size.
     */
    var size: ScreenSize
        get() = this._size()
        /**
         * Only this module can resize the camera; outside callers read size or observe
         * sizeChannel.
         */
        internal set(value) {
            this._setSize(value)
        }

    /**
     * Cameras size changed channel.
     * @return Channel.
     *
     *  Note: Camera implements Stateful Channel.
     *          Use synchronous getter to get current camera size.
     */
    val sizeChannel: StatefulChannel<ScreenSize>
        get() = this._sizeChannel()

    /**
     * Camera state.
     * @return Camera state.
     */
    val state: CameraState
        get() = this._state()

    /**
     * Set padding to camera. Viewport will be bound to the center of rectangle, specified by padding values.
     * @param newValue Padding.
     * @param behaviour Defines behaviour on viewport when padding changed.
     */
    external fun setPadding(
            newValue: Padding,
            behaviour: CameraPositionPointChangeBehaviour = CameraPositionPointChangeBehaviour.KEEP_POSITION
    )

    /**
     * Get current padding for camera.
     * @return Padding
     */
    val padding: Padding
        get() = this._padding()

    /**
     * Paddings channel.
     * @return Channel.
     *
     *  Note: Camera implements Stateful Channel.
     *          Use synchronous getter to get current camera state.
     */
    val paddingChannel: StatefulChannel<Padding>
        get() = this._paddingChannel()

    /**
     * Internal; it changes only through setDevicePpi, which sets PPI and density together.
     */
    internal val devicePpi: DevicePpi
        get() = this._devicePpi()

    /**
     * Stateful, so the current value is also available synchronously from devicePpi.
     */
    internal val devicePpiChannel: StatefulChannel<DevicePpi>
        get() = this._devicePpiChannel()

    /**
     * Density of the device display.
     */
    val deviceDensity: DeviceDensity
        get() = this._deviceDensity()

    /**
     * Density of the device display channel.
     */
    val deviceDensityChannel: StatefulChannel<DeviceDensity>
        get() = this._deviceDensityChannel()

    /**
     * Cameras visible rectangle.
     */
    val visibleRect: GeoRect
        get() = this._visibleRect()

    /**
     * Cameras bound rectangle changed channel.
     */
    val visibleRectChannel: StatefulChannel<GeoRect>
        get() = this._visibleRectChannel()

    /**
     * Cameras visible area.
     */
    val visibleArea: Geometry
        get() = this._visibleArea()

    /**
     * Transform position.
     * @return Cameras animation.
     * See [Future].
     */
    external fun move(position: CameraPosition, duration: Duration = Duration.ofMilliseconds(300), type: CameraAnimationType = CameraAnimationType.DEFAULT
    ): Future<CameraAnimatedMoveResult>

    /**
     * Custom controller moving.
     */
    external fun move(controller: CameraMoveController): Future<CameraAnimatedMoveResult>

    /**
     * Camera animation started channel.
     */
    val animatedMoveStarted: Channel<CameraAnimatedMoveReason>
        get() = this._animatedMoveStarted()

    /**
     * Camera animation finished channel.
     */
    val animatedMoveFinished: Channel<CameraAnimatedMoveResult>
        get() = this._animatedMoveFinished()

    /**
     * Stop camera animation.
     */
    external fun processMovementAndStop()

    /**
     * Camera zoom restriction.
     */
    var zoomRestrictions: CameraZoomRestrictions
        get() = this._zoomRestrictions()
        set(value) {
            // Forwarded to native code on every assignment; current restrictions are read back
            // through the getter.
            this._setZoomRestrictions(value)
        }

    /**
     * Stateful; the synchronous zoomRestrictions getter returns its current value.
     */
    val zoomRestrictionsChannel: StatefulChannel<CameraZoomRestrictions>
        get() = this._zoomRestrictionsChannel()

    /**
     * null is passed to native code as is, and the getter may also return null.
     */
    var zoomToTiltRelation: ZoomToTiltRelation?
        get() = this._zoomToTiltRelation()
        set(relation) {
            // Forwards null unchanged.
            this._setZoomToTiltRelation(relation)
        }

    val zoomToTiltRelationChannel: StatefulChannel<ZoomToTiltRelation>
        get() = this._zoomToTiltRelationChannel()

    /**
     * Add a follow controller to move camera.
     *
     *  Note: The follow controller will be applied every frame in order of addition.
     * @param controller Follow controller to move the camera with.
     * See [FollowController].
     */
    external fun addFollowController(controller: FollowController)

    /**
     * Remove a specific instance of a follow controller from the list of follow controller.
     *
     *  Note: The follow controller will be applied every frame in order of addition.
     * @param controller Follow controller instance to remove.
     * See [FollowController].
     */
    external fun removeFollowController(controller: FollowController)

    /**
     * Remove a custom controller from camera.
     */
    external fun removeCustomFollowController()

    /**
     * Set a custom controller to move camera.
     *
     * @param controller Custom controller to move camera.
     * See [CustomFollowController].
     */
    external fun setCustomFollowController(controller: CustomFollowController)

    /**
     * Set behaviour.
     *
     * @param behaviour Camera behaviour.
     * See [CameraBehaviour].
     */
    external fun setBehaviour(behaviour: CameraBehaviour)

    /**
     * Set new positionPoint value and behaviour on this change.
     *
     * @param positionPoint New positionPoint value.
     * @param behaviour Determine how map center would be moved on set positionPoint.
     */
    external fun setPositionPoint(positionPoint: CameraPositionPoint, behaviour: CameraPositionPointChangeBehaviour)

    /**
     * Currently active behaviour.
     * See [CameraBehaviour].
     */
    val behaviour: CameraBehaviourChange
        get() = this._behaviour()

    /**
     * Each emission pairs the new behaviour with the reason for the change; the behaviour getter
     * gives the current one.
     */
    val behaviourChannel: StatefulChannel<CameraBehaviourChange>
        get() = this._behaviourChannel()

    /**
     * Releases the native handle when the camera is garbage-collected, unless it was already
     * closed.
     */
    protected fun finalize() {
        close()
    }

    /**
     * Private native accessors behind the public properties; every property read calls one of
     * them.
     */
    private external fun _behaviour(): CameraBehaviourChange

    private external fun _behaviourChannel(): StatefulChannel<CameraBehaviourChange>

    private external fun _animatedMoveFinished(): Channel<CameraAnimatedMoveResult>

    private external fun _animatedMoveStarted(): Channel<CameraAnimatedMoveReason>

    private external fun _deviceDensity(): DeviceDensity

    private external fun _deviceDensityChannel(): StatefulChannel<DeviceDensity>

    private external fun _devicePpi(): DevicePpi

    private external fun _devicePpiChannel(): StatefulChannel<DevicePpi>

    private external fun _padding(): Padding

    private external fun _paddingChannel(): StatefulChannel<Padding>

    private external fun _position(): CameraPosition

    private external fun _positionChannel(): StatefulChannel<CameraPosition>

    private external fun _positionPoint(): CameraPositionPoint

    private external fun _positionPointChannel(): StatefulChannel<CameraPositionPoint>

    private external fun _projection(): Projection

    /**
     * Backs the position setter; move() is the animated path.
     */
    private external fun _setPosition(newPosition: CameraPosition)

    private external fun _setSize(newSize: ScreenSize)

    private external fun _size(): ScreenSize

    private external fun _sizeChannel(): StatefulChannel<ScreenSize>

    private external fun _state(): CameraState

    private external fun _stateChannel(): StatefulChannel<CameraState>

    private external fun _visibleArea(): Geometry

    private external fun _visibleRect(): GeoRect

    private external fun _visibleRectChannel(): StatefulChannel<GeoRect>

    private external fun _zoomRestrictions(): CameraZoomRestrictions

    private external fun _zoomRestrictionsChannel(): StatefulChannel<CameraZoomRestrictions>

    private external fun _zoomToTiltRelation(): ZoomToTiltRelation?

    private external fun _zoomToTiltRelationChannel(): StatefulChannel<ZoomToTiltRelation>

    private external fun _setZoomRestrictions(newZoomRestrictions: CameraZoomRestrictions)

    /**
     * Accepts null, matching the nullable zoomToTiltRelation property.
     */
    private external fun _setZoomToTiltRelation(newZoomToTiltRelation: ZoomToTiltRelation?)

    // The JVM name is bound by the native library
    @JvmName("\$setDevicePpi")
    internal external fun setDevicePpi(devicePpi: DevicePpi, deviceDensity: DeviceDensity)

    /**
     * The empty companion object allows extensions on Camera.Companion.
     */
    companion object
}
