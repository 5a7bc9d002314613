package ru.alneria.sdk.road_events

/**
 * Результат отправки нового дорожного события.
 */
enum class AddEventResult(val value: Int) {
    OK(0),
    ERROR(1);

    companion object
}
