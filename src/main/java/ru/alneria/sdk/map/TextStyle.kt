package ru.alneria.sdk.map

/**
 * Style of rendering text.
 */
data class TextStyle(
    /** Font size, in logical pixels. */
    val fontSize: LogicalPixel = LogicalPixel(8f),
    /** Text color. */
    val color: Color = Color(),
    /** Text border width. */
    val strokeWidth: LogicalPixel = LogicalPixel(0.35f),
    /** Color of the stroke */
    val strokeColor: Color = Color(-1),
    /** Text placement */
    val textPlacement: TextPlacement = TextPlacement.BOTTOM_CENTER,
    /** Text offset */
    val textOffset: LogicalPixel = LogicalPixel(0f),
    /** Font name */
    val fontName: String? = null,
    ) {
    /**
     * Every field has a default, so TextStyle() is a complete style.
     */
    companion object {

    }
}
