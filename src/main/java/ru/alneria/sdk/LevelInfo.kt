/*
 * Pairs a level identifier with its name as a value type.
 */
package ru.alneria.sdk

/**
 * Информация об уровне.
 */
public data class LevelInfo(
    public val `id`: LevelId,
    public val name: String,
) {
    public companion object
}
