package ru.alneria.sdk.directory

import ru.alneria.sdk.NativeObject

/**
 * Perform search handler is used to request the performance of a search.
 */
class PerformSearchHandler internal constructor(handle: Long) : NativeObject(handle) {
    /**
     * Releases the native handler on collection.
     */
    fun finalize() = close()

    /**
     * Returns the query the search would run with, read from native code on each access.
     */
    private external fun _searchQuery(): SearchQuery

    /**
     * A search query that will be retrieved if search is performed.
     */
    val searchQuery: SearchQuery
        get() = _searchQuery()

    companion object
}
