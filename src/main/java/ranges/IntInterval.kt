/*
 * Closed Int range built on IntProgression with step 1. Equality treats every empty interval as
 * equal, and they all hash to -1. The suppress annotation lets the class reach IntProgression's
 * internal constructor.
 */
@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE")

package ranges

class IntInterval : IntProgression {
    constructor(start: Int, endInclusive: Int) : super(start, endInclusive, 1) {
    }

    override fun equals(other: Any?): Boolean {
        if (other is IntInterval) {
            // For example, IntInterval(5, 2) equals EMPTY (1..0) because both are empty.
            return isEmpty() && other.isEmpty() || (start == other.start && endInclusive == other.endInclusive)
        }
        return false
    }

    
        operator fun contains(i: Int) : Boolean {
        return start <= i && i <= endInclusive
    }

        val endInclusive : Int get() = last

        val start : Int get() = first

    override fun hashCode(): Int = if (isEmpty()) -1 else (31 * start + endInclusive)

    override    fun isEmpty(): Boolean = start > endInclusive

    override    fun toString(): String = start.toString() + ".." + endInclusive

    companion object {

                val EMPTY: IntInterval = IntInterval(1, 0)
    }

}
