package ru.alneria.sdk.map

/**
 * Dashed polyline options.
 *
 * @property dashLength Dash length
 * @property dashSpaceLength Length of the gap between dashes
 */
data class DashedPolylineOptions(
    val dashLength: LogicalPixel = LogicalPixel(5f),
    val dashSpaceLength: LogicalPixel = LogicalPixel(5f),
) {
    companion object
}
