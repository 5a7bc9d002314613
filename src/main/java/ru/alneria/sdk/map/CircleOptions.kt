package ru.alneria.sdk.map

import ru.alneria.sdk.LevelId
import ru.alneria.sdk.coordinates.GeoPoint

/**
 * Description:
 * [ru.alneria.sdk.map.CircleOptions] class describes the basic configuration of the Circle object, such as position, radius, color.
 * @param position [GeoPoint]: center of the circle.
 * @param radius [Meter]: radius of the circle.
 * @param color [Color]: fill color, opaque black by default.
 * @param strokeWidth [LogicalPixel]: line thickness, set zero width by default.
 * @param strokeColor [Color]: boundary line color.
 * @param visible [Boolean]: visible flag, set to true by default.
 * @param userData [Any]: object reference
 * @param zIndex  [ZIndex] index of the object relative to the others.
 * @param levelId level identifier if the map is multilevel. The field determines which level the object is displayed on.
 */
data class CircleOptions(
    val position: GeoPoint,
    val radius: Meter,
    val color: Color = Color(),
    val strokeWidth: LogicalPixel = LogicalPixel(0f),
    val strokeColor: Color = Color(),
    val visible: Boolean = true,
    val userData: Any? = null,
    val zIndex: ZIndex = ZIndex(0),
    val levelId: LevelId? = null,
) {
    /**
     * Color() defaults to opaque black and strokeWidth 0 hides the border, so strokeColor has no
     * visible effect until a width is set.
     */
    companion object {
    }
}
