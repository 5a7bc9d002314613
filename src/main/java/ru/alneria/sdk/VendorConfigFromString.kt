/*
 * Payload for VendorConfig's string variant, carrying configuration contents inline, not a path.
 */
package ru.alneria.sdk

data class VendorConfigFromString(
    val contents: String
){
    companion object{

    }
}
