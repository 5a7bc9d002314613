/*
 * Stacks a new ZoomControl above a new MyLocationControl in a vertical LinearLayout. Both controls
 * are built from the same context.
 */
package ru.alneria.sdk.map

import android.content.Context
import android.util.AttributeSet
import android.widget.LinearLayout

class NavigationControl @JvmOverloads constructor(

    context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0
) :
    LinearLayout(context, attrs, defStyleAttr) {
    init {
        orientation = VERTICAL
        addView(ZoomControl(context))
        addView(MyLocationControl(context))
    }
}
