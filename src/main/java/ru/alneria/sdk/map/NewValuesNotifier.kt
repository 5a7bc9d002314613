package ru.alneria.sdk.map

import ru.alneria.sdk.NativeObject

/**
 * Интерфейс к объекту, отслеживающему изменения на карте и показывающему их.
 */
class NewValuesNotifier internal constructor(handle: Long) : NativeObject(handle) {


    /** Сигнализирует, что все изменения готовы показаться на карте.  */
    external fun sendNotification()


    /**
     * Releases the native handle when it is collected.
     */
    fun finalize() {
        close()
    }

    companion object
}
