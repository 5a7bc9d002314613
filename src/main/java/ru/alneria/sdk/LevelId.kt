/*
 * Wraps a level identifier as a Long that defaults to 0.
 */
package ru.alneria.sdk

/**
 * Идентификатор уровня.
 */
public data class LevelId(public val `value`: Long = 0) {
    public companion object
}
