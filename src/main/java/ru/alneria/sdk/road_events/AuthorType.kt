/*
 * Kinds of event author; each value equals the constant's declaration position.
 */
package ru.alneria.sdk.road_events

/**
 * Тип автора события.
 */
enum class AuthorType(val value: Int) {
    ANONYMOUS(0),
    FRIEND(1),
    INCOGNITO(2);

    companion object
}
