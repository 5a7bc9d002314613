/*
 * Wraps a native map object as a MapObject: it closes its handle when finalized, and each read of
 * id asks native code for the DgisObjectId.
 */
package ru.alneria.sdk.map

import ru.alneria.sdk.DgisObjectId

public class DgisMapObject internal constructor(handle: Long) : MapObject(handle) {
    internal companion object

    protected override fun finalize() {
        close()
    }

    private external fun _id(): DgisObjectId

    public val id: DgisObjectId
        get() = _id()
}
