/*
 * Turns one options entry, picked by a counter value, into a route polyline, adds it to the map
 * and records it in the route polyline list.
 */
package ru.zenrenix.taxophone.view.view.map.maps

import ru.alneria.sdk.NativeException
import ru.alneria.sdk.map.Polyline
import ru.alneria.sdk.map.PolylineOptions

internal class RoutePolylineAdder(
    private val startIndex: Int,
    private val options: Array<PolylineOptions?>,
    private val crewMap: CrewMapView
) : Function1<Long, Unit> {

    override fun invoke(x: Long) {
        // Indexes backwards: startIndex 2 with x 0 uses options[2], and x 2 uses options[0].
        val k = startIndex - x.toInt()
        val option = options[k]
        // Needs at least two points; a NativeException while building or adding quietly drops the
        // entry.
        if (option != null && option.points.size >= 2) {
            try {
                val polyline = Polyline(option)
                CrewMapView.getMapObjectManager(crewMap)?.addObject(polyline)
                CrewMapView.getRoutePolylines(crewMap).add(polyline)
            } catch (e: NativeException) {
                // ignore
            }
        }
    }
}
