/*
 * Pairs an optional follow position with a transition type that defaults to SMOOTH; equality and
 * hashing compare both fields.
 */
package ru.alneria.sdk.map

/**
 * Camera behaviour setup.
 */
data class CameraBehaviour(val position: FollowPosition?, val transitionType: TransitionType = TransitionType.SMOOTH) {
    override fun toString(): String {
        return "CameraBehaviour(position=$position, transitionType=$transitionType)"
    }

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is CameraBehaviour) return false
        return (position == other.position
                && transitionType == other.transitionType)
    }

    override fun hashCode(): Int {
        // A null position hashes to 0 through Kotlin's nullable hashCode, so a behaviour without a
        // position still hashes.
        var result = position.hashCode()
        result = 31 * result + transitionType.hashCode()
        return result
    }

    companion object
}
