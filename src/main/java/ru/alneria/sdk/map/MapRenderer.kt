package ru.alneria.sdk.map

import ru.alneria.sdk.Future
import ru.alneria.sdk.NativeObject
import ru.alneria.sdk.StatefulChannel

/**
 * Map renderer class.
 *
 * @property fps     The current FPS of the renderer.
 * @property fpsChannel Stateful channel of the current map renderer fps.
 * @property maxFps    The maximum FPS.
 * @property powerSavingMaxFps The maximum FPS in power saving mode.
 */
public class MapRenderer internal constructor(
    nativePtr: Long
) : NativeObject(nativePtr) {
    /**
     * Every getter below reads the native state afresh on each access.
     */
    private external fun _maxFps(): Fps

    private external fun _powerSavingMaxFps(): Fps

    private external fun _fpsChannel(): StatefulChannel<Fps>

    private external fun _fps(): Fps

    protected fun finalize() {
        this.close()
    }
    public companion object {
        @JvmStatic
        public external fun create(map: Map): MapRenderer
    }
    public val maxFps: Fps
        get() = _maxFps()
    public val powerSavingMaxFps: Fps
        get() = _powerSavingMaxFps()
    public val fpsChannel: StatefulChannel<Fps>
        get() = _fpsChannel()
    public val fps: Fps
        get() = _fps()
    /**
     * Sets both the normal and the power saving limit in one call.
     */
    public external fun setMaxFps(fps: Fps, powerSavingFps: Fps)
    /** Take a snapshot of the map. */
    public external fun takeSnapshot(alignment: Alignment): Future<ImageData>
    /**
     * Futures complete from the native side; the Boolean holds the result reported by the native
     * side.
     */
    public external fun waitForLoading(): Future<Boolean>
    public external fun waitForRendering(): Future<Boolean>
}
