package ru.alneria.sdk

/**
 * Идентификатор объекта.
 */
data class DgisObjectId(
        /**
         * Идентификатор строения
         */
        val objectId: Long = 0L,
        /**
         * Идентификатор подъезда
         */
        val entranceId: Long = 0L
) {
    /**
     * Both ids default to 0 when omitted.
     */
    companion object
}
