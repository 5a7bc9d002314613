/*
 * Turns assets, resources, bitmaps, canvas drawings and SVG bytes into Image objects through
 * createImage, each with an ImageLoader whose load() produces ImageData. Raster sources end up as
 * PNG-encoded bytes tagged with the bitmap's dimensions, while SVG sources keep their raw bytes
 * under ImageFormat.SVG. Asset and resource files are read through globalApplicationContext, not
 * the passed Context, which is only handed on to createImage. toBitmap goes the other way,
 * unpacking RGBA_8888 ImageData into an Android Bitmap.
 */
package ru.alneria.sdk.map

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.drawable.BitmapDrawable
import android.graphics.drawable.Drawable
import android.util.Size
import android.util.TypedValue

import ru.alneria.sdk.Context
import ru.alneria.sdk.ScreenSize
import ru.alneria.sdk.globalApplicationContext

import java.io.ByteArrayOutputStream

/**
 * The suffix check is case-sensitive: "icon.svg" is read as raw SVG bytes, while "icon.SVG" goes
 * to BitmapFactory, and size is applied only on the bitmap path.
 */
fun imageFromAsset(context: Context, assetName: String, size: Size? = null): Image {
    if (assetName.takeLast(4) == ".svg") {
        return imageFromSvg(context) { loadFromAsset(assetName) }
    } else {
        return imageFromBitmap(context) { loadBitmapFromAsset(assetName, size) }
    }
}

fun imageFromBitmap(context: Context, bitmap: Bitmap): Image {
    return imageFromBitmap(context) { bitmap }
}

/**
 * The loader runs inside load(), so decoding and PNG encoding happen only when createImage calls
 * load().
 */
fun imageFromBitmap(context: Context, loader: () -> Bitmap): Image {
    return createImage(context, object : ImageLoader {
        override fun load(): ImageData {
            return loader().toImageData()
        }
    })
}

fun imageFromCanvas(context: Context, size: Size, block: (Canvas) -> Unit): Image {
    return imageFromBitmap(context) {
        val bitmap = Bitmap.createBitmap(size.width, size.height, Bitmap.Config.ARGB_8888)
        block(Canvas(bitmap))
        bitmap
    }
}

/**
 * With resolveRefs set to true, typedValue.string holds the resource's file path, and its
 * extension picks SVG or bitmap handling.
 */
fun imageFromResource(context: Context, resourceId: Int, size: Size? = null): Image {
    val typedValue = TypedValue()
    val res = globalApplicationContext.resources
    res.getValue(resourceId, typedValue, true)

    if (typedValue.string?.takeLast(4) == ".svg") {
        return imageFromSvg(context) { globalApplicationContext.resources.openRawResource(resourceId).readBytes() }
    } else {
        return imageFromBitmap(context) { loadBitmapFromResource(resourceId, size) }
    }
}

fun imageFromSvg(context: Context, loader: () -> ByteArray): Image {
    return createImage(context, object : ImageLoader {
        override fun load(): ImageData {
            return ImageData(ScreenSize(), ImageFormat.SVG, loader())
        }
    })
}

fun imageFromSvg(context: Context, data: ByteArray): Image {
    return createImage(context, object : ImageLoader {
        override fun load(): ImageData {
            return ImageData(ScreenSize(), ImageFormat.SVG, data)
        }
    })
}

private fun loadBitmapFromAsset(assetName: String, size: Size?): Bitmap {
    val inputStream = globalApplicationContext.assets.open(assetName)
    return inputStream.use {
        // decodeStream returns null for data it cannot decode, which is turned into an exception
        // naming the asset.
        val bitmap = BitmapFactory.decodeStream(it) ?: throw RuntimeException("Failed to load bitmap asset: '$assetName'")
        bitmap.scale(size)
    }
}

private fun loadBitmapFromResource(resourceId: Int, size: Size?): Bitmap {
    val drawable = globalApplicationContext.getDrawable(resourceId) ?: throw RuntimeException("Failed to load bitmap resource: '$resourceId'")

    if (drawable is BitmapDrawable) {
        return drawable.bitmap.scale(size)
    } else {
        drawable.mutate()

        // Non-bitmap drawables are rasterised at the requested size, falling back to the intrinsic
        // size for each axis separately; for example, a 24x24 vector with size 48x48 is drawn into
        // a 48x48 bitmap.
        val bitmap = Bitmap.createBitmap(size?.width ?: drawable.intrinsicWidth,
            size?.height ?: drawable.intrinsicHeight, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(bitmap)
        drawable.setBounds(0, 0, canvas.width, canvas.height)
        drawable.draw(canvas)

        return bitmap
    }
}

private fun loadFromAsset(assetName: String): ByteArray {
    globalApplicationContext.assets.open(assetName).use { inputStream -> return inputStream.readBytes() }
}

private fun Bitmap.scale(size: Size?): Bitmap {
    // Returns the same instance when size is null or already matches, and otherwise makes a
    // filtered copy.
    if (size != null && (this.width != size.width || this.height != size.height)) {
        return Bitmap.createScaledBitmap(this, size.width, size.height, true)
    }
    return this
}

internal fun ImageData.toBitmap(): Bitmap {
    // data must hold at least width*height*4 bytes in R, G, B, A order, or the loop indexes past
    // its end.
    require(format == ImageFormat.RGBA_8888) { "image.format must be ImageFormat.RGBA_8888" }

    val result = Bitmap.createBitmap(size.width, size.height, Bitmap.Config.ARGB_8888)
    val bytes = data
    val pixelCount = size.height * size.width
    val pixels = IntArray(pixelCount)
    // Pack RGBA bytes into ARGB ints
    var offset = 0
    for (index in 0 until pixelCount) {
        // Masking with 0xff undoes sign extension: byte 0xFF is -1 as an Int and 255 after
        // masking.
        val red = bytes[offset].toInt() and 0xff
        val green = bytes[offset + 1].toInt() and 0xff
        val blue = bytes[offset + 2].toInt() and 0xff
        // Example: the bytes 0x10, 0x20, 0x30, 0x80 become 0x80102030, with alpha in the top byte
        // as Bitmap expects.
        pixels[index] = (red shl 16) or ((bytes[offset + 3].toInt() and 0xff) shl 24) or (green shl 8) or blue
        offset += 4
    }
    result.setPixels(pixels, 0, size.width, 0, 0, size.width, size.height)

    return result
}

private fun Bitmap.toImageData(): ImageData {
    val stream = ByteArrayOutputStream()
    // PNG is lossless, so the quality value of 100 does not change the output.
    compress(Bitmap.CompressFormat.PNG, 100, stream)
    return ImageData(ScreenSize(width, height), ImageFormat.PNG, stream.toByteArray())
}
