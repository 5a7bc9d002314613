package ru.alneria.sdk.directory

/**
 * Structure containing the text offset within the whole line and its length.
 *
 * @param offset Offset
 * @param length the length of the selected span
 */
data class MarkedUpTextSpan(
    val offset: Long,
    val length: Long,
) {
    /**
     * Offset and length are Long, so convert them to Int before using them as String indices.
     */
    companion object
}
