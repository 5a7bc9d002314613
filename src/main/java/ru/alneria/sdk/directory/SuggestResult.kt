package ru.alneria.sdk.directory

import ru.alneria.sdk.NativeObject

/**
 * Информация о результатах автодополнения, в нем хранится список подсказок.
 */
class SuggestResult internal constructor(handle: Long) : NativeObject(handle) {

    /**
     * Each read crosses into native code and builds the list again.
     */
    val suggests: List<Suggest>
        get() = _suggests()

    private external fun _suggests(): List<Suggest>

    @Suppress("unused")
    protected fun finalize() {
        // Frees the native result together with the suggestions it holds.
        close()
    }

    companion object {}
}
