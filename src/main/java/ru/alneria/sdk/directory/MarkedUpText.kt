package ru.alneria.sdk.directory

/**
 * Parameters of text
 *
 * @param text Suggestion item name
 * @param matchedParts Search term matching parts inside the name
 */
data class MarkedUpText(
    val text: String,
    val matchedParts: List<MarkedUpTextSpan>,
) {
    /**
     * The spans in matchedParts index into text; an empty list means nothing in the name matched.
     */
    companion object
}
