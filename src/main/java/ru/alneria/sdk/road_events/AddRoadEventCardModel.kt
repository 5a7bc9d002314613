/*
 * Holds the state of the add-road-event card as stateful channels that views observe, and turns
 * user actions into updates of those channels. onEventTypeClicked, onLaneClicked and
 * onDescriptionEntered write the private mutable channels, and canSelectLanesChannel and
 * canSendChannel are derived from them. At construction the model subscribes to the camera's size,
 * padding and position point and keeps markerPositionChannel at the matching screen point.
 * onSendClicked reads the current values and camera point, awaits sendEvent and publishes the
 * outcome on resultChannel; close cancels that work and releases the camera and subscriptions.
 */
package ru.alneria.sdk.road_events

import java.util.EnumSet

import kotlinx.coroutines.MainScope
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch

import ru.alneria.sdk.Channel
import ru.alneria.sdk.MutableChannel
import ru.alneria.sdk.MutableStatefulChannel
import ru.alneria.sdk.ScreenSize
import ru.alneria.sdk.StatefulChannel
import ru.alneria.sdk.await
import ru.alneria.sdk.map
import ru.alneria.sdk.mapChannels
import ru.alneria.sdk.map.CameraPositionPoint
import ru.alneria.sdk.map.Map
import ru.alneria.sdk.map.Padding
import ru.alneria.sdk.map.ScreenPoint
import ru.alneria.sdk.platform.DirectUiThreadExecutor
import ru.alneria.sdk.road_events.AddRoadEventCardModelKt.sendEvent

/**
 * Модель данных карточки событий дорожного движения
 * @param roadEventManager Сервис доступа к роад ивентам
 * @param map Карта
 */
