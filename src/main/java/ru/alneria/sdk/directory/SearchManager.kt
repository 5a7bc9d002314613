/*
 * Entry point for directory search: a manager from createOnlineManager runs text search,
 * autocomplete and lookups by string id or DgisObjectId, and each call returns a Future instead of
 * a ready value.
 */
package ru.alneria.sdk.directory

import ru.alneria.sdk.Context
import ru.alneria.sdk.DgisObjectId
import ru.alneria.sdk.Future
import ru.alneria.sdk.NativeObject

/**
 * Менеджер поиска по справочнику
 */
class SearchManager internal constructor(handle: Long) : NativeObject(handle) {
    /**
     * Finalization calls close(), so cleanup of the native handle goes through NativeObject.
     */
    @Suppress("unused")
    protected fun finalize() {
        close()
    }

    external fun search(query: SearchQuery): Future<SearchResult>

    external fun suggest(query: SuggestQuery): Future<SuggestResult>

    external fun searchById(id: String): Future<DirectoryObject>

    external fun searchByDirectoryObjectId(id: DgisObjectId): Future<DirectoryObject>

    companion object {
        @JvmStatic
        external fun createOnlineManager(context: Context): SearchManager
    }
}
