/*
 * Fluent builder of text-search parameters: start from fromQueryText or fromQuery, chain setters
 * such as setPageSize or setSortingType (each returns a SearchQueryBuilder, so calls can be
 * chained), then call build() to get the SearchQuery that SearchManager.search takes.
 */
package ru.alneria.sdk.directory

import ru.alneria.sdk.NativeObject
import ru.alneria.sdk.coordinates.GeoPoint
import ru.alneria.sdk.coordinates.GeoRect

/**
 * Строитель параметров текстового поиска.
 */
class SearchQueryBuilder internal constructor(handle: Long) : NativeObject(handle) {
    @Suppress("unused")
    protected fun finalize() {
        close()
    }

    external fun build(): SearchQuery

    external fun setAllowedResultTypes(allowedResultTypes: List<ObjectType>): SearchQueryBuilder

    external fun setAreaOfInterest(areaOfInterest: GeoRect): SearchQueryBuilder

    external fun setDirectoryFilter(directoryFilter: DirectoryFilter): SearchQueryBuilder

    external fun setPageSize(pageSize: Int): SearchQueryBuilder

    external fun setSortingType(sortingType: SortingType): SearchQueryBuilder

    external fun setSpatialRestriction(spatialRestriction: List<GeoPoint>): SearchQueryBuilder

    companion object {
        @JvmStatic
        external fun fromQueryText(text: String): SearchQueryBuilder

        /**
         * fromQuery takes an existing SearchQuery as the starting point for new settings, instead
         * of starting from plain text.
         */
        @JvmStatic
        external fun fromQuery(query: SearchQuery): SearchQueryBuilder
    }
}
