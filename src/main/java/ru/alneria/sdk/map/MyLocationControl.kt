/*
 * Shows a single image button from a layout and, while attached to a map, ties it to a
 * MyLocationControlModel. The model's channels drive the button's enabled flag, icon and tint, and
 * clicks are passed to the model. attachToMap stores the model and its channel connections, and
 * detachFromMap closes and drops them, so each attach needs a matching detach.
 */
package ru.alneria.sdk.map

import android.content.Context
import android.util.AttributeSet
import android.widget.FrameLayout
import android.widget.ImageButton
import androidx.appcompat.content.res.AppCompatResources
import ru.alneria.sdk.R

class MyLocationControl @JvmOverloads constructor(
    context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0
) :
    MapControl(context, attrs, defStyleAttr) {

    init {
        inflate(context, R.layout.dgis_my_location_control, this)
    }

    /**
     * Keeps the model and the connections made in attachToMap so that detachFromMap can close
     * them. Closing the connections stops the callbacks from touching the button.
     */
    private val closeables = mutableListOf<AutoCloseable>()

    override fun attachToMap(map: Map) {

        MyLocationControlModel(map).let { model ->
            closeables.add(model)
            val button = findViewById<ImageButton>(R.id.dgis_my_location)
            closeables.add(model.isEnabledChannel.connect { button.isEnabled = it })
            closeables.add(model.followStateChannel.connect {
                val res = when (it) {
                    CameraFollowState.OFF, CameraFollowState.FOLLOW_POSITION -> R.drawable.dgis_my_location
                    CameraFollowState.FOLLOW_DIRECTION -> R.drawable.dgis_follow_direction
                }
                button.setImageResource(res)
                // OFF and FOLLOW_POSITION use the same icon, so only the tint tells them apart:
                // any following state gets the secondary colour.
                val color =
                    if (it == CameraFollowState.OFF) R.color.dgis_map_control_foreground else R.color.dgis_secondary
                button.imageTintList = AppCompatResources.getColorStateList(context, color)
            })
            button.setOnClickListener {
                model.onClicked()
            }
        }
    }

    override fun detachFromMap(map: Map) {
        findViewById<ImageButton>(R.id.dgis_my_location).setOnClickListener(null)
        closeables.forEach { it.close() }
        closeables.clear()
    }
}
