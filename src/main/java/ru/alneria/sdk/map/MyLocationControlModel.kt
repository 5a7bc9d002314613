package ru.alneria.sdk.map

import ru.alneria.sdk.NativeObject
import ru.alneria.sdk.StatefulChannel

/**
 * Позволяет представлять состояние кнопки привязки к моей позиции на экране и
 * обрабатывать нажатие.
 */
class MyLocationControlModel : NativeObject {

    /**
     * Wraps an existing native handle; the public constructor passes 0 and then fills the handle
     * in through the native _constructor.
     */
    internal constructor(handle: Long) : super(handle)

    
    /**
     * Создание модели кнопки привязки к текущей позиции.
     *
     * @param map Карта, с которой связано управление.
     * @param transitionType Тип перехода между текущим и целевым состоянием камеры.
     */
    constructor(map: Map, transitionType: TransitionType = TransitionType.SMOOTH) : this(0) {
        // Runs after this(0), so the object exists with a zero handle until the native side sets
        // it.
        _constructor(map, transitionType)
    }

    /** Состояние слежения камеры за текущей позицией.  */
    val followState: CameraFollowState
        get() = _followState()

    /** Канал с состоянием слежения камеры за текущей позицией.  */
    val followStateChannel: StatefulChannel<CameraFollowState>
        get() = _followStateChannel()

    /** Включена ли привязка к текущей позиции.  */
    val isEnabled: Boolean
        get() = _isEnabled()

    /** Канал состояния включенности привязки к текущей позиции.  */
    val isEnabledChannel: StatefulChannel<Boolean>
        get() = _isEnabledChannel()


    /** Обработчик нажатия на кнопку. */
    external fun onClicked()

    private external fun _constructor(map: Map, transitionType: TransitionType)
    private external fun _followState(): CameraFollowState
    private external fun _followStateChannel(): StatefulChannel<CameraFollowState>
    private external fun _isEnabled(): Boolean
    private external fun _isEnabledChannel(): StatefulChannel<Boolean>
    /**
     * Closes the native object on garbage collection if the owner never called close();
     * MyLocationControl closes it explicitly on detach.
     */
    fun finalize() {
        close()
    }

    /**
     * An empty companion object still gives room for extension functions on the type.
     */
    companion object
}
