/*
 * Lists two transition modes, each carrying a fixed integer code in value.
 */
package ru.alneria.sdk.map

enum class TransitionType(val value: Int) {
    SMOOTH(0),
    INSTANT(1);

    companion object {

    }
}
