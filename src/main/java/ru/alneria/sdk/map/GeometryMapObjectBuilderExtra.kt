/*
 * Overloads setObjectAttribute for plain Kotlin values and Color by wrapping each in
 * AttributeValue and forwarding to the builder's native setObjectAttribute. Each returns the
 * GeometryMapObjectBuilder from that call, so calls can chain.
 */
package ru.alneria.sdk.map

fun GeometryMapObjectBuilder.setObjectAttribute(name: String, value: Double) =
    setObjectAttribute(name, AttributeValue(value))

fun GeometryMapObjectBuilder.setObjectAttribute(name: String, value: Float) =
    setObjectAttribute(name, AttributeValue(value))

/**
 * Int and Long have separate overloads, so a literal 5 resolves here and 5L to the Long one. Each
 * reaches the AttributeValue constructor for its own type.
 */
fun GeometryMapObjectBuilder.setObjectAttribute(name: String, value: Int) =
    setObjectAttribute(name, AttributeValue(value))

fun GeometryMapObjectBuilder.setObjectAttribute(name: String, value: Long) =
    setObjectAttribute(name, AttributeValue(value))

fun GeometryMapObjectBuilder.setObjectAttribute(name: String, value: String) =
    setObjectAttribute(name, AttributeValue(value))

fun GeometryMapObjectBuilder.setObjectAttribute(name: String, value: Color) =
    setObjectAttribute(name, AttributeValue(value))

fun GeometryMapObjectBuilder.setObjectAttribute(name: String, value: Boolean) =
    setObjectAttribute(name, AttributeValue(value))

fun GeometryMapObjectBuilder.setObjectAttribute(name: String, value: ByteArray) =
    setObjectAttribute(name, AttributeValue(value))
