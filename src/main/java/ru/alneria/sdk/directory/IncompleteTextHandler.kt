package ru.alneria.sdk.directory

import ru.alneria.sdk.NativeObject

/**
 * Incomplete text handler is used to append a suggested text to the current query text.
 */
class IncompleteTextHandler internal constructor(handle: Long) : NativeObject(handle) {
    /**
     * Releases the native handle when the wrapper is garbage collected, so the native text is not
     * leaked if close is never called.
     */
    fun finalize() = close()

    /**
     * Each read of queryText crosses into native code and builds a new String.
     */
    private external fun _queryText(): String

    /**
     * New query text. The text of the current query with a suggested text appended to it.
     */
    val queryText: String
        get() = _queryText()

    companion object
}
