/*
 * Models a certificate source as a tagged union: the payload is stored with a byte tag that each
 * internal constructor fixes for its type. The match function and the is/as accessors all dispatch
 * on that tag, and equality and hashing combine the tag with the payload.
 */
package ru.alneria.sdk

/**
 * Certificate source: system certificates, a certificate file or an asset.
 */
public class Certificate private constructor(public val value: Any?, private val index: Byte) {
    internal constructor(system: SystemCertificate) : this(system as Any, 0)
    internal constructor(fromFile: CertificateFromFile) : this(fromFile as Any, 1)
    internal constructor(fromAsset: CertificateFromAsset) : this(fromAsset as Any, 2)

    public fun <T> match(
        system: (SystemCertificate) -> T,
        fromFile: (CertificateFromFile) -> T,
        fromAsset: (CertificateFromAsset) -> T
    ): T {
        // Calls exactly one of the three lambdas; the internal constructors only produce tags 0 to
        // 2, and any other tag throws.
        return when (index) {
            0.toByte() -> system(value as SystemCertificate)
            1.toByte() -> fromFile(value as CertificateFromFile)
            2.toByte() -> fromAsset(value as CertificateFromAsset)
            else -> throw java.lang.RuntimeException("Invalid variant index")
        }
    }

    public val isSystem: Boolean get() = index == 0.toByte()
    public val isFromFile: Boolean get() = index == 1.toByte()
    public val isFromAsset: Boolean get() = index == 2.toByte()
    /**
     * The as accessors return null for the other variants instead of throwing.
     */
    public val asSystem: SystemCertificate? get() = if (index == 0.toByte()) value as SystemCertificate else null
    public val asFromFile: CertificateFromFile? get() = if (index == 1.toByte()) value as CertificateFromFile else null
    public val asFromAsset: CertificateFromAsset? get() = if (index == 2.toByte()) value as CertificateFromAsset else null

    override fun equals(other: Any?): Boolean {
        if (this === other)
            return true
        if (other !is Certificate)
            return false

        return this.index == other.index && this.value == other.value
    }

    override fun hashCode(): Int {
        // Example: a file certificate has tag 1, so its hash is 31 plus the payload's hash; a null
        // payload adds 0.
        var hash = index * 31
        hash += value?.hashCode() ?: 0

        return hash
    }

    override fun toString(): String = "Certificate($value)"

    public companion object
}
