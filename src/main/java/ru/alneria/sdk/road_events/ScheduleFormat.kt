/*
 * Works out which time span a Schedule's event card should show, and turns it into text.
 * getIntervalToShowInCard clips the start and finish bounds by the weekly intervals, which
 * toTimeIntervals places in the week of now using the calendar helpers below. toUiString then
 * formats the chosen pair. Calendars come from GregorianCalendar(), so they use the device's
 * default time zone and locale.
 */
package ru.alneria.sdk.road_events

import android.content.Context
import android.text.format.DateUtils
import java.util.Calendar
import java.util.GregorianCalendar
import ru.alneria.sdk.R
import ru.alneria.sdk.TimePoint
import ru.alneria.sdk.WeekTime
import ru.alneria.sdk.WeekTimeInterval
import ru.alneria.sdk.max
import ru.alneria.sdk.min

/**
 * Returns null when both bounds are null, even if weekly intervals exist. A single missing bound
 * becomes EPOCH or INFINITY, and toUiString checks for those values later.
 */
fun Schedule.getIntervalToShowInCard(now: TimePoint) : Pair<TimePoint, TimePoint>? {
    if(startTime == null && finishTime == null) {
        return null
    }

    val defaultInterval = Pair(startTime ?: TimePoint.EPOCH, finishTime ?: TimePoint.INFINITY)

    if(weekTimeIntervals.isEmpty()) {
        return defaultInterval
    }

    // Only weekly spans that overlap the default span are kept, clipped to it. A span containing
    // now wins; otherwise the earliest one starting at or after now; otherwise null.
    val intervals = weekTimeIntervals.toTimeIntervals(now).mapNotNull { it.intersection(defaultInterval) }
    val containingTimeInterval = intervals.firstOrNull { now in it }

    return if(containingTimeInterval != null) {
        containingTimeInterval
    } else {
        intervals.filter { it.first >= now }.minByOrNull { it.first }
    }
}

/**
 * Inclusive at both ends.
 */
private operator fun Pair<TimePoint, TimePoint>.contains(item: TimePoint) : Boolean {
    return item >= first && item <= second
}

private fun Pair<TimePoint, TimePoint>.intersection(o: Pair<TimePoint, TimePoint>) : Pair<TimePoint, TimePoint>? {
    // The comparisons are strict, so spans that only touch at one point do not intersect.
    return if (second > o.first && first < o.second) {
        val start = max(first, o.first)
        val end = min(second, o.second)
        start to end
    } else {
        null
    }
}

fun List<WeekTimeInterval>.toTimeIntervals(now: TimePoint): List<Pair<TimePoint, TimePoint>> {
    // The capacity is only a hint, since each wrapped interval adds two entries.
    val intervals = ArrayList<Pair<TimePoint, TimePoint>>(size + 1)
    for (interval in this) {
        // Both ends are set in the calendar week of now. For example, Sat 22:00–Mon 06:00 gives
        // start > finish, so it is emitted as last Sat–this Mon and this Sat–next Mon.
        val start = interval.startTime.toTimePoint(now)
        val finish = interval.finishTime.toTimePoint(now)

        val localInterval = if (start <= finish) {
            start to finish
        } else {
            // Разбиваем интервал на 2.
            // Первый на случай если сдвиг на неделю в прошлое все еще актуален
            // Второй на случай если сдвиг на неделю в будущее актуален
            intervals.add(start.addWeeks(-1) to finish)   // end week
            start to finish.addWeeks(1)                                                                // start week
        }

        intervals.add(localInterval)
    }

    return intervals
}

private fun TimePoint.addWeeks(i: Int): TimePoint {
    val calendar = toCalendar()
    // Calendar.add carries across year boundaries.
    calendar.add(Calendar.WEEK_OF_YEAR, i)
    return calendar.toTimePoint()
}

private fun Calendar.toTimePoint() : TimePoint {
    return TimePoint.ofEpochMilliseconds(timeInMillis)
}

private fun WeekTime.toTimePoint(now: TimePoint) : TimePoint {
    val time = time

    val calendar = now.toCalendar()
    // Calendar DAY_OF_WEEK values start at 1, hence ordinal + 1. Seconds and milliseconds are
    // zeroed so times fall exactly on the minute.
    calendar.set(Calendar.DAY_OF_WEEK, weekDay.ordinal + 1)
    calendar.set(Calendar.HOUR_OF_DAY, time.hours.toInt())
    calendar.set(Calendar.MINUTE, time.minutes.toInt())
    calendar.set(Calendar.SECOND, 0)
    calendar.set(Calendar.MILLISECOND, 0)

    return calendar.toTimePoint()
}

private fun TimePoint.toCalendar() : Calendar {
    val calendar = GregorianCalendar()
    calendar.timeInMillis = timeFromEpoch.inMilliseconds

    return calendar
}

fun Schedule.toUiString(context: Context): String? {
    val formatTime = { time: TimePoint ->
        DateUtils.formatDateTime(
            context,
            time.timeFromEpoch.inMilliseconds,
            DateUtils.FORMAT_SHOW_DATE or DateUtils.FORMAT_SHOW_TIME
        )
    }

    val interval = getIntervalToShowInCard(TimePoint.now())

    return if (interval != null) {
        val start = interval.first
        val finish = interval.second

        // An open end shows "from start", an open start shows "until finish", and anything else is
        // a date range.
        if (finish == TimePoint.INFINITY) {
            context.getString(R.string.dgis_road_event_from, formatTime(start))
        } else if (start == TimePoint.EPOCH) {
            context.getString(R.string.dgis_road_event_until, formatTime(finish))
        } else {
            DateUtils.formatDateRange(
                context,
                start.timeFromEpoch.inMilliseconds,
                finish.timeFromEpoch.inMilliseconds,
                DateUtils.FORMAT_SHOW_DATE or DateUtils.FORMAT_SHOW_TIME
            )
        }
    } else {
        null
    }
}
