package ru.alneria.sdk.directory

/** Addition to the address. */
public data class AddressLocation(
    /** Address addition. */
    public val comment: String
) {
    /**
     * The empty companion object lets other files attach static-style extensions to
     * AddressLocation.
     */
    public companion object
}
