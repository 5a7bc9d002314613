/*
 * Holds x and y anchor values, both defaulting to 0.5.
 */
package ru.alneria.sdk.map

data class Anchor(
        val x: Float = 0.5f,
        val y: Float = 0.5f
) {
    companion object
}
