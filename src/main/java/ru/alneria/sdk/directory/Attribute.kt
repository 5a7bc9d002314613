package ru.alneria.sdk.directory

/**
 * Атрибут организации.
 */
data class Attribute(
    /**
     * Тэг атрибута.
     */
    val tag: String,
    /**
     * Значение атрибута.
     */
    val value: String,
) {
    /**
     * Empty companion object that lets extension functions hang off Attribute itself.
     */
    companion object
}
