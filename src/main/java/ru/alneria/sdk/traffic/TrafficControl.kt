/*
 * Draws a map button from the traffic control's state and forwards clicks to the traffic model.
 * attachToMap builds a model for the map, subscribes update to its state channel, and keeps both
 * as closeables. detachFromMap closes them and drops the model, so clicks made while detached do
 * nothing. Each update recomputes visibility, tints, the score circle, the text and the spinner
 * from the state alone.
 */
package ru.alneria.sdk.traffic

import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.view.animation.Animation
import android.view.animation.LinearInterpolator
import android.view.animation.RotateAnimation
import android.widget.FrameLayout
import android.widget.ImageButton
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.core.widget.ImageViewCompat
import ru.alneria.sdk.R
import ru.alneria.sdk.map.Map
import ru.alneria.sdk.map.MapControl

/**
 * Выводит данные о загруженности трафика в регионе и позволяет включить/выключить отображение трафика на карте.
 */
class TrafficControl @JvmOverloads constructor(
    context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0
) : MapControl(context, attrs, defStyleAttr) {
    /**
     * Null before the first attach and after each detach; the click handler's safe call then skips
     * the click.
     */
    private var model: TrafficControlModel? = null

    /**
     * Holds the model, then the subscription, in that order; detach closes them in that same
     * order.
     */
    private val closeables = mutableListOf<AutoCloseable>()

    init {
        inflate(context, R.layout.dgis_traffic_control, this)
        findViewById<ImageButton>(R.id.dgisTrafficControlButton).setOnClickListener {
            model?.onClicked()
        }

        // The control stays invisible until a state other than HIDDEN arrives.
        findViewById<View>(R.id.dgisTrafficControl).visibility = View.INVISIBLE
    }

    private fun update(state: TrafficControlState) {
        // Foreground & background usage:

        val rootView = findViewById<View>(R.id.dgisTrafficControl)

        // For HIDDEN, the spinner is stopped so it does not keep animating out of sight, and the
        // early return leaves the other views as they were last set.
        if (state.status == TrafficControlStatus.HIDDEN) {
            rootView.visibility = View.INVISIBLE
            val loadingIndicator = rootView.findViewById<View>(R.id.dgisTrafficControlLoadingIndicator)
            loadingIndicator.clearAnimation()
            return
        } else {
            rootView.visibility = View.VISIBLE
        }

        val intensityOnline = state.status == TrafficControlStatus.ENABLED

        val buttonView = findViewById<ImageButton>(R.id.dgisTrafficControlButton)
        // The score colors the button only when the layer is off; for example, DISABLED with score
        // 5 gives a yellow background.
        val trafficBackgroundColor =
            if (state.status == TrafficControlStatus.DISABLED && state.score != null) state.score.toTrafficColor()
            else R.color.dgis_map_control_background_normal

        buttonView.backgroundTintList = ContextCompat.getColorStateList(buttonView.context, trafficBackgroundColor)

        // The icon turns blue only when the layer is on and no score is known.
        val buttonForegroundColor =
            if (intensityOnline && state.score == null) R.color.dgis_blue
            else R.color.dgis_map_control_foreground_normal

        ImageViewCompat.setImageTintList(
            buttonView,
            ContextCompat.getColorStateList(buttonView.context, buttonForegroundColor)
        )

        // Circle usage:
        val circleView = findViewById<View>(R.id.dgisTrafficControlCircle)
        // Score 8 with the layer on gives a red circle; with the layer off, the circle takes the
        // normal background.
        if (state.score == null) {
            circleView.visibility = View.GONE
        } else {
            circleView.visibility = View.VISIBLE
            val circleBackgroundColor =
                if (intensityOnline) state.score.toTrafficColor()
                else R.color.dgis_map_control_background_normal

            circleView.backgroundTintList =
                ContextCompat.getColorStateList(circleView.context,
                    circleBackgroundColor)
        }

        // Text usage:
        val textView = findViewById<TextView>(R.id.dgisTrafficControlText)
        if (state.score == null) {
            textView.visibility = View.GONE
        } else {
            textView.visibility = View.VISIBLE
            // The raw number is shown, so score 7 displays as "7".
            textView.text = state.score.toString()
            textView.setTextColor(
                ContextCompat.getColor(textView.context,
                    if (intensityOnline) android.R.color.white
                    else R.color.dgis_map_control_foreground_normal
                )
            )
        }

        // LoadingIndicator usage:
        val loadingIndicator = findViewById<View>(R.id.dgisTrafficControlLoadingIndicator)
        // Every LOADING update starts a new animation that replaces the previous one. It makes one
        // linear turn about the view's center every 2.5 seconds and repeats without end.
        if (state.status == TrafficControlStatus.LOADING) {
            loadingIndicator.visibility = View.VISIBLE
            val rotationAnimation = RotateAnimation(
                0f,
                360f,
                Animation.RELATIVE_TO_SELF,
                0.5f,
                Animation.RELATIVE_TO_SELF,
                0.5f
            )
            rotationAnimation.duration = 2500
            rotationAnimation.repeatCount = Animation.INFINITE
            rotationAnimation.interpolator = LinearInterpolator()
            loadingIndicator.startAnimation(rotationAnimation)
        } else {
            loadingIndicator.visibility = View.GONE
            loadingIndicator.clearAnimation()
        }
    }

    /**
     * Each attach creates a fresh model and appends it to closeables; detach empties that list
     * again.
     */
    override fun attachToMap(map: Map) {
        val model = TrafficControlModel(map)

        closeables.add(model)
        closeables.add(model.stateChannel.connect { update(it) })

        this.model = model
    }

    override fun detachFromMap(map: Map) {
        // The list is cleared after closing, so the next attach starts with an empty list.
        closeables.forEach(AutoCloseable::close)
        closeables.clear()
        this.model = null
    }
}

/**
 * Цвет балла загруженности (0..10): до 3 баллов дороги свободны, до 6 затруднены, дальше пробки.
 */
private fun Int.toTrafficColor(): Int = when {
    // Scores up to 3, including negatives, are green, 4 to 6 are yellow, and 7 and above are red.
    this <= 3 -> R.color.dgis_traffic_green
    this <= 6 -> R.color.dgis_traffic_yellow
    else -> R.color.dgis_traffic_red
}
