package ru.alneria.sdk.map

import ru.alneria.sdk.NativeObject

/**
 * A relation used to determine the tilt for a given style zoom level.
 */
private class ZoomToTiltRelationImpl(nativeId: Long) : NativeObject(nativeId),
    ZoomToTiltRelation {

    protected fun finalize() {
        close()
    }

    /**
     * The tilt is computed natively for the given style zoom.
     */
    override external fun zoomToTilt(styleZoom: StyleZoom): Tilt

    companion object

}
