package ru.alneria.sdk

/**
 * Согласие на сбор персональных данных, передаётся при создании контекста SDK.
 */
enum class PersonalDataCollectionConsent(val value: Int) {
    DENIED(0),
    GRANTED(1);

    companion object
}
