package ru.alneria.sdk.update

import ru.alneria.sdk.NativeObject

/**
 * Менеджер пакетов данных SDK.
 */
class PackageManager internal constructor(handle: Long) : NativeObject(handle) {
    /**
     * Запускает проверку обновлений установленных пакетов.
     */
    external fun checkForUpdates()

    protected fun finalize() {
        close()
    }

    companion object
}
