/*
 * Opaque holder of autocomplete parameters, made by SuggestQueryBuilder.build() for
 * SearchManager.suggest.
 */
package ru.alneria.sdk.directory

import ru.alneria.sdk.NativeObject

/**
 * Параметры автодополнения.
 */
class SuggestQuery internal constructor(handle: Long) : NativeObject(handle) {

    @Suppress("unused")
    protected fun finalize() {
        close()
    }

    companion object {}
}
