/*
 * Opaque holder of text-search parameters, made by SearchQueryBuilder.build() and passed to
 * SearchManager.search.
 */
package ru.alneria.sdk.directory

import ru.alneria.sdk.NativeObject

/**
 * Параметры текстового поиска.
 */
class SearchQuery internal constructor(handle: Long) : NativeObject(handle) {

    @Suppress("unused")
    protected fun finalize() {
        close()
    }

    companion object {}
}
