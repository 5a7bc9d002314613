package ru.alneria.sdk.map

import ru.alneria.sdk.LevelId
import ru.alneria.sdk.coordinates.GeoPoint

/**
 * Represents options for polyline creation.
 *
 * @property points Points of the polyline.
 * @property width Width of the polyline.
 * @property color Polyline color.
 * @property erasedPart Where a polyline changes color.
 * @property dashedPolylineOptions Options for a dashed polyline.
 * @property gradientPolylineOptions Options for a gradient polyline.
 * @property visible Object visibility flag.
 * @property userData User defined data.
 * @property zIndex Draw order.
 * @property levelId Identifier of the level to which the polyline will belong.
 *
 * @see Polyline
 */
data class PolylineOptions(
    val points: List<GeoPoint>,
    val width: LogicalPixel = LogicalPixel(1.0f),
    val color: Color = Color(),
    val erasedPart: Double = 0.0,
    val dashedPolylineOptions: DashedPolylineOptions? = null,
    val gradientPolylineOptions: GradientPolylineOptions? = null,
    val visible: Boolean = true,
    val userData: Any? = null,
    val zIndex: ZIndex = ZIndex(0),
    val levelId: LevelId? = null,
) {
    /**
     * Empty companion object, which lets extensions be declared on PolylineOptions. The default
     * width here is 1.0 logical pixel, while the polygon stroke default is 0.0.
     */
    companion object
}
