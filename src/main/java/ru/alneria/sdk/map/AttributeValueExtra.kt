/*
 * Factories widening Float to the Number variant, and Int and Color to the Integer variant.
 */
package ru.alneria.sdk.map

fun AttributeValue(value: Float) = AttributeValue(value.toDouble())

fun AttributeValue(value: Int) = AttributeValue(value.toLong())

fun AttributeValue(value: Color) = AttributeValue(value.argb.toLong() and 0xFFFFFFFFL)
