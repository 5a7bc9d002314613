package ru.alneria.sdk.directory

/**
 * Allowed result types for search. Pass in 'Allowed result types' setting
 * to prohibit the search service from returning specific types of objects.
 */
enum class ObjectType(val value: Int) {
    /**
     * Administrative division, city or town
     */
    ADM_DIV(0),

    /**
     * A POI that is of general interest such as a museum or recreation area
     */
    ATTRACTION(1),

    /**
     * A branch office of a company
     */
    BRANCH(2),

    /**
     * A building may contain addresses and POIs
     */
    BUILDING(3),

    /**
     * Geo coordinates
     */
    COORDINATES(4),

    /**
     * A crossroad of two streets
     */
    CROSSROAD(5),

    /**
     * A gate is usually a point where you can enter a building or street. Each gate is
     * associated with an address and/or specific POI.
     */
    GATE(6),

    /**
     * A parking lot
     */
    PARKING(7),

    /**
     * A road is a longer stretch of a street that may be interrupted by a bridge or
     * crossroad. Does not normally contain addresses.
     */
    ROAD(8),

    /**
     * A route is a named path between two objects
     */
    ROUTE(9),

    /**
     * A station is a group of entrances and platforms
     */
    STATION(10),

    /**
     * An entrance or exit to the group of related stations
     */
    STATION_ENTRANCE(11),

    /**
     * A station platform (in passenger terms)
     */
    STATION_PLATFORM(12),

    /**
     * A street is a road that may contain a series of addresses and specific POIs.
     */
    STREET(13),

    /**
     * An unknown type of object
     */
    UNKNOWN(14);

    /**
     * Each value carries an explicit code that other code may depend on; reordering or renumbering
     * entries would change what is sent, so add new types with new codes.
     */
    companion object
}
