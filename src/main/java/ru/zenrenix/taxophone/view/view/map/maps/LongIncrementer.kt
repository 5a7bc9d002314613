/*
 * Returns its input plus one, so 4 gives 5.
 */
package ru.zenrenix.taxophone.view.view.map.maps

internal object LongIncrementer : Function1<Long, Long> {
    override fun invoke(value: Long): Long {
        return value + 1
    }
}
