/*
 * Payload for VendorConfig's asset variant; the path is stored unchecked.
 */
package ru.alneria.sdk

data class VendorConfigFromAsset(
    val path: String
){
    companion object{

    }
}
