/*
 * Holds exactly one of three config payloads, or none, tagged by a private byte. Only the public
 * constructors set that tag, so the tag and the payload type always match. The predicates, the
 * nullable casts and match all branch on the tag alone.
 */
package ru.alneria.sdk

// index selects the variant: 0 none, 1 asset, 2 file, 3 string
class VendorConfig private constructor(val value: Any, private val index: Byte){
    /**
     * The none variant stores Unit as its payload, so toString prints VendorConfig(kotlin.Unit).
     */
    constructor() : this(Unit, 0)

    constructor(fromAsset: VendorConfigFromAsset) : this(fromAsset, 1)

    constructor(fromFile: VendorConfigFromFile) : this(fromFile, 2)

    constructor(fromString: VendorConfigFromString) : this(fromString, 3)

    val isNone: Boolean get() = index == 0.toByte()

    val isFromAsset: Boolean get() = index == 1.toByte()

    val isFromFile: Boolean get() = index == 2.toByte()

    val isFromString: Boolean get() = index == 3.toByte()

    /**
     * Returns null instead of throwing when the tag differs, so callers can chain with ?. safely.
     */
    val asFromAsset: VendorConfigFromAsset? get() = if (index == 1.toByte()) this.value as VendorConfigFromAsset else null

    val asFromFile: VendorConfigFromFile? get() = if (index == 2.toByte()) this.value as VendorConfigFromFile else null

    val asFromString: VendorConfigFromString? get() = if (index == 3.toByte()) this.value as VendorConfigFromString else null

    companion object{

    }

    /**
     * Exactly one lambda runs, chosen by the tag. The else branch cannot be reached through the
     * public constructors.
     */
    fun <T> match(none: () -> T,fromAsset: (fromAsset:VendorConfigFromAsset) -> T, fromFile: (fromFile:VendorConfigFromFile) -> T, fromString: (fromString:VendorConfigFromString) -> T): T = when (this.index) {
    0.toByte() -> none()
    1.toByte() -> fromAsset(this.value as VendorConfigFromAsset)
    2.toByte() -> fromFile(this.value as VendorConfigFromFile)
    3.toByte() -> fromString(this.value as VendorConfigFromString)
    else -> throw RuntimeException("Invalid variant index")
}

    override fun toString(): String = "VendorConfig(${value})"

    /**
     * Both tag and payload must match. Two none values are equal because Unit equals itself.
     */
    override fun equals(other: Any?): Boolean = when {
        this === other -> true
         other !is VendorConfig -> false
         else -> this.index == other.index && this.value == other.value
        }
        /**
         * Weighting the tag by 31 separates variants with equal payloads. For example, tags 1 and
         * 2 over the same hash differ by 31.
         */
        override fun hashCode(): Int = this.index.toInt() * 31 + value.hashCode()
        }
