package ru.alneria.sdk.map

/**
 * Describes how a cluster of markers is drawn.
 */
interface SimpleClusterRenderer {
    fun renderCluster(clusterObject: SimpleClusterObject): SimpleClusterOptions
}
