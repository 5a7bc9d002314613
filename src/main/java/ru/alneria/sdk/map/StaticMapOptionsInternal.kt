/*
 * Groups output size, device PPI and camera position for static map generation.
 */
package ru.alneria.sdk.map

import ru.alneria.sdk.ScreenSize

data class StaticMapOptionsInternal(
    val size: ScreenSize,
    val ppi: DevicePpi,
    val cameraPosition: CameraPosition,
) {
    companion object
}
