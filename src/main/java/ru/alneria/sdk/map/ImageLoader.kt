package ru.alneria.sdk.map

/**
 * Source of image data, called lazily when the map first needs the image.
 */
interface ImageLoader {
    fun load(): ImageData?
}
