package ru.alneria.sdk.directory

/**
 * Parking capacity information.
 *
 * @param total Total capacity, may be not specified for some objects.
 * @param specialSpaces Detailed information about parking special spaces.
 */
data class ParkingCapacity(
    val total: String?,
    val specialSpaces: List<SpecialSpace>,
) {
    /**
     * total is a String and may be null when the capacity is not specified, so do not assume it
     * parses as a number.
     */
    companion object
}
