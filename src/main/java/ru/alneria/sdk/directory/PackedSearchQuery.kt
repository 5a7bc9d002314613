package ru.alneria.sdk.directory

import ru.alneria.sdk.NativeObject
import ru.alneria.sdk.coordinates.GeoPoint
import ru.alneria.sdk.coordinates.GeoRect

/**
 * Serialized SearchQuery. Contains set of all properties of deserialized SearchQuery
 * and an opaque binary object using
 * which properties can be compared to other SearchQuery results.
 */
class PackedSearchQuery internal constructor(handle: Long) : NativeObject(handle) {
    /**
     * Releases the native packed query on collection; derived SearchQuery objects are separate
     * native objects.
     */
    fun finalize() = close()

    private external fun _queryText(): String

    /**
     * Request text.
     */
    val queryText: String
        get() = _queryText()

    private external fun _pageSize(): Int

    /**
     * Returns page size.
     */
    val pageSize: Int
        get() = _pageSize()

    private external fun _directoryFilter(): DirectoryFilter

    /**
     * Additional filters.
     */
    val directoryFilter: DirectoryFilter
        get() = _directoryFilter()

    private external fun _areaOfInterest(): GeoRect?

    /**
     * Request AreaOfInterest. It should reflect a region that is wider or equal
     * to the region that is currently seen by user.
     */
    val areaOfInterest: GeoRect?
        get() = _areaOfInterest()

    /**
     * A null value means no spatial restriction was set, which differs from an empty list.
     */
    private external fun _spatialRestriction(): List<GeoPoint>?

    /**
     * Spatial restriction for search.
     */
    val spatialRestriction: List<GeoPoint>?
        get() = _spatialRestriction()

    private external fun _sortingType(): SortingType

    /**
     * Sorting type.
     *
     * @see SortingType
     */
    val sortingType: SortingType
        get() = _sortingType()

    /**
     * A null value means all result types are allowed, not that none are.
     */
    private external fun _allowedResultTypes(): List<ObjectType>?

    /**
     * The list of possible result object types.
     * If not set, all result types are allowed.
     * @see directoryFilter
     */
    val allowedResultTypes: List<ObjectType>?
        get() = _allowedResultTypes()

    /**
     * Builds a new SearchQuery from the packed properties, so a round trip through fromSearchQuery
     * gives an equivalent query.
     */
    external fun toSearchQuery(): SearchQuery

    /**
     * The bytes are an opaque format meant only for fromBytes; store them whole and do not edit
     * them.
     */
    external fun toBytes(): ByteArray

    companion object {
        /**
         * Both factories return null instead of throwing when packing or parsing fails, so check
         * the result.
         */
        @JvmStatic
        external fun fromSearchQuery(query: SearchQuery): PackedSearchQuery?

        @JvmStatic
        external fun fromBytes(bytes: ByteArray): PackedSearchQuery?
    }
}
