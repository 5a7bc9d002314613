/*
 * Hides a circle once its animator finishes or is cancelled. The null and isValid checks guard
 * only the visibility change, while CrewMapView.removeCircle still receives the circle in every
 * case, null included.
 */
package ru.zenrenix.taxophone.view.view.map.maps

import android.animation.Animator
import android.animation.AnimatorListenerAdapter
import ru.alneria.sdk.map.Circle

class CircleHideListenerCopy(private val circle: Circle?, private val crewMap: CrewMapView) : AnimatorListenerAdapter() {
    override fun onAnimationCancel(animation: Animator) {
        if (circle != null && circle.isValid) {
            circle.isVisible = false
        }
        CrewMapView.removeCircle(crewMap, circle)
        super.onAnimationCancel(animation)
    }

    override fun onAnimationEnd(animation: Animator) {
        if (circle != null && circle.isValid) {
            circle.isVisible = false
        }
        CrewMapView.removeCircle(crewMap, circle)
        super.onAnimationEnd(animation)
    }
}
