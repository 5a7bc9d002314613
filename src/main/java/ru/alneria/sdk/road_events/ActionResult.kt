package ru.alneria.sdk.road_events

/**
 * Результат действия над дорожным событием (отметка, сброс, удаление, жалоба).
 */
enum class ActionResult(val value: Int) {
    OK(0),
    ERROR(1);

    companion object
}
