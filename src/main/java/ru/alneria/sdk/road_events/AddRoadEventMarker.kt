/*
 * Shows the road event marker image over the map and moves it to the model's marker position. Once
 * attached, the image follows the event type, and each position update moves it and makes it
 * visible; detaching closes those subscriptions and hides it again.
 */
package ru.alneria.sdk.road_events

import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.widget.ImageView

import ru.alneria.sdk.R
import ru.alneria.sdk.platform.DirectUiThreadExecutor
import ru.alneria.sdk.road_events.AddRoadEventMarkerKt.toMarkerImage

/**
 * Внутренний контрол для отображения маркера событий дорожного движения
 */
internal class AddRoadEventMarker @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : AddRoadEventControl(context, attrs, defStyleAttr) {

    private val imageView: ImageView

    init {
        inflate(context, R.layout.dgis_add_road_event_marker, this)
        // INVISIBLE rather than GONE keeps the image laid out, so it has a size before the first
        // position is applied.
        imageView = findViewById<ImageView>(R.id.dgisAddRoadEventMarker).apply {
            visibility = View.INVISIBLE
        }
    }

    override fun attachToModel(model: AddRoadEventCardModel) {
        closeables.add(
            model.eventTypeChannel.connect(DirectUiThreadExecutor) { value ->
                imageView.setImageResource(toMarkerImage(value))
            }
        )
        closeables.add(
            model.markerPositionChannel.connect { positionPoint  ->
                translationX = positionPoint.x - imageView.width * 0.5f
                translationY = positionPoint.y - imageView.height
                imageView.visibility = View.VISIBLE
            }
        )
    }

    override fun detachFromModel() {
        super.detachFromModel()
        imageView.visibility = View.INVISIBLE
    }

}
