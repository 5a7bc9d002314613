package ru.alneria.sdk.map

import android.content.Context
import android.util.AttributeSet
import android.view.ViewGroup
import ru.alneria.sdk.geometry.GeoPointWithElevation
import ru.alneria.sdk.map.MapViewKt.findMapView

/**
 * Layout for snapping views to the MapView
 */
class SnapToMapLayout @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0) :
    ViewGroup(context, attrs, defStyleAttr) {

    // Views must be recalculated only after changed camera position
    private var needUpdateAllChildren: Boolean = true

    /**
     * Null until the map is ready after attach, and reset on detach; onLayout does nothing while
     * it is null.
     */
    private var camera: Camera? = null

    /**
     * Holds the camera and its position subscription so both are closed together on detach.
     */
    private val closeables = mutableListOf<AutoCloseable>()

    /**
     * Describes the position and offset of the view on the map.
     * * Position: The geographical position where the view will be placed on the map.
     *
     * * Anchor: The anchor point relative to the view's bounds,
     * where 0.0, 0.0 is the top-left corner and 1.0, 1.0 is the bottom-right corner of the view.
     * To place the bottom-left corner, use (0.0, 1.0). To center the view, use (0.5, 0.5).
     *
     * * Offset: A fixed distance in pixels to offset the view from the anchor point when placed on the map.
     *
     * Values can be negative.
     *
     */
    class LayoutParams : ViewGroup.LayoutParams {
        /**
         * Position of view on map
         */
        var position: GeoPointWithElevation

        /**
         * Anchor point factors for view placement
         */
        var anchor: Anchor

        /**
         * Offset from anchor point for placement in pixels
         */
        var offsetX: Float

        /**
         * Offset from anchor point for placement in pixels
         */
        var offsetY: Float

        constructor(
            c: Context,
            attrs: AttributeSet,
        ) : super(c, attrs) {
            // Inflated from XML: position defaults to latitude 0, longitude 0 with a default
            // anchor and no offset.
            position = GeoPointWithElevation(0.0, 0.0)
            anchor = Anchor()
            offsetX = 0.0f
            offsetY = 0.0f
        }

        constructor(
            width: Int,
            height: Int,
            position: GeoPointWithElevation,
            anchor: Anchor = Anchor(),
            offsetX: Float = 0.0f,
            offsetY: Float = 0.0f,
        ) : super(width, height) {
            this.position = position
            this.anchor = anchor
            this.offsetX = offsetX
            this.offsetY = offsetY
        }

        constructor(source: ViewGroup.LayoutParams) : super(source) {
            // Params from another layout keep their width and height but fall back to the same
            // defaults as XML inflation.
            val snapToMapLayoutParams = source as? LayoutParams
            position = snapToMapLayoutParams?.position ?: GeoPointWithElevation(0.0, 0.0)
            anchor = snapToMapLayoutParams?.anchor ?: Anchor()
            offsetX = snapToMapLayoutParams?.offsetX ?: 0.0f
            offsetY = snapToMapLayoutParams?.offsetY ?: 0.0f
        }
    }

    override fun onLayout(changed: Boolean, l: Int, t: Int, r: Int, b: Int) {
        // Without a camera no screen projection exists, so children keep their previous
        // translation.
        val camera = camera ?: return
        camera.projection.use {
            for (i in 0 until childCount) {
                val child = getChildAt(i)

                // GONE children take no space and are never positioned.
                if (child.visibility == GONE) {
                    continue
                }

                // Measure only child whose layout is requested
                if (child.isLayoutRequested) {
                    // UNSPECIFIED specs let each child take its own natural size, since placement
                    // is by translation rather than layout bounds.
                    val widthSpec = MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED)
                    val heightSpec = MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED)
                    child.measure(widthSpec, heightSpec)
                    // Layout the child at its measured size
                    child.layout(0, 0, child.measuredWidth, child.measuredHeight)
                } else if (!needUpdateAllChildren) {
                    // Unchanged children are skipped unless the camera moved since the last pass.
                    continue
                }

                // This cast only holds because checkLayoutParams and generateLayoutParams ensure
                // every child carries LayoutParams.
                val layoutParams = child.layoutParams as LayoutParams
                val screenPoint = it.mapToScreen(layoutParams.position)

                if (screenPoint == null) {
                    // Position has no screen point, move the view far away
                    child.translationX = 1e6f
                    child.translationY = 1e6f
                    continue
                }

                // Anchor representing offsets in view bounds factors
                // Calculate anchor offset
                val translationX = -child.width * layoutParams.anchor.x + layoutParams.offsetX
                // Example: a 100x40 view with anchor (0.5, 1.0) and offset (0, -8) shifts by (-50,
                // -48), so its bottom centre sits 8 px above the point.
                val translationY = -child.height * layoutParams.anchor.y + layoutParams.offsetY

                child.translationX = screenPoint.x + translationX
                child.translationY = screenPoint.y + translationY
            }
        }
        // Cleared after the pass so later layouts touch only children that request it, until the
        // camera moves again.
        needUpdateAllChildren = false
    }

    override fun checkLayoutParams(p: ViewGroup.LayoutParams?): Boolean {
        return p is LayoutParams
    }

    override fun generateLayoutParams(p: ViewGroup.LayoutParams?): ViewGroup.LayoutParams? {
        return p?.let { LayoutParams(it) }
    }

    override fun generateLayoutParams(attrs: AttributeSet?): ViewGroup.LayoutParams? {
        return attrs?.let { LayoutParams(context, attrs) }
    }

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()

        if (isInEditMode) {
            return
        }

        val mapView = findMapView(this)
            ?: throw RuntimeException("SnapToMapLayout should be placed inside MapView")
        mapView.getMapAsync { map ->
            if (!isAttachedToWindow) {
                return@getMapAsync
            }
            val camera = map.camera.also {
                camera = it
                closeables.add(it)
            }
            camera.positionChannel.connect {
                // A camera move invalidates every child's screen position, so all children must be
                // repositioned, not only those that requested layout.
                needUpdateAllChildren = true
                requestLayout()
            }.also {
                closeables.add(it)
            }
        }
    }

    override fun onDetachedFromWindow() {
        camera = null
        // Closeables are closed and the list is cleared, so a later attach starts with fresh items.
        closeables.forEach { it.close() }
        closeables.clear()
        super.onDetachedFromWindow()
    }
}
