package ru.alneria.sdk.map

import ru.alneria.sdk.LevelId
import ru.alneria.sdk.coordinates.GeoPoint

/**
 * Represents options for polygon creation
 *
 * @property contours Contour points of the polygon.
 * @property color Contour fill color.
 * @property strokeWidth Stroke width of the polygon contour.
 * @property strokeColor Stroke color of the polygon contour.
 * @property visible Object visibility flag.
 * @property userData User defined data associated with the polygon.
 * @property zIndex Draw order.
 * @property levelId Identifier of the level to which the polygon will belong.
 */
data class PolygonOptions(
    val contours: List<List<GeoPoint>>,
    val color: Color = Color(),
    val strokeWidth: LogicalPixel = LogicalPixel(0.0f),
    val strokeColor: Color = Color(),
    val visible: Boolean = true,
    val userData: Any? = null,
    val zIndex: ZIndex = ZIndex(0),
    val levelId: LevelId? = null
) {
    /**
     * Empty companion object, so that extension functions can be attached to PolygonOptions
     * itself. Being a data class, equality and copy cover every field, including userData.
     */
    companion object
}
