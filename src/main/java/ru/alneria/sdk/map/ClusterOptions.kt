package ru.alneria.sdk.map

import kotlin.collections.Map

/**
 * Clustering options
 *
 * @param attributes object attributes, can be used in conjunction with [AttributeFilter]
 * @param userData cluster attaches userData to the cluster feature.
 */
data class ClusterOptions(
    val attributes: Map<String, AttributeValue>,
    val userData: Any? = null
) {
    /**
     * Unlike CircleOptions, attributes has no default and must always be given.
     */
    companion object {
    }
}
