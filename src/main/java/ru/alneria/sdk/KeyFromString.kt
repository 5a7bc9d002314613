package ru.alneria.sdk

/**
 * Key loaded from string.
 */
public data class KeyFromString(
    /**
     * Key contents.
     */
    val contents: String
) {
    /**
     * Empty companion that allows extension functions on the type.
     */
    public companion object {}
}
