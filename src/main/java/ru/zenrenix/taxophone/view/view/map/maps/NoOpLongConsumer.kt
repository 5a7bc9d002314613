package ru.zenrenix.taxophone.view.view.map.maps

/**
 * Accepts a value, including null, and ignores it.
 */
internal object NoOpLongConsumer : Function1<Long?, Unit> {
    override fun invoke(value: Long?) {

    }
}
