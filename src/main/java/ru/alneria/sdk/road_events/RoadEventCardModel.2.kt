package ru.alneria.sdk.road_events

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.text.format.DateUtils
import java.util.EnumSet
import java.util.Locale
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import ru.alneria.sdk.DGis
import ru.alneria.sdk.R
import ru.alneria.sdk.ScreenSize
import ru.alneria.sdk.TimePoint
import ru.alneria.sdk.await
import ru.alneria.sdk.http.HttpGlobal

/**
 * Returns null for a zero or negative size without fetching photos; otherwise the URL comes from
 * the first photo only, and is null when there are no photos.
 */
internal suspend fun RoadEvent.getPreviewUrl(size: ScreenSize): String? {
    if (size.width <= 0 || size.height <= 0) {
        return null
    }

    return photos().await().firstOrNull()?.previewUrl(size)
}

/**
 * Download failures are wrapped with the URL so the caller sees which image failed; decoding runs
 * on Dispatchers.Default to keep CPU work off the caller's dispatcher.
 */
internal suspend fun loadBitmap(url: String): Bitmap {
    val data: ByteArray
    try {
        data = HttpGlobal.downloadData(DGis.context(), url).await()
    } catch (e: Throwable) {
        throw RuntimeException("Failed to load bitmap '$url'", e)
    }

    return withContext(Dispatchers.Default) {
        // decodeByteArray returns null for data it cannot decode, which is turned into an
        // exception rather than a null bitmap.
        BitmapFactory.decodeByteArray(data, 0, data.size) ?: throw RuntimeException("Failed to decode bitmap '$url'")
    }
}

/**
 * An empty set gives null, so the caller can hide the lanes line; otherwise names follow EnumSet
 * order, e.g. "Left lane, right lane".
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

private fun TimePoint.toUiString(context: Context): String {
    val value = timeFromEpoch.inMilliseconds
    val now = System.currentTimeMillis()
    // A timestamp in the future gives a negative diff, which falls into the first branch.
    val diff = now - value
    return when {
        // Up to 4 minutes old shows the fixed "just now" text; up to one day shows a relative span
        // in minute steps; older shows the date alone.
        diff <= DateUtils.MINUTE_IN_MILLIS * 4 -> {
            context.getString(R.string.dgis_just_now)
        }
        diff <= DateUtils.DAY_IN_MILLIS -> {
            DateUtils.getRelativeTimeSpanString(value, now, DateUtils.MINUTE_IN_MILLIS).toString()
        }
        else -> {
            // The trailing dot is trimmed from the date, where a locale puts it in an abbreviated
            // format.
            DateUtils.formatDateTime(context, value, DateUtils.FORMAT_SHOW_DATE).trimEnd ('.')
        }
    }
}

internal fun AuthorInfo.toUiString () : String = this.name
