/*
 * Gathers the certificates trusted by the platform's default trust managers and returns them as
 * one PEM byte array, or null if anything fails on the way.
 */
package ru.alneria.sdk

import android.util.Base64
import java.io.ByteArrayOutputStream
import java.security.KeyStore
import javax.net.ssl.TrustManagerFactory
import javax.net.ssl.X509TrustManager

/**
 * Helper for loading system SSL certificates in PEM format.
 */
internal object SslCertificatesHelper {

    @JvmStatic
    fun getCertificates(): ByteArray? {
        val header = "-----BEGIN CERTIFICATE-----\n".toByteArray()
        val footer = "\n-----END CERTIFICATE-----\n".toByteArray()
        val stream = ByteArrayOutputStream()
        try {
            val trustManagerFactory =
                TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm())
            // A null key store makes the factory use the system default trust store.
            trustManagerFactory.init(null as KeyStore?)
            var count = 0
            for (trustManager in trustManagerFactory.trustManagers) {
                if (trustManager is X509TrustManager) {
                    for (certificate in trustManager.acceptedIssuers) {
                        stream.write(header)
                        // Each certificate's DER bytes are Base64-encoded on a single line between
                        // the header and footer, forming one PEM block; blocks are simply
                        // concatenated.
                        stream.write(Base64.encode(certificate.encoded, Base64.NO_WRAP))
                        stream.write(footer)
                        count += 1
                    }
                }
            }
            Logger.i("Loading $count system certificates")
            return stream.toByteArray()
        } catch (e: Exception) {
            Logger.e("Failed to load system certificates", e)
            return null
        }
    }
}
