/*
 * Holds HTTP settings. By default the timeout is 15000 ms and the cache is on; null leaves
 * certificates, cache path, cache size and proxy unset.
 */
package ru.alneria.sdk

public data class HttpOptions(
    val certificates: List<Certificate>? = null,
    val timeout: Duration = Duration.ofMilliseconds(15000L),
    val useCache: Boolean = true,
    val cacheStoragePath: String? = null,
    val cacheMaxSize: Long? = null,
    val proxy: HttpProxyOptions? = null
) {
    companion object {}
}
