package ru.alneria.sdk.map

/**
 * Gradient polyline options.
 *
 * @property borderWidth Border width
 * @property secondBorderWidth Second border width
 * @property gradientLength Gradient length
 * @property borderColor Border color
 * @property secondBorderColor Second border color
 * @property colors Gradient colors
 * @property colorIndices Color indices
 */
data class GradientPolylineOptions internal constructor(
    val borderWidth: LogicalPixel = LogicalPixel(0f),
    val secondBorderWidth: LogicalPixel = LogicalPixel(0f),
    val gradientLength: LogicalPixel = LogicalPixel(1f),
    val borderColor : Color = Color(),
    val secondBorderColor : Color = Color(),
    val colors: List<Color>,
    val colorIndices: ByteArray
) {
    /**
     * colors and colorIndices have no defaults and must always be given; gradientLength defaults
     * to 1 logical pixel and both border widths to 0.
     */
    companion object
}
