/*
 * True when a Long is at least the threshold; threshold 3 accepts 3.
 */
package ru.zenrenix.taxophone.view.view.map.maps

internal class LongAtLeastPredicate(private val threshold: Int) : Function1<Long, Boolean> {
    override fun invoke(value: Long): Boolean {
        return value >= threshold
    }
}
