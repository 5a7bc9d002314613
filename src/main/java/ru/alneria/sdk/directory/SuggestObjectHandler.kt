package ru.alneria.sdk.directory

import ru.alneria.sdk.NativeObject

/**
 * Хендлер подсказки от объекта - при использовании такой подсказки объект
 * возвращается в поток выдачи.
 */
class SuggestObjectHandler internal constructor(handle: Long) : NativeObject(handle) {

    /**
     * Reading this calls native code and returns the directory object behind the suggestion.
     */
    val item: DirectoryObject
        get() = _item()

    private external fun _item(): DirectoryObject

    @Suppress("unused")
    protected fun finalize() {
        // Frees the native handler when it is collected.
        close()
    }

    companion object {}
}
