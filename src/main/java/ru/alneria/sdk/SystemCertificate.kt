/*
 * Stateless marker type: every instance equals every other and all share the class's hash code.
 */
package ru.alneria.sdk

class SystemCertificate() {

    override fun equals(other: Any?) = other is SystemCertificate

    override fun hashCode() = this.javaClass.hashCode()

    override fun toString(): String {
        return "SystemCertificate()"
    }

    companion object {

    }
}
