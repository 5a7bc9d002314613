package ru.alneria.sdk.map

/**
 * Pixels Per Inch in graphics arts terminology
 *
 * @property value Pixels Per Inch
 */
data class DevicePpi(
    val value: Float = 0f,
) {
    /**
     * Empty companion object lets other files in the module attach extension members to DevicePpi.
     */
    internal companion object
}
