/*
 * Tracks one marker's move between key points, using markerDescriptor.isEnabled as a cancel flag:
 * start clears it and stamps the start time, cancel sets it, and end reads it. Either way, end
 * removes the animator from the map's list. Only type 1 markers log state.
 */
package ru.zenrenix.taxophone.view.view.map.maps

import android.animation.Animator
import android.animation.ValueAnimator
import app.crew5.KeyPoint
import order_map.MapMarkerDescriptor
import java.util.Queue
import kotlin.math.max
import ru.alneria.sdk.map.Marker

class MarkerAnimatorListener(
    private val markerDescriptor: MapMarkerDescriptor,
    private val crewMap: CrewMapView,
    private val keyPoint: KeyPoint,
    private val duration: Long,
    private val queue: Queue<KeyPoint>,
    private val marker: Marker,
    private val nextKeyPoint: KeyPoint,
    private val animator: ValueAnimator
) : Animator.AnimatorListener {
    override fun onAnimationStart(animator: Animator) {
        markerDescriptor.isEnabled = false
        if (markerDescriptor.markerType == 1) {
            CrewMapView.logState(crewMap, "animation start")
        }
        keyPoint.startTime = System.currentTimeMillis()
        keyPoint.elapsed = 0L
    }

    override fun onAnimationEnd(animator: Animator) {
        // Android calls onAnimationEnd after onAnimationCancel, so a set flag here means the move
        // was cut short.
        if (markerDescriptor.isEnabled) {
            if (markerDescriptor.markerType == 1) {
                CrewMapView.logState(crewMap, "animation canceled")
            }
            val elapsed = System.currentTimeMillis() - keyPoint.startTime
            // Stores the time still left: duration 1000 after 300 ms run gives 700, and an overrun
            // gives 0.
            keyPoint.elapsed = max(duration - elapsed, 0L)
            markerDescriptor.currentKeyPoint = keyPoint
        } else {
            if (markerDescriptor.markerType == 1) {
                CrewMapView.logState(crewMap, "animation finished")
            }
            // When more key points are queued, the current point is cleared and CrewMapView starts
            // the next move; otherwise the marker rests at nextKeyPoint.
            if (!queue.isEmpty()) {
                markerDescriptor.currentKeyPoint = null
                CrewMapView.processNextMarker(crewMap, marker)
            } else {
                markerDescriptor.currentKeyPoint = nextKeyPoint
            }
        }
        crewMap.animators.remove(this.animator)
    }

    override fun onAnimationRepeat(animator: Animator) {

    }

    override fun onAnimationCancel(animator: Animator) {
        markerDescriptor.isEnabled = true
    }
}
