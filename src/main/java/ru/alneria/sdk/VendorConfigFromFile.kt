/*
 * Payload for VendorConfig's file variant; the path is kept as passed.
 */
package ru.alneria.sdk

data class VendorConfigFromFile(
    val path: String
){
    companion object{

    }
}
