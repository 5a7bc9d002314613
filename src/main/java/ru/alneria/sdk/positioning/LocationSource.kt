package ru.alneria.sdk.positioning

/**
 * Source of the device location for the SDK.
 */
interface LocationSource {
    /**
     * Starts sending locations and availability to [listener].
     */
    fun activate(listener: LocationChangeListener)

    /**
     * Stops sending; the listener learns it lost availability.
     */
    fun deactivate()

    fun setDesiredAccuracy(accuracy: DesiredAccuracy)
}
