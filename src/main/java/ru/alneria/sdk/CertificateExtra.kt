package ru.alneria.sdk

/**
 * Default certificates: the system ones and the certificate bundled in the assets.
 */
public val Certificate.Companion.default: List<Certificate>
    get() {
        // A new list is built on every read; the system certificates come first.
        return listOf(
            Certificate(SystemCertificate()),
            Certificate(CertificateFromAsset("ru.alneria.sdk/cert-ru.pem"))
        )
    }
