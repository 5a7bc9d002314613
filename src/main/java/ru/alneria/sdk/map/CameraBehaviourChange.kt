/*
 * Bundles the behaviour a camera switched to with the reason for the switch; equality and hashing
 * combine both fields in declaration order.
 */
package ru.alneria.sdk.map

/**
 * Camera behaviour change with its reason.
 */
data class CameraBehaviourChange(val newBehaviour: CameraBehaviour, val changeReason: CameraBehaviourChangeReason) {
    override fun toString(): String {
        return "CameraBehaviourChange(newBehaviour=$newBehaviour, changeReason=$changeReason)"
    }

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is CameraBehaviourChange) return false
        return (newBehaviour == other.newBehaviour
                && changeReason == other.changeReason)
    }

    override fun hashCode(): Int {
        // The result is 31 * newBehaviour.hashCode() + changeReason.hashCode().
        var result = newBehaviour.hashCode()
        result = 31 * result + changeReason.hashCode()
        return result
    }

    companion object
}
