package ru.alneria.sdk.road_events

import ru.alneria.sdk.Future
import ru.alneria.sdk.NativeObject
import ru.alneria.sdk.ScreenSize
import ru.alneria.sdk.TimePoint

/**
 * Фотограция, прикреплённая к объекту карты.
 */
class RoadEventPhoto
/**
 * The token refers to a native photo object; every property reads from it on each access, so
 * values are not cached on the Kotlin side.
 */
constructor(private_token: Long)
    : NativeObject(private_token) {

    /**
     * Предоставляет дополнительную информацию об авторе фотографии [RoadEventPhoto].
      */
    val author: AuthorInfo
        get() = _author()

    /**
     *  Предоставляет URL, по которому можно получить изображение в оригинальном разрешении.
      */
    val photoUrl: String
        get() = _photoUrl()

    /**
     * Объект для удаления собственных фотографий [RoadEventPhoto].
     */
    val remover: Remover
        get() = _remover()

    /**
     * Предоставляет момент загрузки фотографии [RoadEventPhoto] пользователем на сервер.
     */
    val timestamp: TimePoint
        get() = _timestamp()

    private external fun _author(): AuthorInfo

    private external fun _photoUrl(): String

    private external fun _remover(): Remover

    private external fun _timestamp(): TimePoint

    /**
     * Предоставляет URL, по которому можно получить изображение в указанном разрешении.
     *
     * @param size - размер изображения
     */
    external fun previewUrl(size: ScreenSize): String

    /**
     * Пожаловаться на объект
     */
    external fun report(): Future<ActionResult>

    // Frees the native photo when it is garbage collected, in case close was not called.
    protected fun finalize() {
        close()
    }

    companion object {
    }
}
