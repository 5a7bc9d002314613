/*
 * Provides a native map Source whose highlighted objects can be read as a list, watched through a
 * StatefulChannel, or changed with setHighlighted. The companion's createOnlineDgisSource builds a
 * Source from a Context in native code. Each property read calls native code again.
 */
package ru.alneria.sdk.map

import ru.alneria.sdk.Context
import ru.alneria.sdk.DgisObjectId
import ru.alneria.sdk.StatefulChannel

public class DgisSource internal constructor(handle: Long) : Source(handle) {
    internal companion object {
        @JvmStatic
        external fun createOnlineDgisSource(context: Context): Source
    }

    protected override fun finalize() {
        close()
    }

    private external fun _highlightedObjects(): List<DgisObjectId>

    public val highlightedObjects: List<DgisObjectId>
        get() = _highlightedObjects()

    private external fun _highlightedObjectsChannel(): StatefulChannel<List<DgisObjectId>>

    public val highlightedObjectsChannel: StatefulChannel<List<DgisObjectId>>
        get() = _highlightedObjectsChannel()

    public external fun setHighlighted(objects: List<DgisObjectId>, highlighted: Boolean)
}
