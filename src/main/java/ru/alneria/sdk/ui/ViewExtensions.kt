package ru.alneria.sdk.ui

import android.content.Context
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.core.view.isVisible
import kotlin.math.roundToInt

/**
 * Converts [value] dp to whole pixels of this context's display.
 */
internal fun Context.dp(value: Int): Int = (value * resources.displayMetrics.density).roundToInt()

/**
 * Layout params with sizes in dp; MATCH_PARENT and WRAP_CONTENT are kept as they are.
 */
internal fun Context.layoutParams(width: Int, height: Int): ViewGroup.LayoutParams {
    fun size(value: Int) = if (value < 0) value else dp(value)
    return ViewGroup.LayoutParams(size(width), size(height))
}

/**
 * Shows [text], or hides the view when there is none.
 */
internal fun TextView.setTextAndVisibility(text: CharSequence?) {
    this.text = text
    isVisible = !text.isNullOrEmpty()
}

/**
 * Shows the drawable [resId], or hides the view when it is null.
 */
internal fun ImageView.setResourceAndVisibility(resId: Int?) {
    if (resId != null) {
        setImageResource(resId)
    }
    isVisible = resId != null
}
