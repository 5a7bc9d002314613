package ru.alneria.sdk

/**
 * Key loaded from asset.
 */
public data class KeyFromAsset(
    /**
     * Path to the key file in assets.
     */
    val path: String
) {
    /**
     * Empty companion that allows extension functions on the type.
     */
    public companion object {}
}
