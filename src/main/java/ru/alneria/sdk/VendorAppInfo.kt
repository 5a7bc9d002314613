package ru.alneria.sdk

/** Информация о приложении. */
data class VendorAppInfo(

    /** Название приложения. */
    val name: String,

    /** Версия приложения. */
    val version: String)
{
    companion object {

    }
}
