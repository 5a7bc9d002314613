package ru.alneria.sdk.map

import ru.alneria.sdk.Duration

/**
 * Контроллер следования камеры за геолокацией на карте.
 */
class PlatformLocationFollowController internal constructor(handle: Long) : FollowController(handle) {
    /**
     * Создаёт экземпляр контроллера.
     *
     * @param map Карта.
     */
    constructor(map: Map) : this(0) {
        // Starts from a zero handle; the native constructor then binds the controller to the given
        // map.
        _constructor(map)
    }


    /**
     * Установить длительность анимации камеры.
     *
     * @param value Длительность анимации.
     */
    external fun setAnimationDuration(value: Duration)

    private external fun _constructor(map: Map)
    /**
     * Releases the native handle when it is collected.
     */
    override fun finalize() {
        close()
    }

    companion object
}
