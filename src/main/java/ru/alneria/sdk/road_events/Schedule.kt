package ru.alneria.sdk.road_events

import ru.alneria.sdk.TimePoint
import ru.alneria.sdk.WeekTimeInterval

/**
 * Расписание — расширение времени жизни [RoadEvent]
 * Предоставляет информацию о промежутке времени, в течение которого событие является активным.
 */
data class Schedule (
    val startTime: TimePoint?,
    val finishTime: TimePoint?,
    val weekTimeIntervals: List<WeekTimeInterval>
) {

    /**
     * Kept empty so that extension functions can be declared on the companion.
     */
    companion object {
    }

    /**
     * Предоставляет промежуток времени, в течение которого событие является активным.
     *
     * Может быть одним из двух вариантов:
     * 1. Момент начала ивента и момент его конца.
     * 2. Последовательность недельных временных интервалов.
     */
}
