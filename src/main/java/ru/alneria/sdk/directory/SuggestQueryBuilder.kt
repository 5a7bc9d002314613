/*
 * Fluent builder of autocomplete parameters: begin with fromQueryText or fromQuery, chain setters
 * such as setLimit or setSuggestorType, each returning a SuggestQueryBuilder, then call build()
 * for the SuggestQuery that SearchManager.suggest takes.
 */
package ru.alneria.sdk.directory

import ru.alneria.sdk.NativeObject
import ru.alneria.sdk.coordinates.GeoPoint
import ru.alneria.sdk.coordinates.GeoRect

/**
 * Строитель параметров автодополнения.
 */
class SuggestQueryBuilder internal constructor(handle: Long) : NativeObject(handle) {

    /**
     * Finalization hands cleanup of the native handle to NativeObject's close().
     */
    @Suppress("unused")
    protected fun finalize() {
        close()
    }

    external fun build(): SuggestQuery

    external fun setAllowedResultTypes(allowedResultTypes: List<SuggestedType>): SuggestQueryBuilder

    external fun setAreaOfInterest(areaOfInterest: GeoRect): SuggestQueryBuilder

    external fun setLimit(limit: Int): SuggestQueryBuilder

    external fun setSpatialRestriction(spatialRestriction: List<GeoPoint>): SuggestQueryBuilder

    external fun setSuggestorType(suggestorType: SuggestorType): SuggestQueryBuilder

    companion object {
        @JvmStatic
        external fun fromQueryText(text: String): SuggestQueryBuilder

        @JvmStatic
        external fun fromQuery(query: SuggestQuery): SuggestQueryBuilder
    }
}
