package ru.alneria.sdk.map

/** Единица длины SI, метр. */
data class Meter(
    val value: Float = 0f
) {
    /**
     * Empty companion, so extensions can be declared on Meter.Companion.
     */
    companion object {}
}
