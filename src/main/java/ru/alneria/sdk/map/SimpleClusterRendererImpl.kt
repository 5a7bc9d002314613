package ru.alneria.sdk.map

import ru.alneria.sdk.NativeObject

/**
 * A renderer for cluster of markers
 *
 * Use it to describe cluster objects.
 *
 * ```
 * fun renderCluster(clusterObject: SimpleClusterObject): SimpleClusterOptions
 * ```
 *
 */
internal class SimpleClusterRendererImpl internal constructor(
    nativeHandle: Long
) : NativeObject(nativeHandle), SimpleClusterRenderer {

    /**
     * Releases the native handle when the object is garbage collected, so a renderer that was
     * never closed explicitly still frees native memory.
     */
    fun finalize() {
        close()
    }

    /**
     * Implemented natively; the returned options describe how the given cluster is drawn.
     */
    external override fun renderCluster(clusterObject: SimpleClusterObject): SimpleClusterOptions

    companion object
}
