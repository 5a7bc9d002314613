/*
 * Holds one integer map identifier, zero by default, compared by value as a data class.
 */
package ru.alneria.sdk.map

data class MapId(
    val value: Int = 0
) {
    public companion object
}
