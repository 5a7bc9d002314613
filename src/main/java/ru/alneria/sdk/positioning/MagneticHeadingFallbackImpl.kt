/*
 * Derives a heading from the accelerometer and the magnetometer. Construction fails if either
 * sensor is missing and otherwise registers for both at UI rate. Each reading is copied into its
 * own buffer, and the latest pair is turned into a rotation matrix and orientation angles that are
 * passed to the listener. close unregisters both sensors.
 */
package ru.alneria.sdk.positioning

import android.hardware.Sensor
import android.hardware.SensorEvent
import android.hardware.SensorEventListener
import android.hardware.SensorManager
import ru.alneria.sdk.positioning.MagneticHeadingProviderKt.toHeading

private class MagneticHeadingFallbackImpl(
    private val sensorManager: SensorManager,
    private val listener: MagneticChangeListener,
) : SensorEventListener, AutoCloseable {
    private var eventTimestamp: Long? = null
    private val geoData: FloatArray = FloatArray(3)
    private val magneticData: FloatArray = FloatArray(3)
    /**
     * Sixteen entries, which getRotationMatrix accepts as a 4x4 matrix.
     */
    private val rotationMatrix = FloatArray(16)
    private val orientationVector: FloatArray = FloatArray(3)

    init {
        val accelerometerSensor = checkNotNull(sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER)) {
            "Accelerometer sensor is unavailable"
        }
        val magneticSensor = checkNotNull(sensorManager.getDefaultSensor(Sensor.TYPE_MAGNETIC_FIELD)) {
            "Magnetic sensor is unavailable"
        }

        sensorManager.registerListener(this, accelerometerSensor, SensorManager.SENSOR_DELAY_UI)
        sensorManager.registerListener(this, magneticSensor, SensorManager.SENSOR_DELAY_UI)
    }

    override fun onAccuracyChanged(sensor: Sensor, accuracy: Int) {}

    override fun onSensorChanged(event: SensorEvent) {
        val buffer = when (event.sensor.type) {
            Sensor.TYPE_ACCELEROMETER -> geoData
            Sensor.TYPE_MAGNETIC_FIELD -> magneticData
            else -> return
        }

        System.arraycopy(event.values, 0, buffer, 0, 3)

        // Emits only for events newer than the last emitted one, so a stale or same-timestamp
        // reading updates its buffer without producing a heading.
        if (eventTimestamp == null || eventTimestamp!! < event.timestamp) {
            val valid = SensorManager.getRotationMatrix(rotationMatrix, null, geoData, magneticData)
            // getRotationMatrix fails when the vectors cannot define an orientation, such as while
            // one buffer still holds its initial zeros. The event is then dropped and
            // eventTimestamp stays unchanged.
            if (!valid) {
                return
            }
            SensorManager.getOrientation(rotationMatrix, orientationVector)
            listener.onValueChanged(toHeading(orientationVector), 5f, event.timestamp)
            eventTimestamp = event.timestamp
        }
    }

    override fun close() {
        sensorManager.unregisterListener(this)
    }
}
