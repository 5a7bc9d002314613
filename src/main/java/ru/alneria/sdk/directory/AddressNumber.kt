package ru.alneria.sdk.directory

/** Address number. */
public data class AddressNumber(
    /** Address number. */
    public val number: String
) {
    /**
     * The empty companion object lets other files attach static-style extensions to AddressNumber.
     */
    public companion object
}
