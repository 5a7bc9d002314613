package ru.alneria.sdk.directory

/**
 * Address component.
 *
 * Each object component of the address has a specific type.
 */
public class AddressComponent private constructor(
    private val value: Any?,
    private val index: Byte,
) {
    /**
     * The index tags the variant: 0 street, 1 number, 2 location; every accessor, isX check and
     * match branch relies on these numbers.
     */
    internal constructor(streetAddress: AddressStreet) : this(streetAddress, 0)

    internal constructor(number: AddressNumber) : this(number, 1)

    internal constructor(location: AddressLocation) : this(location, 2)

    /** Checks whether the other is the similar value */
    public override fun equals(other: Any?): Boolean {
        // The identity check returns early before the type and field comparison.
        if (this === other)
            return true
        // Equality requires both the same index and an equal value, so two variants holding equal
        // values still differ.
        if (other !is AddressComponent) return false
        return index == other.index && value == other.value
    }

    /** Returns value if component is a location or null in other cases */
    public fun getAsLocation(): AddressLocation? = if (index.toInt() == 2) value as AddressLocation? else null

    /** Returns value if component is a number or null in other cases */
    public fun getAsNumber(): AddressNumber? = if (index.toInt() == 1) value as AddressNumber? else null

    /** Returns value if component is a street address or null in other cases */
    public fun getAsStreetAddress(): AddressStreet? =
        if (index.toInt() == 0) value as AddressStreet? else null

    /** Gets the stored value */
    public fun getValue(): Any? = value

    /**
     * The hash mixes index with value so it agrees with equals; a null value also hashes as zero,
     * since hashCode on a nullable Any is defined.
     */
    override fun hashCode(): Int = 31 * index + value.hashCode()

    /** Checks whether the value is a location */
    public val isLocation: Boolean get() = index.toInt() == 2

    /** Checks whether the value is a number */
    public val isNumber: Boolean get() = index.toInt() == 1

    /** Checks whether the value is a street address */
    public val isStreetAddress: Boolean get() = index.toInt() == 0

    /** Performs a handler depending on the value variant */
    public fun <T> match(
        streetAddress: (AddressStreet) -> T,
        number: (AddressNumber) -> T,
        location: (AddressLocation) -> T,
    ): T = when (index.toInt()) {
        // The casts succeed because each internal constructor pairs one value type with one index,
        // and the private constructor is never called with other pairs.
        0 -> streetAddress(value as AddressStreet)
        1 -> number(value as AddressNumber)
        2 -> location(value as AddressLocation)
        else -> throw RuntimeException("Invalid variant index")
    }

    /** A stringify function */
    public override fun toString(): String = "AddressComponent($value)"

    /**
     * The empty companion object lets other files attach static-style extensions to
     * AddressComponent.
     */
    public companion object
}
