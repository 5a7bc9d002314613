package ru.alneria.sdk

/**
 * Key loaded from file.
 */
public data class KeyFromFile(
    /**
     * Path to the key file.
     */
    val path: String
) {
    /**
     * Empty companion that allows extension functions on the type.
     */
    public companion object {}
}
