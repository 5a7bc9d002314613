/*
 * Declares per-socket TLS setup: checking support and availability, configuring a socket with a
 * hostname and protocols, and reading the selected protocol.
 */
package net.ralmero;

import java.util.List;

import javax.net.ssl.SSLSocket;

import okhttp3.Protocol;

public interface TlsPlatform {
    boolean isSupported(SSLSocket sslSocket);

    boolean isAvailable();

    String selectProtocol(SSLSocket sslSocket);

    void configureSocket(SSLSocket sslSocket, String hostname, List<? extends Protocol> protocols);
}
