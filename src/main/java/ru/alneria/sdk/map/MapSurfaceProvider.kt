/*
 * Passes a map's drawing surface to external code: get returns the provider for a map, setSurface
 * or setOffscreenSurface supply a target of a given size, resizeSurface changes it, and
 * destroySurface, also in asynchronous form, ends it.
 */
package ru.alneria.sdk.map

import ru.alneria.sdk.Future
import ru.alneria.sdk.NativeObject
import ru.alneria.sdk.ScreenSize

public class MapSurfaceProvider internal constructor(
    nativePtr: Long
) : NativeObject(nativePtr) {
    protected fun finalize() {
        this.close()
    }
    public companion object {
        @JvmStatic
        public external fun get(map: Map): MapSurfaceProvider
    }
    public external fun setSurface(surface: Any?, size: ScreenSize)
    public external fun setOffscreenSurface(size: ScreenSize)
    public external fun resizeSurface(size: ScreenSize)
    public external fun destroySurface()
    public external fun destroySurfaceAsync(): Future<Unit>
    public external fun setActive(active: Boolean)
}
