package ru.alneria.sdk.directory

import ru.alneria.sdk.Future
import ru.alneria.sdk.NativeObject

/**
 * Search result page
 */
class Page internal constructor(handle: Long) : NativeObject(handle) {
    /**
     * Releases the native page on collection; pages fetched from it have their own handles.
     */
    fun finalize() = close()

    /**
     * Builds a new list from native data on each access, so read items once per use.
     */
    private external fun _items(): List<DirectoryObject>

    /**
     * Search results
     */
    val items: List<DirectoryObject>
        get() = _items()

    /**
     * Fetch next results page.
     *
     * @return next results page
     */
    external fun fetchNextPage(): Future<Page>?

    /**
     * Fetch prev results page.
     *
     * @return previous results page
     */
    external fun fetchPrevPage(): Future<Page>?

    companion object
}
