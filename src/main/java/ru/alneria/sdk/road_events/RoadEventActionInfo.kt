/*
 * Pairs an action state with a count that may be null.
 */
package ru.alneria.sdk.road_events

public data class RoadEventActionInfo(public val state: RoadEventActionState, public val count: Int?) {
    public companion object
}
