/*
 * No-op CustomFollowController. It keeps no notifier and ignores value requests. It returns null
 * for coordinates, accuracy, both bearings, tilt and zoom, and an empty set from availableValues.
 * The class is open, so a subclass can override just the values it supplies and inherit null for
 * the others.
 */
package ru.alneria.sdk.map

import java.util.EnumSet

import ru.alneria.sdk.coordinates.Bearing
import ru.alneria.sdk.coordinates.GeoPoint

internal open class EmptyFollowController: CustomFollowController {
    override fun setNewValuesNotifier(notifier: NewValuesNotifier?) {
    }

    override fun requestValues(values: EnumSet<FollowValue>) {
    }

    override fun coordinates(): GeoPoint? {
        return null
    }

    override fun accuracy(): Double? {
        return null
    }

    override fun satelliteBearing(): Bearing? {
        return null
    }

    override fun magneticBearing(): Bearing? {
        return null
    }

    override fun tilt(): Tilt? {
        return null;
    }

    override fun zoom(): Zoom? {
        return null
    }

    override fun availableValues(): EnumSet<FollowValue> {
        return EnumSet.noneOf(FollowValue::class.java)
    }
}
