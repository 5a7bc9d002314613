/*
 * Wraps a building identifier as a Long that defaults to 0.
 */
package ru.alneria.sdk

/**
 * Building identifier.
 */
public data class BuildingId(val value: Long = 0) {
    public companion object;
}
