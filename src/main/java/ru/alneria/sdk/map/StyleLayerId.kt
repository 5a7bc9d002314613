/*
 * Wraps a layer identifier string as a value type compared by its text.
 */
package ru.alneria.sdk.map

data class StyleLayerId(
    val id: String
) {
    companion object {

    }
}
