/*
 * Extension helpers on Map. clone wraps a pointer from cloneNativePtr in a new Map. The attribute
 * helpers fetch an Attributes object, change it, and close it through use.
 */
package ru.alneria.sdk.map

fun Map.clone(): Map {
    return Map(this.cloneNativePtr())
}

fun Map.setAttribute(name: String, value: AttributeValue) {
    this.attributes.use { it.setAttributeValue(name, value) }
}

fun Map.removeAttribute(name: String) {
    this.attributes.use { it.removeAttribute(name) }
}
