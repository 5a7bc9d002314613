package ru.alneria.sdk.directory

/**
 * Containing information about the address
 *
 * @param drilldownAddress Address without building information
 * @param streetAddress Detailed address with building information
 * @param addressComment Address comment
 * @param postCode Building postCode
 */
data class FormattedAddress(
    val drilldownAddress: String?,
    val streetAddress: String?,
    val addressComment: String?,
    val postCode: String?,
) {
    /**
     * The empty companion object lets other code attach extension functions such as factories to
     * FormattedAddress; every field may be null, so callers must handle each part being absent.
     */
    companion object
}
