package ru.alneria.sdk.map

import ru.alneria.sdk.ScreenSize

/**
 * Struct for storing all the necessary data for image.
 *
 * @property size Image size
 * @property format Image format
 * @property data Binary data
 */
data class ImageData internal constructor(val size: ScreenSize, val format: ImageFormat, val data: ByteArray) {
    /**
     * The meaning of data depends on format, for example raw RGBA_8888 pixels or encoded PNG or
     * SVG bytes.
     */
    companion object
}
