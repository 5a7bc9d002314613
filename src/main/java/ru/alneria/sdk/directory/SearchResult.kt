/*
 * Wraps the native result of a text search; every public property getter calls its private
 * external function on each access, so no value is cached on the Kotlin side.
 */
package ru.alneria.sdk.directory

import ru.alneria.sdk.DgisObjectId
import ru.alneria.sdk.Future
import ru.alneria.sdk.NativeObject
import ru.alneria.sdk.geometry.Geometry

/**
 * Информация о результатах текстового поиска, в нем хранится список найденных объектов.
 */
class SearchResult internal constructor(handle: Long) : NativeObject(handle) {

    val firstPage: Page
        get() = _firstPage()

    val searchResultType: SearchResultType
        get() = _searchResultType()

    val autoUseFirstResult: Boolean
        get() = _autoUseFirstResult()

    /**
     * itemMarkerInfos is itself a Future, so marker info can arrive later than the result that
     * holds it.
     */
    val itemMarkerInfos: Future<List<ItemMarkerInfo>>
        get() = _itemMarkerInfos()

    val representativeArea: Geometry
        get() = _representativeArea()

    private external fun _firstPage(): Page

    private external fun _searchResultType(): SearchResultType

    private external fun _autoUseFirstResult(): Boolean

    private external fun _itemMarkerInfos(): Future<List<ItemMarkerInfo>>

    private external fun _representativeArea(): Geometry

    /**
     * Takes a list of object ids and returns a list of Futures, each resolving to a list of
     * UIMarkerInfo.
     */
    external fun markerTitles(objectIds: List<DgisObjectId>): List<Future<List<UIMarkerInfo>>>

    @Suppress("unused")
    protected fun finalize() {
        close()
    }

    companion object {}
}
