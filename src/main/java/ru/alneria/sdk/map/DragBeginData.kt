package ru.alneria.sdk.map

/**
 * Properties of drag event begin. It contains drag point and item which was dragged
 *
 * @param point Point where drag was started
 * @param item Item under drag point
 */
data class DragBeginData(
    val point: ScreenPoint,
    val item: RenderedObject,
) {
    /**
     * Empty companion used only as an extension anchor.
     */
    internal companion object
}
