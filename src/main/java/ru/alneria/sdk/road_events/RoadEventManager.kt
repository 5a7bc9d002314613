package ru.alneria.sdk.road_events

import java.util.EnumSet
import ru.alneria.sdk.Context
import ru.alneria.sdk.Future
import ru.alneria.sdk.NativeObject
import ru.alneria.sdk.coordinates.GeoPoint

/**
 * Класс, обеспечивающий доступ к функциям загрузки данных о ROAD-событиях и загрузки на сервер событий
 */
class RoadEventManager : NativeObject {

    /**
     * Creates the native peer for the given SDK context; the token constructor is used first, with
     * 0 as a placeholder, until _constructor fills it in.
     */
    constructor(context: Context) : this(0L) {
        _constructor(context)
    }

    /**
     * Сообщить о новом аварийном событии
     *
     * @param point - точка, в которой событие произошло
     * @param lanes - полосы, которые блокированы событием
     * @param text - дополнительная текстовая информация (должна содержать хотя бы 1 печатный символ)
     *
     * @return [AddEventResult] до/после отправки
     */
    external fun createAccident(
        point: GeoPoint,
        lanes: EnumSet<Lane>,
        text: String?
    ): Future<AddEventResult>

    /**
     * Сообщить о радаре
     *
     * @param point - точка, где находится радар
     * @param text - дополнительная текстовая информация (должна содержать хотя бы 1 печатный символ)
     *
     * @return [AddEventResult] до/после отправки
     */
    external fun createCamera(
        point: GeoPoint,
        text: String?
    ): Future<AddEventResult>

    /**
     * Сообщить о новом текстовом событии
     *
     * @param point - точка, к которой привязан комментарий
     * @param text - текст сообщения (должен содержать хотя бы 1 печатный символ)
     *
     * @return [AddEventResult] до/после отправки
     */
    external fun createComment(
        point: GeoPoint,
        text: String,
    ): Future<AddEventResult>

    /**
     * Сообщить о новом событии, не отнессeнном к другим подклассам
     *
     * @param point - точка, в которой событие произошло
     * @param lanes - полосы, которые блокированы событием
     * @param text - дополнительная текстовая информация (должна содержать хотя бы 1 печатный символ)
     *
     * @return [AddEventResult] до/после отправки
     */
    external fun createOther(
        point: GeoPoint,
        lanes: EnumSet<Lane>,
        text: String?
    ): Future<AddEventResult>

    /**
     * Сообщить о новом информационном событии
     *
     * @param point - точка, к которой привязано событие
     * @param text - текст сообщения (должен содержать хотя бы 1 печатный символ)
     *
     * @return [AddEventResult] до/после отправки
     */
    external fun createRoadRestriction(
        point: GeoPoint,
        text: String,
    ): Future<AddEventResult>

    /**
     * Сообщить о ремонтных работах
     *
     * @param point - точка, в которой событие произошло
     * @param lanes - полосы, которые блокированы событием
     * @param text - дополнительная текстовая информация (должна содержать хотя бы 1 печатный символ)
     *
     * @return [AddEventResult] до/после отправки
     */
    external fun createRoadWorks(
        point: GeoPoint,
        lanes: EnumSet<Lane>,
        text: String?
    ): Future<AddEventResult>


    /**
     * Kept empty so that extension functions can be declared on the companion.
     */
    companion object {
    }

    /**
     * Releases the native peer when the object is collected, in case close was not called.
     */
    protected fun finalize() {
        close()
    }

    /**
     * Wraps an existing native handle; the object takes over the token and frees it on close.
     */
    constructor(private_token: Long): super(private_token)

    /**
     * Binds this object to a new native manager built for the context.
     */
    private external fun _constructor(context: Context)
}
