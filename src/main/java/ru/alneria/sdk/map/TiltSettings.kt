/*
 * Groups four float tilt settings, none defaulted, so callers pass every one.
 */
package ru.alneria.sdk.map

data class TiltSettings(
    val lenOnDegreeMm: Float,
    val horizontalSwerveDeg: Float,
    val verticalSwerveDeg: Float,
    val thresholdMm: Float
) {
    companion object {

    }
}
