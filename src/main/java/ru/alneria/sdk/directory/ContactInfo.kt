package ru.alneria.sdk.directory

/**
 * Контакт.
 */
data class ContactInfo(
    /**
     * Тип контакта: телефон, ссылка, скайп, имейл и так далее.
     */
    val type: String,
    /**
     * Отображаемый текст: например, название соцсети или веб-сайта.
     */
    val displayText: String,
    /**
     * Значение контакта.
     */
    val value: String,
    /**
     * Дополнительный комментарий к контакту.
     */
    val comment: String?,
) {
    /**
     * Empty companion for extensions; only comment may be null, while the other three fields are
     * always present.
     */
    companion object
}
