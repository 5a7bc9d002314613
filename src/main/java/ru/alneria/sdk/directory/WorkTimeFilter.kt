/*
 * Two-way variant for filtering by working time: it holds either a WeekTime (tag 0) or an
 * IsOpenNow (tag 1), set only through the two public constructors, and every accessor, equals and
 * match read that tag.
 */
package ru.alneria.sdk.directory

import ru.alneria.sdk.WeekTime

/**
 * Фильтрация по времени работы.
 */
class WorkTimeFilter private constructor(val `value`: Any?, private val index: Byte) {
    val isWorkTime: Boolean
        get() = this.index == 0.toByte()
    val isIsOpenNow: Boolean
        get() = this.index == 1.toByte()
    /**
     * asWorkTime and asIsOpenNow give null for the other variant rather than failing a cast.
     */
    val asWorkTime: WeekTime?
        get() = if (this.index == 0.toByte()) this.`value` as WeekTime? else null
    val asIsOpenNow: IsOpenNow?
        get() = if (this.index == 1.toByte()) this.`value` as IsOpenNow? else null

    constructor(workTime: WeekTime) : this(workTime, 0.toByte())

    constructor(isOpenNow: IsOpenNow) : this(isOpenNow, 1.toByte())
    /**
     * Hash is the tag times 31 plus the value's hash, so an IsOpenNow filter adds 31.
     */
    override fun hashCode(): Int = index * 31 + (`value`?.hashCode() ?: 0)

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is WorkTimeFilter) return false
        return this.index == other.index && this.`value` == other.`value`
    }

    override fun toString(): String =
        "WorkTimeFilter(${`value`})"

    fun <T> match(workTime: (it: WeekTime) -> T, isOpenNow: (it: IsOpenNow) -> T): T =
            when(index.toInt()) {
        0 -> workTime(this.`value` as WeekTime)
        1 -> isOpenNow(this.`value` as IsOpenNow)
        else ->  throw RuntimeException("Invalid variant index")
    }

    companion object {}
}
