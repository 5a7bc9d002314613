/*
 * Reads follow-mode data from a native controller: accuracy, coordinates, the magnetic and
 * satellite bearings, tilt, zoom and the next timestamp. Each property calls native code on every
 * access, and nothing is cached in Kotlin. nextTimestampChannel gives nextTimestamp as a
 * StatefulChannel, and availableValues returns an EnumSet of FollowValue. requestValues, setClock,
 * setThresholds and updateValues pass straight to native methods. The class is open and closes its
 * handle when finalized.
 */
package ru.alneria.sdk.map

import java.util.EnumSet

import ru.alneria.sdk.NativeObject
import ru.alneria.sdk.StatefulChannel
import ru.alneria.sdk.TimePoint
import ru.alneria.sdk.coordinates.Bearing
import ru.alneria.sdk.coordinates.GeoPoint

public open class FollowController internal constructor(handle: Long) : NativeObject(handle) {
    internal companion object

    protected open fun finalize() {
        close()
    }

    /**
     * This result is nullable, like every single-value getter here except availableValues, so
     * callers must handle a missing value.
     */
    private external fun _accuracy(): Double?

    public val accuracy: Double?
        get() = _accuracy()

    private external fun _availableValues(): EnumSet<FollowValue>

    public val availableValues: EnumSet<FollowValue>
        get() = _availableValues()

    private external fun _coordinates(): GeoPoint?

    public val coordinates: GeoPoint?
        get() = _coordinates()

    private external fun _magneticBearing(): Bearing?

    public val magneticBearing: Bearing?
        get() = _magneticBearing()

    private external fun _nextTimestamp(): TimePoint?

    public val nextTimestamp: TimePoint?
        get() = _nextTimestamp()

    private external fun _nextTimestampChannel(): StatefulChannel<TimePoint?>

    public val nextTimestampChannel: StatefulChannel<TimePoint?>
        get() = _nextTimestampChannel()

    private external fun _satelliteBearing(): Bearing?

    public val satelliteBearing: Bearing?
        get() = _satelliteBearing()

    private external fun _tilt(): Tilt?

    public val tilt: Tilt?
        get() = _tilt()

    private external fun _zoom(): Zoom?

    public val zoom: Zoom?
        get() = _zoom()

    public external fun requestValues(values: EnumSet<FollowValue>)

    public external fun setClock(clock: FollowControllerClock)

    public external fun setThresholds(first: Double, second: Double)

    public external fun updateValues()
}
