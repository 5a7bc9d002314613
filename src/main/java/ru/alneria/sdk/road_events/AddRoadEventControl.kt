package ru.alneria.sdk.road_events

import android.content.Context
import android.util.AttributeSet
import android.widget.FrameLayout

/**
 * Базовый контрол для отображения в карточке редактирования дорожного события
 */
abstract class AddRoadEventControl @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
): FrameLayout(context, attrs, defStyleAttr) {

    private val _closeables = ArrayList<AutoCloseable>()

    /**
     * Свойство для доступа к списку закрываемых элементов
     */
    protected val closeables: MutableList<AutoCloseable>
        get() = _closeables

    /**
     * Модель данных события дорожного движения
     */
    var model: AddRoadEventCardModel? = null
        set(value) {
            // Assigning the same model again keeps the existing subscriptions rather than
            // reconnecting.
            if (field == value) return
            if (field != null) detachFromModel()
            field = value
            // While the view is off the window only the reference is stored, and
            // onAttachedToWindow connects it later.
            if (value != null && isAttachedToWindow) attachToModel(value)
        }

    /**
     * Вызывается при подключении внутреннего элемента к модели данных дорожного события
     * @param model Модель данных дорожного события
     */
    protected abstract fun attachToModel(model: AddRoadEventCardModel)

    /**
     * Вызывается при отключении внутреннего элемента от модели данных дорожного события
     */
    protected open fun detachFromModel() {
        // Closes every subscription added by subclasses in attachToModel and clears the list so a
        // later attach starts empty.
        closeables.forEach { it.close() }
        closeables.clear()
    }

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        model?.let { attachToModel(it) }
    }

    override fun onDetachedFromWindow() {
        super.onDetachedFromWindow()
        // Subscriptions are dropped on detach but the model is kept, so the next attach reconnects
        // to it.
        detachFromModel()
    }

}
