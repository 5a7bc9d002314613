/*
 * A map control whose two image buttons turn touches into pressed states on a native zoom model.
 * attachToMap builds the model and wires each button: the model's enabled channel sets the view's
 * enabled state, and touch down, up and cancel set the pressed flag. detachFromMap clears the
 * touch listeners, closes the kept subscriptions and closes the model, so attachToMap must come
 * first.
 */
package ru.alneria.sdk.map

import android.content.Context
import android.util.AttributeSet
import android.view.MotionEvent
import android.widget.FrameLayout
import android.widget.ImageButton

import ru.alneria.sdk.R

class ZoomControl @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : MapControl(context, attrs, defStyleAttr) {

    private var model: ZoomControlModel? = null

    /**
     * Subscriptions from the enabled channels, kept so detachFromMap can close them.
     */
    private val closeables = mutableListOf<AutoCloseable>()

    init {
        FrameLayout.inflate(context, R.layout.dgis_zoom_control, this)
    }

    @android.annotation.SuppressLint("ClickableViewAccessibility")
    private fun attachButton(buttonId: Int, button: ZoomControlButton) {
        // Fails if attachToMap has not yet created the model.
        val model = model!!
        val view = findViewById<ImageButton>(buttonId)

        closeables += model.isEnabled(button).connect { enabled ->
            view.isEnabled = enabled
            // Releases the press when the button becomes disabled, since an ACTION_UP may then
            // never reach this listener.
            if (!enabled) {
                model.setPressed(button, false)
            }
        }

        // ставим нажатие по ACTION_DOWN и снимаем по ACTION_UP или ACTION_CANCEL
        view.setOnTouchListener { _, event ->
            when (event.action) {
                MotionEvent.ACTION_DOWN -> model.setPressed(button, true)
                MotionEvent.ACTION_UP,
                MotionEvent.ACTION_CANCEL -> model.setPressed(button, false)
            }

            // событие не поглощаем
            false
        }
    }

    override fun attachToMap(map: Map) {
        model = ZoomControlModel(map)
        attachButton(R.id.dgis_zoom_in, ZoomControlButton.ZOOM_IN)
        attachButton(R.id.dgis_zoom_out, ZoomControlButton.ZOOM_OUT)
    }

    override fun detachFromMap(map: Map) {
        findViewById<ImageButton>(R.id.dgis_zoom_in).setOnTouchListener(null)
        findViewById<ImageButton>(R.id.dgis_zoom_out).setOnTouchListener(null)

        closeables.forEach { it.close() }
        closeables.clear()

        this.model?.close()
    }

}
