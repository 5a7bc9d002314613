/*
 * Backs a remove button for a road event with fixed display state, and forwards a click to the
 * remover. A click launches a coroutine in the given scope that awaits the remover's future and
 * sends the ActionResult on the completion channel. The icon is always null, and the count and
 * highlight channels keep their initial values.
 */
package ru.alneria.sdk.road_events

import android.content.Context
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import ru.alneria.sdk.MutableChannel
import ru.alneria.sdk.MutableStatefulChannel
import ru.alneria.sdk.R
import ru.alneria.sdk.StatefulChannel
import ru.alneria.sdk.await

internal class RemoveRoadEventActionButtonModel(
    context: Context,
    private val remover: Remover,
    private val coroutineScope: CoroutineScope,
    private val removeCompletedChannel: MutableChannel<ActionResult>,
) : RoadEventActionButtonModel {
    private val icon: RoadEventActionButtonModel.Icon? = null
    private val name = context.getString(R.string.dgis_remove_road_event)

    /**
     * The count starts as null, so no count is offered to the view.
     */
    private val countChannel: StatefulChannel<Int?> = MutableStatefulChannel(null)
    /**
     * The highlight is Negative from construction, so the button is tinted as negative.
     */
    private val highlightChannel: StatefulChannel<RoadEventActionButtonModel.Highlight?> =
        MutableStatefulChannel(RoadEventActionButtonModel.Highlight.Negative)

    override fun getIcon() = icon
    override fun getName() = name
    override fun getCountChannel() = countChannel
    override fun getHighlightChannel() = highlightChannel

    override fun onClicked() {
        coroutineScope.launch {
            val result = remover.remove().await()
            removeCompletedChannel.send(result)
        }
    }
}
