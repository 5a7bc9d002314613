/*
 * Hides a map circle when its animator ends or is cancelled. Visibility is changed only on a
 * non-null, valid circle, but removeCircle on CrewMapView is called every time, with a null circle
 * too.
 */
package ru.zenrenix.taxophone.view.view.map.maps

import android.animation.Animator
import android.animation.AnimatorListenerAdapter
import ru.alneria.sdk.map.Circle

class CircleHideListener(private val circle: Circle?, private val crewMap: CrewMapView) : AnimatorListenerAdapter() {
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
