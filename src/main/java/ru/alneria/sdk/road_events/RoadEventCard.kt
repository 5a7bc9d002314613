/*
 * Shows a road event in an inflated card layout and rebinds it whenever the event changes while
 * the view is attached to a window. Binding builds a RoadEventCardModel, fills the text views,
 * connects the model's photo, action and removal channels to the image view and the two callbacks,
 * and adds one button per action. The model, each subscription and the layout listener go into
 * closeables, which are closed on every rebind and on detach. The photo view's laid-out size is
 * written into photoSize so the model can request a preview that fits it.
 */
package ru.alneria.sdk.road_events

import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import ru.alneria.sdk.MutableStatefulChannel
import ru.alneria.sdk.R
import ru.alneria.sdk.ScreenSize
import ru.alneria.sdk.platform.DirectUiThreadExecutor
import ru.alneria.sdk.ui.setTextAndVisibility

public class RoadEventCard @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null, defStyle: Int = 0) : FrameLayout(context, attrs, defStyle) {
    /***
     * Событие, информацией из которого заполняется карточка. Если значение установлено в null,
     * то компонент очищается.
     */
    public var event: RoadEvent? = null
        set(value) {
            // An event equal by == is ignored, so assigning it again does not rebuild the model or
            // reload the photo.
            if (field == value) return
            field = value
            // When detached, onAttachedToWindow() attaches the event later
            if (isAttachedToWindow) {
                attachToEvent(field)
            }
        }

    /***
     * Колбэк, который вызывается при выполнении действия
     * @param action Действие с картой
     * @param result Статус выполнения
     */
    public var onActionCompleted: ((RoadEventAction, ActionResult) -> Unit)? = null
    /***
     * Колбэк, который вызывается при выполнении удаления
     * @param result Статус выполнения
     */
    public var onRemoveCompleted: ((ActionResult) -> Unit)? = null

    private val nameView: TextView
    private val descriptionView: TextView
    private val lanesView: TextView
    private val scheduleView: TextView
    private val timestampAndUserView: TextView
    private val photoView: ImageView
    private val actionsView: ViewGroup
    /**
     * Starts as ScreenSize() and is updated from the photo view's layout; each model receives it
     * and starts a photo load for every size it delivers.
     */
    private val photoSize = MutableStatefulChannel(ScreenSize())

    /**
     * Resources of the current binding; they must all be released before binding another event or
     * when the view leaves the window.
     */
    private val closeables: MutableList<AutoCloseable> = mutableListOf()

    init {
        // Inflating with this as root adds the layout's children to the card, so the findViewById
        // calls below resolve.
        inflate(context, R.layout.dgis_road_event_card, this)

        nameView = findViewById(R.id.dgisRoadEventCardName)
        descriptionView = findViewById(R.id.dgisRoadEventCardDescription)
        lanesView = findViewById(R.id.dgisRoadEventCardLanes)
        scheduleView = findViewById(R.id.dgisRoadEventCardSchedule)
        timestampAndUserView = findViewById(R.id.dgisRoadEventCardTimestampAndUser)
        photoView = findViewById(R.id.dgisRoadEventPhoto)
        actionsView = findViewById(R.id.dgisRoadEventCardActions)
    }

    private fun attachToEvent(event: RoadEvent?) {
        // The previous binding is released first so old channel callbacks, buttons and listeners
        // cannot touch the view once the event has changed.
        closeables.forEach { it.close() }
        closeables.clear()
        actionsView.removeAllViews()
        actionsView.visibility = GONE

        // A null event clears every text and the photo and leaves the action row hidden.
        if (event == null) {
            nameView.setTextAndVisibility(null)
            descriptionView.setTextAndVisibility(null)
            lanesView.setTextAndVisibility(null)
            scheduleView.setTextAndVisibility(null)
            timestampAndUserView.setTextAndVisibility(null)
            photoView.setImageBitmap(null)
            return
        }

        RoadEventCardModel(event, this.photoSize, this.context).also { model ->
            closeables.add(model)

            nameView.setTextAndVisibility(model.name)
            descriptionView.setTextAndVisibility(model.description)
            lanesView.setTextAndVisibility(model.lanes)
            scheduleView.setTextAndVisibility(model.schedule)
            // The two optional parts are joined with ", ", and the result is an empty string when
            // both are null.
            timestampAndUserView.setTextAndVisibility(listOfNotNull(model.creationTime, model.author).joinToString())

            // Bitmaps are applied through DirectUiThreadExecutor because the ImageView must be
            // changed on the UI thread. The two callback connections below pass no executor.
            closeables += model.photoChannel.connect(DirectUiThreadExecutor) {
                photoView.setImageBitmap(it)
            }
            closeables += model.actionCompletedChannel.connect {
                onActionCompleted?.invoke(it.first, it.second)
            }
            closeables += model.removeCompletedChannel.connect {
                onRemoveCompleted?.invoke(it)
            }

            // Each button gets weight 1, so the buttons split the container equally. The row stays
            // GONE when there are no actions.
            if (model.actions.isNotEmpty()) {
                for (actionButtonModel in model.actions) {
                    val actionButtonView = RoadEventActionButton(actionButtonModel, context)
                    actionsView.addView(
                            actionButtonView,
                            LinearLayout.LayoutParams(
                                    LinearLayout.LayoutParams.MATCH_PARENT,
                                    LinearLayout.LayoutParams.MATCH_PARENT,
                                    1f
                            )
                    )
                }
                actionsView.visibility = VISIBLE
            }

            // For example, left 0, right 300, top 0 and bottom 200 give ScreenSize(300, 200),
            // which the model uses to request a preview of that size.
            val layoutListener = View.OnLayoutChangeListener { _, left, top, right, bottom, _, _, _, _ ->
                photoSize.value = ScreenSize(right - left, bottom - top)
            }
            photoView.addOnLayoutChangeListener(layoutListener)
            // Removing the listener on close keeps rebinds from piling up extra listeners on the
            // same photo view.
            closeables += AutoCloseable { photoView.removeOnLayoutChangeListener(layoutListener) }
        }

    }

    /**
     * Binds the event that may have been set while detached, because the setter binds only while
     * attached.
     */
    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        attachToEvent(event)
    }

    override fun onDetachedFromWindow() {
        super.onDetachedFromWindow()
        // Detaching releases the binding but keeps the event, so a later attach rebuilds
        // everything from it.
        closeables.forEach { it.close() }
        closeables.clear()
    }
}
