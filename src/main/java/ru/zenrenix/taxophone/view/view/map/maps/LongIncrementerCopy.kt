/*
 * Adds one to each Long; Long.MAX_VALUE wraps to Long.MIN_VALUE.
 */
package ru.zenrenix.taxophone.view.view.map.maps

internal object LongIncrementerCopy : Function1<Long, Long> {
    override fun invoke(value: Long): Long {
        return value + 1
    }
}
