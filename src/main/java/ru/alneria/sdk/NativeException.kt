package ru.alneria.sdk

/**
 * Обобщённое NativeException исключение.
 *
 * @param message Сообщение ошибки.
 */
class NativeException(message: String) : RuntimeException(message)
