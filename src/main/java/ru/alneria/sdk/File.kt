/*
 * Wraps a native file object that is built from a path or from the native asset and string
 * factories, and closed on finalization.
 */
package ru.alneria.sdk

class File internal constructor(handle: Long) : NativeObject(handle) {
    /**
     * Passes handle 0 to NativeObject first, so _constructor can only run with the path after the
     * base object exists.
     */
    constructor(path: String) : this(0) {
        this._constructor(path)
    }

    private external fun _constructor(path: String)

    companion object {
        @JvmStatic
        external fun fromAsset(context: Context, path: String) : File

        @JvmStatic
        external fun fromString(path: String) : File
    }

    protected fun finalize() {
        this.close()
    }
}
