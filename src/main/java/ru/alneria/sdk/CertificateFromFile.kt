package ru.alneria.sdk

/**
 * Path to certificate file.
 * @property path File path from which certificate could be fetched.
 */
public data class CertificateFromFile(val path: String) {
    /**
     * Empty companion object, so extensions can be declared on CertificateFromFile.Companion.
     */
    public companion object;
}
