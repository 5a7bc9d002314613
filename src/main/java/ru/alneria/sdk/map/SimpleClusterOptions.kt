package ru.alneria.sdk.map

/**
 * Configuration class for representing a simple cluster on the map
 *
 * * @property icon - icon to display for the cluster on the map
 * * @property iconMapDirection - When non-null, the icon will be rotated to this map direction
 * * @property anchor -  base point of the icon relative to its width and height
 * * @property text - text to display next to the icon
 * * @property textStyle - styling options for the text
 * * @property iconOpacity - opacity of the icon
 * * @property iconWidth -  desired icon width after scaling
 * * @property userData - user defined data associated with a marker
 * * @property zIndex - zIndex of the icon on the map
 * * @property animatedAppearance - when true, enables cluster appearing animation
 * from single markers or less detailed clusters
 */
data class SimpleClusterOptions(
    val icon: Image?,
    val iconMapDirection: MapDirection? = null,
    val anchor: Anchor = Anchor(0.5F, 0.5f),
    val text: String? = null,
    val textStyle: TextStyle? = null,
    val iconOpacity: Opacity = Opacity(1f),
    val iconWidth: LogicalPixel = LogicalPixel(0f),
    val userData: Any? = null,
    val zIndex: ZIndex = ZIndex(0),
    val animatedAppearance: Boolean = true,
) {
    /**
     * The empty companion object lets extension functions be declared on SimpleClusterOptions
     * itself; the defaults above centre the anchor, keep full opacity and zero z-index, and a zero
     * iconWidth is passed as given.
     */
    companion object
}
