/*
 * Wraps a native map object. Every member forwards to an external JNI function, so the Kotlin side
 * holds no state beyond the pointer kept by NativeObject. Each property getter or setter calls its
 * private native function on every access instead of caching. Most values come with a
 * StatefulChannel for watching changes, and needRedraw is a plain Channel. Sources are added and
 * removed directly, while rendered objects under a screen point arrive later through a Future.
 * When the wrapper is garbage collected, finalize calls close.
 */
package ru.alneria.sdk.map

import ru.alneria.sdk.Channel
import ru.alneria.sdk.Future
import ru.alneria.sdk.NativeObject
import ru.alneria.sdk.StatefulChannel

class Map(
    nativePtr: Long
) : NativeObject(nativePtr) {
    /**
     * Метод для добавления на карту объекта источника.
     * @param source - источник данных добавляемый на карту.
     *
     */
    external fun addSource(source: Source)

    /**
     * The result is not ready on return; it is delivered through the Future. When the caller omits
     * a distance, the search radius is ScreenDistance(5.0f).
     */
    external fun getRenderedObjects(point: ScreenPoint, distance: ScreenDistance = ScreenDistance(5.0f)): Future<List<RenderedObjectInfo>>

    /**
     * The JVM name, and so the JNI symbol the native library must export, is $paint rather than
     * paint. Changing the annotation changes the binding, and the same holds for the other $-named
     * members.
     */
    @JvmName("\$paint")
    external fun paint()

    /**
     * MapEventProcessor forwards to this method, so custom gesture engines reach the map only
     * through this call.
     */
    @JvmName("\$processEvent")
    external fun processEvent(event: Event)

    external fun removeSource(source: Source)

    external fun resetFontIconSizeMultiplier()

    /**
     * Метод для установки системного модификатора иконок.
     *
     * @param value - множитель.
     */
    @JvmName("\$setSystemFontIconSizeMultiplier")
    external fun setSystemFontIconSizeMultiplier(value: Float)

    /**
     * Сделать снимок карты.
     *
     * @param alignment - выравнивание изображения.
     */
    @JvmName("\$takeSnapshot")
    external fun takeSnapshot(alignment: Alignment): ImageData

    /**
     * Every read of attributes calls into native code again. The helpers in MapExtra close each
     * returned Attributes with use, treating it as the caller's to close.
     */
    private external fun _attributes(): Attributes

    val attributes: Attributes
        get() = _attributes()

    /**
     * Every read of camera returns the result of a new native call. MapGestureRecognitionManager
     * closes each one through use after reading devicePpi or connecting to its channel.
     */
    private external fun _camera(): Camera

    val camera: Camera
        get() = _camera()

    private external fun _dataLoadingState(): MapDataLoadingState

    val dataLoadingState: MapDataLoadingState
        get() = _dataLoadingState()

    private external fun _dataLoadingStateChannel(): StatefulChannel<MapDataLoadingState>

    val dataLoadingStateChannel: StatefulChannel<MapDataLoadingState>
        get() = _dataLoadingStateChannel()

    private external fun _fontIconSizeMultiplier(): Float

    /**
     * The setter passes the value straight to native code with no range check on the Kotlin side.
     * Any change is observed through fontIconSizeMultiplierChannel.
     */
    private external fun _setFontIconSizeMultiplier(value: Float)

    /**
     * Модификатор размера иконок.
     */
    var fontIconSizeMultiplier: Float
        get() = _fontIconSizeMultiplier()
        set(value) {
            _setFontIconSizeMultiplier(value)
        }

    private external fun _fontIconSizeMultiplierChannel(): StatefulChannel<Float>

    val fontIconSizeMultiplierChannel: StatefulChannel<Float>
        get() = _fontIconSizeMultiplierChannel()

    private external fun _hideCopyright(): Boolean

    /**
     * This is internal, so it is readable only inside this module, and like the other getters it
     * re-queries native code on each read.
     */
    internal val hideCopyright: Boolean
        get() = _hideCopyright()

    private external fun _hideCopyrightChannel(): StatefulChannel<Boolean>

    internal val hideCopyrightChannel: StatefulChannel<Boolean>
        get() = _hideCopyrightChannel()

    private external fun _id(): MapId

    val id: MapId
        get() = _id()

    private external fun _indoorManager(): IndoorManager

    val indoorManager: IndoorManager
        get() = _indoorManager()

    private external fun _interactive(): Boolean
    private external fun _setInteractive(value: Boolean)

    /**
     * Интерактивность карты.
     */
    var interactive: Boolean
        get() = _interactive()
        set(value) {
            _setInteractive(value)
        }

    private external fun _interactiveChannel(): StatefulChannel<Boolean>

    /**
     * Канал, в который приходят события, когда меняется режим.
     *
     * @return канал, в который приходят события, когда меняется режим.
     *
     * @see setInteractive
     */
    val interactiveChannel: StatefulChannel<Boolean>
        get() = _interactiveChannel()

    private external fun _mapVisibilityState(): MapVisibilityState
    private external fun _setMapVisibilityState(value: MapVisibilityState)

    /**
     * Управление видимостью карты.
     */
    var mapVisibilityState: MapVisibilityState
        get() = _mapVisibilityState()
        set(value) {
            _setMapVisibilityState(value)
        }

    private external fun _mapVisibilityStateChannel(): StatefulChannel<MapVisibilityState>

    /**
     * Канал, в который приходят события, когда меняется видимость карты.
     *
     * @return канал, в который приходят события, когда меняется видимость карты.
     *
     * @see mapVisibilityState
     */
    val mapVisibilityStateChannel: StatefulChannel<MapVisibilityState>
        get() = _mapVisibilityStateChannel()

    /**
     * This is a plain Channel rather than a StatefulChannel, so it exposes no current value, only
     * the notifications sent to it.
     */
    private external fun _needRedraw(): Channel<Boolean>

    internal val needRedraw: Channel<Boolean>
        get() = _needRedraw()

    /**
     * Each read builds the list from a new native call, so two reads can differ if addSource or
     * removeSource ran between them.
     */
    private external fun _getSources(): List<Source>

    /**
     * Список подключенных источников.
     * @return список источников.
     *
     */
    val sources: List<Source>
        get() = _getSources()

    private external fun _style(): Style
    private external fun _setStyle(value: Style)

    var style: Style
        get() = _style()
        set(value) {
            _setStyle(value)
        }

    private external fun _styleChannel(): StatefulChannel<Style>

    val styleChannel: StatefulChannel<Style>
        get() = _styleChannel()

    /**
     * Tying close to garbage collection releases the native map even when the owner never closes
     * the wrapper.
     */
    protected fun finalize() {
        this.close()
    }

    /**
     * The companion is empty, but it lets extension functions be declared on Map.Companion.
     */
    companion object
}
