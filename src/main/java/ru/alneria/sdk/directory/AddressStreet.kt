package ru.alneria.sdk.directory

/**
 * Улица и номер дома в адресе.
 *
 * @param street название улицы
 * @param number номер дома
 */
data class AddressStreet(
    val street: String,
    val number: String,
) {
    /**
     * Empty companion object that lets other code attach static-style extensions to AddressStreet.
     */
    companion object
}
