package ru.alneria.sdk.map

/**
 * The enum with image formats that are supported by the library.
 *
 * @property PNG Portable Network Graphics
 * @property SVG Scalable Vector Graphics
 * @property RGBA_8888 RGBA_8888
 */
enum class ImageFormat(val value: Int) {
    /**
     * The int values are passed to native code, so reordering or renumbering them breaks the
     * mapping.
     */
    PNG(0),
    SVG(1),
    RGBA_8888(2);

    /**
     * Empty companion object, present as an extension point.
     */
    companion object {
    }
}
