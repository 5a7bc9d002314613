/*
 * Forwards TLS protocol selection and socket configuration to a TlsPlatform that the nested
 * factory builds lazily for a socket it matches. A socket the factory rejects, when no delegate
 * exists yet, is left unconfigured and gets no selected protocol.
 */
package net.ralmero

import javax.net.ssl.SSLSocket
import okhttp3.Protocol

class DelegatingSocketAdapter(private val socketAdapterFactory: SocketAdapterFactory) :
    TlsPlatform {

    /**
     * Stays null until a matching socket arrives; once set, it serves every later socket, even
     * ones the factory would reject.
     */
    private var delegate: TlsPlatform? = null

    interface SocketAdapterFactory {

        fun matchesSocket(sslSocket: SSLSocket): Boolean

        fun createSocketAdapter(sslSocket: SSLSocket): TlsPlatform
    }

    // The delegate is created once, from the first socket the factory accepts.
    @Synchronized
    private fun getDelegate(sslSocket: SSLSocket): TlsPlatform? =
        delegate ?: (if (socketAdapterFactory.matchesSocket(sslSocket)) {
            socketAdapterFactory.createSocketAdapter(sslSocket)
        } else {
            // A rejected socket caches nothing, so the next call asks the factory again.
            null
        })?.also { delegate = it }

    override fun isSupported(sslSocket: SSLSocket): Boolean =
        socketAdapterFactory.matchesSocket(sslSocket)

    override fun isAvailable() = true

    override fun selectProtocol(sslSocket: SSLSocket): String? =
        getDelegate(sslSocket)?.selectProtocol(sslSocket)

    override fun configureSocket(
        sslSocket: SSLSocket,
        hostname: String?,
        protocols: List<Protocol>
    ) {
        getDelegate(sslSocket)?.configureSocket(sslSocket, hostname, protocols)
    }
}
