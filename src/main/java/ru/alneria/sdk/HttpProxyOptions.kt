/*
 * Holds a proxy host and port. The port is 0 when none is given.
 */
package ru.alneria.sdk

public data class HttpProxyOptions(val host: String, val port: Int = 0) {
    companion object {}
}
