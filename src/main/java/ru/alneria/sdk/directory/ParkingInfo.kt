package ru.alneria.sdk.directory

/**
 * Detailed information about parking.
 *
 * @param type Type of parking. [ParkingType.UNDEFINED] may be set if the parking type is not specified.
 * @param purpose Purpose of parking. [ParkingPurpose.UNKNOWN] may be set if the parking purpose is not specified.
 * @param access Access to parking. [ParkingAccess.UNKNOWN] may be set if the parking access is not specified.
 * @param pavingType Paving type. Null, if not specified.
 * @param isPaid True mean the parking is paid. False means the parking is free.
 * @param isIncentive True means the parking is intended for EVs. False means the parking is not intended for EVs.
 * @param forTrucks True means the parking is intended for trucks. False means the parking is not intended for trucks.
 * @param levelCount Number of levels in the parking, for parking type [ParkingType.MULTILEVEL].
 * @param capacity Parking capacity.
 */
data class ParkingInfo(
    val type: ParkingType?,
    val purpose: ParkingPurpose,
    val access: ParkingAccess,
    val pavingType: ParkingPavingType?,
    val isPaid: Boolean,
    val isIncentive: Boolean,
    val forTrucks: Boolean,
    val levelCount: Short?,
    val capacity: ParkingCapacity?,
) {
    /**
     * levelCount is meaningful only for MULTILEVEL parking and may be null otherwise; type is
     * nullable in addition to the UNDEFINED value.
     */
    companion object
}
