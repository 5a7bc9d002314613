/*
 * Inclusive threshold check on Long values: threshold 2 rejects 1 and accepts 2.
 */
package ru.zenrenix.taxophone.view.view.map.maps

internal class LongAtLeastPredicateCopy(private val threshold: Int) : Function1<Long, Boolean> {
    override fun invoke(value: Long): Boolean {
        return value >= threshold
    }
}
