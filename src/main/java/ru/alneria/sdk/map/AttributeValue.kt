package ru.alneria.sdk.map

import kotlin.collections.Map

/**
 * Attribute value.
 * See [Attributes] and [Marker].
 */
class AttributeValue
{
    /**
     * Construct Nil attribute value.
     */
    constructor() : this(Unit, 0)

    /**
     * Construct Bool attribute value.
     * @param boolean Bool.
     */
    constructor(boolean: Boolean) : this(boolean, 1)

    /**
     * Construct Number attribute value.
     * @param number Number.
     */
    constructor(number: Double) : this(number, 2)

    /**
     * Construct Integer attribute value.
     * @param integer Integer.
     */
    constructor(integer: Long) : this(integer, 3)

    /**
     * Construct String attribute value.
     * @param string String.
     */
    constructor(string: String) : this(string, 4)

    /**
     * Construct Data attribute value.
     * @param data Data.
     */
    constructor(data: ByteArray) : this(data, 5)

    /**
     * Construct Array attribute value.
     * @param array Array.
     */
    constructor(array: List<AttributeValue>) : this(array, 6)

    /**
     * Construct Object attribute value.
     * @param item Object.
     */
    constructor(item: Map<String, AttributeValue>) : this(item, 7)

    /**
     * Is value Empty.
     */
    val isEmpty: Boolean
        get() {
            // True only for the Nil variant; an empty string, array or map is not empty here.
            return index == 0
        }
    /**
     * Is value Boolean.
     */
    val isBoolean: Boolean
        get() {
            return index == 1
        }
    /**
     * Is value Number.
     */
    val isNumber: Boolean
        get() {
            return index == 2
        }
    /**
     * Is value Integer.
     */
    val isInteger: Boolean
        get() {
            return index == 3
        }
    /**
     * Is value String.
     */
    val isString: Boolean
        get() {
            return index == 4
        }
    /**
     * Is value Data.
     */
    val isData: Boolean
        get() {
            return index == 5
        }
    /**
     * Is value Array.
     */
    val isArray: Boolean
        get() {
            return index == 6
        }
    /**
     * Is value Object.
     */
    val isObject: Boolean
        get() {
            return index == 7
        }

    /**
     * Stored variant value.
     */
    val value: Any?
    /**
     * Get Bool value.
     * @return Bool or `null` if value is not Bool.
     */
    val asBoolean: Boolean?
        get() {
            // Each as* getter checks the tag first, so the cast matches what the constructor
            // stored and a wrong variant yields null rather than an exception.
            return if (index == 1) value as Boolean? else null
        }
    /**
     * Get Number value.
     * @return Number or `null` if value is not Number.
     */
    val asNumber: Double?
        get() {
            return if (index == 2) value as Double? else null
        }
    /**
     * Get Integer value.
     * @return Number or `null` if value is not Integer.
     */
    val asInteger: Long?
        get() {
            return if (index == 3) value as Long? else null
        }
    /**
     * Get String value.
     * @return String or `null` if value is not String.
     */
    val asString: String?
        get() {
            return if (index == 4) value as String? else null
        }
    /**
     * Get Data value.
     * @return Data or `null` if value is not Data.
     */
    val asData: ByteArray?
        get() {
            return if (index == 5) value as ByteArray? else null
        }
    /**
     * Get Array value.
     * @return Array or `null` if value is not Array.
     */
    val asArray: List<AttributeValue>?
        get() {
            // Element types are erased at runtime, but tag 6 is only ever stored by the
            // List<AttributeValue> constructor.
            return if (index == 6) value as List<AttributeValue>? else null
        }
    /**
     * Get Object value.
     * @return Object or `null` if value is not Object.
     */
    val asObject: Map<String, AttributeValue>?
        get() {
            return if (index == 7) value as Map<String, AttributeValue>? else null
        }

    // Variant tag: 0 Nil, 1 Bool, 2 Number, 3 Integer, 4 String, 5 Data, 6 Array, 7 Object. Only
    // the private constructor sets it, and each public constructor passes a fixed tag, so it is
    // always 0..7.
    private val index: Int

    /**
     * Match variant value.
     * @param empty Callback for Nil variant.
     * @param boolean Callback for Bool variant.
     * @param number Callback for Number variant.
     * @param integer Callback for Integer variant.
     * @param string Callback for String variant.
     * @param data Callback for Data variant.
     * @param array Callback for Array variant.
     * @param item Callback for Object variant.
     */
    fun <T> match(
            empty: () -> T,
            boolean: (Boolean) -> T,
            number: (Double) -> T,
            integer: (Long) -> T,
            string: (String) -> T,
            data: (ByteArray) -> T,
            array: (List<AttributeValue>) -> T,
            item: (Map<String, AttributeValue>) -> T
    ): T {
        // Exactly one callback runs. The else branch cannot be reached through the public
        // constructors, because the tag is always 0..7.
        return when (index) {
            0 -> empty()
            1 -> boolean(value as Boolean)
            2 -> number(value as Double)
            3 -> integer(value as Long)
            4 -> string(value as String)
            5 -> data(value as ByteArray)
            6 -> array(value as List<AttributeValue>)
            7 -> item(value as Map<String, AttributeValue>)
            else -> throw RuntimeException("Invalid variant index")
        }
    }

    override fun toString(): String {
        // Only the value is printed, so Nil shows as "AttributeValue(kotlin.Unit)".
        return "AttributeValue($value)"
    }

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is AttributeValue) return false
        // Data values hold a ByteArray, whose equals is identity, so equal bytes in different
        // arrays are not equal.
        return (index == other.index
                && value == other.value)
    }

    override fun hashCode(): Int {
        var result = index.toInt()
        // For Bool true: 31 * 1 + 1231 = 1262.
        result = 31 * result + value.hashCode()
        return result
    }

    // Tag and value are set together here, so a tag always matches the stored type. Nil stores
    // Unit rather than null.
    private constructor(value: Any?, index: Int) {
        this.value = value
        this.index = index
    }

    companion object
}
