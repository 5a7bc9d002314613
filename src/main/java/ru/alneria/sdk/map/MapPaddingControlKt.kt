/*
 * Computes a map padding from the window-coordinate rectangles of a view and its parent.
 */
@file:JvmName("MapPaddingControlKt")

package ru.alneria.sdk.map

import android.view.View
import kotlin.math.max

/** Returns the padding for [parent] to make the map behave like the area of [view] is empty. */
public fun getPadding(view: View, parent: View): Padding {
    val mapViewCoords = IntArray(2)
    view.getLocationInWindow(mapViewCoords)
    val mapViewPadding = mapViewCoords[0].let { l -> l..l + view.width } to
        mapViewCoords[1].let { t -> t..t + view.height }

    val parentCoords = IntArray(2)
    parent.getLocationInWindow(parentCoords)
    val parentSize = parentCoords[0].let { l -> l..l + parent.width } to
        parentCoords[1].let { t -> t..t + parent.height }

    // Left is the view's start minus the parent's start and right is the parent's end minus the
    // view's end, each clamped at 0; e.g. parent 0..400 and view 0..100 give left 0, right 300.
    val horizontal = mapViewPadding.first.run {
        (max(0, start - parentSize.first.start))..max(
            0,
            parentSize.first.endInclusive - endInclusive
        )
    }
    val vertical = mapViewPadding.second.run {
        (max(0, start - parentSize.second.start))..max(
            0,
            parentSize.second.endInclusive - endInclusive
        )
    }
    return Padding(horizontal.start, vertical.start, horizontal.endInclusive, vertical.endInclusive)
}
