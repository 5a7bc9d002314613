/*
 * Turns a RoadEvent into display strings, a stateful bitmap channel and action button models for
 * the card. Each size from photoSize cancels the previous load and launches a coroutine that gets
 * the first photo's preview URL for that size, downloads it and decodes it off the main thread.
 * Action buttons report through the action or removal channel. close cancels the shared scope,
 * then closes the size subscription and the remover or actions.
 */
package ru.alneria.sdk.road_events

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.text.format.DateUtils
import java.util.EnumSet
import java.util.Locale
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import ru.alneria.sdk.Channel
import ru.alneria.sdk.DGis
import ru.alneria.sdk.Logger
import ru.alneria.sdk.MutableChannel
import ru.alneria.sdk.MutableStatefulChannel
import ru.alneria.sdk.R
import ru.alneria.sdk.ScreenSize
import ru.alneria.sdk.StatefulChannel
import ru.alneria.sdk.TimePoint
import ru.alneria.sdk.await
import ru.alneria.sdk.http.HttpGlobal

internal class RoadEventCardModel(event: RoadEvent, photoSize: StatefulChannel<ScreenSize>, context: Context) : AutoCloseable {
    val name: String? = event.name
    /**
     * An empty description becomes null, like the other missing fields.
     */
    val description: String? = event.description.takeIf { it.isNotEmpty() }
    val lanes: String? = event.lanes.toUiString(context)
    val schedule: String? = event.schedule?.toUiString(context)
    val creationTime: String? = event.timestamp?.toUiString(context)
    /**
     * An empty author name becomes null so it is left out of the card's joined time and author
     * line.
     */
    val author: String? = event.author.toUiString().takeIf { it.isNotEmpty() }

    private val _photoChannel = MutableStatefulChannel<Bitmap?>(null)
    val photoChannel: StatefulChannel<Bitmap?> = _photoChannel

    private val _actionCompletedChannel = MutableChannel<Pair<RoadEventAction, ActionResult>>()
    val actionCompletedChannel: Channel<Pair<RoadEventAction, ActionResult>> = _actionCompletedChannel

    private val _removeCompletedChannel = MutableChannel<ActionResult>()
    val removeCompletedChannel: Channel<ActionResult> = _removeCompletedChannel

    private val closeables: MutableList<AutoCloseable> = mutableListOf()

    /**
     * Coroutines start on the main dispatcher. The scope is passed to the button models, so
     * cancelling it in close also stops coroutines they launch in it.
     */
    private val coroutineScope = MainScope()

    private var photoLoadingJob: Job? = null

    /**
     * A remover takes priority. When one exists, the only button is removal and availableActions
     * are ignored; otherwise there is one button per available action. The remover or each action
     * is registered to be closed with the model.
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
        // Every size the channel delivers starts a new photo load.
        closeables += photoSize.connect { loadPhoto(event, it) }
    }

    private fun loadPhoto(event: RoadEvent, size: ScreenSize) {
        // Cancelling the earlier job keeps a slower load for an outdated size from overwriting the
        // bitmap for the newer one.
        photoLoadingJob?.cancel()
        photoLoadingJob = coroutineScope.launch {
            try {
                // A null URL, from a non-positive size or no photos, leaves the current bitmap
                // unchanged.
                event.getPreviewUrl(size)?.let {
                    val bitmap = loadBitmap(it)
                    _photoChannel.value = bitmap
                }
            } catch (ex: Throwable) {
                // Failures are only logged, and photoChannel keeps its previous bitmap.
                Logger.w("Failed to load RoadEvent photo:", ex)
            }
        }
    }

    override fun close() {
        // The scope is cancelled first so loads and button coroutines stop before their resources
        // are closed.
        coroutineScope.cancel()
        closeables.forEach { it.close() }
        closeables.clear()
    }
}

internal suspend fun RoadEvent.getPreviewUrl(size: ScreenSize): String? {
    // A size with a zero or negative side, such as before layout, skips the photo request
    // entirely.
    if (size.width <= 0 || size.height <= 0) {
        return null
    }

    // Only the first photo is used, and an empty list gives null.
    return photos().await().firstOrNull()?.previewUrl(size)
}

internal suspend fun loadBitmap(url: String): Bitmap {
    val data: ByteArray
    try {
        data = HttpGlobal.downloadData(DGis.context(), url).await()
    } catch (e: Throwable) {
        // Download errors are wrapped with the URL so the logged message shows which image failed.
        throw RuntimeException("Failed to load bitmap '$url'", e)
    }

    return withContext(Dispatchers.Default) {
        // Decoding runs on Dispatchers.Default. A null result for undecodable data becomes an
        // exception that loadPhoto logs.
        BitmapFactory.decodeByteArray(data, 0, data.size) ?: throw RuntimeException("Failed to decode bitmap '$url'")
    }
}

/**
 * Lanes come in EnumSet ordinal order. For example, {LEFT, RIGHT} gives the left-lane string
 * capitalised, then ", " and the right-lane string; an empty set gives null.
 */
private fun EnumSet<Lane>.toUiString(context: Context): String? = when {
    isEmpty() -> null
    else -> mapIndexed { index, it ->
        val res = when (it) {
            Lane.LEFT -> R.string.dgis_route_event_left_lane
            Lane.CENTER -> R.string.dgis_route_event_middle_lane
            Lane.RIGHT -> R.string.dgis_route_event_right_lane
        }
        val text = context.getString(res)
        // Only the first lane name starts with a capital letter
        if (index == 0) text.replaceFirstChar { first -> first.titlecase(Locale.ROOT) } else text
    }.joinToString()
}

/**
 * A diff of four minutes or less, including any future timestamp with a negative diff, gives "just
 * now". Up to one day gives a relative span with minute resolution, for example for 10 minutes
 * ago. Anything older shows only the date.
 */
private fun TimePoint.toUiString(context: Context): String {
    val value = timeFromEpoch.inMilliseconds
    val now = System.currentTimeMillis()
    val diff = now - value
    return when {
        diff <= DateUtils.MINUTE_IN_MILLIS * 4 -> {
            context.getString(R.string.dgis_just_now)
        }
        diff <= DateUtils.DAY_IN_MILLIS -> {
            DateUtils.getRelativeTimeSpanString(value, now, DateUtils.MINUTE_IN_MILLIS).toString()
        }
        else -> {
            // Trailing '.' characters are removed from the formatted date.
            DateUtils.formatDateTime(context, value, DateUtils.FORMAT_SHOW_DATE).trimEnd ('.')
        }
    }
}

internal fun AuthorInfo.toUiString () : String = this.name
