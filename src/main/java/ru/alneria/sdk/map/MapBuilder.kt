/*
 * Collects map settings in a native builder through fluent setters, each of which returns the
 * builder so calls can be chained. createMap then turns those settings into a Map asynchronously,
 * delivered through a Future and needing a Context. Sources, attributes, camera position and
 * behaviour, style, size, ppi and icon multipliers are all recorded natively; the Kotlin object
 * holds nothing itself.
 */
package ru.alneria.sdk.map

import ru.alneria.sdk.Context
import ru.alneria.sdk.File
import ru.alneria.sdk.Future
import ru.alneria.sdk.NativeObject
import ru.alneria.sdk.ScreenSize

class MapBuilder(nativePtr: Long) : NativeObject(nativePtr) {
    private external fun _constructor()

    /**
     * The builder first passes pointer 0L to NativeObject, then calls _constructor on the partly
     * built object so that native code creates the builder behind it.
     */
    constructor() : this(0L) {
        _constructor()
    }

    external fun addSource(source: Source): MapBuilder

    /**
     * The map is not available when this returns; callers must wait on the Future.
     */
    external fun createMap(context: Context): Future<Map>

    protected fun finalize() {
        this.close()
    }

    external fun setAttribute(name: String, value: AttributeValue): MapBuilder

    /**
     * The name is fully qualified because Map in this package refers to the map class, not the
     * collection.
     */
    external fun setAttributes(attributes: kotlin.collections.Map<String, AttributeValue>): MapBuilder

    external fun setBackgroundColor(color: Color): MapBuilder

    external fun setBehaviour(behaviour: CameraBehaviour): MapBuilder

    /**
     * Задаёт базовые параметры ppi и density.
     */
    external fun setDevicePpi(devicePpi: DevicePpi, deviceDensity: DeviceDensity): MapBuilder

    external fun setFollowController(followController: FollowController): MapBuilder

    /**
     * Задаёт модификатор размера иконок.
     */
    external fun setFontIconSizeMultiplier(multiplier: Float): MapBuilder

    external fun setPosition(position: CameraPosition): MapBuilder

    external fun setPositionPoint(positionPoint: CameraPositionPoint): MapBuilder

    external fun setSize(size: ScreenSize): MapBuilder

    external fun setStyle(context: Context, file: File): MapBuilder

    /**
     * Задаёт системный модификатор размера иконок.
     */
    external fun setSystemFontIconSizeMultiplier(multiplier: Float): MapBuilder

    external fun setVisibilityState(state: MapVisibilityState): MapBuilder

    external fun setZoomRestrictions(restrictions: CameraZoomRestrictions): MapBuilder

    companion object
}
