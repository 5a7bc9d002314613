/*
 * A point in time stored as a Duration since the epoch; ordering, differences and shifts all
 * delegate to that Duration.
 */
package ru.alneria.sdk

import java.util.Calendar

data class TimePoint(val timeFromEpoch: Duration) : Comparable<TimePoint> {
    companion object {
        @JvmField
        val EPOCH = TimePoint(Duration.ZERO)
        @JvmField
        val INFINITY = ofEpochMilliseconds(Long.MAX_VALUE)
        @JvmStatic
        fun now() = TimePoint(Duration(Calendar.getInstance().getTimeInMillis()))
        @JvmStatic
        fun ofEpochMilliseconds(value: Long) = TimePoint(value.milliseconds)
        @JvmStatic
        fun ofEpochSeconds(value: Long) = TimePoint(value.seconds)
        @JvmStatic
        fun ofEpochDays(value: Long) = TimePoint(value.days)
        @JvmStatic
        fun ofEpochHours(value: Long) = TimePoint(value.hours)
        @JvmStatic
        fun ofEpochMinutes(value: Long) = TimePoint(value.minutes)
    }

    private constructor(epochValue: Long) : this(Duration(epochValue)) {}

    private val value: Long
        get() = timeFromEpoch.value

    override fun compareTo(other: TimePoint) = timeFromEpoch.compareTo(other.timeFromEpoch)

    /**
     * Subtracting two points gives a Duration; subtracting or adding a Duration gives a new
     * TimePoint.
     */
    operator fun minus(other: TimePoint) = timeFromEpoch.minus(other.timeFromEpoch)
    operator fun minus(duration: Duration) = TimePoint(timeFromEpoch.minus(duration))
    operator fun plus(duration: Duration) = TimePoint(timeFromEpoch.plus(duration))

    override fun toString(): String = "TimePoint($timeFromEpoch)"
}
