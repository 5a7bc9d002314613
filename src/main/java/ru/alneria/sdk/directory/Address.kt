package ru.alneria.sdk.directory

/** Address. */
public data class Address(
    /** Breadcrumbs [AddressAdmDiv]. */
    public val drillDown: List<AddressAdmDiv>,
    /**
     * Address [AddressComponent].
     *
     * List of components that make up the address.
     */
    public val components: List<AddressComponent>,
    /** `optional` Building name. */
    public val buildingName: String?,
    /** `optional` Postal code. */
    public val postCode: String?,
    /** `optional` Building code. */
    public val buildingCode: String?,
    /** `optional` String representation of the address. */
    public val addressComment: String?
) {
    /**
     * The empty companion object lets other files attach extensions; the nullable fields may each
     * be absent independently.
     */
    public companion object
}
