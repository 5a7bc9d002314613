package ru.alneria.sdk.road_events

/**
 * Информация об авторе события.
 * @param type Тип автора события.
 * @param name Имя автора в статусе "Инкогнито", "Друг" и "Аноним".
 *
 */
public data class AuthorInfo(
    val type: AuthorType,
    val name: String
) {
    /**
     * An empty companion object, which lets extension functions be declared on the type itself.
     */
    companion object
}
