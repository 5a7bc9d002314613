package ru.alneria.sdk

/**
 * Path to certificate in application assets.
 * @property path Path from which certificate could be fetched.
 */
public data class CertificateFromAsset(val path: String) {
    /**
     * Empty companion object, so extensions can be declared on CertificateFromAsset.Companion.
     */
    public companion object;
}
