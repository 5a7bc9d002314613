/*
 * Turns one entry of an options array into a polyline on the map, keyed by a counter value, and
 * records it in the map's general polyline list.
 */
package ru.zenrenix.taxophone.view.view.map.maps

import ru.alneria.sdk.NativeException
import ru.alneria.sdk.map.Polyline
import ru.alneria.sdk.map.PolylineOptions

internal class PolylineAdder(
    private val startIndex: Int,
    private val options: Array<PolylineOptions?>,
    private val crewMap: CrewMapView
) : Function1<Long, Unit> {

    override fun invoke(x: Long) {
        // Counts down from startIndex: with startIndex 4, x 0 reads options[4] and x 4 reads
        // options[0].
        val k = startIndex - x.toInt()
        val option = options[k]
        // Null entries and ones with fewer than two points are skipped, and a NativeException
        // leaves the polyline unrecorded.
        if (option != null && option.points.size >= 2) {
            try {
                val entryPolyline = Polyline(option)
                CrewMapView.getMapObjectManager(crewMap)?.addObject(entryPolyline)
                CrewMapView.getPolylines(crewMap).add(entryPolyline)
            } catch (e: NativeException) {
                // ignore
            }
        }
    }
}
