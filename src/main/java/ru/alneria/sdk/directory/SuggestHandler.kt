/*
 * Tagged union over three handler kinds: each public constructor stores its value with a byte tag
 * (0 object, 1 perform search, 2 incomplete text), and the is/as properties, equals and match all
 * branch on that tag.
 */
package ru.alneria.sdk.directory

/**
 * Хендлер подсказки. Объект может содержать разные типы хендлеров.
 */
class SuggestHandler private constructor(val `value`: Any?, private val index: Byte) {
    val isObjectHandler: Boolean
        get() = this.index == 0.toByte()
    val isPerformSearchHandler: Boolean
        get() = this.index == 1.toByte()
    val isIncompleteTextHandler: Boolean
        get() = this.index == 2.toByte()
    /**
     * The as getters return null when the tag differs instead of throwing, so check the matching
     * is property first or use match.
     */
    val asObjectHandler: SuggestObjectHandler?
        get() = if (this.index == 0.toByte()) this.`value` as SuggestObjectHandler? else null
    val asPerformSearchHandler: PerformSearchHandler?
        get() = if (this.index == 1.toByte()) this.`value` as PerformSearchHandler? else null
    val asIncompleteTextHandler: IncompleteTextHandler?
        get() = if (this.index == 2.toByte()) this.`value` as IncompleteTextHandler? else null

    constructor(`value`: SuggestObjectHandler) : this(`value`, 0.toByte())

    constructor(`value`: PerformSearchHandler) : this(`value`, 1.toByte())

    constructor(`value`: IncompleteTextHandler) : this(`value`, 2.toByte())
    /**
     * Tag and value both count, so equality needs the same kind and equal values; for example tag
     * 2 adds 62 to the value's hash.
     */
    override fun hashCode(): Int = index * 31 + (`value`?.hashCode() ?: 0)

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is SuggestHandler) return false
        return this.index == other.index && this.`value` == other.`value`
    }

    override fun toString(): String =
        "SuggestHandler(${`value`})"

    /**
     * Calls exactly one of the three lambdas, chosen by the tag, and returns its result; the else
     * branch needs a tag outside 0–2, which the public constructors never set.
     */
    fun <T> match(
        objectHandler: (obj: SuggestObjectHandler) -> T,
        performSearchHandler: (it: PerformSearchHandler) -> T,
        incompleteTextHandler: (it: IncompleteTextHandler) -> T
    ): T = when(index.toInt()) {
        0 -> objectHandler(this.`value` as SuggestObjectHandler)
        1 -> performSearchHandler(this.`value` as PerformSearchHandler)
        2 -> incompleteTextHandler(this.`value` as IncompleteTextHandler)
        else ->  throw RuntimeException("Invalid variant index")
    }

    companion object {}
}