class AddRoadEventCardModel(
    private val roadEventManager: RoadEventManager,
    private val map: Map
): AutoCloseable {
    /**
     * Starts at ACCIDENT, so a fresh card allows lane selection and can be sent with an empty
     * description.
     */
    private val _eventTypeChannel = MutableStatefulChannel(RoadEventType.ACCIDENT)
    /**
     * Канал типа сообщения о событии дорожного движения
     */
    val eventTypeChannel: StatefulChannel<RoadEventType> = _eventTypeChannel

    /**
     * Starts with no lanes selected; onLaneClicked replaces this set instead of editing it.
     */
    private val _lanesChannel =
        MutableStatefulChannel(EnumSet.noneOf<Lane>(Lane::class.java))

    /**
     * Канал выбора стороны проезда
     */
    val lanesChannel: StatefulChannel<EnumSet<Lane>> = _lanesChannel

    /**
     * Канал для контроля состояния выбора стороны проезда
     */
    val canSelectLanesChannel: StatefulChannel<Boolean> = eventTypeChannel.map { eventType ->
        eventType == RoadEventType.ACCIDENT ||
                eventType == RoadEventType.ROAD_WORKS ||
                eventType == RoadEventType.OTHER
    }

    private val _descriptionChannel = MutableStatefulChannel("")
    /**
     * Канал текстового сообщения о событии дорожного движения
     */
    val descriptionChannel: StatefulChannel<String> = _descriptionChannel

    /**
     * Stays at (0, 0) until the first camera size, padding or position update arrives.
     */
    private val _markerPositionChannel = MutableStatefulChannel(ScreenPoint(0f, 0f))
    /**
     * Канал позиции маркера редактируемого дорожного события на экране устройтва
     */
    val markerPositionChannel: StatefulChannel<ScreenPoint> = _markerPositionChannel

    /**
     * Канал возможности нажатия кнопки отправки сообщения
     */
    val canSendChannel: StatefulChannel<Boolean> =
        mapChannels(eventTypeChannel, descriptionChannel) { eventType, description ->
            (eventType != RoadEventType.COMMENT &&
                eventType != RoadEventType.OTHER &&
                eventType != RoadEventType.ROAD_RESTRICTION)
            || description.isNotEmpty()
        }

    /**
     * Has no initial value, unlike the stateful channels; each completed send pushes one result.
     */
    private val _resultChannel = MutableChannel<AddEventResult>()
    /**
     * Канал результата отправки сообщения
     */
    val resultChannel: Channel<AddEventResult> = _resultChannel


    /**
     * The send coroutine runs on the main dispatcher; cancelling this scope drops any send still
     * awaiting its result.
     */
    private val coroutineScope = MainScope()

    private val closeables = mutableListOf<AutoCloseable>()

    init {
        val camera = map.camera
        closeables.add(camera)

        // Each handler takes the changed value from its channel and reads the other two from the
        // camera, so the marker is always recomputed from a current set of all three inputs.
        closeables.add(
            camera.sizeChannel.connect(DirectUiThreadExecutor) {
                updateMarkerPosition(it, camera.positionPoint, camera.padding)
            }
        )

        closeables.add(
            camera.paddingChannel.connect(DirectUiThreadExecutor) { padding ->
                updateMarkerPosition(camera.size, camera.positionPoint, padding)
            }
        )
        closeables.add(
            camera.positionPointChannel.connect(DirectUiThreadExecutor) { positionPoint ->
                updateMarkerPosition(camera.size, positionPoint, camera.padding)
            }
        )
    }

    /**
     * Treats the position point as fractions of the area inside the padding: width 1000 with left
     * and right padding 100 and x 0.5 gives lerp(100, 900, 0.5) = 500.
     */
    private fun updateMarkerPosition(size: ScreenSize, positionPoint: CameraPositionPoint, padding: Padding) {
        fun lerp(start: Float, end: Float, fraction: Float): Float =
            start + (end - start) * fraction

        val left = padding.left.toFloat()
        val right = (size.width - padding.right).toFloat()
        val top = padding.top.toFloat()
        val bottom = (size.height - padding.bottom).toFloat()

        val x = lerp(left, right, positionPoint.x)
        val y = lerp(top, bottom, positionPoint.y)

        _markerPositionChannel.value = ScreenPoint(x, y)
    }

    /**
     * The scope is cancelled first, so a pending send cannot publish a result after the camera and
     * subscriptions are released.
     */
    override fun close() {
        coroutineScope.cancel()
        closeables.forEach { it.close() }
        closeables.clear()
    }

    /**
     * Вызывается при изменении текстового описания редактируемого дорожного события
     * @param description Текстовое описание
     */
    fun onDescriptionEntered(description: String) {
        _descriptionChannel.value = description
    }

    /**
     * Вызывается при выборе типа редактируемого дорожного события
     * @param type Тип дорожного события
     */
    fun onEventTypeClicked(type: RoadEventType) {
        _eventTypeChannel.value = type
    }

    /**
     * Вызывается при выборе стороны проезда
     * @param lane Сторона проезда
     */
    fun onLaneClicked(lane: Lane) {
        // The lane is toggled in a clone, so the previously published set is never mutated: a set
        // holding the lane loses it, one without it gains it.
        _lanesChannel.value = _lanesChannel.value.clone().also { lanes ->
            if (lanes.contains(lane)) lanes.remove(lane)
            else lanes.add(lane)
        }
    }

    /**
     * Вызывается при нажатии кнопки отправки сообщения
     */
    fun onSendClicked() {
        coroutineScope.launch {
            // The point is read at send time rather than when the card opened, and use closes the
            // camera obtained here once it is read.
            val point = map.camera.use {
                it.position.point
            }

            // Type, lanes and description are read when the coroutine runs, and it suspends on
            // await until sendEvent's result is ready.
            val result = sendEvent(
                roadEventManager,
                eventTypeChannel.value,
                point,
                lanesChannel.value,
                descriptionChannel.value
            ).await()

            // Обрабатываем результат асинхронной операции
            _resultChannel.send(result)
        }
    }

}
