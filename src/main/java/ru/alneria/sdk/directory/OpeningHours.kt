package ru.alneria.sdk.directory

import ru.alneria.sdk.WeekTimeInterval

/**
 * Opening hours.
 *
 * @param weekOpeningHours Opening hours for each day of the week.
 * The first element of the list starts from Monday. Each day is represented by a list of WeekTimeInterval.
 * First value represents starting hours and minutes. Second value represents ending hours and minutes.
 * @param isOpen24x7 There is no time interval during the day when the organization is closed, 7 days a week.
 */
data class OpeningHours(
    val weekOpeningHours: List<List<WeekTimeInterval>>,
    val isOpen24x7: Boolean,
) {
    /**
     * weekOpeningHours is indexed from Monday, so index 0 is Monday and index 6 is Sunday; a day
     * with an empty interval list has no opening intervals.
     */
    companion object
}
