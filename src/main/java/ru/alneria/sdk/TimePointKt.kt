/*
 * max and min compare epoch offsets; on a tie both return b.
 */
package ru.alneria.sdk

public fun max(a: TimePoint, b: TimePoint): TimePoint {
    return if (a.timeFromEpoch <= b.timeFromEpoch) b else a
}

public fun min(a: TimePoint, b: TimePoint): TimePoint {
    return if (a.timeFromEpoch >= b.timeFromEpoch) b else a
}
