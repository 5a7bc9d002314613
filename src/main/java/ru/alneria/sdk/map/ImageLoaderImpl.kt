/*
 * A native ImageLoader whose load returns ImageData or null. Finalization closes the handle.
 */
package ru.alneria.sdk.map

import ru.alneria.sdk.NativeObject

internal class ImageLoaderImpl internal constructor(handle: Long) : NativeObject(handle), ImageLoader {

    protected fun finalize() {
        close()
    }

    override external fun load(): ImageData?
    companion object { }
}
