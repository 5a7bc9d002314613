/*
 * Adapts a native RoadEventAction into button state and toggles it on click. Count and highlight
 * are mapped from the action's info channel, so they follow its updates. A click reads the current
 * state, calls reset when the action is set and set otherwise, awaits the result, and sends it
 * paired with the action on the completion channel.
 */
package ru.alneria.sdk.road_events

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import ru.alneria.sdk.MutableChannel
import ru.alneria.sdk.StatefulChannel
import ru.alneria.sdk.await
import ru.alneria.sdk.map

internal class RoadEventActionButtonModelImpl(
    private val action: RoadEventAction,
    private val coroutineScope: CoroutineScope,
    private val actionCompletedChannel: MutableChannel<Pair<RoadEventAction, ActionResult>>,
) : RoadEventActionButtonModel {
    private val type = action.type
    /**
     * Only like and dislike get an icon; confirmation and disproof return null here.
     */
    private val icon = when (action.type) {
        RoadEventActionType.LIKE -> RoadEventActionButtonModel.Icon.Like
        RoadEventActionType.DISLIKE -> RoadEventActionButtonModel.Icon.Dislike
        RoadEventActionType.CONFIRMATION -> null
        RoadEventActionType.DISPROOF -> null
    }

    /**
     * The action name is used only when there is no icon, so like and dislike buttons get a null
     * name.
     */
    private val name = if (icon == null) {
        action.name
    } else {
        null
    }

    /**
     * A null or zero count maps to null: a count of 0 yields null, while 3 yields 3.
     */
    private val countChannel = action.infoChannel.map { info ->
        if (info.count?.takeUnless { it == 0 } != null) {
            info.count
        } else {
            null
        }
    }

    private val highlightChannel = action.infoChannel.map { info ->
        if (info.state != RoadEventActionState.SET) {
            null
        } else {
            when (type) {
                RoadEventActionType.LIKE,
                RoadEventActionType.CONFIRMATION,
                -> RoadEventActionButtonModel.Highlight.Positive

                RoadEventActionType.DISLIKE,
                RoadEventActionType.DISPROOF,
                -> RoadEventActionButtonModel.Highlight.Negative
            }
        }
    }

    override fun getIcon() = icon
    override fun getName() = name
    override fun getCountChannel() = countChannel
    override fun getHighlightChannel() = highlightChannel

    override fun onClicked() {
        coroutineScope.launch {
            val result = if (action.info.state == RoadEventActionState.SET) {
                action.reset()
            } else {
                action.set()
            }.await()

            actionCompletedChannel.send(Pair(action, result))
        }
    }
}
