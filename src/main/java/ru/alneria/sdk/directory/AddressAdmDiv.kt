package ru.alneria.sdk.directory

/**
 * Breadcrumbs.
 *
 * An element of the ``Address.drillDown`` property containing the breadcrumb type and name.
 */
public data class AddressAdmDiv(
    /** Breadcrumbs type. */
    public val type: String,
    /** Breadcrumbs name. */
    public val name: String
) {
    /**
     * The empty companion object lets other files attach static-style extensions to AddressAdmDiv.
     */
    public companion object
}
