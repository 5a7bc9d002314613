/*
 * One autocomplete suggestion backed by a native handle: title and subtitle as MarkedUpText, its
 * SuggestedType, and a SuggestHandler variant to act on.
 */
package ru.alneria.sdk.directory

import ru.alneria.sdk.NativeObject

/**
 * Подсказка из автоматического дополнения.
 */
class Suggest internal constructor(handle: Long) : NativeObject(handle) {

    /**
     * Each getter fetches from native code on every access; no value is stored in Kotlin.
     */
    val handler: SuggestHandler
        get() = _handler()
    val subtitle: MarkedUpText
        get() = _subtitle()
    val suggestedType: SuggestedType
        get() = _suggestedType()
    val title: MarkedUpText
        get() = _title()

    private external fun _handler(): SuggestHandler

    private external fun _subtitle(): MarkedUpText

    private external fun _suggestedType(): SuggestedType

    private external fun _title(): MarkedUpText

    @Suppress("unused")
    protected fun finalize() {
        close()
    }

    companion object {}
}
