/*
 * Renders one road event action as a clickable view inflated from a layout and driven by a
 * RoadEventActionButtonModel. Binding happens when the view attaches to a window. The icon and
 * name are set once, the count and highlight channels are subscribed with DirectUiThreadExecutor,
 * and clicks go to the model. On detach every subscription is closed and the click listener is
 * removed, so the next attach binds afresh.
 */
package ru.alneria.sdk.road_events

import android.content.Context
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.content.res.AppCompatResources
import androidx.core.content.ContextCompat
import ru.alneria.sdk.R
import ru.alneria.sdk.platform.DirectUiThreadExecutor
import ru.alneria.sdk.road_events.RoadEventActionButtonKt.toColorId
import ru.alneria.sdk.road_events.RoadEventActionButtonKt.toResourceId
import ru.alneria.sdk.ui.setResourceAndVisibility
import ru.alneria.sdk.ui.setTextAndVisibility

class RoadEventActionButton(
    val model: RoadEventActionButtonModel,
    context: Context,
) : FrameLayout(context) {
    /**
     * Holds the channel subscriptions opened in attachToModel; it is cleared on detach so repeated
     * attach and detach cycles do not stack subscriptions.
     */
    private val closeables = mutableListOf<AutoCloseable>()
    private val iconView: ImageView
    private val nameView: TextView
    private val countView: TextView

    init {
        inflate(context, R.layout.dgis_road_event_action_button, this)

        iconView = findViewById(R.id.dgisRoadEventActionIcon)
        nameView = findViewById(R.id.dgisRoadEventActionName)
        countView = findViewById(R.id.dgisRoadEventActionCount)
        isClickable = true
    }

    private fun attachToModel() {
        iconView.setResourceAndVisibility(model.icon?.let(::toResourceId))
        nameView.setTextAndVisibility(model.name?.uppercase())

        closeables += model.countChannel.connect(DirectUiThreadExecutor) { count ->
            countView.setTextAndVisibility(count?.toString())
        }

        closeables += model.highlightChannel.connect(DirectUiThreadExecutor) { highlight ->
            with(highlight?.let(::toColorId)) {
                val defaultBackgroundColorId = R.color.dgis_card_overlay
                // A null highlight falls back to card colours for the icon, the name and the count
                // background. A Positive or Negative highlight tints all three with the same
                // colour id.
                val backgroundColorId = this ?: defaultBackgroundColorId
                iconView.imageTintList = AppCompatResources.getColorStateList(context, this ?: R.color.dgis_card_icon)
                nameView.setTextColor(ContextCompat.getColor(context, this ?: R.color.dgis_card_text))
                countView.backgroundTintList =
                    AppCompatResources.getColorStateList(context, backgroundColorId)
                // The count text is white over a highlighted background and dimmed when there is
                // no highlight.
                countView.setTextColor(
                    ContextCompat.getColor(
                        context,
                        if (highlight != null) android.R.color.white else R.color.dgis_card_text_dimmed,
                    ),
                )
            }
        }

        setOnClickListener { model.onClicked() }
    }

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        attachToModel()
    }

    override fun onDetachedFromWindow() {
        super.onDetachedFromWindow()
        closeables.forEach { it.close() }
        closeables.clear()
        setOnClickListener(null)
    }
}
