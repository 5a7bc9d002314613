/*
 * Four geometry kinds, POINT through COMPLEX, with integer values 0 to 3.
 */
package ru.alneria.sdk.geometry

/**
 * Вид геометрии.
 */
enum class GeometryKind(val value: Int) {
    POINT(0),
    POLYLINE(1),
    POLYGON(2),
    COMPLEX(3);

    companion object
}
