/*
 * Off/on switch whose constants carry the integer codes 0 and 1.
 */
package ru.alneria.sdk.map

enum class FollowTilt(val value: Int) {
    OFF(0),
    ON(1);

    companion object
}
