package ru.alneria.sdk.road_events

import android.content.Context
import android.graphics.Bitmap
import kotlinx.coroutines.Job
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import ru.alneria.sdk.Channel
import ru.alneria.sdk.Logger
import ru.alneria.sdk.MutableChannel
import ru.alneria.sdk.MutableStatefulChannel
import ru.alneria.sdk.ScreenSize
import ru.alneria.sdk.StatefulChannel

internal class RoadEventCardModel(event: RoadEvent, photoSize: StatefulChannel<ScreenSize>, context: Context) : AutoCloseable {
    val name: String = event.name
    /**
     * An empty description becomes null so the view can hide it.
     */
    val description: String? = event.description.takeIf { it.isNotEmpty() }
    val lanes: String? = event.lanes.toUiString(context)
    val schedule: String? = event.schedule?.toUiString(context)
    val creationTime: String? = event.timestamp?.toUiString(context)
    /**
     * An empty author string becomes null and is left out of the joined line.
     */
    val author: String? = event.author.toUiString().takeIf { it.isNotEmpty() }

    private val _photoChannel = MutableStatefulChannel<Bitmap?>(null)
    val photoChannel: StatefulChannel<Bitmap?> = _photoChannel

    private val _actionCompletedChannel = MutableChannel<Pair<RoadEventAction, ActionResult>>()
    val actionCompletedChannel: Channel<Pair<RoadEventAction, ActionResult>> = _actionCompletedChannel

    private val _removeCompletedChannel = MutableChannel<ActionResult>()
    val removeCompletedChannel: Channel<ActionResult> = _removeCompletedChannel

    private val closeables: MutableList<AutoCloseable> = mutableListOf()

    private val coroutineScope = MainScope()

    private var photoLoadingJob: Job? = null

    /**
     * If the event has a remover, only the remove button is offered and availableActions are
     * ignored.
     */
    val actions: List<RoadEventActionButtonModel> = run {
        event.remover?.let {
            closeables.add(it)
            return@run listOf(RemoveRoadEventActionButtonModel(context, it, coroutineScope, removeCompletedChannel as MutableChannel<ActionResult>))
        }

        return@run event.availableActions.map {
            closeables.add(it)
            RoadEventActionButtonModelImpl(it, coroutineScope, _actionCompletedChannel)
        }
    }

    init {
        // Connecting to photoSize loads the photo for the current size and again on every size
        // change.
        closeables += photoSize.connect { loadPhoto(event, it) }
    }

    private fun loadPhoto(event: RoadEvent, size: ScreenSize) {
        // Cancels any earlier load so a stale bitmap for an old size cannot overwrite a newer one.
        photoLoadingJob?.cancel()
        photoLoadingJob = coroutineScope.launch {
            try {
                // No preview URL for this size means no load, and the photo stays unchanged.
                getPreviewUrl(event, size)?.let {
                    val bitmap = loadBitmap(it)
                    _photoChannel.value = bitmap
                }
            } catch (ex: Throwable) {
                Logger.w("Failed to load RoadEvent photo:", ex)
            }
        }
    }

    override fun close() {
        // The scope is cancelled first, so running loads and actions stop before their handles are
        // closed.
        coroutineScope.cancel()
        closeables.forEach { it.close() }
        closeables.clear()
    }
}
